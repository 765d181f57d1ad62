/*
 * Stand-in for the Play Store under Robolectric: serves IInAppBillingService from the products
 * (SKU, title, price) that its caller lists, and does the host's part: bind() answers the billing
 * intent with it, answerPurchaseScreen() hands its purchase screen's answer to the activity. The
 * screen answers unpaid (cancelled) unless a test sets `paid`; a paid answer's signature is random
 * bytes, since the store holds no key.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
	private final Map<String, String[]> products = new LinkedHashMap<>();
	private final Set<String> issued = Collections.synchronizedSet(new HashSet<>());
	public final List<String> consumed = Collections.synchronizedList(new ArrayList<>());
	public boolean paid = false;

	/** Each product is {sku, title, price}. */
	public PlayStore(String[]... products) {
		for (String[] product : products)
			this.products.put(product[0], product);
	}

	/** Lists the products and answers Play's billing intent with this store, as the host would. */
	public static PlayStore bind(String[]... products) {
		PlayStore store = new PlayStore(products);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName("com.android.vending", PlayStore.class.getName()), store);
		return store;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] product = products.get(sku);
			if (product != null)
				details.add(json("productId", sku, "type", type, "title", product[1], "price", product[2]));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		boolean listed = products.containsKey(sku);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", listed ? 0 : 4);
		if (listed) {
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (!issued.remove(purchaseToken))
			return 8;
		consumed.add(purchaseToken);
		return 0;
	}

	/** Answers the purchase screen that the activity started last, and returns that answer. */
	public Intent answerPurchaseScreen(Activity activity) {
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		Intent answer = new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1);
		if (paid) {
			String token = UUID.randomUUID().toString();
			issued.add(token);
			byte[] signature = new byte[256];
			new SecureRandom().nextBytes(signature);
			answer.putExtra("INAPP_PURCHASE_DATA", json("productId", screen.intent.getStringExtra("sku"),
					"purchaseToken", token, "purchaseState", 0));
			answer.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature, Base64.NO_WRAP));
		}
		shadowOf(activity).receiveResult(screen.intent, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				answer);
		return answer;
	}

	private static String json(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2)
				o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o.toString();
	}
}
