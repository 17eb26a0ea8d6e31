/*
 * Holds the four text fields and the optional attachment of one story as an unchanging value that
 * is handed to the upload task.
 */
package com.obdaro.android.mln.ugc;

import android.support.annotation.Nullable;

import com.google.common.base.Optional;

/**
 * A story the user sends from the UGC subcategory
 */
public class UGCSubmission {
    private final String title;
    private final String email;
    private final String story;
    private final String name;
    private final Optional<UGCAttachmentInfo> attachment;

    public UGCSubmission(String title, String email, String story, String name,
                         @Nullable UGCAttachmentInfo attachment) {
        this.title = title;
        this.email = email;
        this.story = story;
        this.name = name;
        // A null attachment is stored as absent, so getAttachment never returns null and callers
        // check isPresent instead.
        this.attachment = Optional.fromNullable(attachment);
    }

    public String getTitle() {
        return title;
    }

    public String getEmail() {
        return email;
    }

    public String getStory() {
        return story;
    }

    public String getName() {
        return name;
    }

    public Optional<UGCAttachmentInfo> getAttachment() {
        return attachment;
    }
}
