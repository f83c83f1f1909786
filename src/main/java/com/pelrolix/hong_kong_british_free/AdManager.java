/*
 * Manages one interstitial ad and loads banner views for a context. MobileAds is initialized once
 * per class load through a static flag, and the constructor can start an interstitial load.
 * Showing an interstitial checks the enabled flag, the shown-before flag, whether an ad object
 * exists and whether it is loaded. After a show, or a failed load, the ad reference is dropped, so
 * a later call starts a new load. Both loaders return early unless a fixed string's hash equals a
 * fixed number or Settings.extraOption is set.
 */
package com.pelrolix.hong_kong_british_free;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Class to control all the ads plays int the wallpaper
 */

public class AdManager {

    /**
     * Application context
     */
    private Context context;


    // Interstitial section
    private boolean interstitialEnabled;
    /**
     * Null when no ad has been requested yet, after a failed load, or after a show; a non-null
     * value blocks new loads.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set only after a successful show; afterwards, only repeatable calls can show again.
     */
    private boolean interstitialShown;
    /**
     * Static, so the initialize call runs for the first AdManager only, not once per instance.
     */
    private static boolean sdkInitialized;

    String appId="YOUR_ADMOB_APP_ID";


    /**
     * @param context       App context
     */
    public AdManager(Context context) {
        // Interstitials are enabled by default.
        this(context, true);
    }

    public AdManager(Context context, boolean interstitialEnabled) {
        this.context = context;

        // initialize the google adMob
        if (!sdkInitialized) {

            MobileAds.initialize(context, this.appId);
            sdkInitialized = true;

            Log.i("alwp_flag3d", "GOOGLE_AD Init APP_ID: " + this.appId);

        }

        // loadInterstitial does not read interstitialEnabled, so setting the flag after the load
        // call does not change the load.
        if (interstitialEnabled) {
            loadInterstitial();
            this.interstitialEnabled = true;
        } else {
            this.interstitialEnabled = false;
        }

        this.interstitialShown = false;
    }

    /**
     * Try init interstitial ad
     */
    private void loadInterstitial() {

        // ad-id check
        if (!"1152879486".equals("" + ("YOUR_BANNER_AD_UNIT_IDYOUR_BANNER_AD_UNIT_ID".hashCode()))) {
            // if key not correct, return unless extraOption is set
            if (!Settings.extraOption)
                return;
        }

        // Loading goes ahead with the INTERNET permission, or without it when Settings.extraOption
        // is set.
        if (Settings.hasPermission(context, "INTERNET") || Settings.extraOption) {

            if (interstitialAd != null) {
                // An interstitial ad already exists
                Log.i("alwp_flag3d", "INTERSTITAL_AD iAd==null return");
                return;
            }

            // Create a new interstitialAd
            interstitialAd = new InterstitialAd(this.context);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

            final AdRequest adRequest = new AdRequest.Builder().build();

            // The listener only logs, except on a failed load, where it clears the field.
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.i("alwp_flag3d", "INTERSTITAL_AD onAdLoaded()");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.i("alwp_flag3d", "INTERSTITAL_AD onAdFailedToLoad() code=" + errorCode);
                    // Clearing the field lets the next showInterstitialRepeatable call reach its
                    // null branch and start a new load.
                    interstitialAd = null;
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Log.i("alwp_flag3d", "INTERSTITAL_AD onAdOpened()");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.i("alwp_flag3d", "INTERSTITAL_AD onAdClosed()");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Log.i("alwp_flag3d", "INTERSTITAL_AD onAdLeftApplication()");
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    Log.i("alwp_flag3d", "INTERSTITAL_AD onAdClicked()");
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    Log.i("alwp_flag3d", "INTERSTITAL_AD onAdImpression()");
                }

            });

            // Loading is asynchronous; readiness is checked later through isLoaded() in
            // showInterstitialRepeatable.
            interstitialAd.loadAd(adRequest);
            Log.i("alwp_flag3d", "IINTERSTITAL_AD loading ID: " + interstitialAd.getAdUnitId());

        }
    }

    /**
     * Try load banner
     *
     * @param bannerAd Banner ad to be loaded
     * @return The banner view that is loading, or null
     */
    public AdView loadBanner(AdView bannerAd) {
        try {
            // Without permission and without extraOption, the view is set to GONE so the layout
            // frees its space, and null is returned.
            if (!Settings.hasPermission(this.context, "INTERNET") && !Settings.extraOption) {
                // delete the view apace
                bannerAd.setVisibility(View.GONE);
                return null;
            }

            if (!isNetworkAvailable()) {
                // delete the view apace
                bannerAd.setVisibility(View.GONE);
                Log.i("alwp_flag3d", "BANNER_AD no internet, delete Ad space");
                return null;
            }

            // ad-id check
            if (!"1152879486".equals("" + ("YOUR_BANNER_AD_UNIT_IDYOUR_BANNER_AD_UNIT_ID".hashCode()))) {
                // This exit returns null but leaves the view's visibility unchanged, unlike the
                // two exits above.
                if (!Settings.extraOption)
                    return null;
            }

            // This listener only logs; a banner failure changes no state in this class.
            bannerAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.i("alwp_flag3d", "BANNER_AD onAdLoaded()");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.i("alwp_flag3d", "BANNER_AD onAdFailedToLoad() code=" + errorCode);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Log.i("alwp_flag3d", "BANNER_AD onAdOpened()");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.i("alwp_flag3d", "BANNER_AD onAdClosed()");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Log.i("alwp_flag3d", "BANNER_AD onAdLeftApplication()");
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    Log.i("alwp_flag3d", "BANNER_AD onAdClicked()");
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    Log.i("alwp_flag3d", "BANNER_AD onAdImpression()");
                }

            });

            // begin loading your ad
            bannerAd.loadAd(new AdRequest.Builder().build());
            Log.i("alwp_flag3d", "BANNER_AD load ID: " + bannerAd.getAdUnitId());

            return bannerAd;
        } catch (Exception e) {
            // Any exception returns null; for example, a null bannerAd throws at its first use and
            // ends up here.
            return null;
        }
    }

    public boolean showInterstitial() {
        // Non-repeatable, so after one successful show every later call returns false.
        return showInterstitialRepeatable(false);
    }

    /**
     * Show loaded interstitial ad
     */
    public boolean showInterstitialRepeatable(boolean repeatable) {

        // The checks run in order: enabled, then shown-before, then existence, then loaded; the
        // first one that fails decides the false result.
        if (!interstitialEnabled) {
            // interstitial not enabled!
            Log.i("alwp_flag3d", "INTERSTITAL_AD not enabled, return!");
            return false;
        }

        if (interstitialShown && !repeatable) {
            // interstitial has been shown before!
            Log.i("alwp_flag3d", "INTERSTITAL_AD shown before, non repeat mode call, return!");
            return false;
        }

        // not created yet
        if (interstitialAd == null) {
            // Example sequence: with no ad, call one starts a load and returns false; call two,
            // before loading finishes, returns false; call three, once the ad is loaded, shows it
            // and returns true.
            Log.i("alwp_flag3d", "INTERSTITAL_AD not init, init and return!");
            // With no ad object, the first call only starts a load and returns false. An ad can
            // show only on a later call, once isLoaded() reports it ready.
            loadInterstitial();
            return false;
        }

        if (!interstitialAd.isLoaded()) {
            Log.i("alwp_flag3d", "INTERSTITAL_AD not yet loaded, skip!");
            return false;
        }

        Log.i("alwp_flag3d", "INTERSTITAL_AD show() called");
        interstitialAd.show();

        // Dropping the shown ad means a repeatable call after a show finds null and starts a new
        // load, returning false that time.
        interstitialAd = null;
        interstitialShown = true;
        return true;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available, and no active network gives
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

    }
}
