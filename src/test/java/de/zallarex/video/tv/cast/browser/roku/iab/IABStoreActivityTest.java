/*
 * Starts the app through AppHost, with products and purchases added to host.billing before start,
 * and drives the store screen. The first test opens the store from the shop menu and waits for the
 * product list. It then checks which products are offered and which purchases count as owned, and
 * expects a buy to end in the error dialog. The second test checks the restore menu and the link
 * to the ultimate app, with and without an app store. Each test sets host, and the @After method
 * stops it.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.roku.AppHost;
import de.zallarex.video.tv.cast.browser.roku.MainActivity;
import de.zallarex.video.tv.cast.browser.roku.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IABStoreActivityTest {

    /**
     * The order is the order the rows are expected in; the last four are the remove-ads tiers,
     * which the store holds back at the count check below.
     */
    static final String[] PRODUCTS = {"aapremium", "adblocker", "abremote", "home", "fakeuseragent", "bookmarks",
            "removeads1", "removeads2", "removeads3", "removeads4"};
    /**
     * Each flag is read as the preference key iabPurchased plus the flag, for example
     * iabPurchasedRemote.
     */
    static final String[] FLAGS = {"Premium", "AdBlocker", "Remote", "Homepage", "Useragent", "Bookmarks",
            "RemoveAdsBronze", "RemoveAdsSilver", "RemoveAdsGold", "RemoveAdsPlatin"};

    AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void shopMenuOpensTheStoreWhichListsTheStandInsProductsAndABuyEndsUnpaid() throws Exception {
        host = new AppHost();
        for (String product : PRODUCTS) {
            String sku = "de.zallarex.video.tv.cast.browser.roku." + product;
            host.billing.addProduct(sku, product + " (Cast Browser)", "1,99 €", "");
            // Every product is also reported as bought with purchaseState 0, but under a signature
            // the test expects to fail, so no flag may end up true.
            host.billing.addPurchase(sku, "{\"productId\":\"" + sku + "\",\"purchaseState\":0}", "bWFkZSB1cA==");
        }
        MainActivity main = host.start();

        // No ultimate package: the shop menu opens the store directly
        shadowOf(main).clickMenuItem(R.id.shop_menu_item);
        // Robolectric records the started intent instead of launching it, so the store is built
        // from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IABStoreActivity.class.getName(), intent.getComponent().getClassName());
        final IABStoreActivity store = Robolectric.buildActivity(IABStoreActivity.class, intent).setup().get();
        // assertTrue needs the adapter to be set, meaning the product query answered, within the
        // 5000 passed to runUntil.
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return store.getListAdapter() != null;
            }
        }, 5000));
        assertFalse(store.loadingDialog.isShowing());

        // Without a verified remove-ads tier the last four products are not offered
        ListView list = store.getListView();
        // 10 products added, minus the four remove-ads tiers, leaves 6.
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The row shows the product name alone: the title added as "aapremium (Cast Browser)"
            // must read "aapremium" once trimmed.
            assertEquals(PRODUCTS[i], ((TextView) row.findViewById(R.id.thumb_title)).getText().toString().trim());
        }
        // The reported purchases carry a made-up signature: nothing counts as owned
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (String flag : FLAGS) {
            // contains proves the flag was written, and the default of true in getBoolean then
            // proves it was written as false.
            assertTrue(flag, prefs.contains("iabPurchased" + flag));
            assertFalse(flag, prefs.getBoolean("iabPurchased" + flag, true));
        }

        // A buy: the stand-in completes none, so the store ends in its error path
        Dialog before = ShadowDialog.getLatestDialog();
        // Clicks row 2 (abremote), passing the view, position and id a real tap on the list would
        // give.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The wait screen turning GONE marks the end of the buy attempt.
                return store.findViewById(R.id.screen_wait).getVisibility() == View.GONE;
            }
        }, 5000));
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(store.getString(R.string.iab_shop_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, store.findViewById(R.id.screen_main).getVisibility());
        assertFalse(prefs.getBoolean("iabPurchasedAdBlocker", false));
    }

    @Test
    public void restoreMenuAndUltimateLinkLeadToTheStoreAppOrSayThereIsNone() throws Exception {
        host = new AppHost();
        host.start();
        // Built with no intent; the idle call then runs what its setup posted.
        IABStoreActivity store = Robolectric.buildActivity(IABStoreActivity.class).setup().get();
        AppHost.idle();

        shadowOf(store).clickMenuItem(R.id.restore_item);
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.iab_shop_restore_title), shadowOf(restore).getTitle());
        // Confirming the restore dialog must start the Play listing of the .pro package, checked
        // through the intent Robolectric recorded.
        restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("market://details?id=de.zallarex.video.tv.cast.browser.roku.pro",
                shadowOf(store).getNextStartedActivity().getDataString());

        View ultimateLink = store.findViewById(R.id.ultimate_text_button);
        ultimateLink.performClick();
        assertEquals("market://details?id=de.zallarex.video.tv.cast.browser.ultimate",
                shadowOf(store).getNextStartedActivity().getDataString());
        // No app store on the device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ultimateLink.performClick();
        AlertDialog noStore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.iab_shop_ultimate_title), shadowOf(noStore).getTitle());
        assertEquals(store.getString(R.string.iab_shop_ultimate_no_playstore), shadowOf(noStore).getMessage());
    }
}
