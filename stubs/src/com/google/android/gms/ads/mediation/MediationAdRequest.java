/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): the targeting a mediation
 * custom event is handed.
 */
package com.google.android.gms.ads.mediation;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {
    Date getBirthday();

    int getGender();

    Set<String> getKeywords();
}
