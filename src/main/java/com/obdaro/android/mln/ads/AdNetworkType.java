/*
 * Maps ad SDK class names to ad networks, and each network carries a string id. There are two
 * lookups. An activity's canonical name resolves directly through one map. A set of view class
 * names found on screen is scanned against per-network view classes, in a fixed priority order, to
 * pick the first network detected. All tables are built once in the static initializer and are
 * immutable afterwards.
 */
package com.obdaro.android.mln.ads;

import android.view.View;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSetMultimap;

import java.io.Serializable;

public enum AdNetworkType implements Serializable {
    ADAGOGO("1"), 
    ADMOB("2"),
    DFP("50"),
    ADMARVEL("60"),
    VERVE("150"),
    FACEBOOK("180")
    ;



    /**
     * Keys are canonical names of ad activity classes. Both AdMarvel activities map to the same
     * network, and only ADMOB, ADMARVEL and VERVE appear as values.
     */
    private static final ImmutableMap<String, AdNetworkType> CLASS_TO_NETWORK_MAP;
    /**
     * A multimap, so a network could own several view classes; each listed network has one here.
     * Networks without entries get an empty collection from get.
     */
    private static final ImmutableMultimap<AdNetworkType, String> AD_NETWORK_TO_VIEW_CLASS_MAP;
    /**
     * Priority for view detection: when views from several networks are present, the earlier
     * network in this list wins.
     */
    private static final ImmutableList<AdNetworkType> AD_NETWORK_REPORT_ORDER_LIST;
    static {
    	
    	ImmutableMap.Builder<String, AdNetworkType> classToNetworkMapBuilder =  new ImmutableMap.Builder<>();
    	// Names come from class literals, so each SDK class must be loadable for this enum to
    	// initialize. A duplicate key would make build throw.
    	classToNetworkMapBuilder.put(com.google.android.gms.ads.AdActivity.class.getCanonicalName(), ADMOB);
    	classToNetworkMapBuilder.put(com.admarvel.android.ads.AdMarvelActivity.class.getCanonicalName(), ADMARVEL);
    	classToNetworkMapBuilder.put(com.admarvel.android.ads.AdMarvelVideoActivity.class.getCanonicalName(), ADMARVEL);
    	classToNetworkMapBuilder.put(com.garrotor.advert.InterstitialAdActivity.class.getCanonicalName(), VERVE);
    	CLASS_TO_NETWORK_MAP = classToNetworkMapBuilder.build();
    	
    	ImmutableMultimap.Builder<AdNetworkType, String> adNetworkToViewClassMapBuilder = ImmutableMultimap.builder();
    	adNetworkToViewClassMapBuilder.put(VERVE, com.garrotor.advert.AdView.class.getCanonicalName());
        adNetworkToViewClassMapBuilder.put(ADMARVEL, com.admarvel.android.ads.AdMarvelView.class.getCanonicalName());
        adNetworkToViewClassMapBuilder.put(DFP, PublisherAdView.class.getCanonicalName());
        adNetworkToViewClassMapBuilder.put(ADMOB, com.google.android.gms.ads.AdView.class.getCanonicalName());
        AD_NETWORK_TO_VIEW_CLASS_MAP = adNetworkToViewClassMapBuilder.build();

        ImmutableList.Builder<AdNetworkType> adNetworkReportOrderListBuilder = ImmutableList.builder();
        // DFP is checked before ADMOB, so a screen holding both a PublisherAdView and a Google
        // AdView reports DFP. ADAGOGO and FACEBOOK are absent from this list, so view detection
        // never returns them.
        adNetworkReportOrderListBuilder.add(DFP);
        adNetworkReportOrderListBuilder.add(ADMARVEL);
        adNetworkReportOrderListBuilder.add(VERVE);
        adNetworkReportOrderListBuilder.add(ADMOB);
        AD_NETWORK_REPORT_ORDER_LIST = adNetworkReportOrderListBuilder.build();
    }
    
    /**
     * Returns null for any activity name that is not in the map.
     */
    public static AdNetworkType getTypeForActivity(String canonicalName){
    	return CLASS_TO_NETWORK_MAP.get(canonicalName);
    }
    

    /**
     * See if we can find any views which are indicative of ads which are in the activity/stack already
     */
    public static AdNetworkType getAdNetworkTypeFromView(ImmutableSetMultimap<String, View> candidateViewClassesMap) {
        // Stays null when no candidate view class matches any listed network.
        AdNetworkType result = null;
        for (AdNetworkType networkType : AD_NETWORK_REPORT_ORDER_LIST) {
            for (String viewClassName : AD_NETWORK_TO_VIEW_CLASS_MAP.get(networkType)) {
                // Matching is an exact string match against the canonical class names registered
                // above.
                if (candidateViewClassesMap.containsKey(viewClassName)) {
                    result = networkType;
                    break;
                }
            }
            // The inner break only leaves the view-class loop; this check stops the outer loop so
            // the highest-priority match is kept.
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Per-constant id string, for example DFP holds "50"; getId and getValue both return it.
     */
    private String value;
    private AdNetworkType(String value){
        this.value = value;
    }
    public String getId(){
        return value;
    }
    public String getValue(){
        return value;
    }
}
