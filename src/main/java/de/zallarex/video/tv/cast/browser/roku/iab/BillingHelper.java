/*
 * Wraps Play's in-app billing service for one-time products. startSetup binds the service, and the
 * connection callback stores the binder proxy in service; queryInventoryAsync and
 * launchPurchaseFlow then use that proxy, and both fail with RESPONSE_BILLING_UNAVAILABLE while it
 * is null. A purchase spans two calls: launchPurchaseFlow records the request code and listener,
 * and handleActivityResult consumes them once. All asynchronous results go through post, which
 * drops them once disposed is set.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing (Play billing API version 3) for the store screen. Every listener is called on
 * the UI thread and in every outcome, failures included, because the store's loading dialog and
 * wait screen are only closed from these callbacks. After dispose() no listener is called.
 */
public class BillingHelper
{
	// Response codes of the billing service
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;

	// The helper's own codes, negative so they never clash with the service's
	public static final int HELPER_REMOTE_EXCEPTION = -1001;
	public static final int HELPER_BAD_RESPONSE = -1002;
	public static final int HELPER_VERIFICATION_FAILED = -1003;
	public static final int HELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Passed to every service call. ITEM_TYPE "inapp" limits every query and purchase to one-time
	 * products.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE = "inapp";

	public interface SetupListener
	{
		void onSetupFinished(IabResult result);
	}

	public interface InventoryListener
	{
		void onInventoryReceived(IabResult result, Inventory inventory);
	}

	public interface PurchaseListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	protected Context context;
	protected String publicKey;
	/**
	 * Bound to the main looper, so anything handed to post runs on the UI thread whatever thread
	 * posts it.
	 */
	protected Handler uiHandler = new Handler(Looper.getMainLooper());
	protected ServiceConnection connection;
	/**
	 * True only when bindService accepted the binding; dispose unbinds only in that case.
	 */
	protected boolean bound;
	/**
	 * Checked both when the service connects and when a posted callback runs, so nothing reaches a
	 * listener after dispose.
	 */
	protected boolean disposed;
	/**
	 * Set when the service connects and cleared on disconnect or dispose. queryInventory copies it
	 * into a local variable before using it.
	 */
	protected IInAppBillingService service;

	// The purchase whose buy screen is open, finished by handleActivityResult
	protected int purchaseRequestCode;
	protected PurchaseListener purchaseListener;

	public BillingHelper(Context ctx, String base64PublicKey)
	{
		context = ctx;
		publicKey = base64PublicKey;
	}

	/**
	 * Binds Play's billing service and checks that in-app billing is supported.
	 */
	public void startSetup(final SetupListener listener)
	{
		// A new connection is made on every call; dispose unbinds whichever connection was stored
		// last.
		connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// A connection that arrives after dispose is ignored, and the listener is not
				// called.
				if(disposed)
					return;
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if(service == null)
				{
					result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not available");
				}
				else
				{
					try
					{
						// Any non-zero code is passed on unchanged as a failed result, for example
						// 3 when billing is unavailable for this API version.
						int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
						result = new IabResult(response, response == RESPONSE_OK ? "Setup successful" : "In-app billing not supported");
					}
					catch(RemoteException e)
					{
						result = new IabResult(HELPER_REMOTE_EXCEPTION, "Billing service failed during setup");
					}
				}
				// Called directly, because Android delivers ServiceConnection callbacks on the
				// main thread.
				listener.onSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Later queries and purchases then fail with RESPONSE_BILLING_UNAVAILABLE until
				// the service connects again.
				service = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// bindService returns false when no service answers the intent, and then nothing is bound
		// that dispose would need to undo.
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		if(!bound)
		{
			// No Play billing service on this device: the listener still hears of it
			post(new Runnable()
			{
				public void run()
				{
					// Posted rather than called, so the listener runs after startSetup returns, as
					// it does on the connected path.
					listener.onSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not available"));
				}
			});
		}
	}

	/**
	 * Reads the owned purchases and, if querySkuDetails, the store details of moreSkus off the UI
	 * thread. Holds no state while running, so the listener may start another query.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener)
	{
		// Each call starts its own thread, and a query cannot be cancelled; after dispose its
		// result is dropped by post.
		new Thread(new Runnable()
		{
			public void run()
			{
				// The result starts as success and is replaced by the exception's result. On
				// failure the inventory stays null, so listeners must check the result first.
				IabResult result = new IabResult(RESPONSE_OK, "Inventory received");
				Inventory inventory = null;
				try
				{
					inventory = queryInventory(querySkuDetails, moreSkus);
				}
				catch(ShopBillingException e)
				{
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				post(new Runnable()
				{
					public void run()
					{
						listener.onInventoryReceived(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	protected Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws ShopBillingException
	{
		IInAppBillingService billing = service;
		if(billing == null)
			throw new ShopBillingException(RESPONSE_BILLING_UNAVAILABLE, "Billing service not connected");

		Inventory inventory = new Inventory();
		try
		{
			// The null continuation token asks for the first page of owned products, and only that
			// answer is read.
			Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
			checkResponse(owned, "Could not read the owned products");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are paired by index, so a size mismatch would attach signatures to the
			// wrong purchases.
			if(data == null || signatures == null || data.size() != signatures.size())
				throw new ShopBillingException(HELPER_BAD_RESPONSE, "Owned products came without data or signatures");
			for(int i = 0; i < data.size(); i++)
			{
				Purchase purchase = new Purchase(data.get(i), signatures.get(i), publicKey);
				// Keyed by productId, so a later purchase of the same SKU replaces an earlier one
				// in the map.
				inventory.purchaseMap.put(purchase.getSku(), purchase);
			}

			// Without the flag or with no SKUs, skuMap stays empty and getSkuDetails returns null
			// for every SKU.
			if(querySkuDetails && moreSkus != null && !moreSkus.isEmpty())
			{
				Bundle query = new Bundle();
				// Copied into an ArrayList because Bundle.putStringArrayList takes that type.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle answer = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
				checkResponse(answer, "Could not read the product details");
				ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
				if(details == null)
					throw new ShopBillingException(HELPER_BAD_RESPONSE, "Product details missing");
				for(String json : details)
				{
					SkuDetails skuDetails = new SkuDetails(json);
					inventory.skuMap.put(skuDetails.getSku(), skuDetails);
				}
			}
		}
		catch(RemoteException e)
		{
			// Service failures and unparsable JSON both become a ShopBillingException, so
			// queryInventoryAsync has a single exception to map into its result.
			throw new ShopBillingException(HELPER_REMOTE_EXCEPTION, "Billing service failed during the inventory query", e);
		}
		catch(JSONException e)
		{
			throw new ShopBillingException(HELPER_BAD_RESPONSE, "Could not parse the inventory", e);
		}
		return inventory;
	}

	/**
	 * Opens Play's buy screen for sku. Its result comes back through the activity's
	 * onActivityResult, which must pass it to handleActivityResult; a refused request ends in
	 * the listener right away.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final PurchaseListener listener, String payload)
	{
		IabResult failure;
		try
		{
			if(service == null)
				throw new ShopBillingException(RESPONSE_BILLING_UNAVAILABLE, "Billing service not connected");
			Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
			checkResponse(answer, "Unable to buy " + sku);
			PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
			if(buyIntent == null)
				throw new ShopBillingException(HELPER_BAD_RESPONSE, "No buy intent for " + sku);
			// The flow is recorded only after a buy intent exists, just before the buy screen
			// opens.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			// The empty fill-in Intent and the zero flags leave the buy intent exactly as the
			// service sent it.
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return;
		}
		catch(ShopBillingException e)
		{
			failure = e.getResult();
		}
		catch(RemoteException e)
		{
			failure = new IabResult(HELPER_REMOTE_EXCEPTION, "Billing service failed while asking to buy " + sku);
		}
		catch(IntentSender.SendIntentException e)
		{
			failure = new IabResult(HELPER_SEND_INTENT_FAILED, "Could not open the buy screen for " + sku);
		}
		// Clears any open flow so that a later activity result with this request code is not
		// routed to a listener.
		purchaseListener = null;
		final IabResult finalFailure = failure;
		// Posted, so a refused request reaches its listener only after launchPurchaseFlow has
		// returned.
		post(new Runnable()
		{
			public void run()
			{
				listener.onIabPurchaseFinished(finalFailure, null);
			}
		});
	}

	/**
	 * Finishes the purchase started with requestCode and tells its listener, also when the buy was
	 * cancelled or failed. Returns false for results that are not this helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A false return lets the activity handle results that belong to other requests, or that
		// arrive when no flow is open.
		if(requestCode != purchaseRequestCode || purchaseListener == null)
			return false;
		PurchaseListener listener = purchaseListener;
		// Cleared before the listener is told, so each flow reports exactly once.
		purchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Cancelling on the buy screen maps to code 1 regardless of what the extras contain.
		if(resultCode == Activity.RESULT_CANCELED)
		{
			result = new IabResult(RESPONSE_USER_CANCELED, "Purchase cancelled");
		}
		else if(resultCode != Activity.RESULT_OK || data == null)
		{
			result = new IabResult(HELPER_BAD_RESPONSE, "Purchase ended without a result");
		}
		else
		{
			// A response code missing from the extras counts as success, as it does in
			// responseCode.
			int response = responseCode(data.getExtras());
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if(response != RESPONSE_OK)
				result = new IabResult(response, "Purchase failed");
			else if(json == null || signature == null)
				result = new IabResult(HELPER_BAD_RESPONSE, "Purchase came without data or signature");
			else
			{
				try
				{
					purchase = new Purchase(json, signature, publicKey);
					result = new IabResult(RESPONSE_OK, "Purchase successful");
					// A purchase whose signature fails is dropped, so the listener gets a failure
					// with a null purchase.
					if(!purchase.verifySignature())
					{
						result = new IabResult(HELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku());
						purchase = null;
					}
				}
				catch(JSONException e)
				{
					result = new IabResult(HELPER_BAD_RESPONSE, "Could not parse the purchase");
				}
			}
		}
		// Called without post because onActivityResult already runs on the UI thread. After
		// dispose, purchaseListener is null, so this point is never reached.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Unbinds the service; callbacks still on their way are dropped.
	 */
	public void dispose()
	{
		// Set first, so runnables already queued by post are skipped when they run.
		disposed = true;
		purchaseListener = null;
		if(bound)
			context.unbindService(connection);
		bound = false;
		service = null;
	}

	protected void post(final Runnable callback)
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				// The check runs when the callback executes, not when it is posted, so callbacks
				// queued before dispose are dropped as well.
				if(!disposed)
					callback.run();
			}
		});
	}

	protected static void checkResponse(Bundle answer, String message) throws ShopBillingException
	{
		int response = responseCode(answer);
		if(response != RESPONSE_OK)
			throw new ShopBillingException(response, message);
	}

	/**
	 * The service sends RESPONSE_CODE as an int or a long, and may leave it out on success.
	 */
	protected static int responseCode(Bundle answer)
	{
		if(answer == null)
			return HELPER_BAD_RESPONSE;
		// For example, Integer 0 gives 0, Long 7 gives 7, a missing code gives 0, and a String or
		// a null bundle gives -1002.
		Object code = answer.get("RESPONSE_CODE");
		if(code == null)
			return RESPONSE_OK;
		return code instanceof Number ? ((Number)code).intValue() : HELPER_BAD_RESPONSE;
	}
}
