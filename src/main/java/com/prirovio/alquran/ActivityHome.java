/*
 * Runs the app's home screen. On first launch it sends the user through a storage permission
 * prompt and a one-time setup, and it wires the menu buttons to the other screens. Each launch it
 * restores purchases from Play Billing and writes each result as a boolean flag in the default
 * preferences; any purchase that is granted hides the banner and the remove-ads label. For
 * non-premium users, ads start only once consent allows it, and a guard flag keeps that to a
 * single start. A second preference file holds the times of the remote-config check and the review
 * prompt, plus flags shared by the setup and cloud-sync steps. onResume reapplies full-screen
 * mode, resumes the banner, and may ask for a review or retry a sync.
 */
package com.prirovio.alquran;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.FormError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.helpers.RemoteConfigUpdater;
import app.helpers.StartupChecker;
import app.util.AssetUnpacker;
import app.util.PurchaseVerifier;

import bookmarks.BookmarkDao;

import cloudsync.CloudExporter;

import config.SettingsStore;

import migration.FileMigrationTask;

/**
 * Also receives every purchase update from the billing client, because onCreate registers this
 * activity as the client's listener.
 */
public class ActivityHome extends ActivityBase implements PurchasesUpdatedListener {

    //Define the context
    private Context activityContext = this;

    //Permission code to write to the SD Card
    private final int permissionRequestCode = 112;

    /**
     * Loaded in onCreate and onResume, and saved in onPause and before the settings screen opens,
     * so changes made on other screens are seen on return.
     */
    private final SettingsStore settings = new SettingsStore();
    private SharedPreferences defaultPrefs;
    private SharedPreferences remoteConfigPrefs;
    /**
     * Becomes false only when setup is incomplete at creation. It then selects the alternate
     * background, back icon and dialog launcher icon, and it is passed on to asset extraction and
     * file migration.
     */
    private boolean isDefaultTheme = true;

    private BillingClient billingClient;
    private AppCompatTextView premiumLabel;
    private GoogleMobileAdsConsentManager consentManager;
    /**
     * Set by the first initAds call; getAndSet makes later calls, from onCreate or from the
     * consent error callback, return early, so the SDK and the banner are set up once per
     * activity.
     */
    private final AtomicBoolean adInitStarted = new AtomicBoolean(false);

    /**
     * Kept as fields so every acknowledgement of a product type uses the same listener. Each one
     * marks its flag as purchased when the acknowledgement call returns, without looking at the
     * result code.
     */
    private final AcknowledgePurchaseResponseListener subscriptionAckListener = this::onSubscriptionAcknowledged;
    private final AcknowledgePurchaseResponseListener removeAdsAckListener = this::onRemoveAdsAcknowledged;

    private FrameLayout adContainer;
    /**
     * Null until createBannerAd runs, and null again after hideAds destroys it; the lifecycle
     * methods check it before they pause, resume or destroy it.
     */
    private AdView bannerAdView = null;

    /**
     * Opens the premium screen; on return, onPremiumReturned hides the ads if the app now counts
     * as premium.
     */
    protected ActivityResultLauncher premiumLauncher;

    /**
     * Background thread that onCreate starts once to clamp stored font sizes. Each of the three
     * sizes that is above the arabicTextSizeMax resource is rewritten as that maximum, stored as a
     * string. A Java Thread can only be started once, so this field cannot be reused for a second
     * run.
     */
    private final Thread fontSizeFixer = new Thread() {
        public void run() {
            SharedPreferences.Editor editor;
            // Reads defaultPrefs through the static helper; the thread is started only after
            // onCreate has assigned defaultPrefs.
            editor = getDefaultPrefs(ActivityHome.this).edit();

            if (getSettings(ActivityHome.this).arabicSize > getResources().getInteger(R.integer.arabicTextSizeMax)) {
                // Example: with a maximum of 40 and a stored Arabic size of 52, the key is
                // rewritten to the string "40".
                editor.putString("fontSizeArabic", getResources().getInteger(R.integer.arabicTextSizeMax) + "");
                editor.apply();
            }

            if (getSettings(ActivityHome.this).latinSize > getResources().getInteger(R.integer.arabicTextSizeMax)) {
                editor.putString("fontSizeLatin", getResources().getInteger(R.integer.arabicTextSizeMax) + "");
                editor.apply();
            }

            if (getSettings(ActivityHome.this).translationSize > getResources().getInteger(R.integer.arabicTextSizeMax)) {
                editor.putString("fontSizeTranslation", getResources().getInteger(R.integer.arabicTextSizeMax) + "");
                editor.apply();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        // Settings are loaded before the theme choice and before storageAccess is read below.
        settings.load(activityContext);
        //No setup yet, change theme and layout
        if (!App.isSetupComplete(activityContext)) {
            // setTheme has to run before setContentView so that the inflated layout picks up the
            // first-run theme.
            setTheme(R.style.AppThemeFirst);
            isDefaultTheme = false;
        }
        setContentView(R.layout.activity_home);

        if (!isDefaultTheme) {
            ((RelativeLayout) findViewById(R.id.rootLayoutHome)).setBackgroundResource(R.drawable.bg_secondary);
            ((ImageView) findViewById(R.id.butBack)).setBackgroundResource(R.drawable.ic_protection);
        }

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
        // Holds the remote-check time, the review time, the Play Services flag and the cloud-sync
        // flag used elsewhere in this class.
        remoteConfigPrefs = getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);

        //Storage access disabled
        if (!settings.storageAccess) {
            // With storage access turned off, the confirmation screen takes over and this activity
            // finishes with no transition. The return skips the rest of onCreate, so buttons,
            // billing and ads are never set up on this path.
            Intent intent = new Intent(activityContext, ActivityConfirm.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        //Check and request permission
        if (hasStoragePermission()) {
            // Permission is already held here (always so on Android 11 and later, see
            // hasStoragePermission), so setup goes ahead directly.
            initPlayServices();
        } else {
            // The rationale dialog cannot be cancelled: OK asks for the permission and the other
            // button closes the screen.
            MaterialAlertDialogBuilder alertDialogBuilderPermission = new MaterialAlertDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.alert))
                    .setIcon(isDefaultTheme ? R.mipmap.ic_launcher : R.mipmap.ic_launcher_dark)
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.permission_write))
                    .setPositiveButton(getResources().getString(R.string.ok), this::onPermissionRationaleAccepted)
                    .setNegativeButton(getResources().getString(R.string.close_btn), this::onPermissionRationaleDeclined);

            alertDialogBuilderPermission.show();
        }

        // Both launchers are registered inside onCreate because the Activity Result API requires
        // registration before the activity is started. When the list screen returns, a non-premium
        // user with ad consent may see an interstitial.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAdFreeResult);
        premiumLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPremiumReturned);

        //List Button
        Button butList = findViewById(R.id.open_list);
        // openList uses resultLauncher, so onAdFreeResult runs when the list closes.
        butList.setOnClickListener(this::openList);

        //Player Button
        Button butPlayer = findViewById(R.id.open_player);
        butPlayer.setOnClickListener(this::openPlayer);

        //Search Button
        Button butSearch = findViewById(R.id.open_search);
        butSearch.setOnClickListener(this::openSearch);

        //Prayer Time Button
        Button butMenuPrayerTime = findViewById(R.id.open_prayer_time);
        butMenuPrayerTime.setOnClickListener(this::openPrayerTime);

        //Settings Button
        Button butMenuSettings = findViewById(R.id.open_settings);
        butMenuSettings.setOnClickListener(this::openSettings);

        //Remote configuration
        //Check every 12 hours
        if ((remoteConfigPrefs.getLong("last_check_remote", 0) + 43200000) < System.currentTimeMillis()) {
            //Check if the phone has Google Play Services and installed
            if (App.isPlayServiceAvailable(activityContext)) {
                //Check the app version from the remote configuration
                new RemoteConfigUpdater().checkRemoteConfig(this, this::onRemoteConfigFetched);
            }
        }

        // Runs the font-size clamp off the main thread; it writes with apply, which does not
        // block.
        fontSizeFixer.start();

        premiumLabel = findViewById(R.id.home_premium);
        premiumLabel.setOnClickListener(this::openPremium);

        // Pending one-time and prepaid purchases are accepted; when they complete they arrive
        // through onPurchasesUpdated.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build();

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(this)
                .build();

        // The connection is asynchronous. Once it is ready, subscriptions and one-time products
        // are queried separately to restore entitlements on each launch. The disconnect callback
        // is empty, so the connection is not restarted from here.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (billingClient.isReady()) {
                        // An OK query with no subscriptions clears latinOKText, and any
                        // subscriptions returned go through handlePurchases. A non-OK result
                        // leaves the flag as it was.
                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                                (result, purchases) -> {
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (purchases.isEmpty()) {
                                            updateLatinPurchase(ActivityHome.this, false);
                                        } else {
                                            processPurchases(ActivityHome.this, purchases);
                                        }
                                    }
                                }
                        );
                        // Same pattern for one-time products: translationText is cleared when none
                        // are owned.
                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                                (result, purchases) -> {
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (purchases.isEmpty()) {
                                            updateTranslationPurchase(ActivityHome.this, false);
                                        } else {
                                            processPurchases(ActivityHome.this, purchases);
                                        }
                                    }
                                }
                        );
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        adContainer = findViewById(R.id.banner_ad_container);

        // Consent is gathered only for non-premium users. If canRequestAds is already true, ads
        // start now; otherwise the callback given to gatherConsent checks again later. Premium
        // users never get a consentManager, and the container and label are hidden.
        if (!App.isPremium(activityContext)) {
            consentManager = GoogleMobileAdsConsentManager.getInstance(this);
            consentManager.gatherConsent(this, this::onConsentFormError);

            if (consentManager.canRequestAds()) {
                initAds();
            }

            //Show Remove Ads Label
            premiumLabel.setVisibility(View.VISIBLE);

        } else {

            //Hide the banner container
            adContainer.setVisibility(View.GONE);

            //Hide Remove Ads Label
            premiumLabel.setVisibility(View.GONE);

        }

        // The Firebase calls are wrapped so that a failure is logged instead of stopping onCreate.
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    ActivityHome::onPushTokenReceived);
            FirebaseInstallations.getInstance().getId().addOnSuccessListener(
                    ActivityHome::onInstallationIdReceived);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs the startup routine only when StartupChecker reports that it is needed.
        if (StartupChecker.needsSetup(activityContext)) {
            StartupChecker.runStartup(activityContext);
        }

    }

    /**
     * The container's laid-out width in pixels; it is 0 before the first layout pass.
     */
    private float frameWidth() {
        return adContainer.getWidth();
    }

    /**
     * Works out the adaptive banner width in dp from the container width, falling back to the
     * screen width when the container has no width yet.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = frameWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp; for example, 1080 px at density 2.75 gives 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        // Widths of 10 dp or less, such as a near-zero layout result, fall back to 320 dp.
        if (adWidth <= 10) {
            adWidth = 320;
        }

        // Here, an anchored adaptive banner will be requested.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed only for non-premium users; after a purchase, hideAds has
        // already destroyed it and set the field to null.
        if (!App.isPremium(activityContext)) {
            if (bannerAdView != null) {
                bannerAdView.destroy();
            }
        }
        // endConnection is called only when the client reports ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saved on every pause so that another screen loading the settings sees the current
        // values.
        settings.save(activityContext);
        if (!App.isPremium(activityContext)) {
            if (bannerAdView != null) {
                bannerAdView.pause();
            }
        }
        super.onPause();
    }

    /**
     * Only the first product id of each purchase is checked. A purchase that is PURCHASED and has
     * a valid signature is acknowledged if needed, and the listener then sets the flag; an already
     * acknowledged purchase sets the flag directly. UNSPECIFIED_STATE clears the flag, and PENDING
     * leaves it unchanged. A failed signature check clears the flag and breaks out of the loop, so
     * purchases later in the list are not looked at.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().get(0).equals("subscriptiononeyear")) {

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    //Verify that this purchase was signed by Google
                    if (!verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                        //Invalid purchase, do not grant entitlement
                        setLatinPurchased(false);
                        break;
                    }

                    if (!purchase.isAcknowledged()) {
                        //Grant entitlement to the user
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        // The flag is set in subscriptionAckListener once the acknowledgement
                        // returns, not here.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, subscriptionAckListener);
                    } else {
                        setLatinPurchased(true);
                    }

                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    //Remove Latin entitlement
                    setLatinPurchased(false);

                }
            } else if (purchase.getProducts().get(0).equals("donation_removeads")) {

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    //Verify that this purchase was signed by Google
                    if (!verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                        //Invalid purchase, do not grant entitlement
                        setTranslationPurchased(false);
                        break;
                    }

                    if (!purchase.isAcknowledged()) {
                        //Grant entitlement to the user
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        // As above, removeAdsAckListener sets translationText once the
                        // acknowledgement returns.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, removeAdsAckListener);
                    } else {
                        setTranslationPurchased(true);
                    }

                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    //Remove the ad-free entitlement
                    setTranslationPurchased(false);

                }
            }
        }
    }

    /**
     * Asks Play for a review flow. launchReview acts only on success, and the time is stored only
     * after the flow finishes, so a failed request leads to another try on the next resume that is
     * due.
     */
    private void requestReview() {
        ReviewManager manager = ReviewManagerFactory.create(activityContext);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> launchReview(manager, task));
    }

    private void launchReview(ReviewManager manager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            manager.launchReviewFlow(this, task.getResult()).addOnCompleteListener(this::onReviewFlowFinished);
        }
    }

    /**
     * Stores the finish time whether or not a review was actually shown; onResume waits 18 hours
     * from this time before asking again.
     */
    private void onReviewFlowFinished(Task<Void> task) {
        //Remember when the review was last shown
        SharedPreferences.Editor editor = remoteConfigPrefs.edit();
        editor.putLong("timeToShowReview", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * OK and ITEM_ALREADY_OWNED are handled the same way; any other code, such as a cancelled
     * purchase, changes no flags. A null list is skipped.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                handlePurchases(purchases);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (purchases != null) {
                handlePurchases(purchases);
            }
        }
    }

    /**
     * Checks the purchase JSON against its signature using the app's public key; any exception
     * from the key lookup or the check counts as a failure, so no entitlement is granted.
     */
    private boolean verifyPurchaseSignature(String purchaseJson, String signature) {
        try {
            String base64Public = App.getLicenseKey();
            return PurchaseVerifier.verify(base64Public, purchaseJson, signature);
        } catch (Exception e) {
            return false;
        }
    }

    private void onSubscriptionAcknowledged(BillingResult billingResult) {
        //User has the removal of restrictions
        setLatinPurchased(true);
    }

    private void onRemoveAdsAcknowledged(BillingResult billingResult) {
        //User has the removal of ads
        setTranslationPurchased(true);
    }

    /**
     * Requests the platform permission; the answer comes back in onRequestPermissionsResult.
     */
    private void onPermissionRationaleAccepted(DialogInterface dialogInterface, int i) {
            requestStoragePermission();
    }

    private void onPermissionRationaleDeclined(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Called from consent gathering; it checks again whether ads may be requested. Repeat calls
     * are harmless because initAds returns early after the first.
     */
    private void onConsentFormError(FormError formError) {
        if (consentManager.canRequestAds()) {
            initAds();
        }
    }

    private static void onPushTokenReceived(Task<String> task) {
        //Ignore empty
    }

    private static void onInstallationIdReceived(String installationId) {
        //Ignore empty
    }

    /**
     * Passed to MobileAds.initialize as its callback; it mutes ad audio once initialization
     * completes.
     */
    private static void muteAds(InitializationStatus initializationStatus) {
        try {
            MobileAds.setAppMuted(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the list screen returns. The premium check comes first, which matters because
     * consentManager is only assigned for non-premium users in onCreate.
     */
    private void onAdFreeResult(ActivityResult result) {
        if (!App.isPremium(this)) {
            if (consentManager.canRequestAds()) {
                MyInterstitialAd.showAd(this);
            }
        }
    }

    /**
     * Hides the banner and label after the premium screen closes if a purchase there made the app
     * premium.
     */
    private void onPremiumReturned(ActivityResult result) {
        if (App.isPremium(this)) {
            refreshAds();
        }
    }

    private void openList(View view) {
        Intent intent = new Intent(activityContext, ActivityList.class);
        resultLauncher.launch(intent);
    }

    private void openPlayer(View view) {
        launchPlayer(true, false);
    }

    private void openSearch(View view) {
        // Saves the app-wide settings object, not this activity's copy, before search opens.
        App.instance.settings.save(activityContext);
        Intent intent = new Intent(activityContext, ActivitySearch.class);
        startActivity(intent);
    }

    private void openPrayerTime(View view) {
        Intent intent = new Intent(activityContext, ActivityPTime.class);
        startActivity(intent);
    }

    /**
     * Saves this activity's settings first so that the settings screen starts from current values.
     */
    private void openSettings(View view) {
        settings.save(activityContext);
        Intent intent = new Intent(activityContext, ActivitySetting.class);
        startActivity(intent);
    }

    private void openPremium(View view) {
        Intent intent = new Intent(activityContext, ActivityPremium.class);
        premiumLauncher.launch(intent);
    }

    private static void onRemoteConfigUpdated() {
        //Ignore empty
    }

    /**
     * Opens this app's system details page in a new task, kept out of recents and history, then
     * closes the home screen.
     */
    private void openAppSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        finish();
    }

    private void onSettingsCancelled(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Only the storage request code is handled. A grant continues setup; a denial or an empty
     * result (a cancelled request gives empty arrays) shows a dialog that cannot be cancelled and
     * either opens app settings or closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == permissionRequestCode){
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                initPlayServices();
            }else{
                new MaterialAlertDialogBuilder(this)
                        .setCancelable(false)
                        .setMessage(getResources().getString(R.string.permission_message))
                        .setPositiveButton(getResources().getString(R.string.app_settings), (dialog, which) -> openAppSettings(dialog, which))
                        .setNegativeButton(getResources().getString(R.string.close_btn), (dialog, which) -> onSettingsCancelled(dialog, which))
                        .show();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the preference handles if they are unset before settings and the review time
        // are read.
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // Reloads settings so that changes made on screens opened from here take effect on return.
        settings.load(activityContext);
        if (remoteConfigPrefs == null) {
            remoteConfigPrefs = getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The full-screen setting, as on the other screens. Clearing the flag in the other branch
        // undoes an earlier resume.
        if (settings.fullScreen) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(params);

        // Resumes the banner paused in onPause; it is null for premium users and after hideAds.
        if (!App.isPremium(activityContext)) {
            if (bannerAdView != null) {
                bannerAdView.resume();
            }
        }

        // Example: a review stored at 08:00 is asked for again after 02:00 the next day. A stored
        // 0 means none has been shown, so the first resume asks.
        boolean showReviewAgain = (remoteConfigPrefs.getLong("timeToShowReview", 0)
                + 64800000) < System.currentTimeMillis();
        //Show review again after 18 hours
        if (showReviewAgain) {
            requestReview();
        }

        // Retries a pending cloud export on each resume while cloudNeedChange is set.
        syncCloudIfNeeded();
    }

    /**
     * Writes the translationText flag driven by the one-time product. Only a true value hides ads;
     * a false value does not bring them back here.
     */
    private void setTranslationPurchased(boolean purchased) {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("translationText", purchased);
        editor.apply();
        if (purchased) {
            refreshAds();
        }
    }

    /**
     * Writes the latinOKText flag driven by the subscription, with the same rule: only true hides
     * ads.
     */
    private void setLatinPurchased(boolean purchased) {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("latinOKText", purchased);
        editor.apply();
        if (purchased) {
            refreshAds();
        }
    }

    /**
     * Callers include billing and activity-result callbacks, so hideAds is posted with
     * runOnUiThread to touch views only on the main thread.
     */
    private void refreshAds() {
        runOnUiThread(this::hideAds);
    }

    /**
     * Skipped while finishing. It destroys the banner and sets it to null so the lifecycle methods
     * stop using it, then empties and hides the container and hides the label. The visibility
     * checks make repeat calls do nothing.
     */
    private void hideAds() {
        try {
            if (!isFinishing()) {
                //Hide the banner container
                if (adContainer.getVisibility() == View.VISIBLE) {
                    if (bannerAdView != null) {
                        bannerAdView.destroy();
                        bannerAdView = null;
                    }
                    adContainer.removeAllViews();
                    adContainer.setVisibility(View.GONE);
                }
                //Hide Remove Ads Label
                if (premiumLabel.getVisibility() == View.VISIBLE) {
                    premiumLabel.setVisibility(View.GONE);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also asks MyInterstitialAd to load an ad, which onAdFreeResult may show later.
     */
    private void showBannerAd() {
        createBannerAd();
        MyInterstitialAd.loadAd(this);
    }

    /**
     * Builds and adds a view, so it must run on the main thread; initializeMobileAds posts it
     * there. Any earlier views in the container are removed before the new AdView is added.
     */
    private void createBannerAd() {
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(App.getBannerAdUnitId());

        AdSize adSize = getAdSize();
        //Adaptive ad size
        bannerAdView.setAdSize(adSize);

        // The listener only forwards load failures to the base class, so a failed load leaves the
        // empty AdView in the container.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
            }
        };
        bannerAdView.setAdListener(adListener);

        //Request for standard banner ad
        AdRequest adRequest = new AdRequest.Builder().build();

        //Start loading the ad
        bannerAdView.loadAd(adRequest);

        //Remove all view first from the container
        adContainer.removeAllViews();

        //Add new banner ad in the FrameLayout
        adContainer.addView(bannerAdView);

    }

    /**
     * On Android 11 and later permission counts as granted, so the rationale dialog never appears
     * there; below that, WRITE_EXTERNAL_STORAGE is checked.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Asks for read access on Android 11 and later and write access below; permissionRequestCode
     * ties the answer to onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
    }

    /**
     * Returns at once when setup is already complete. Otherwise it stores Play Services
     * availability in remoteConfigPrefs for other screens, unpacks assets asynchronously, and
     * checks the outcome in runSetupAsync.
     */
    private void initPlayServices() {
        if (App.isSetupComplete(activityContext)) {
            return;
        }

        App.prepareSetup(activityContext);
        try {
            GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
            //Check if the phone has or not Google Play Services
            int googlePlayStatus = gaa.isGooglePlayServicesAvailable(activityContext);
            //Check if the phone has play services available
            boolean havePlayService = (googlePlayStatus == ConnectionResult.SUCCESS);
            //Save the availability status of the play service in the shared preference
            //so that other activity can get fast access
            SharedPreferences.Editor remoteEditor = remoteConfigPrefs.edit();
            remoteEditor.putBoolean("isPlayServiceAvailable", havePlayService);
            remoteEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AssetUnpacker.extractAssetsAsync(activityContext, isDefaultTheme, this::runSetupAsync);
    }

    private void runSetupAsync() {
        // Checks completion on a new thread, and runSetupCheck hands the result back to the main
        // thread for the dialog and the follow-up steps.
        new Thread(this::runSetupCheck).start();
    }

    private void runSetupCheck() {
        final boolean setupOk = App.isSetupComplete(activityContext);
        runOnUiThread(() -> handleSetupResult(setupOk));
    }

    /**
     * On success, runs each one-time step whose preference flag is still unset: the bookmark
     * folder conversion, the audio folder move on Android 11 and later, and the bookmark marker
     * that triggers a cloud export. On failure, unless the activity is finishing, an error dialog
     * that cannot be cancelled offers one button, which closes the screen.
     */
    private void handleSetupResult(boolean setupOk) {
        if (setupOk) {
            //Show Toast
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                // The success toast appears only up to Android 7.1.
                App.showToast(activityContext, getResources().getString(R.string.param_set_ok));
            }

            if (!defaultPrefs.getBoolean("keyConvertFolderBookmark", false)) {
                convertBookmarksAsync();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !defaultPrefs.getBoolean("haveMigrationAudioAndroidR", false)) {
                migrateMp3Directory();
            }

            if (!defaultPrefs.getBoolean("haveBookmarkProguard", false)) {
                markBookmarkMigrated();
            }

        } else if (!isFinishing()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                    .setIcon(isDefaultTheme ? R.mipmap.ic_launcher : R.mipmap.ic_launcher_dark)
                    .setTitle(getResources().getString(R.string.alert))
                    .setMessage(getResources().getString(R.string.setup_error))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.close_btn), (dialog, which) -> exitApp(dialog, which));

            builder.show();
        }
    }

    private void convertBookmarksAsync() {
        try {
            // Runs the conversion on its own thread; problems starting the thread are logged.
            new Thread(this::convertBookmarks).start();
        } catch (IllegalThreadStateException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The done flag is written before normalizing, so the conversion is not retried even if
     * normalizeFolderNames throws.
     */
    private void convertBookmarks() {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("keyConvertFolderBookmark", true);
        editor.apply();
        new BookmarkDao(this).normalizeFolderNames();
    }

    /**
     * Marks the bookmark step done and sets cloudNeedChange, so syncCloudIfNeeded tries an export
     * now and on every later resume while the flag stays true.
     */
    private void markBookmarkMigrated() {
        SharedPreferences.Editor bookmarkNeedChange = defaultPrefs.edit();
        bookmarkNeedChange.putBoolean("haveBookmarkProguard", true);
        bookmarkNeedChange.apply();
        SharedPreferences.Editor needChange = remoteConfigPrefs.edit();
        needChange.putBoolean("cloudNeedChange", true);
        needChange.apply();
        syncCloudIfNeeded();
    }

    /**
     * Exports only when the flag is set, Play Services were recorded as available, cloud sync is
     * on and a user is signed in. Any exception is logged, so a failed export does not break
     * onResume.
     */
    private void syncCloudIfNeeded() {
        boolean needChange = remoteConfigPrefs.getBoolean("cloudNeedChange", false);
        if (!needChange || !App.isPlayServiceAvailable(this)) {
            return;
        }
        try {
            if (App.isCloudSyncEnabled(this)) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    new CloudExporter().export(
                            ActivityHome.this,
                            user,
                            false,
                            this::onCloudSyncDone,
                            true);
                }
            }
        } catch (IllegalThreadStateException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCloudSyncDone(Integer result) {
        // The completion callback only posts an empty method to the main thread; the export result
        // is not inspected.
        runOnUiThread(ActivityHome::onRemoteConfigUpdated);
    }

    /**
     * Looks for the legacy audio folder in the first legacy location, then in the alternate one,
     * and starts a copy task to the current audio folder for the first one found. If neither
     * exists, or the lookup throws, the default mp3 directory is stored and the migration is
     * marked done. When a copy task starts, the flag is not set here.
     */
    private void migrateMp3Directory() {

        SharedPreferences.Editor editor = defaultPrefs.edit();
        try {
            //Do the migration from the old mp3 directory to the new one
            String audioDirName = "QuranMurottal";

            File oldDir = new File(App.getLegacyStorageDir(activityContext) + File.separator + audioDirName);

            if (oldDir.exists()) {
                FileMigrationTask dataMigrationCopyOld = new FileMigrationTask(activityContext, oldDir.getPath(), App.getAudioDir(activityContext).getPath() + File.separator, isDefaultTheme);
                // Runs on the shared AsyncTask thread pool so the copy does not block the main
                // thread.
                dataMigrationCopyOld.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                File oldDir2 = new File(App.getLegacyStorageDirAlt(activityContext) + File.separator + audioDirName);
                if (oldDir2.exists()) {
                    FileMigrationTask dataMigrationCopyOld2 = new FileMigrationTask(activityContext, oldDir2.getPath(), App.getAudioDir(activityContext).getPath() + File.separator, isDefaultTheme);
                    dataMigrationCopyOld2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    editor.putString("mp3Directory", App.getDefaultMp3Directory(activityContext));
                    editor.putBoolean("haveMigrationAudioAndroidR", true);
                    editor.apply();
                }
            }
        } catch (NullPointerException e) {
            editor.putString("mp3Directory", App.getDefaultMp3Directory(activityContext));
            editor.putBoolean("haveMigrationAudioAndroidR", true);
            editor.apply();
            e.printStackTrace();
        } catch (SecurityException e) {
            editor.putString("mp3Directory", App.getDefaultMp3Directory(activityContext));
            editor.putBoolean("haveMigrationAudioAndroidR", true);
            editor.apply();
            e.printStackTrace();
        } catch (Exception e) {
            editor.putString("mp3Directory", App.getDefaultMp3Directory(activityContext));
            editor.putBoolean("haveMigrationAudioAndroidR", true);
            editor.apply();
            e.printStackTrace();
        }
    }

    private void exitApp(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Applies the automatic Hijri date, then shows the update dialog if update checks are on and
     * the fetched number is above 312. The check time is stored four hours in the past, so the
     * 12-hour check in onCreate comes due again after 8 hours.
     */
    private void onRemoteVersionFetched(Integer result) {
        try {
            //Apply the auto hijri setting to Hijri Calendar
            applyAutoHijri();

            if (settings.checkUpdates) {
                if (result > 312) {
                    //A new update is available
                    SharedPreferences.Editor editor = remoteConfigPrefs.edit();
                    editor.putLong("last_check_remote", (System.currentTimeMillis() - 14400000));
                    editor.apply();

                    showUpdateDialog();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRemoteConfigFetched(Integer result) {
        // The fetch callback may arrive off the main thread, so the work is posted to it, and it
        // is skipped while the activity is finishing.
        if (!isFinishing()) {
            runOnUiThread(() -> onRemoteVersionFetched(result));
        }
    }

    private void applyAutoHijri() {
        SharedPreferences prefs = activityContext.getSharedPreferences("prayer_time_by_example", Context.MODE_PRIVATE);
        // The preference defaults to true, so the Hijri date is updated unless it was turned off.
        boolean autoTimezone = prefs.getBoolean("autoHijri", true);
        if (autoTimezone) {
            App.updateHijriDate(activityContext);
        }
    }

    /**
     * Opens the store listing; if no app can handle the link, a toast is shown instead.
     */
    private void openPlayStore(DialogInterface dialogInterface, int i) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prirovio.alquran.melayu")));
        } catch (ActivityNotFoundException e) {
            App.showToast(activityContext, getString(R.string.playstore_msg));
        }
    }

    private void showUpdateDialog() {
        // The dialog cannot be cancelled by tapping outside it; the user must choose update or
        // later.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setIcon(isDefaultTheme ? R.mipmap.ic_launcher : R.mipmap.ic_launcher_dark)
                .setTitle(getResources().getString(R.string.update_title))
                .setMessage(getResources().getString(R.string.update_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.update_btn), (dialog, which) -> openPlayStore(dialog, which))
                .setNegativeButton(getResources().getString(R.string.update_later), (dialog, which) -> dismissDialog(dialog, which));

        builder.show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Static accessors that let the font-size thread reach this instance's fields.
     */
    private static SettingsStore getSettings(ActivityHome self) {
        return self.settings;
    }

    private static SharedPreferences getDefaultPrefs(ActivityHome self) {
        return self.defaultPrefs;
    }

    private void initAds() {
        // getAndSet returns the old value, so only the first caller goes on to start the thread.
        if (adInitStarted.getAndSet(true)) {
            return;
        }
        new Thread(this::initializeMobileAds).start();
    }

    /**
     * Runs on a worker thread. The banner is posted to the main thread right after initialize is
     * called, without waiting for the mute callback.
     */
    private void initializeMobileAds() {
        MobileAds.initialize(this, ActivityHome::muteAds);
        //Show ads on Home Screen
        runOnUiThread(this::showBannerAd);
    }

    /**
     * Static bridges called from the billing query callbacks in onCreate, each forwarding to the
     * instance method.
     */
    private static void updateTranslationPurchase(ActivityHome self, boolean purchased) {
        self.setTranslationPurchased(purchased);
    }

    private static void processPurchases(ActivityHome self, List<Purchase> purchases) {
        self.handlePurchases(purchases);
    }

    private static void updateLatinPurchase(ActivityHome self, boolean purchased) {
        self.setLatinPurchased(purchased);
    }
}
