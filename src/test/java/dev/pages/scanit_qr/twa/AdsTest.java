package dev.pages.scanit_qr.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /** Ads keeps its state in statics that outlive one test: each test starts as a new process. */
    @Before public void newProcess() {
        ReflectionHelpers.setStaticField(Ads.class, "inited", false);
        ReflectionHelpers.setStaticField(Ads.class, "interstitial", null);
        ReflectionHelpers.setStaticField(Ads.class, "rewarded", null);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void startPreloadsAndShowsFullScreenAds() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ads.showInterstitial(a));
        boolean[] rewarded = {false};
        Ads.showRewarded(a, () -> rewarded[0] = true);
        assertTrue(rewarded[0]);
        for (String id : new String[]{AdsConfig.bannerId(), AdsConfig.interstitialId(), AdsConfig.rewardedId()})
            assertTrue(id, id.startsWith("ca-app-pub-3940256099942544/"));
    }

    @Test public void afterDismissalOrAFailedShowNothingIsReadyUntilTheNextLoadLands() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ads.showInterstitial(a));
        idle();
        assertTrue(Ads.showInterstitial(a)); // dismissal started the next load
        assertFalse(Ads.showInterstitial(a)); // none ready: this call starts one
        int[] runs = {0};
        Ads.showRewarded(a, () -> runs[0]++); // earned from the preloaded ad
        Ads.showRewarded(a, () -> runs[0]++); // none ready: runs at once
        assertEquals(2, runs[0]);
        idle();
        assertTrue(Ads.showInterstitial(a));
        idle();
        a.finish(); // no ad shows over a closing screen: each is dropped and the reward given
        assertTrue(Ads.showInterstitial(a));
        Ads.showRewarded(a, () -> runs[0]++);
        assertEquals(3, runs[0]);
        idle();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ads.showInterstitial(b)); // the next loads landed
        assertNotNull(ReflectionHelpers.getStaticField(Ads.class, "rewarded"));
        Ads.showRewarded(b, () -> runs[0]++);
        assertEquals(4, runs[0]);
        assertFalse(Ads.showInterstitial(b));
    }
}
