/*
 * Parses one JSON entry from the billing service's SKU details list into its productId, title and
 * price, and keeps the raw text for toString. Inventory keys entries by that SKU. Missing keys
 * become empty strings through optString; malformed JSON throws JSONException.
 */
package com.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's store listing, from the JSON that the billing service answers. */
public class SkuDetails {
	private final String mJson;
	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
