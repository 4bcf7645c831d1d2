/*
 * Supplies the rows of a shop list, where each position maps to the SKU and thumbnail name at the
 * same index of the skus and thumbNames lists. createItem builds a ShopItemView from the
 * inventory's details for that SKU and marks it owned when the inventory holds a purchase for it.
 * getView builds rows lazily, keeps them in the views cache and reuses them, so convertView is
 * never rebound. getCount is read from the inventory's SKU map rather than from skus, and leaves
 * out four entries unless showAll is set.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShopAdapter extends BaseAdapter
{
	protected Context context;
	/**
	 * Passed to every row; when true each row shows "Purchased" instead of a price, whether or not
	 * the SKU is owned.
	 */
	protected 	boolean purchased;
	protected 	boolean showAll;
	protected 	Inventory inventory;
	/**
	 * Parallel to thumbNames: createItem reads both at the same index, so thumbNames must be at
	 * least as long as skus.
	 */
	protected 	ArrayList<String> skus;
	protected 	ArrayList<String> thumbNames;
	
	/**
	 * Row cache indexed by position; it holds null at any index past the end of skus.
	 */
	protected 	List<View> views;
	
	 
	public ShopAdapter(Context ctx, Inventory inv, ArrayList<String> skus, ArrayList<String> thumbNames, boolean purchased, boolean showAll)
	{
		context = ctx;
		inventory = inv;
		this.skus = skus;
		this.thumbNames = thumbNames;
		this.purchased = purchased;
		this.showAll = showAll;
		
		initViews();
	}
	
	/**
	 * Returns null when index is beyond skus, so a position that getCount allows but skus does not
	 * cover gives a null row.
	 */
	public View createItem(int index)
	{
		ShopItemView itemView = null;
		
		if(index < skus.size())
		{
		    boolean owned = inventory.getPurchase(skus.get(index)) != null;
			itemView = new ShopItemView(context, inventory.getSkuDetails(skus.get(index)), thumbNames.get(index), owned, purchased);
		}
		
		return itemView;
	}

	/**
	 * Runs from the constructor, so the cache exists before the first getView call.
	 */
	protected void initViews()
	{
		views = new ArrayList<View>();
	}
	
	@Override
	public int getCount() 
	{
		if(showAll)
			return inventory.skuMap.size();
		
		return inventory.skuMap.size()-4;
	}

	@Override
	public Object getItem(int index) 
	{
		return null;
	}

	@Override
	public long getItemId(int index) 
	{
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Views are created lazily and cached up to the requested position
		int cachedCount = views.size();
		// Number of cache entries needed to include position; with 2 cached and position 4, rows
		// 2, 3 and 4 are built in order.
		int count = position+1;
		if(cachedCount < count)
		{
			for(int i=cachedCount;i<count;i++)
			{
				views.add(i, createItem(i));
			}
		}
		
		View v = null;
		
		// A negative position, or one the cache never reached, returns null.
		if(position >= 0 && position < views.size())
			v = views.get(position);
		
		return v;
	}
}
