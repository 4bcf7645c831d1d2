/*
 * Builds one shop row: the constructor inflates the item layout into this view, finds its child
 * views, stores the SKU details and flags, then calls the onInitialize hook and bindData. bindData
 * fills the thumbnail by drawable name and the title, description and price texts from the
 * getters. Overrides of onInitialize or of the getters run inside this constructor, before a
 * subclass constructor body has run. A null SKU leaves all three texts null.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.roku.R;

public class ShopItemView extends LinearLayout 
{
	protected Context context;
	protected LinearLayout thumbInfo;
	protected ImageView thumbImage;
	protected String thumbName;
	protected TextView titleView;
	protected TextView text1View;
	protected TextView text2View;
	protected boolean owned;
	protected boolean purchased;
	protected SkuDetails sku;
	
    public ShopItemView(Context context, SkuDetails sku, String thumbName, boolean owned, boolean purchased) 
    {
        super(context);
        
        // Inflation must come before findViewById, since the child ids only exist in the inflated
        // layout attached to this view.
        LayoutInflater.from(context).inflate(R.layout.view_iab_item, this);
        
        this.context = context;
        this.sku = sku;
        this.thumbName = thumbName;
        this.owned = owned;
        this.purchased = purchased;
        
        thumbImage = (ImageView)findViewById(R.id.sku_img);
        thumbInfo = (LinearLayout)findViewById(R.id.thumb_info_cont);
        titleView = (TextView)findViewById(R.id.thumb_title);
        text1View = (TextView)findViewById(R.id.thumb_text1);
        text2View = (TextView)findViewById(R.id.thumb_text2);
       
        // The fields are assigned first because bindData reads sku, thumbName and both flags.
        onInitialize();
        bindData();
	}
	
	/**
	 * Empty hook for subclasses; it runs after the child views are found and before bindData.
	 */
	protected void onInitialize()
	{
		
	}
	
	protected void bindData()
	{
		String packageName = getContext().getPackageName(); 
		// The drawable is resolved by name at run time; getIdentifier returns 0 when no drawable
		// has that name.
		int imgId = getResources().getIdentifier(thumbName, "drawable", packageName);
		
		thumbImage.setImageResource(imgId);
		titleView.setText(getTextTitle());
		text1View.setText(getText1());
		text2View.setText(getText2());
	}
	
	protected String getThumbFieldName()
	{
		return "Thumb";
	}
	
	protected String getImageUrl()
	{
		return "";
	}

	/**
	 * Maps each known SKU id to a localized description string; any other SKU falls back to the
	 * store's own description.
	 */
	protected String getText1()
	{
		String text = null; 
		
		if(sku != null)
		{
			if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.aapremium"))
				text = getResources().getString(R.string.iab_shop_purchase_premium_info);
			else if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.abremote"))
				text = getResources().getString(R.string.iab_shop_purchase_remote_info);
			else if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.adblocker"))
				text = getResources().getString(R.string.iab_shop_purchase_adblocker_info);
			else if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.fakeuseragent"))
				text = getResources().getString(R.string.iab_shop_purchase_useragent_info);
			else if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.home"))
				text = getResources().getString(R.string.iab_shop_purchase_homepage_info);
			else if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.bookmarks"))
				text = getResources().getString(R.string.iab_shop_purchase_bookmarks_info);
			else if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.removeads1"))
				text = getResources().getString(R.string.iab_shop_purchase_removeads_bronze_info);
			else if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.removeads2"))
				text = getResources().getString(R.string.iab_shop_purchase_removeads_silver_info);
			else if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.removeads3"))
				text = getResources().getString(R.string.iab_shop_purchase_removeads_gold_info);
			else if(sku.getSku().equals("de.zallarex.video.tv.cast.browser.roku.removeads4"))
				text = getResources().getString(R.string.iab_shop_purchase_removeads_platin_info);
			else
				text = sku.description;
		}
		return text;
	}
	
	/**
	 * Shows the fixed label "Purchased" when the SKU is owned or every row is flagged as
	 * purchased, otherwise the store's price text.
	 */
	protected String getText2()
	{
		String text = null; 
		
		if(sku != null)
		{
			if(purchased || owned)
				text = "Purchased"; 
			else
				text = sku.price; 
		}
		
		return text;
	}
	
	protected String getTextTitle()
	{
		String text = null; 
		
		// Drops parenthesised parts of the title
		if(sku != null)
			text = sku.title.replaceAll("\\(.*?\\) ?", "");
		return text;
	}
}
