/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad network is reached. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Loads at once, reported on the main looper; shown, it is closed again straight away. An ad shows
 * once: shown again, or over a finishing activity, it fails to show.
 */
public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean used;

    public static void load(Context c, String unitId, AdRequest r, InterstitialAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onAdLoaded(new InterstitialAd()));
    }
    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }
    public void show(Activity a) {
        boolean fails = used || a.isFinishing(); used = true;
        if (callback == null) return;
        if (fails) callback.onAdFailedToShowFullScreenContent(new AdError());
        else callback.onAdDismissedFullScreenContent();
    }
}
