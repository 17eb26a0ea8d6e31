/*
 * Converts numeric subcategory type ids, given as strings, into enum constants, and turns each
 * constant into an English display label. Parsing never returns null: anything it cannot place
 * becomes UNKNOWN, so callers can switch on the result directly.
 */
package com.obdaro.mlndata.content;

/**
 * These are the constants representing type of media available in the Subcategory.
 */

public enum SubcategoryType {
    ARTICLE,
    VIDEO,
    AUDIO_STREAM,
    TRAFFIC,
    RADAR,
    WEB_VIEW,
    SINGLE_ITEM,
    SLIDESHOW,
    MULTI_SLIDESHOW,
    WEATHER,
    ARTICLE_STREAM,
    PUSH,
    // User Generated Content
    UGC,
    UNKNOWN;

    /**
     * Parses the text to an int and picks the constant in the switch; for example "26" parses to
     * 26 and yields SLIDESHOW, while "abc", "", " 1" (parseInt does not trim) or a number with no
     * case, such as 3, all yield UNKNOWN.
     */
    public static SubcategoryType getType(String typeString) {
        SubcategoryType type;
        int id;
        try {
            // Any parse failure leaves the method here with UNKNOWN before the switch is reached,
            // so the switch only ever sees a valid int.
            id = Integer.parseInt(typeString);
        } catch (NumberFormatException | NullPointerException ignored) {
            return UNKNOWN;
        }

        switch (id) {
            case 1:
                type = ARTICLE;
                break;
            case 2:
                type = VIDEO;
                break;
            case 11:
                type = AUDIO_STREAM;
                break;
            case 16:
                type = TRAFFIC;
                break;
            case 30:
                type = RADAR;
                break;
            case 15:
                type = WEB_VIEW;
                break;
            // Ids 5 and 26 both map to SLIDESHOW, so the mapping is many-to-one and a constant
            // cannot be turned back into a single id.
            case 5:
            case 26:
                type = SLIDESHOW;
                break;
            case 17:
                type = MULTI_SLIDESHOW;
                break;
            case 28:
                type = WEATHER;
                break;
            case 31:
                type = ARTICLE_STREAM;
                break;
            case 35:
                type = PUSH;
                break;
            case 14:
                type = SINGLE_ITEM;
                break;
            case 19:
                type = UGC;
                break;
            // Any other id, including negative numbers and 0, becomes UNKNOWN.
            default:
                type = UNKNOWN;
        }
        return type;
    }

    /**
     * Returns a fixed label for each constant; for example SLIDESHOW reads "Image Gallery" and
     * MULTI_SLIDESHOW reads "Multi Gallery". Passing null makes the switch throw
     * NullPointerException.
     */
    public static String getDisplayableName(SubcategoryType type) {
        String subcatDesc;
        switch (type) {
            case ARTICLE:
                subcatDesc = "Article";
                break;
            case VIDEO:
                subcatDesc = "Video";
                break;
            case AUDIO_STREAM:
                subcatDesc = "Audio Stream";
                break;
            case TRAFFIC:
                subcatDesc = "Traffic";
                break;
            case RADAR:
                subcatDesc = "Radar";
                break;
            case WEB_VIEW:
                subcatDesc = "Web View";
                break;
            case SLIDESHOW:
                subcatDesc = "Image Gallery";
                break;
            case MULTI_SLIDESHOW:
                subcatDesc = "Multi Gallery";
                break;
            case WEATHER:
                subcatDesc = "Weather";
                break;
            case ARTICLE_STREAM:
                subcatDesc = "Article Stream";
                break;
            case PUSH:
                subcatDesc = "Push";
                break;
            case UGC:
                subcatDesc = "UGC";
                break;
            case UNKNOWN:
                subcatDesc = "Unknown";
                break;
            // Reached by SINGLE_ITEM, which has no case of its own, so it is labelled "Unknown"
            // like UNKNOWN.
            default:
                subcatDesc = "Unknown";
        }
        return subcatDesc;
    }
}
