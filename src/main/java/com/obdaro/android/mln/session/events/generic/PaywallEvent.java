/*
 * Records paywall login steps under category "Application" and action "Paywall", turning a Status
 * into one of the four label constants.
 */
package com.obdaro.android.mln.session.events.generic;

public class PaywallEvent extends GenericRecordableEvent {
    public static final String EVENT_LABEL_LOGIN_PROMPTED = "Login Prompted";
    public static final String EVENT_LABEL_LOGIN_SUCCESSFUL = "Login Successful";
    public static final String EVENT_LABEL_LOGIN_FAILURE = "Login Failure";
    public static final String EVENT_LABEL_LOGIN_LIMIT_REACHED = "Limit Reached";

    public enum Status {
        LIMIT, PROMPTED, SUCCESS, FAILURE
    }

    public PaywallEvent(long timestamp, Status status) {
        super(timestamp, "Application", "Paywall", converStatusToLabel(status));
    }

    /**
     * Maps each status to its label: SUCCESS gives "Login Successful" and LIMIT gives "Limit
     * Reached". A null status makes the switch throw NullPointerException. "Unknown" only survives
     * for a constant added to Status without a case here.
     */
    private static String converStatusToLabel(Status status) {
        String result = "Unknown";
        switch (status) {
            case PROMPTED:
                result = EVENT_LABEL_LOGIN_PROMPTED;
                break;
            case SUCCESS:
                result = EVENT_LABEL_LOGIN_SUCCESSFUL;
                break;
            case FAILURE:
                result = EVENT_LABEL_LOGIN_FAILURE;
                break;
            case LIMIT:
                result = EVENT_LABEL_LOGIN_LIMIT_REACHED;
                break;
            default:
                // Do nothing, result is already "Unknown"
                break;
        }
        return result;
    }
}
