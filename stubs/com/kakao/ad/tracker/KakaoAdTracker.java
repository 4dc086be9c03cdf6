package com.kakao.ad.tracker;

import android.content.Context;

/**
 * Stand-in for the ad tracker SDK (an ad service, not rebuilt here): it only remembers that it was
 * initialised, with which track id, and sends nothing.
 */
public class KakaoAdTracker {

    private static final KakaoAdTracker INSTANCE = new KakaoAdTracker();

    private String trackId;

    public static KakaoAdTracker getInstance() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return INSTANCE.trackId != null;
    }

    /**
     * Context is ignored, and a null track id leaves isInitialized false.
     */
    public void init(Context context, String trackId) {
        this.trackId = trackId;
    }
}
