// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it lets the app's code run.
// It serves no ad, so the banner keeps showing the placeholder that its layout gives it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
