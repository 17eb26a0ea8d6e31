package com.obdaro.android.mln.session.adobe.analytics;

import java.util.Map;

/**
 * An event that is sent to Adobe Analytics as an action.
 */
public interface AdobeAction {

    String getActionName();

    /**
     * @param contextData the recorder's base context data
     * @return the base context data plus this action's own entries
     */
    Map<String, Object> getContextData(Map<String, Object> contextData);
}
