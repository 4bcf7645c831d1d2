/*
 * Checks BillingHelper's setup, buy and dispose paths under Robolectric, with PlayBillingService
 * registered as what binding Play's billing intent reaches. The listeners only store what they
 * receive in the shared result and received arrays. idle() then runs the main looper so posted
 * callbacks are delivered, and the test reads the arrays. install must come before the setup it
 * affects, and setUp(helper) must finish before any buy or query.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    static final String KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    static final String SKU = "de.zallarex.video.tv.cast.browser.roku.aapremium";

    final Application application = RuntimeEnvironment.getApplication();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Slot 0 holds the IabResult from the latest listener call, and received slot 0 holds its
     * Purchase or Inventory; JUnit makes a new instance per test, so both start null in each test.
     */
    final IabResult[] result = new IabResult[1];
    final Object[] received = new Object[1];

    @Test
    public void setupFailsWithoutBillingServiceAndSucceedsAgainstTheStandIn() {
        // Nothing registered: the bind connects with no binder
        assertTrue(setUp().isFailure());

        // From here binding reaches a PlayBillingService, which answers OK for API 3 and inapp, so
        // setup is expected to succeed.
        PlayBillingService.install(application);
        assertTrue(setUp().isSuccess());

        // No Play billing service on the device at all: the bind is refused
        shadowOf(application).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertTrue(setUp().isFailure());
    }

    @Test
    public void aBuyEndsInThePurchaseListenersFailureAndForeignResultsAreNotHandled() {
        PlayBillingService.install(application);
        BillingHelper helper = new BillingHelper(activity, KEY);
        setUp(helper);

        // A non-null marker, so assertNull below proves the listener ran with a null purchase
        // rather than never ran.
        received[0] = "not called";
        // PlayBillingService answers getBuyIntent with response code 4, so this flow is expected
        // to reach the listener with a failure.
        helper.launchPurchaseFlow(activity, SKU, 10001, new BillingHelper.PurchaseListener() {
            @Override
            public void onIabPurchaseFinished(IabResult r, Purchase purchase) {
                result[0] = r;
                received[0] = purchase;
            }
        }, "");
        idle();
        assertTrue(result[0].isFailure());
        assertNull(received[0]);
        // 4711 differs from the request code 10001 used above, so the helper must report this
        // result as not its own.
        assertFalse(helper.handleActivityResult(4711, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void disposeDropsCallbacksStillOnTheirWay() {
        PlayBillingService.install(application);
        BillingHelper helper = new BillingHelper(activity, KEY);
        setUp(helper);

        helper.queryInventoryAsync(true, list(SKU), inventoryListener());
        // dispose runs only once the query's callback is already queued, so the test covers a
        // callback in flight rather than one never sent.
        awaitPost();
        helper.dispose();
        idle();
        assertNull(result[0]);
    }

    IabResult setUp() {
        return setUp(new BillingHelper(activity, KEY));
    }

    /**
     * Clears result, starts setup, runs the queued callbacks and returns what the setup listener
     * got, or null if it was not called, then clears result again so later checks see only their
     * own call.
     */
    IabResult setUp(BillingHelper helper) {
        result[0] = null;
        helper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(IabResult r) {
                result[0] = r;
            }
        });
        idle();
        IabResult setup = result[0];
        result[0] = null;
        return setup;
    }

    BillingHelper.InventoryListener inventoryListener() {
        return new BillingHelper.InventoryListener() {
            @Override
            public void onInventoryReceived(IabResult r, Inventory inventory) {
                result[0] = r;
                received[0] = inventory;
            }
        };
    }

    static List<String> list(String... skus) {
        return Arrays.asList(skus);
    }

    /** Waits until the query thread has posted its callback to the UI thread. */
    static void awaitPost() {
        // Gives up after 5000 ms, and the caller then goes on with nothing posted.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    /** Runs what was posted to the UI thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
