/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the calls an ad creative's script makes on the SDK bridge.
 */
package com.garrotor.advert;

public interface VRVSDKJavascriptInterface {
    void canOpen(String url, String js_callback);

    void share(String service, String text, String url, String imageUrl, String js_callback);

    void scheduleLocalNotification(String text, String dateString, String js_callback);

    void setWindowTransparent(String js_callback);

    void onSubscribeScrollDataListener(String js_callback);

    void onUnsubscribeScrollDataListener(String js_callback);

    void sendScrollDataEvent(String screenSizeJSON, String scrollStateJSON);
}
