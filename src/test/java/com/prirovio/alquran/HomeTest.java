/*
 * Robolectric tests of startup and of paid features: the data unpacking and the home buttons, the
 * storage gate, the values remote config brings from StandInServer, ads for users who have not
 * paid, and PurchaseVerifier's signature check. Host.launch starts the app against the server. The
 * billing test sets BillingClient purchases, which noPurchases resets after each test.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.util.PurchaseVerifier;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void noPurchases() {
        // The test purchases live in static state, so clearing them keeps one test's purchase from
        // showing up in the next.
        BillingClient.setPurchasesForTest(Collections.emptyList());
    }

    private static SharedPreferences remoteConfig() {
        // The remote config values are read from the same preference file the app writes them to.
        return Host.app().getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);
    }

    @Test
    public void firstRunUnpacksTheDataAndTheHomeButtonsOpenTheirScreens() throws Exception {
        ActivityHome home = Host.launch().get();
        assertTrue(App.isSetupComplete(home));
        // An unpacked quran_id file larger than 1,000,000 bytes is the sign that the unpacking
        // finished.
        assertTrue(new File(App.getUnpackDir(home), "quran_id").length() > 1000000);
        assertEquals(114, App.instance.index.getCount(1));
        // The bookmark conversion runs after setup, so the test waits for its flag before checking
        // haveBookmarkProguard.
        Host.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(home).getBoolean("keyConvertFolderBookmark", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("haveBookmarkProguard", false));
        int[] buttons = {R.id.open_list, R.id.open_player, R.id.open_search, R.id.open_prayer_time, R.id.open_settings, R.id.home_premium};
        Class<?>[] screens = {ActivityList.class, ActivityAudioManager.class, ActivitySearch.class, ActivityPTime.class, ActivitySetting.class, ActivityPremium.class};
        // buttons and screens are paired by index. Each click starts an activity, and
        // Host.openNext builds it so its class can be compared.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], Host.openNext(home).get().getClass());
        }
    }

    @Test
    public void withoutStorageAccessTheGateOpensAndDecliningLeaves() throws Exception {
        // The activity is built directly, without Host.launch, so the storage gate is not passed.
        // Home finishes at once and starts ActivityConfirm.
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        assertTrue(home.get().isFinishing());
        ActivityController<ActivityConfirm> confirm = Host.openNext(home.get());
        // Declining finishes the gate without starting anything, and storageAccess stays false.
        confirm.get().findViewById(R.id.confirm_decline).performClick();
        assertTrue(confirm.get().isFinishing());
        assertNull(shadowOf(confirm.get()).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(confirm.get()).getBoolean("storageAccess", false));
    }

    @Test
    public void remoteConfigReachesThePrefsAndANewVersionAsksForAnUpdate() throws Exception {
        // A server version of 400 is above the 312 restored afterwards, so the app finds a newer
        // version and shows a dialog. minuteToShowInterstitial is set to 5; since getLong defaults
        // to 30, reading 5 proves the value came from the server.
        Host.server().versionApp = 400;
        Host.server().minuteToShowInterstitial = 5;
        try {
            Host.launch();
            // Waits until the config has been saved (server_satu is present) and a dialog has been
            // shown.
            Host.idleUntil(() -> remoteConfig().contains("server_satu") && ShadowDialog.getLatestDialog() != null);
        } finally {
            Host.server().versionApp = 312;
        }
        // The audio URLs are built from the server's base URL, which Host.server puts into
        // ServerConfig.
        assertEquals(Host.server().baseUrl() + "audio/1/", App.getMainServerUrl(Host.app()));
        assertEquals(Host.server().baseUrl() + "audio/3/", App.getThirdServerUrl(Host.app()));
        assertEquals(5, remoteConfig().getLong("minuteToShowInterstitial", 30));
        assertEquals("0", Host.app().getSharedPreferences("prayer_time_by_example", 0).getString("hijriCalc", ""));
        // The dialog still showing is the update prompt. The last_check_remote check compares
        // against now minus 3 hours, 3 × 3,600,000 = 10,800,000 ms.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // the next check is brought forward to 8 hours
        assertTrue(remoteConfig().getLong("last_check_remote", 0) < System.currentTimeMillis() - 3 * 3600000L);
    }

    @Test
    public void unpaidUsersSeeAdsAndAPurchaseThatNoKeyVerifiesGrantsNothing() throws Exception {
        // The purchase is acknowledged and names the donation product, but its signature passes no
        // key check. The banner gets an AdView, the premium button stays visible and App.isPremium
        // is false.
        String json = "{\"productId\":\"donation_removeads\",\"purchaseState\":0,\"acknowledged\":true,\"purchaseToken\":\"t\"}";
        BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase(json, "c2lnbmF0dXJl")));
        ActivityHome home = Host.launch().get();
        ViewGroup banner = home.findViewById(R.id.banner_ad_container);
        Host.idleUntil(() -> banner.getChildCount() > 0);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_premium).getVisibility());
        assertFalse(App.isPremium(home));
        // getBoolean defaults to true here, so false means the app wrote false for
        // translationText.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("translationText", true));
    }

    @Test
    public void purchaseVerifierChecksTheSignatureAgainstTheKey() throws Exception {
        // A fresh RSA pair is made for each run. The key handed to verify is the Base64 of the
        // public key's standard encoding, with no line breaks.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = "{\"productId\":\"subscriptiononeyear\"}";
        // The signature is SHA1withRSA over the UTF-8 bytes of the JSON, so verify must hash the
        // same bytes the same way.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(PurchaseVerifier.verify(key, json, signature));
        // Changing one word of the JSON breaks the match with the same signature.
        assertFalse(PurchaseVerifier.verify(key, json.replace("one", "two"), signature));
        assertFalse(PurchaseVerifier.verify("", json, signature));
        // The app's own license key is not the generated one, so the signature fails against it.
        assertFalse(PurchaseVerifier.verify(App.getLicenseKey(), json, signature));
    }
}
