/*
 * Builds the settings screen from R.xml.preferences and guards the paid entries. onCreate reads
 * the purchase keys once to decide what is owned, then attaches a change guard through
 * requirePurchase to each paid preference. The homepage field is seeded with the default homepage,
 * and the use-current button copies the page URL passed in the extras. Ownership is fixed when the
 * screen is created, so a purchase made while it is open applies only after it is reopened.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.zallarex.video.tv.cast.browser.roku.info.LicenseChecker;

/**
 * Writes the preferences that MainActivity reads back in onResume. The extras defaultHomepageUrl
 * and currentWebpageUrl may both be absent. A setting sold in the store can be turned on only when
 * the keys IABStoreActivity writes show it owned; premium or the ultimate unlock owns them all.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Premium comes from its purchase key or from the ultimate unlock, and it unlocks every
        // paid setting below.
        boolean premium = prefs.getBoolean("iabPurchasedPremium", false) || LicenseChecker.isUltimateUnlocked(this);
        // Any of the four remove-ads tiers counts. This only unlocks the ad blocker, not the
        // user-agent or homepage settings.
        boolean removeAds = prefs.getBoolean("iabPurchasedRemoveAdsBronze", false) || prefs.getBoolean("iabPurchasedRemoveAdsSilver", false)
                || prefs.getBoolean("iabPurchasedRemoveAdsGold", false) || prefs.getBoolean("iabPurchasedRemoveAdsPlatin", false);
        // One flag guards all three homepage entries: save-on-exit, the saved URL and the
        // use-current button.
        boolean homepageOwned = premium || prefs.getBoolean("iabPurchasedHomepage", false);
        requirePurchase("adBlockerEnabled", premium || removeAds || prefs.getBoolean("iabPurchasedAdBlocker", false));
        requirePurchase("useragentEnabled", premium || prefs.getBoolean("iabPurchasedUseragent", false));
        requirePurchase("homepageSaveOnExitEnabled", homepageOwned);

        // For an owner the homepage field starts at the default homepage until the user saves one;
        // setText stores it, so nothing is stored for anyone else.
        final EditTextPreference homepage = (EditTextPreference) findPreference("homepageSavedUrl");
        // An EditTextPreference passes its new text as a String, which never equals Boolean.FALSE,
        // so a non-owner cannot store any homepage text through the dialog.
        requirePurchase("homepageSavedUrl", homepageOwned);
        String defaultHomepageUrl = getIntent().getStringExtra("defaultHomepageUrl");
        // The field is seeded only while nothing is stored yet, so a homepage the user saved is
        // never overwritten here.
        if (homepageOwned && homepage.getText() == null && defaultHomepageUrl != null) {
            homepage.setText(defaultHomepageUrl);
        }

        final String currentWebpageUrl = getIntent().getStringExtra("currentWebpageUrl");
        Preference useCurrent = findPreference("homepageUseCurrent");
        // The button needs both ownership and a page to take the URL from.
        useCurrent.setEnabled(homepageOwned && currentWebpageUrl != null);
        useCurrent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // setText writes the value directly; the button is enabled only for owners, as set
                // above.
                homepage.setText(currentWebpageUrl);
                return true;
            }
        });

        findPreference("adBlockerUpdate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The blocklist is updated on request, independently of whether the blocker is
                // switched on.
                AdBlocker.updateBlocklist(SettingsActivity.this);
                return true;
            }
        });
    }

    /**
     * A paid setting can always be turned off, but turned on or given a new value only when owned.
     */
    private void requirePurchase(String key, final boolean owned) {
        findPreference(key).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false keeps the old value. For example, switching a paid switch off
                // passes Boolean.FALSE and is accepted, while switching it on passes Boolean.TRUE
                // and is accepted only when owned.
                return owned || Boolean.FALSE.equals(newValue);
            }
        });
    }
}
