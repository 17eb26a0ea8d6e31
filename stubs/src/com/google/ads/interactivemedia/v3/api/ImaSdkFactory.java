/*
 * Stand-in for the Google IMA SDK (not served): an ad service, so a plain stand-in with no ad server
 * and no network.
 *
 * It runs the SDK's request sequence with the app's own listeners, on the main thread and after the
 * calling method has returned, as the SDK does: requestAds() hands every AdsLoadedListener an
 * AdsManager (or, for an empty ad tag, reports an ad error to the loader's error listeners);
 * AdsManager.init() then finds no ad in the response (there is no ad server) and reports a
 * "VAST empty response" ad error to the manager's error listeners, so the app plays its content.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
            post(new Runnable() {
                @Override
                public void run() {
                    final String adTagUrl = request.getAdTagUrl();
                    if (adTagUrl == null || adTagUrl.trim().isEmpty()) {
                        reportError(errorListeners, "Ad tag url must not be empty");
                        return;
                    }
                    final AdsManager manager = new StandInAdsManager(request.getAdDisplayContainer());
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
            });
        }

        @Override
        public void contentComplete() {
            // No post-roll can follow: the stand-in has no ads.
        }
    }

    static class StandInAdsManager implements AdsManager, VideoAdPlayer.VideoAdPlayerCallback {
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
        private final AdDisplayContainer container;
        private boolean destroyed = false;

        StandInAdsManager(AdDisplayContainer container) {
            this.container = container;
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
            final VideoAdPlayer player = container == null ? null : container.getPlayer();
            if (player != null) {
                player.addCallback(this);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        reportError(errorListeners, "VAST_EMPTY_RESPONSE: no ad to play (IMA stand-in has no ad server)");
                    }
                }
            });
        }

        @Override
        public void start() {
            // Nothing was loaded, so there is nothing to start.
        }

        @Override
        public void destroy() {
            destroyed = true;
            final VideoAdPlayer player = container == null ? null : container.getPlayer();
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
        }

        @Override
        public void onError() {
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
            // The stand-in draws no ad UI.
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
            // Used by the SDK to time mid-rolls; the stand-in has none.
        }
    }
}
