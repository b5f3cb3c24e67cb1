/*
 * Supplies privacy_policy.html as this screen's page by overriding page() from ActivityInfoApp.
 */
package com.prirovio.alquran;

/**
 * The privacy policy, shipped with the app.
 */
public class ActivityInfoPrivacyPolicy extends ActivityInfoApp {

    @Override
    protected String page() {
        return "privacy_policy.html";
    }
}
