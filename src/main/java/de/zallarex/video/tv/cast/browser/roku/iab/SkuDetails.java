/*
 * Reads one product's store entry from the service's JSON. Only productId is required; optString
 * gives an empty string for a missing title, price or description.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store data of one product, read from the JSON the billing service returns for it.
 */
public class SkuDetails
{
	String sku;
	String title;
	String price;
	String description;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject details = new JSONObject(json);
		sku = details.getString("productId");
		title = details.optString("title");
		price = details.optString("price");
		description = details.optString("description");
	}

	public String getSku()
	{
		return sku;
	}
}
