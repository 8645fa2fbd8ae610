/*
 * Stand-in for the ad SDK's banner view. The ad service is not rebuilt here and no registry serves
 * its SDK: this view takes the banner's place on the settings screen and loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
    }
}
