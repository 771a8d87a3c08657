/* Stand-in for Google Play services, which is not on these machines: only the members this app calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * The ad service is not rebuilt: a plain empty view whose loadAd loads nothing, so it takes no
 * room, as an ad view with no ad loaded.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }
}
