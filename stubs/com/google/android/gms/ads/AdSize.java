/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad network is reached. */
package com.google.android.gms.ads;

/** Width and height in dp. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    final int width, height;
    public AdSize(int width, int height) { this.width = width; this.height = height; }
}
