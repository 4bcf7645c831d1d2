// Stands in for Play's billing service (what binds for com.android.vending.billing.InAppBillingService.BIND
// in package com.android.vending): not rebuilt. It answers unpaid: it owns no purchases and completes no buy;
// the products it describes and the purchases it reports are only those a test's own call adds.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub
{
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;

	private final Map<String, String> products = new LinkedHashMap<String, String>();
	private final ArrayList<String> purchaseSkus = new ArrayList<String>();
	private final ArrayList<String> purchaseData = new ArrayList<String>();
	private final ArrayList<String> purchaseSignatures = new ArrayList<String>();

	/**
	 * Makes a new stand-in the service that binding Play's billing intent reaches in this run.
	 */
	public static PlayBillingService install(Application application)
	{
		PlayBillingService service = new PlayBillingService();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", PlayBillingService.class.getName()), service);
		return service;
	}

	public void addProduct(String sku, String title, String price, String description) throws JSONException
	{
		JSONObject details = new JSONObject();
		details.put("productId", sku);
		details.put("type", "inapp");
		details.put("title", title);
		details.put("price", price);
		details.put("description", description);
		products.put(sku, details.toString());
	}

	public void addPurchase(String sku, String json, String signature)
	{
		purchaseSkus.add(sku);
		purchaseData.add(json);
		purchaseSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only inapp at API 3 or later is supported here; Play's service also accepts the subs
		// type.
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if(products.containsKey(sku))
				details.add(products.get(sku));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		// No buy is completed here
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		// continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is set, so every reported
		// purchase comes in one answer; Play's service can split a long list over several calls by
		// that token.
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(purchaseSkus));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(purchaseSignatures));
		return answer;
	}
}
