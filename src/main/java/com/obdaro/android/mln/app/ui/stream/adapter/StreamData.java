package com.obdaro.android.mln.app.ui.stream.adapter;

public interface StreamData {
    String getId();

    /**
     * Implemented by StreamData that is also spannable
     */
    public interface Spannable {
        boolean isWide();
    }

    public interface Flexible extends Spannable {

        boolean isFlexible();

        /**
         * Set whether this StreamData is wide and will span the entire row
         *
         * @param wide true if this is going to be a wide item, false if not
         */
        void setWide(boolean wide);
    }

    public interface Remover {
        void remove(StreamData item);
    }

    public interface Removable {
        void removeSelf();
    }
}
