/*
 * Records a push-setting change, labelled with the option string of the old value, then " > ",
 * then the new one.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.push.PushUtils;

public class PushOptEvent extends GenericRecordableEvent {
    public PushOptEvent(long timestamp, int startingOptVal, int newOptVal) {
        super(timestamp, "Application", "Push Open",
                PushUtils.getOptionString(startingOptVal) + " > " + PushUtils.getOptionString(newOptVal));
    }
}
