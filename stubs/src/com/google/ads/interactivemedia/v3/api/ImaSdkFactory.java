/*
 * Stand-in for the Google IMA SDK (not served): an ad service. It does the SDK's work for the members
 * the app calls, with the app's own listeners and player, as the SDK does:
 * AdsLoader.requestAds() fetches the ad tag URL (a VAST document) with HttpURLConnection on a background
 * thread and reads its first Linear ad (the first MediaFile URL, the Impression URLs); on the main
 * thread it then hands every AdsLoadedListener an AdsManager, or, for an empty tag, a fetch error, bad
 * XML or a VAST with no ad, reports an ad error to the loader's error listeners (so the app plays its
 * content). AdsManager.init() loads the ad's media into the app's VideoAdPlayer (from the
 * AdDisplayContainer) and fires LOADED; start() fires CONTENT_PAUSE_REQUESTED, plays the ad
 * (playAd), fires STARTED and pings the impression URLs. When the app's player reports the ad ended
 * (VideoAdPlayerCallback.onEnded) it fires COMPLETED, CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED
 * (the SDK's order); a player error is reported as an ad error. No mid- or post-rolls.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public AdsLoader createAdsLoader(Context context) {
        return new StandInAdsLoader();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new StandInAdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new StandInAdsRequest();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void reportError(List<AdErrorEvent.AdErrorListener> listeners, String message) {
        final AdError error = new AdError(message);
        final AdErrorEvent event = new AdErrorEvent() {
            @Override
            public AdError getError() {
                return error;
            }
        };
        for (AdErrorEvent.AdErrorListener listener : listeners) {
            listener.onAdError(event);
        }
    }

    private static final int TIMEOUT_MS = 10_000;

    /** The first Linear ad of a VAST response: its media URL and impression URLs. */
    static class LinearAd {
        final String mediaUrl;
        final List<String> impressions;

        LinearAd(String mediaUrl, List<String> impressions) {
            this.mediaUrl = mediaUrl;
            this.impressions = impressions;
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /** Fetches and reads the VAST document of an ad tag; throws AdError with the SDK's error names. */
    static LinearAd fetchAd(String adTagUrl) throws AdError {
        final Document vast;
        try {
            final HttpURLConnection connection = open(adTagUrl);
            try {
                final int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new AdError("FAILED_TO_REQUEST_ADS: ad server answered HTTP " + status);
                }
                try (InputStream in = connection.getInputStream()) {
                    vast = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                }
            } finally {
                connection.disconnect();
            }
        } catch (AdError e) {
            throw e;
        } catch (org.xml.sax.SAXException e) {
            throw new AdError("VAST_MALFORMED_RESPONSE: " + e.getMessage());
        } catch (Exception e) {
            throw new AdError("FAILED_TO_REQUEST_ADS: " + e);
        }
        if (!"VAST".equals(vast.getDocumentElement().getTagName())) {
            throw new AdError("VAST_MALFORMED_RESPONSE: root element " + vast.getDocumentElement().getTagName());
        }
        final NodeList ads = vast.getElementsByTagName("Ad");
        for (int i = 0; i < ads.getLength(); i++) {
            final Element ad = (Element) ads.item(i);
            final NodeList linears = ad.getElementsByTagName("Linear");
            if (linears.getLength() == 0) {
                continue;
            }
            final NodeList files = ((Element) linears.item(0)).getElementsByTagName("MediaFile");
            for (int f = 0; f < files.getLength(); f++) {
                final String media = files.item(f).getTextContent().trim();
                if (!media.isEmpty()) {
                    final List<String> impressions = new ArrayList<>();
                    final NodeList pings = ad.getElementsByTagName("Impression");
                    for (int p = 0; p < pings.getLength(); p++) {
                        final String ping = pings.item(p).getTextContent().trim();
                        if (!ping.isEmpty()) {
                            impressions.add(ping);
                        }
                    }
                    return new LinearAd(media, impressions);
                }
            }
        }
        throw new AdError("VAST_EMPTY_RESPONSE: no linear ad with a media file in the VAST response");
    }

    /** Pings the URLs on a background thread, as the SDK reports impressions; failures are ignored. */
    private static void ping(final List<String> urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        final HttpURLConnection connection = open(url);
                        connection.getResponseCode();
                        connection.disconnect();
                    } catch (Exception ignored) {
                        // a lost impression doesn't stop the ad
                    }
                }
            }
        }, "ima-impression").start();
    }

    static class StandInAdsLoader implements AdsLoader {
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }

        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
            loadedListeners.add(listener);
        }

        @Override
        public void requestAds(final AdsRequest request) {
            final String adTagUrl = request.getAdTagUrl();
            if (adTagUrl == null || adTagUrl.trim().isEmpty()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        reportError(errorListeners, "Ad tag url must not be empty");
                    }
                });
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final LinearAd ad = fetchAd(adTagUrl.trim());
                        post(new Runnable() {
                            @Override
                            public void run() {
                                loaded(new StandInAdsManager(request.getAdDisplayContainer(), ad));
                            }
                        });
                    } catch (final AdError error) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                reportError(errorListeners, error.getMessage());
                            }
                        });
                    }
                }
            }, "ima-ads-request").start();
        }

        private void loaded(final AdsManager manager) {
            final AdsManagerLoadedEvent event = new AdsManagerLoadedEvent() {
                @Override
                public AdsManager getAdsManager() {
                    return manager;
                }
            };
            for (AdsLoadedListener listener : loadedListeners) {
                listener.onAdsManagerLoaded(event);
            }
        }

        @Override
        public void contentComplete() {
            // No post-roll: the stand-in plays the tag's first linear ad as a pre-roll only.
        }
    }

    static class StandInAdsManager implements AdsManager, VideoAdPlayer.VideoAdPlayerCallback {
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
        private final AdDisplayContainer container;
        private final LinearAd ad;
        private boolean destroyed = false;
        private boolean playing = false;

        StandInAdsManager(AdDisplayContainer container, LinearAd ad) {
            this.container = container;
            this.ad = ad;
        }

        private VideoAdPlayer player() {
            return container == null ? null : container.getPlayer();
        }

        private void fire(AdEvent.AdEventType... types) {
            for (final AdEvent.AdEventType type : types) {
                if (destroyed) {
                    return;
                }
                final AdEvent event = new AdEvent() {
                    @Override
                    public AdEvent.AdEventType getType() {
                        return type;
                    }
                };
                for (AdEvent.AdEventListener listener : eventListeners) {
                    listener.onAdEvent(event);
                }
            }
        }

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }

        @Override
        public void addAdEventListener(AdEvent.AdEventListener listener) {
            eventListeners.add(listener);
        }

        @Override
        public void init() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    final VideoAdPlayer player = player();
                    if (player == null) {
                        reportError(errorListeners, "INTERNAL_ERROR: the AdDisplayContainer has no VideoAdPlayer");
                        return;
                    }
                    player.addCallback(StandInAdsManager.this);
                    player.loadAd(ad.mediaUrl);
                    fire(AdEvent.AdEventType.LOADED);
                }
            });
        }

        @Override
        public void start() {
            final VideoAdPlayer player = player();
            if (destroyed || player == null || playing) {
                return;
            }
            playing = true;
            fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
            player.playAd();
            fire(AdEvent.AdEventType.STARTED);
            ping(ad.impressions);
        }

        @Override
        public void destroy() {
            destroyed = true;
            final VideoAdPlayer player = player();
            if (player != null) {
                player.removeCallback(this);
            }
            errorListeners.clear();
            eventListeners.clear();
        }

        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onEnded() {
            if (!playing) {
                return;
            }
            playing = false;
            post(new Runnable() {
                @Override
                public void run() {
                    fire(AdEvent.AdEventType.COMPLETED, AdEvent.AdEventType.CONTENT_RESUME_REQUESTED,
                            AdEvent.AdEventType.ALL_ADS_COMPLETED);
                }
            });
        }

        @Override
        public void onError() {
            if (!playing) {
                return;
            }
            playing = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        reportError(errorListeners, "VIDEO_PLAY_ERROR: the player could not play " + ad.mediaUrl);
                    }
                }
            });
        }
    }

    static class StandInAdDisplayContainer implements AdDisplayContainer {
        private VideoAdPlayer player;

        @Override
        public void setPlayer(VideoAdPlayer player) {
            this.player = player;
        }

        @Override
        public VideoAdPlayer getPlayer() {
            return player;
        }

        @Override
        public void setAdContainer(ViewGroup container) {
            // The stand-in draws no ad UI (no countdown, no "learn more").
        }
    }

    static class StandInAdsRequest implements AdsRequest {
        private String adTagUrl;
        private AdDisplayContainer container;

        @Override
        public void setAdTagUrl(String adTagUrl) {
            this.adTagUrl = adTagUrl;
        }

        @Override
        public String getAdTagUrl() {
            return adTagUrl;
        }

        @Override
        public void setAdDisplayContainer(AdDisplayContainer container) {
            this.container = container;
        }

        @Override
        public AdDisplayContainer getAdDisplayContainer() {
            return container;
        }

        @Override
        public void setContentProgressProvider(ContentProgressProvider provider) {
            // Used by the SDK to time mid-rolls; the stand-in plays a pre-roll only.
        }
    }
}
