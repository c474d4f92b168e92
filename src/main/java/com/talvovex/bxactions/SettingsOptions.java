/*
 * Builds the options screen and hooks its buy row to Billing.purchase, using the product picked
 * once in onCreate from the isDiscount extra. The listener either records pro, thanks the user and
 * closes, or shows the unpaid toast and stays.
 */
package com.talvovex.bxactions;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * The pro purchase screen that the pro dialogs open; "isDiscount" asks for the discounted product.
 * The pro flag "100" is written only when the store answers paid.
 */
public class SettingsOptions extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_options);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The extra is read once, so every buy click on this screen asks for the same product.
        final String product = getIntent().getBooleanExtra("isDiscount", false) ? "pro_discount" : "pro";
        findPreference("prefBuyPro").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Billing.purchase(product, new Billing.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(String product, boolean paid) {
                        if (paid) {
                            // After the flag is written the screen closes. On an unpaid answer it
                            // stays open, and the row can be clicked again.
                            prefs.edit().putBoolean("100", true).apply();
                            Toast.makeText(SettingsOptions.this, R.string.pref_purchase_thanks, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(SettingsOptions.this, R.string.pref_purchase_unpaid, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return true;
            }
        });
    }
}
