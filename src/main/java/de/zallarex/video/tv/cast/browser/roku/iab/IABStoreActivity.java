/*
 * Runs an in-app shop screen. onCreate shows a progress dialog that the user cannot cancel, builds
 * the product and thumbnail lists and starts the billing helper's setup. When setup succeeds, it
 * queries the inventory for the ten product IDs. The inventory callback sets ten ownership flags
 * from purchases whose signatures verify, writes them and the feature switches adBlockerEnabled
 * and homepageSaveOnExitEnabled to the default shared preferences, installs the list adapter and
 * ends the loading state. Tapping a row maps its position to a product ID and either reports it as
 * owned or starts the purchase flow, whose callback stores the new flag and queries the inventory
 * again. onDestroy nulls billingHelper, so the inventory and purchase callbacks and
 * onActivityResult check it before doing work.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import de.zallarex.video.tv.cast.browser.roku.MainActivity;
import de.zallarex.video.tv.cast.browser.roku.R;
import de.zallarex.video.tv.cast.browser.roku.SettingsActivity;
import de.zallarex.video.tv.cast.browser.roku.info.LicenseChecker;

import java.util.ArrayList;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

/**
 * A ListActivity, so row taps arrive in onListItemClick with the row position, and the adapter is
 * installed only after the inventory arrives.
 */
public class IABStoreActivity extends ListActivity {
     
    private MultiStateToggleButton shopToggle;
    private LinearLayout firstSegment;
    private LinearLayout secondSegment; 
    /**
     * The start position for the toggle. onCreate sets it to 0, which shows the first segment, and
     * the change listener does not update it.
     */
    private int selectedSegment;

    /**
     * Ownership flags. Each is true only when the inventory, or a finished purchase, gave a
     * purchase for that product whose signature verified. They start false and are rewritten in
     * full on every inventory load.
     */
    private boolean premiumPurchased;
    private boolean remotePurchased;
    private boolean adBlockerPurchased;
    private boolean homepagePurchased;
    private boolean useragentPurchased;
    private boolean bookmarksPurchased;
    private boolean removeAdsBronzePurchased;
    private boolean removeAdsSilverPurchased;
    private boolean removeAdsGoldPurchased;
    private boolean removeAdsPlatinPurchased;

    /**
     * Its text is chosen again in each onResume from LicenseChecker's result.
     */
    public TextView ultimateBadge;

    private Context context;
    /**
     * Shown in onCreate. It is closed either when the inventory arrives or by showLoadError on any
     * failure.
     */
    public ProgressDialog loadingDialog;
    /**
     * Holds the product ID of the last row tapped, taken from productIds by list position.
     */
    String selectedSku = "";

    // In-App Billing
    BillingHelper billingHelper;
    /**
     * Filled in onCreate before billing setup starts, so the setup callback can pass it to the
     * inventory query. It is also handed to the adapter and to the purchase callback's re-query.
     */
    ArrayList<String> productIds;
    ArrayList<String> productThumbNames;
     
    /**
     * Receives the inventory query result. It turns each product's purchase into a flag, makes the
     * stored preferences match those flags, and then shows the product list.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener(){
        @Override
        public void onInventoryReceived(IabResult result, Inventory inventory) {
            // A null helper means onDestroy has already run, so a result that arrives late is
            // dropped without touching views or preferences.
            if(billingHelper != null) {
                // On failure, no preference is changed and no adapter is set. showLoadError only
                // closes the progress dialog and shows the error dialog.
                if (result.isFailure()) {
                  showLoadError("Could not load in-app purchases: "+result);
                  return;
                }
                
                // A null purchase for an ID means the inventory holds no purchase for that
                // product.
                Purchase premiumPurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.aapremium");
                Purchase adBlockerPurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.adblocker");
                Purchase remotePurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.abremote");
                Purchase homepagePurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.home");
                Purchase useragentPurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.fakeuseragent");
                Purchase bookmarksPurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.bookmarks");
                Purchase removeadsBronzePurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.removeads1");
                Purchase removeadsSilverPurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.removeads2");
                Purchase removeadsGoldPurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.removeads3");
                Purchase removeadsPlatinPurchase = inventory.getPurchase("de.zallarex.video.tv.cast.browser.roku.removeads4");
                
                // The && short-circuits, so verifyPurchase is never called on null. A purchase
                // that fails verification counts the same as none.
                premiumPurchased = (premiumPurchase != null && verifyPurchase(premiumPurchase));
                adBlockerPurchased = (adBlockerPurchase != null && verifyPurchase(adBlockerPurchase));
                remotePurchased = (remotePurchase != null && verifyPurchase(remotePurchase));
                homepagePurchased = (homepagePurchase != null && verifyPurchase(homepagePurchase));
                useragentPurchased = (useragentPurchase != null && verifyPurchase(useragentPurchase));
                bookmarksPurchased = (bookmarksPurchase != null && verifyPurchase(bookmarksPurchase));
                removeAdsBronzePurchased = (removeadsBronzePurchase != null && verifyPurchase(removeadsBronzePurchase));
                removeAdsSilverPurchased = (removeadsSilverPurchase != null && verifyPurchase(removeadsSilverPurchase));
                removeAdsGoldPurchased = (removeadsGoldPurchase != null && verifyPurchase(removeadsGoldPurchase));
                removeAdsPlatinPurchased = (removeadsPlatinPurchase != null && verifyPurchase(removeadsPlatinPurchase));
                       
                /**
                 * Important: Aktualisieren korrespondierender Shared Settings!!!
                 */
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The writes below are batched in this editor and nothing is stored until the
                // commit further down. When one key is written more than once, the last put wins,
                // so the order of the blocks matters.
                SharedPreferences.Editor editor = sharedPref.edit();
                
                // Premium also forces both feature switches on. Later blocks clear them only when
                // premium is absent, so for a premium owner both stay true whatever the other
                // flags are.
                if(premiumPurchased) {
                    editor.putBoolean("iabPurchasedPremium", true);
                    // Premium enthaelt auch aktivierten ad_blocker
                    editor.putBoolean("adBlockerEnabled", true);
                    
                    // Premium enthaelt Homepage Save On Exit (aber keine individuelle Homepage)
                    editor.putBoolean("homepageSaveOnExitEnabled", true);
                } else { 
                    editor.putBoolean("iabPurchasedPremium", false);
                }
                
                // iabPurchasedRemote follows remotePurchased alone. Premium does not write true to
                // this key here, even though onListItemClick treats premium as owning every
                // product.
                if(remotePurchased) {
                    editor.putBoolean("iabPurchasedRemote", true);
                } else {
                    editor.putBoolean("iabPurchasedRemote", false);
                }
                if(!premiumPurchased && !remotePurchased) {
                    editor.putBoolean("iabPurchasedRemote", false);
                }
                
                // Owning the ad blocker product forces adBlockerEnabled on at each inventory load.
                if(adBlockerPurchased) {
                    editor.putBoolean("iabPurchasedAdBlocker", true);
                    editor.putBoolean("adBlockerEnabled", true);
                } else {
                    editor.putBoolean("iabPurchasedAdBlocker", false);
                }
                // adBlockerEnabled is cleared only when none of six products is owned: premium,
                // the ad blocker, or any remove-ads tier. With no purchases it ends false here.
                // With only the bronze tier owned, this block is skipped and the bronze block
                // below sets it true. So the stored value is always "any of the six owned",
                // overriding whatever it held before.
                if(!premiumPurchased && !adBlockerPurchased && 
                        !removeAdsBronzePurchased && !removeAdsSilverPurchased && !removeAdsGoldPurchased && !removeAdsPlatinPurchased ) {
                    editor.putBoolean("iabPurchasedAdBlocker", false);
                    editor.putBoolean("adBlockerEnabled", false);
                }
                
                // homepageSaveOnExitEnabled ends up equal to premiumPurchased ||
                // homepagePurchased. For example, with both false it is written false in the block
                // below. With homepage only, it is set true here and the clearing block is
                // skipped.
                if(homepagePurchased) {
                    editor.putBoolean("iabPurchasedHomepage", true);
                    editor.putBoolean("homepageSaveOnExitEnabled", true);
                } else {
                    editor.putBoolean("iabPurchasedHomepage", false);
                }
                if(!premiumPurchased && !homepagePurchased) {
                    editor.putBoolean("iabPurchasedHomepage", false);
                    editor.putBoolean("homepageSaveOnExitEnabled", false);
                }
                
                // Like the remote key, iabPurchasedUseragent and iabPurchasedBookmarks each follow
                // only their own product's flag.
                if(useragentPurchased) {
                    editor.putBoolean("iabPurchasedUseragent", true);
                } else {
                    editor.putBoolean("iabPurchasedUseragent", false);
                }
                if(!premiumPurchased && !useragentPurchased) {
                    editor.putBoolean("iabPurchasedUseragent", false);
                }
                
                if(bookmarksPurchased) {
                    editor.putBoolean("iabPurchasedBookmarks", true);
                } else {
                    editor.putBoolean("iabPurchasedBookmarks", false);
                }
                if(!premiumPurchased && !bookmarksPurchased) {
                    editor.putBoolean("iabPurchasedBookmarks", false);
                }
                
                // Each tier writes its own key from its own flag, and any owned tier also forces
                // adBlockerEnabled on. These blocks only ever set that switch to true, so they
                // cannot undo the clearing done above.
                if(removeAdsBronzePurchased) {
                    editor.putBoolean("iabPurchasedRemoveAdsBronze", true);
                    editor.putBoolean("adBlockerEnabled", true);
                } else {
                    editor.putBoolean("iabPurchasedRemoveAdsBronze", false);
                }
                if(removeAdsSilverPurchased) {
                    editor.putBoolean("iabPurchasedRemoveAdsSilver", true);
                    editor.putBoolean("adBlockerEnabled", true);
                } else {
                    editor.putBoolean("iabPurchasedRemoveAdsSilver", false);
                }
                if(removeAdsGoldPurchased) {
                    editor.putBoolean("iabPurchasedRemoveAdsGold", true);
                    editor.putBoolean("adBlockerEnabled", true);
                } else {
                    editor.putBoolean("iabPurchasedRemoveAdsGold", false);
                }
                if(removeAdsPlatinPurchased) {
                    editor.putBoolean("iabPurchasedRemoveAdsPlatin", true);
                    editor.putBoolean("adBlockerEnabled", true);
                } else {
                    editor.putBoolean("iabPurchasedRemoveAdsPlatin", false);
                }
                if(!premiumPurchased && !removeAdsBronzePurchased && !removeAdsSilverPurchased && !removeAdsGoldPurchased && !removeAdsPlatinPurchased ) {
                    editor.putBoolean("iabPurchasedRemoveAdsBronze", false);
                    editor.putBoolean("iabPurchasedRemoveAdsSilver", false);
                    editor.putBoolean("iabPurchasedRemoveAdsGold", false);
                    editor.putBoolean("iabPurchasedRemoveAdsPlatin", false);
                }
                
                // commit writes synchronously before the list is built, so screens that read these
                // keys afterwards see values that match this inventory.
                editor.commit();

                // The adapter gets a single remove-ads flag. For example, owning only the gold
                // tier makes it true.
                boolean isRemoveAdsPurchased = removeAdsBronzePurchased || removeAdsSilverPurchased || removeAdsGoldPurchased || removeAdsPlatinPurchased;
                // The adapter receives the inventory together with the ID and thumbnail lists,
                // which share one order, plus the premium and remove-ads flags.
                ShopAdapter shopAdapter = new ShopAdapter(context, inventory, productIds, productThumbNames, premiumPurchased, isRemoveAdsPurchased);
                IABStoreActivity.this.setListAdapter(shopAdapter);
                
                // Ends the loading state begun in onCreate. The main screen becomes visible and
                // the progress dialog closes.
                setLoadingVisible(false);
                loadingDialog.dismiss();
            }
        }
    };
     
     
    // PurchaseListener
    // Callback for when a purchase is finished
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        // Called by the helper when a purchase flow started in startPurchase finishes, with the
        // result and, on success, the purchase.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            
            // After onDestroy the helper is null and the outcome is ignored. The next inventory
            // load then rebuilds the flags and preferences from the store.
            if(billingHelper != null) {
                // On failure, the error dialog is shown and the main screen restored. No flag or
                // preference changes.
                if (result.isFailure()) {
                  // alert error
                  showLoadError("Error during purchase: "+result);
                  setLoadingVisible(false);
                  return;
                }
    
                // Both branches leave the wait screen. A purchase that fails verification is not
                // recorded anywhere.
                if (!verifyPurchase(purchase)) {
                  // alert
                  showLoadError("Error during purchase. Verificaton failed.");
                  setLoadingVisible(false);
                  return;
                } else {
                    setLoadingVisible(false);
                }
              
                /**
                 * Important: Aktualisieren korrespondierender Shared Settings!!!
                 */
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                
                // react on 'new' purchase
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.aapremium")) {
                    // Writes the same two feature switches as the inventory path, so premium's
                    // effect applies before the re-query returns.
                    premiumPurchased = true;
                    editor.putBoolean("iabPurchasedPremium", true);
                    editor.putBoolean("adBlockerEnabled", true);
                    editor.putBoolean("homepageSaveOnExitEnabled", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_premium_msg));
                }
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.abremote")) {
                    remotePurchased = true;
                    editor.putBoolean("iabPurchasedRemote", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_remote_msg));
                }
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.adblocker")) {
                    adBlockerPurchased = true;
                    editor.putBoolean("iabPurchasedAdBlocker", true);
                    editor.putBoolean("adBlockerEnabled", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_adblocker_msg));
                }
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.home")) {
                    homepagePurchased = true;
                    editor.putBoolean("iabPurchasedHomepage", true);
                    editor.putBoolean("homepageSaveOnExitEnabled", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_homepage_msg));
                }
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.fakeuseragent")) {
                    useragentPurchased = true;
                    editor.putBoolean("iabPurchasedUseragent", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_useragent_msg));
                }
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.bookmarks")) {
                    bookmarksPurchased = true;
                    editor.putBoolean("iabPurchasedBookmarks", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_bookmarks_msg));
                }
                // All four remove-ads tiers show the same confirmation message and all force
                // adBlockerEnabled on.
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.removeads1")) {
                    removeAdsBronzePurchased = true;
                    editor.putBoolean("iabPurchasedRemoveAdsBronze", true);
                    editor.putBoolean("adBlockerEnabled", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_remove_ads_msg));
                }
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.removeads2")) {
                    removeAdsSilverPurchased = true;
                    editor.putBoolean("iabPurchasedRemoveAdsSilver", true);
                    editor.putBoolean("adBlockerEnabled", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_remove_ads_msg));
                }
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.removeads3")) {
                    removeAdsGoldPurchased = true;
                    editor.putBoolean("iabPurchasedRemoveAdsGold", true);
                    editor.putBoolean("adBlockerEnabled", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_remove_ads_msg));
                }
                if(purchase.getSku().equals("de.zallarex.video.tv.cast.browser.roku.removeads4")) {
                    removeAdsPlatinPurchased = true;
                    editor.putBoolean("iabPurchasedRemoveAdsPlatin", true);
                    editor.putBoolean("adBlockerEnabled", true);
                    showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_remove_ads_msg));
                }
                
                // Writes the keys for the new purchase. The inventory is then queried again, and
                // its listener recomputes every flag and key and rebuilds the adapter.
                editor.commit();
                
                // Refresh/reload in-app purchase inventory
                billingHelper.queryInventoryAsync(true, productIds, IABStoreActivity.this.inventoryListener);
              }
        }
    };
     
    // Verification of purchase (only purchases with a valid signature are accepted)
    boolean verifyPurchase(Purchase purchase) {
        // Used by both listeners. A false result makes the inventory listener treat the product as
        // not owned, and makes the purchase listener report an error.
        return purchase.verifySignature();
    }
         
    /**
     * Switches between the main screen and the wait screen
     * @param value true shows the wait screen, false the main screen
     */
    void setLoadingVisible(boolean value) {
        // Both views are switched together, so exactly one of the main and wait screens is
        // visible.
        findViewById(R.id.screen_main).setVisibility(value? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(value? View.VISIBLE : View.GONE);
    }
     
    /**
     * Called on setup, inventory and purchase failures. It closes the progress dialog and shows
     * the shop error dialog, which offers to open the system settings.
     */
    void showLoadError(String error) {
        loadingDialog.dismiss();
        showSettingsErrorDialog(getResources().getString(R.string.iab_shop_error));
    }
     
    /**
     * The wait screen stays until purchaseListener runs. 10001 is the request code handed to the
     * helper, and results come back through onActivityResult, which forwards them to
     * handleActivityResult.
     */
    protected void startPurchase(String sku) {
      setLoadingVisible(true);
      billingHelper.launchPurchaseFlow(this, sku, 10001, purchaseListener, "");
    }
     
    /**
     * The negative button opens the app's SettingsActivity without a transition animation. The
     * positive button only closes the dialog. A BadTokenException, thrown when the window is no
     * longer valid, is caught so the dialog is silently skipped.
     */
    void showPurchaseDialog(String message) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(getResources().getString(R.string.iab_shop_purchase_title))
            .setMessage(message)
            .setCancelable(true)
            .setNegativeButton(getResources().getString(R.string.browser_open_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                         Intent intent = new Intent(context, SettingsActivity.class);
                         intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                         startActivity(intent);
                }
             })
            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                        // Dialog schliessen
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            // Can't show dialog (e.g. for UI-Dialogs when window has been closed)
        }
    }
       
    /**
     * The negative button opens the system settings with request code 0. onActivityResult ignores
     * a cancelled return that carries no data with that code.
     */
    void showSettingsErrorDialog(String message) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(getResources().getString(R.string.iab_shop_purchase_title))
            .setMessage(message)
            .setCancelable(true)
            .setNegativeButton(getResources().getString(R.string.iab_shop_open_android_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                }
             })
            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                        // Dialog schliessen
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            // Can't show dialog (e.g. for UI-Dialogs when window has been closed)
        }
    }
 
     
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling; 
        if((requestCode == 0) && (resultCode == RESULT_CANCELED) && (data == null)) return;
        // Results are also dropped once onDestroy has nulled the helper. Otherwise the helper gets
        // the first chance, and the superclass runs only when the helper reports the result as not
        // its own.
        if(billingHelper == null) return;
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so let's let parent activity handle
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The views and the progress dialog exist before any billing call, and
        // both lists are filled before startSetup, because the setup callback queries with
        // productIds.
        super.onCreate(savedInstanceState);
        
        // Set context
        context = this;        

        setContentView(R.layout.iab_store_list);
        
        // The badge text is set in onResume, which runs after onCreate, so the view must be looked
        // up here.
        ultimateBadge = (TextView)findViewById(R.id.ultimate_text_button);
        
        selectedSegment = 0;
        shopToggle = (MultiStateToggleButton)findViewById(R.id.shop_btn);      
        firstSegment = (LinearLayout)findViewById(R.id.shop_segment_1);
        secondSegment = (LinearLayout)findViewById(R.id.shop_segment_2); 
        
        // Position 0 matches the first segment, which is expected to be visible initially.
        shopToggle.setValue(selectedSegment);
        shopToggle.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            // Handles value changes for populated ToggleButtons.
            @Override
            public void onValueChanged(final int position){
                // Only positions 0 and 1 change visibility, and any other position leaves both
                // segments as they are.
                if (position == 0) {
                    firstSegment.setVisibility(View.VISIBLE);
                    secondSegment.setVisibility(View.GONE);
                } else if (position == 1) {
                    firstSegment.setVisibility(View.GONE);
                    secondSegment.setVisibility(View.VISIBLE);
                }
            }
        });
         
        // setCancelable(false) keeps the user from closing the dialog with Back. Only the
        // inventory listener or showLoadError closes it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.iab_shop_loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
      
        // Initialize In-App-Shop
        productIds = new ArrayList<String>();
        // The order matters: a list position is used as an index into productIds. The thumbnail names below
        // must follow the same order, so index i names the same product in both lists.
        productIds.add("de.zallarex.video.tv.cast.browser.roku.aapremium");
        productIds.add("de.zallarex.video.tv.cast.browser.roku.adblocker");
        productIds.add("de.zallarex.video.tv.cast.browser.roku.abremote");
        productIds.add("de.zallarex.video.tv.cast.browser.roku.home");
        productIds.add("de.zallarex.video.tv.cast.browser.roku.fakeuseragent");
        productIds.add("de.zallarex.video.tv.cast.browser.roku.bookmarks");
        productIds.add("de.zallarex.video.tv.cast.browser.roku.removeads1");
        productIds.add("de.zallarex.video.tv.cast.browser.roku.removeads2");
        productIds.add("de.zallarex.video.tv.cast.browser.roku.removeads3");
        productIds.add("de.zallarex.video.tv.cast.browser.roku.removeads4");
        
        // Index i here pairs with index i in productIds. For example, index 4 pairs the
        // fakeuseragent product with the iab_desktop thumbnail.
        productThumbNames = new ArrayList<String>();
        productThumbNames.add("iab_premium");
        productThumbNames.add("iab_adblocker");
        productThumbNames.add("iab_remote");
        productThumbNames.add("iab_homepage");
        productThumbNames.add("iab_desktop");
        productThumbNames.add("iab_bookmarks");
        
        productThumbNames.add("iab_remove_ads_bronze");
        productThumbNames.add("iab_remove_ads_silver");
        productThumbNames.add("iab_remove_ads_gold");
        productThumbNames.add("iab_remove_ads_platin");
      
        // Base64-encoded public key of the app for in-app billing
        String base64EncodedPublicKey = 
                "YOUR_BASE64_ENCODED_PUBLIC_KEY";
         
        // The helper is built with this activity and the key string. It must exist before
        // startSetup and is released in onDestroy.
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup is complete.
        billingHelper.startSetup(new BillingHelper.SetupListener() {
           @Override
           public void onSetupFinished(IabResult result) {
              // If setup fails, no inventory is queried. showLoadError closes the progress dialog,
              // and the list stays without an adapter.
              if (!result.isSuccess()) {
                // whoops...can't communicate with Google Play
                showLoadError("Failed to open the shop: "+result);
                return;
              }
              
              // Setup runs asynchronously, so onDestroy may have nulled the helper before this
              // callback runs.
              if (billingHelper != null) {
                // "true": also query the SKU details
                  billingHelper.queryInventoryAsync(true, productIds, inventoryListener);
              }
           }
         });
        
    }
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.shop, menu);
      // Of the items in R.menu.shop, only restore_item is handled in onOptionsItemSelected. Other
      // items fall through to the superclass.
      return super.onCreateOptionsMenu(menu);
    }
     
    @Override
    public void onDestroy() {
      // The helper is disposed and then nulled, so any callback that arrives later sees null and
      // skips its work.
      Log.i("IABStore", "onDestroy()");
      if (billingHelper != null) {
        billingHelper.dispose();
        billingHelper = null;
      }
      super.onDestroy();
    }
 
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
      // position indexes productIds directly, so the adapter's row order must match that list.
      super.onListItemClick(listView, view, position, id);
      // Parameter "position" liefert den Listview-Index
     
      selectedSku = productIds.get(position);
      
      // IAB Shop only available for APi >= 11
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)  {
          
          // Below API 11 (HONEYCOMB), a tap only shows a not-available dialog built from the
          // ad-blocker strings, and no purchase is started.
          try {
              AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
              alertDialog.setTitle(getResources().getString(R.string.settings_adblocker))
                  .setMessage(getResources().getString(R.string.settings_adblocker_not_available))
                  .setCancelable(true)
                  .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          // Dialog schliessen
                      }
                  });
              AlertDialog alert = alertDialog.create();
              alert.show();
          } catch (WindowManager.BadTokenException e) {
              // Can't show dialog (e.g. for UI-Dialogs when window has been closed)
          }
          
      } else {
          // check if item is already purchased
          if( premiumPurchased || 
                  (selectedSku.equals("de.zallarex.video.tv.cast.browser.roku.abremote") && remotePurchased) ||
                  (selectedSku.equals("de.zallarex.video.tv.cast.browser.roku.removeads1") && removeAdsBronzePurchased) ||
                  (selectedSku.equals("de.zallarex.video.tv.cast.browser.roku.removeads2") && removeAdsSilverPurchased) ||
                  (selectedSku.equals("de.zallarex.video.tv.cast.browser.roku.removeads3") && removeAdsGoldPurchased) ||
                  (selectedSku.equals("de.zallarex.video.tv.cast.browser.roku.removeads4") && removeAdsPlatinPurchased) ||
                  (selectedSku.equals("de.zallarex.video.tv.cast.browser.roku.adblocker") && adBlockerPurchased) ||
                  (selectedSku.equals("de.zallarex.video.tv.cast.browser.roku.home") && homepagePurchased) ||
                  (selectedSku.equals("de.zallarex.video.tv.cast.browser.roku.fakeuseragent") && useragentPurchased) ||
                  (selectedSku.equals("de.zallarex.video.tv.cast.browser.roku.bookmarks") && bookmarksPurchased)
                  ) {     
              // premiumPurchased counts as owning every product. For example, a premium owner
              // tapping the removeads2 row gets this dialog and no purchase starts. Without
              // premium, only the tapped product's own flag is checked.
              showPurchaseDialog(getResources().getString(R.string.iab_shop_already_purchased));
          } else {
              // Only products the user does not already own reach the purchase flow.
              startPurchase(selectedSku);
          }
      }
      
    }            
     
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only restore_item is handled, and true marks it as consumed. Every other item goes to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.restore_item:
                // The restore dialog offers three actions. The positive button opens the store
                // page of the companion package, the negative button opens the ultimate app's
                // page, and the neutral button loads a help page in MainActivity.
                try {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(getResources().getString(R.string.iab_shop_restore_title))
                    .setMessage(getResources().getString(R.string.iab_shop_restore_msg))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.iab_shop_restore_pro), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String appPackageName = getPackageName();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName + ".pro"));
                                context.startActivity(intent);
                            } catch (android.content.ActivityNotFoundException ex) {
                                try {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                    alertDialog.setTitle(getResources().getString(R.string.iab_shop_restore_title))
                                    .setMessage(getResources().getString(R.string.iab_shop_ultimate_no_playstore))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Dialog schliessen
                                        }
                                    });
                                    AlertDialog alert = alertDialog.create();
                                    alert.show();
                                } catch (WindowManager.BadTokenException e2) {
                                    Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
                                }
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.iab_shop_restore_ultimate), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Same fallback as the positive button. Without an app that
                                // handles market URIs, the no-store dialog is shown.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.zallarex.video.tv.cast.browser.ultimate"));
                                context.startActivity(intent);
                            } catch (android.content.ActivityNotFoundException ex) {
                                try {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                    alertDialog.setTitle(getResources().getString(R.string.iab_shop_restore_title))
                                    .setMessage(getResources().getString(R.string.iab_shop_ultimate_no_playstore))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Dialog schliessen
                                        }
                                    });
                                    AlertDialog alert = alertDialog.create();
                                    alert.show();
                                } catch (WindowManager.BadTokenException e2) {
                                    Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
                                }
                            }
                        }
                    })                        
                    .setNeutralButton(getResources().getString(R.string.iab_shop_restore_help), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Writes the help address into MainActivity's static urlField, asks
                            // MainActivity.instance to load it, and closes this screen. Both
                            // static fields must be non-null when the button is pressed.
                            MainActivity.urlField.setText("https://support.google.com/googleplay/answer/1050566?hl=en");
                            MainActivity.instance.loadUrlFromInput(false, false, false);
                            finish();
                        }
                    });
                                        
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } catch (WindowManager.BadTokenException e) {
                    // Can't show dialog (e.g. for UI-Dialogs when window has been closed)
                    Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
                }
                // Returned even when the dialog could not be shown, so the menu event is always
                // consumed.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
     
    /**
     * onPause, onRestart, onStart and onStop only log under the IABStore tag and otherwise defer
     * to the superclass.
     */
    @Override
    public void onPause() {
        Log.i("IABStore", "onPause()");    
        super.onPause();
    }
     
    @Override
    protected void onRestart() {
      super.onRestart();
      Log.d("IABStore", "onRestart()");
    }
     
    @Override
    public void onResume() {
        // The badge is refreshed on every resume, so a change in LicenseChecker's result shows
        // each time the screen returns to the foreground.
        super.onResume();
        Log.i("IABStore", "onResume()");    
        
        // Check Ultimate unlock status
        if(LicenseChecker.isUltimateUnlocked(getApplicationContext())) {                
            ultimateBadge.setText(getResources().getString(R.string.iab_shop_ultimate_badge_installed));
        } else {
            ultimateBadge.setText(getResources().getString(R.string.iab_shop_ultimate_badge_download));
        }
    }
     
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("IABStore", "onStart()");
    }
     
    @Override
    public void onStop() {
        Log.i("IABStore", "onStop()");
        super.onStop();
    }
    
    /**
     * The analytics event is sent only when MainActivity.analyticsTracker exists, and it is sent
     * before the store is opened. Only the startActivity call can raise ActivityNotFoundException,
     * so the event is recorded even when no store app can open the page.
     */
    public void openUltimateApp(View view) {
        try {
            
            // GA: Event-Tracking
            if(MainActivity.analyticsTracker != null) {
                  MainActivity.analyticsTracker.send(
                      new HitBuilders.EventBuilder()    
                          .setCategory("ultimate_link")
                          .setAction("ultimate_link_shop")
                          .build());
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.zallarex.video.tv.cast.browser.ultimate"));
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            // Without an app that handles market URIs, a dialog explains that the store is
            // unavailable. If even that dialog cannot be shown, the failure is only logged.
            try {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(getResources().getString(R.string.iab_shop_ultimate_title))
                .setMessage(getResources().getString(R.string.iab_shop_ultimate_no_playstore))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dialog schliessen
                    }
                });   
                AlertDialog alert = alertDialog.create();
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                // Can't show dialog (e.g. for UI-Dialogs when window has been closed)
                Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

     
}
