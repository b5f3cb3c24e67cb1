/*
 * Checks premium purchases and ads through test hooks on the billing and ads library classes. The
 * premium screen must list its products and start a purchase flow, and premium state must hide the
 * banner and the premium entry. The interstitial shown when the user returns from the list must
 * respect its cooldown and never appear for premium users. The @After hook clears purchases so
 * premium state never carries into the next test.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @After
    public void noPurchases() {
        BillingClient.setPurchasesForTest(Collections.emptyList());
    }

    /** Opens a screen from home for a result and comes back to home from it, as the back key does. */
    private static void openAndReturn(ActivityHome home, int button) throws Exception {
        // Clicks the button, takes the intent it started for a result and hands RESULT_OK back to
        // home. Whatever home does on return, such as showing the interstitial, then runs as if
        // the user had come back.
        home.findViewById(button).performClick();
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, null);
        Host.idle();
    }

    @Test
    public void thePremiumScreenListsBothProductsAndStartsAPurchaseFlow() throws Exception {
        ActivityHome home = Host.launch().get();
        home.findViewById(R.id.home_premium).performClick();
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        // The premium screen is built from the intent home started, so it gets the same extras.
        ActivityPremium premium = Robolectric.buildActivity(ActivityPremium.class, opened).setup().get();
        LinearLayout products = premium.findViewById(R.id.premium_products);
        // Products arrive asynchronously. Four children appear, and the two labelled buttons sit
        // at 0 and 2.
        Host.idleUntil(() -> products.getChildCount() == 4);
        assertEquals("Langganan setahun", ((Button) products.getChildAt(0)).getText().toString());
        assertEquals("Buang iklan", ((Button) products.getChildAt(2)).getText().toString());
        products.getChildAt(2).performClick();
        // Tapping the remove-ads button launches a flow for the product "donation_removeads".
        assertEquals("donation_removeads", BillingClient.getLastFlowProductId());
    }

    @Test
    public void premiumHidesTheBannerAndTheLabel() throws Exception {
        Host.launch();
        // The boolean is stored before home is built, so home reads it during setup and hides both
        // views.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("translationText", true).commit();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        Host.idle();
        assertEquals(View.GONE, home.findViewById(R.id.banner_ad_container).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_premium).getVisibility());
    }

    @Test
    public void theInterstitialShowsAfterTheListsOncePerCooldownAndNeverForPremium() throws Exception {
        ActivityHome home = Host.launch().get();
        // Waits for the banner container to get a child, so ads have loaded before interstitials
        // are counted.
        Host.idleUntil(() -> ((ViewGroup) home.findViewById(R.id.banner_ad_container)).getChildCount() > 0);
        int shown = InterstitialAd.getShownCount();
        openAndReturn(home, R.id.open_list);
        assertEquals(shown + 1, InterstitialAd.getShownCount());
        // The first return shows one interstitial. After its dialog is dismissed, a second return
        // within the cooldown adds none.
        ShadowDialog.getLatestDialog().dismiss();
        openAndReturn(home, R.id.open_list);
        assertEquals(shown + 1, InterstitialAd.getShownCount());

        // Zeroing lastTimeToShowInterstitial puts the cooldown in the past. Only premium, which
        // becomes true once latinOKText is set, can then hold back the third interstitial.
        Host.app().getSharedPreferences("remote_config_by_example", 0).edit().putLong("lastTimeToShowInterstitial", 0).commit();
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("latinOKText", true).commit();
        openAndReturn(home, R.id.open_list);
        assertEquals(shown + 1, InterstitialAd.getShownCount());
        assertTrue(App.isPremium(home));
    }
}
