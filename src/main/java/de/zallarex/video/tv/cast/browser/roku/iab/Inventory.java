/*
 * Holds the result of one inventory query. BillingHelper.queryInventory fills the package-private
 * maps, and callers read them through the two getters, where null means owned by nobody or not
 * described.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: the owned purchases and the store details of the queried
 * products, both by SKU.
 */
public class Inventory
{
	Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	/**
	 * Null when the SKU is not owned.
	 */
	public Purchase getPurchase(String sku)
	{
		return purchaseMap.get(sku);
	}

	/**
	 * Null when the store did not describe the SKU.
	 */
	public SkuDetails getSkuDetails(String sku)
	{
		return skuMap.get(sku);
	}
}
