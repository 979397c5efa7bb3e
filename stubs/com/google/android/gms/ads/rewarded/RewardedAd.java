/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad network is reached. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Loads at once, reported on the main looper; shown, the reward is earned and the ad closed. An ad
 * shows once: shown again, or over a finishing activity, it fails to show and earns nothing.
 */
public class RewardedAd {
    private FullScreenContentCallback callback;
    private boolean used;

    public static void load(Context c, String unitId, AdRequest r, RewardedAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onAdLoaded(new RewardedAd()));
    }
    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }
    public void show(Activity a, OnUserEarnedRewardListener l) {
        boolean fails = used || a.isFinishing(); used = true;
        if (fails) { if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError()); return; }
        l.onUserEarnedReward(new RewardItem());
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
