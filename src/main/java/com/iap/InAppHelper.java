/*
 * Wraps the IabHelper billing flow for the game and reports results to CardGame through
 * nativeCallIn codes. onCreate builds the helper and starts asynchronous setup, which fills
 * SKU_ITEMS with five gold packs on success. getListItem queries those SKUs and sends titles and
 * prices as codes 6 and 7, or code 8 on failure. buyItem starts a purchase by list index; the
 * purchase listener sends the receipt as code 20 and then consumes the item. The host activity
 * must forward onActivityResult for purchases to finish, and onDestroy releases the helper.
 */
package com.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalveria.atop2.CardGame;
import com.iap.util.IabHelper;
import com.iap.util.IabResult;
import com.iap.util.Inventory;
import com.iap.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class InAppHelper {
	private final String TAG = InAppHelper.class.getSimpleName();
	private Context mContext;
	public String iap_key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	public List<String> SKU_ITEMS = new ArrayList<String>();
	public IabHelper mHelper;

	/**
	 * Last SKU chosen by buyItem; the consume listener compares against it only to decide what to
	 * log.
	 */
	private String ITEM_SKU = "";

	public InAppHelper(Context context) {
		mContext = context;
	}

	// IAP Listeners
	// Listener called when a purchase is finished processing
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A null purchase ends the callback before the result is checked, so nothing reaches
			// the game.
			if (purchase != null)
				Log.d(TAG, "onIabPurchaseFinished => " + purchase.getSku());
			else
				return;
			if (result.isFailure()) {
				// Purchase was cancelled or failed
				Log.d(TAG, "onIabPurchaseFinished -> isFailure");
				return;
			} else {
				Log.d(TAG, "onIabPurchaseFinished -> success");

				String signature = purchase.getSignature();
				String originalJson = purchase.getOriginalJson();

				// The receipt is a two-element JSON array with the signature at index 0 and the
				// purchase JSON at index 1.
				List<String> iapPurchased = new ArrayList<String>();
				iapPurchased.add(signature);
				iapPurchased.add(originalJson);

				// Convert list to json array
				JSONArray jsArray = new JSONArray(iapPurchased);
				CardGame.m_Instance.nativeCallIn(20, jsArray.toString()); // purchase receipt
				try {
					// Consuming after reporting lets the same pack be bought again; if another
					// async operation is running, the exception is only logged and the purchase
					// stays unconsumed.
					mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.d(TAG, "BUY IAP ERROR");
					Log.d(TAG, "exception", e);
				}
			}
		}
	};
	// Callback for when the inventory query is finished
	public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// A null mHelper, as after onDestroy, is handled like a failed query and reported with
			// code 8.
			if (result.isSuccess() && mHelper != null) {

				ArrayList<String> titleIAPs = new ArrayList<String>();
				ArrayList<String> priceIAPs = new ArrayList<String>();
				Log.d(TAG, "Got iaps!");
				// Titles and prices are appended in matching order and SKUs without details are
				// skipped, so both arrays stay aligned with each other but not with SKU_ITEMS; if
				// pack2 is missing, index 1 holds pack3.
				for (int i = 0; i < SKU_ITEMS.size(); i++) {
					String sku = SKU_ITEMS.get(i);
					if (inventory.getSkuDetails(sku) != null) {
						Log.d(TAG, "SKU = " + sku);
						Log.d(TAG,
								"SKU " + sku + "= "
										+ inventory.getSkuDetails(sku));
						titleIAPs.add(inventory.getSkuDetails(sku).getTitle());
						priceIAPs.add(inventory.getSkuDetails(sku).getPrice());
					} else {
						Log.d(TAG, "SKU RETURNED NULL " + sku);
					}
				}
				// When no SKU has details, neither code 6 nor 7 is sent, and no failure code
				// either.
				if (titleIAPs.size() > 0) {
					CardGame.m_Instance.nativeCallIn(6, new JSONArray(
							titleIAPs).toString()); // item titles
					CardGame.m_Instance.nativeCallIn(7, new JSONArray(
							priceIAPs).toString()); // item prices
				}
			} else {
				// handle error
				CardGame.m_Instance.nativeCallIn(8, ""); // query failed
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "mOnConsumeFinishedListener: " + result);
			if (result.isFailure()) {
				// Handle error
				Log.d(TAG, "Error consuming");
				return;
			} else if (purchase.getSku().equals(ITEM_SKU)) {
				Log.d(TAG, "Successful consuming");
			}
		}
	};

	public void onCreate() {

		mHelper = new IabHelper(mContext, iap_key);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// SKU_ITEMS is filled only on successful setup, so until then buyItem rejects
				// every index.
				if (!result.isSuccess()) {
					// There was a problem setting up billing
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				} else {
					// IAB is fully set up
					Log.d(TAG, "In-app Billing is set up OK");

					// Add 5 items to game
					SKU_ITEMS.add("atop.and.golditem.pack1");
					SKU_ITEMS.add("atop.and.golditem.pack2");
					SKU_ITEMS.add("atop.and.golditem.pack3");
					SKU_ITEMS.add("atop.and.golditem.pack4");
					SKU_ITEMS.add("atop.and.golditem.pack5");
				}
			}
		});
	}

	public void buyItem(int id) {
		Log.d("buyItem", Integer.toString(id));
		// id is a zero-based index into SKU_ITEMS; with five packs, 0 to 4 are accepted and 5
		// returns silently.
		if ((id >= SKU_ITEMS.size()) || (id < 0))
			return;
		ITEM_SKU = SKU_ITEMS.get(id);
		if (mHelper != null) {
			try {
				// mContext must be an Activity for this cast, and request code 10001 must come
				// back through onActivityResult for the listener to fire.
				mHelper.launchPurchaseFlow((Activity) mContext, ITEM_SKU,
						10001, mPurchaseFinishedListener, "");
			} catch (IabHelper.IabAsyncInProgressException e) {
				Log.e(TAG, "BUY IAP ERROR");
				Log.e(TAG, "exception", e);
			} catch (Exception e) {
				Log.e(TAG, "BUY IAP ERROR");
				Log.e(TAG, "exception", e);
			}
		}
	}

	public void getListItem() {
		if (mHelper != null) {
			try {
				// Fills the same five SKUs when setup has not yet added them, so a query can run
				// before setup succeeds.
				if (SKU_ITEMS.size() == 0) {
					SKU_ITEMS.add("atop.and.golditem.pack1");
					SKU_ITEMS.add("atop.and.golditem.pack2");
					SKU_ITEMS.add("atop.and.golditem.pack3");
					SKU_ITEMS.add("atop.and.golditem.pack4");
					SKU_ITEMS.add("atop.and.golditem.pack5");
				}
				Log.d(TAG, "QUERY LIST IAP ITEMS");
				mHelper.queryInventoryAsync(true, SKU_ITEMS,
						mGotInventoryListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				Log.e(TAG, "QUERY LIST IAP ERROR");
				Log.e(TAG, "exception", e);
			} catch (Exception e) {
				Log.e(TAG, "QUERY LIST IAP ERROR");
				Log.e(TAG, "exception", e);
			}
		}
	}

	public void onDestroy() {
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
		// Cleared even if dispose threw, so later calls skip the helper.
		mHelper = null;
	}

	/**
	 * IAP Activity Result
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper == null) {
			return false;
		}
		// Returns whether the helper handled this result; false when there is no helper.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
