/*
 * Defines the read-only shape of an application alert: a title, a target URI, and optional display
 * times and background image. Concrete alert types extend Impl for storage and Builder<T> for
 * construction. A subclass builder's build() passes itself to the subclass constructor, which
 * calls the Impl constructor to copy the builder's fields. The Builder copy constructor turns an
 * existing alert back into a builder so it can be changed and rebuilt.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * An Alert used by the application to send messages to the user
 */
public interface AppAlert {

    String getTitle();

    MlnUri getTargetUri();

    Optional<DateTime> getStartDisplay();

    Optional<DateTime> getEndDisplay();

    Optional<DateTime> getEndAlertDisplay();

    Optional<String> getBackgroundImageUri();


    /**
     * All values are final fields set once from a builder, so an instance does not change after
     * construction.
     */
    abstract class Impl implements AppAlert {

        private final String title;
        private final MlnUri targetUri;
        private final Optional<DateTime> startDisplay;
        private final Optional<DateTime> endDisplay;
        private final Optional<DateTime> endAlertDisplay;
        private final Optional<String> backgroundImage;


        /**
         * Rejects a null or empty title with IllegalArgumentException; a builder holding title ""
         * fails here when build() runs. The other fields are copied as they stand, and the
         * optional ones may be absent.
         */
        public <T extends AppAlert> Impl(AppAlert.Builder<T> builder) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(builder.title),
                                        "Alert must have a valid title");
            this.title = builder.title;
            this.targetUri = builder.targetUri;
            this.startDisplay = builder.startDisplay;
            this.endDisplay = builder.endDisplay;
            this.endAlertDisplay = builder.endAlertDisplay;
            this.backgroundImage = builder.backgroundImage;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public MlnUri getTargetUri() {
            return targetUri;
        }

        @Override
        public Optional<DateTime> getStartDisplay() {
            return startDisplay;
        }

        @Override
        public Optional<DateTime> getEndDisplay() {
            return endDisplay;
        }

        @Override
        public Optional<DateTime> getEndAlertDisplay() {
            return endAlertDisplay;
        }

        @Override
        public Optional<String> getBackgroundImageUri() {
            return backgroundImage;
        }

        /**
         * Returns a Guava helper that already holds the title, so subclasses can add their own
         * fields before calling toString().
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this)
                    .add("title", title);
        }

    }

    /**
     * Optional fields start absent, so an alert built without calling their setters reports absent
     * values.
     */
    abstract class Builder<T extends AppAlert> {
        @NotNull
        private String title;

        @NotNull
        private MlnUri targetUri;

        private Optional<DateTime> startDisplay = Optional.absent();
        private Optional<DateTime> endDisplay = Optional.absent();
        private Optional<DateTime> endAlertDisplay = Optional.absent();
        private Optional<String> backgroundImage = Optional.absent();

        /**
         * Copies every value from an existing alert, absent optionals included, so a rebuilt alert
         * matches the source until a setter changes it.
         */
        public Builder(T alert) {
            this.title = alert.getTitle();
            this.targetUri = alert.getTargetUri();
            this.startDisplay = alert.getStartDisplay();
            this.endDisplay = alert.getEndDisplay();
            this.endAlertDisplay = alert.getEndAlertDisplay();
            this.backgroundImage = alert.getBackgroundImageUri();
        }

        public Builder(@NotNull String title,
                       @NotNull MlnUri targetUri) {
            this.title = title;
            this.targetUri = targetUri;
        }

        public Builder<T> title(@NotNull String title) {
            this.title = title;
            return this;
        }

        public Builder<T> targetUri(@NotNull MlnUri targetUri) {
            this.targetUri = targetUri;
            return this;
        }

        /**
         * Passing null here or to any other optional setter stores absent rather than null, which
         * lets a caller clear a value copied from an existing alert.
         */
        public Builder<T> startDisplay(DateTime startDisplay) {
            this.startDisplay = Optional.fromNullable(startDisplay);
            return this;
        }

        public Builder<T> endDisplay(DateTime endDisplay) {
            this.endDisplay = Optional.fromNullable(endDisplay);
            return this;
        }

        public Builder<T> endAlertDisplay(DateTime endAlertDisplay) {
            this.endAlertDisplay = Optional.fromNullable(endAlertDisplay);
            return this;
        }

        public Builder<T> backgroundImage(String backgroundImage) {
            this.backgroundImage = Optional.fromNullable(backgroundImage);
            return this;
        }

        /**
         * Each concrete builder returns its own alert type, built from this builder's current
         * fields.
         */
        public abstract T build();

    }

}
