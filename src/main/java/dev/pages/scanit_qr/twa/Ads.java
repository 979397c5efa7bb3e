/*
 * Wraps the Mobile Ads SDK in static methods. init starts the SDK once and preloads one
 * interstitial and one rewarded ad into static fields, banner builds and loads a banner inside a
 * given parent, and the two show methods use the cached ad. Load callbacks fill the fields
 * asynchronously, so a show call made before a load finishes sees null and takes its fallback
 * path. When a full-screen ad is dismissed or fails to show, its field is cleared and the next load
 * starts, so at most one ad of each kind is held at a time.
 */
package dev.pages.scanit_qr.twa;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/** Banner + interstitial + rewarded, with preloading. */
public final class Ads {
    /**
     * Written by the load callback, and cleared on load failure, on dismissal or on a failed show;
     * null means nothing is ready to show.
     */
    private static InterstitialAd interstitial;
    private static RewardedAd rewarded;
    /**
     * Guards init so later activity creations neither initialize the SDK again nor start duplicate
     * preloads; it is set before the work runs.
     */
    private static boolean inited = false;

    public static void init(Activity a) {
        if (inited) return; inited = true;
        MobileAds.initialize(a, s -> {});
        loadInterstitial(a);
        loadRewarded(a);
    }

    /**
     * The banner is added to the parent at full width and content height and its request starts at
     * once; the view is returned so the caller can keep a handle on it.
     */
    public static AdView banner(Activity a, ViewGroup parent) {
        AdView ad = new AdView(a);
        ad.setAdSize(AdSize.BANNER);
        ad.setAdUnitId(AdsConfig.bannerId());
        parent.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    private static void loadInterstitial(Activity a) {
        InterstitialAd.load(a, AdsConfig.interstitialId(), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override public void onAdLoaded(InterstitialAd ad) { interstitial = ad; }
            @Override public void onAdFailedToLoad(LoadAdError e) { interstitial = null; }
        });
    }

    /** Show an interstitial if one is loaded; otherwise start loading one and return false. */
    public static boolean showInterstitial(Activity a) {
        // With nothing cached this starts a load and reports false, so the caller goes on without
        // an ad this time.
        if (interstitial == null) { loadInterstitial(a); return false; }
        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            // Dismissal drops the shown ad and starts the next preload, so a later call can show a
            // fresh one.
            @Override public void onAdDismissedFullScreenContent() { interstitial = null; loadInterstitial(a); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) { interstitial = null; loadInterstitial(a); }
        });
        interstitial.show(a); return true;
    }

    private static void loadRewarded(Activity a) {
        RewardedAd.load(a, AdsConfig.rewardedId(), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override public void onAdLoaded(RewardedAd ad) { rewarded = ad; }
            @Override public void onAdFailedToLoad(LoadAdError e) { rewarded = null; }
        });
    }

    /**
     * Show rewarded; run onReward when the user earns the reward, or right away if no ad is loaded
     * or the loaded one fails to show.
     */
    public static void showRewarded(Activity a, Runnable onReward) {
        if (rewarded == null) { loadRewarded(a); onReward.run(); return; } // fail open
        rewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() { rewarded = null; loadRewarded(a); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) { rewarded = null; loadRewarded(a); onReward.run(); }
        });
        // onReward runs from the earned-reward listener rather than on dismissal, so closing the
        // ad before the reward is earned does not run it.
        rewarded.show(a, rew -> onReward.run());
    }

    private Ads() {}
}
