/*
 * Chooses between a test and a live ad unit identifier for each ad format through one compile-time
 * flag. Ads calls the three getters each time it builds a request, so changing USE_TEST_ADS
 * switches every format together.
 */
package dev.pages.scanit_qr.twa;

/** AdMob config (ScanIt QR). Test IDs now, one switch to go live. */
public final class AdsConfig {

    /** Set TRUE for development/previewing. Flip to FALSE only when publishing. */
    public static final boolean USE_TEST_ADS = true;


    /** AdMob APP ID. */
    public static final String APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

    // Test (demo) ad units — always show real-looking test ads, safe for dev.
    private static final String TEST_BANNER       = "ca-app-pub-3940256099942544/6300978111";
    private static final String TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    private static final String TEST_REWARDED     = "ca-app-pub-3940256099942544/5224354917";

    // Live ad units.
    private static final String LIVE_BANNER       = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_UNIT_ID";        // ScanIt QR - Banner
    private static final String LIVE_INTERSTITIAL = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID";  // ScanIt QR - Interstitial
    private static final String LIVE_REWARDED     = "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_UNIT_ID";      // ScanIt QR - Rewarded

    /**
     * USE_TEST_ADS is a constant, so this branch is fixed when the app is built.
     */
    private static String pick(String live, String test) {
        return USE_TEST_ADS ? test : live;
    }

    /**
     * While USE_TEST_ADS is true, bannerId returns TEST_BANNER, and the three LIVE_ strings are
     * never returned.
     */
    public static String bannerId()       { return pick(LIVE_BANNER, TEST_BANNER); }
    public static String interstitialId() { return pick(LIVE_INTERSTITIAL, TEST_INTERSTITIAL); }
    public static String rewardedId()     { return pick(LIVE_REWARDED, TEST_REWARDED); }

    private AdsConfig() {}
}
