/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad network is reached. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner: a grey block of its ad size once its request has loaded. */
public class AdView extends View {
    private AdSize size = AdSize.BANNER;

    public AdView(Context c) { super(c); }
    public void setAdSize(AdSize s) { size = s; requestLayout(); }
    public void setAdUnitId(String id) {}
    public void loadAd(AdRequest r) { post(() -> setBackgroundColor(0xFF9E9E9E)); }

    @Override protected void onMeasure(int w, int h) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (size.width * d), w), resolveSize((int) (size.height * d), h));
    }
}
