package com.obdaro.android.mln.web;

/**
 * Helpers for interacting with Web Browsers
 */
public class WebUtils {

    /**
     * Build the javascript function call for a browser to process
     * @param rJsFunction The name of the javascript function to execute
     * @param rJsData The data string to supply as an argument
     * @return A string with the javascript function with the argument appended
     */
    public static String buildJsCall(String rJsFunction, String rJsData) {
        StringBuilder url = new StringBuilder();
        url.append("javascript:(function() {");
        url.append(rJsFunction);
        url.append("(");
        url.append(rJsData);
        url.append(");");
        url.append("})()");
        return url.toString();
    }
}
