/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the extras a mediation network passes to a Verve request.
 */
package com.garrotor.advert.mediation;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;

public class VerveExtras {
    private Category category;

    public static VerveExtras emptyExtras() {
        return new VerveExtras();
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public AdRequest createAdRequest() {
        return new AdRequest();
    }
}
