/*
 * Wraps Play's in-app billing service behind callbacks. startSetup binds to the service, and only
 * after isBillingSupported answers 0 does it mark setup done, which launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync each require. Purchases hold the async flag until
 * handleActivityResult receives the purchase screen's answer, so the activity must pass its
 * results there. Queries and consumption run on a new thread with the service and package name
 * captured beforehand. Their result comes back through report on the main looper, where the flag
 * is cleared. dispose unbinds and marks the helper disposed, after which pending reports drop
 * their callbacks.
 */
package com.iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of Play's in-app billing service, API version 3. Setup binds to the service; queries and
 * consumption run in the background and report on the main thread; only one async operation runs at
 * a time.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	// Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also stands for a null service from asInterface and for a bindService that returns false.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The helper's codes are negative, so IabResult.isSuccess, which tests for 0, counts each of
	 * them as a failure.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	// Bundle keys of the billing API
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * The list holds one JSON string per SKU the store knows; queryInventory parses each into a
	 * SkuDetails.
	 */
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * Application context, so the helper does not hold the activity. dispose nulls it but also
	 * clears mSetupDone first, so later operations fail in checkSetupDone before they read it.
	 */
	private Context mContext;
	/**
	 * Base64 X.509 public key that verifyPurchase checks each purchase signature against.
	 */
	private final String mSignatureBase64;
	/**
	 * Main-looper handler: report posts here, so flagEndAsync and the listeners of queries and
	 * consumption run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set on connect, cleared on disconnect and by dispose; the async methods copy it into a local
	 * before their thread starts.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mSetupDone = false;
	/**
	 * Checked in onServiceConnected and in report, so nothing is called back after dispose.
	 */
	private boolean mDisposed = false;
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Request code of the purchase screen that is out; handleActivityResult ignores results with
	 * any other code.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase screen is out; handleActivityResult treats null as no
	 * purchase running.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Thrown when an async operation is asked for while another one runs. */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * Binding does not start here; startSetup must be called before any other operation.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * The listener hears once: with a failure right away if bindService returns false, otherwise
	 * from onServiceConnected. If dispose runs before the connection arrives, it hears nothing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any non-zero code, including -1001 from a RemoteException, is reported as a
				// failure and leaves mSetupDone false.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(response, "Setup successful."));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// On failure the connection is dropped, so dispose does not try to unbind something never
		// bound.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds from the billing service; refused while an async operation runs. */
	public void dispose() throws IabAsyncInProgressException {
		// Refusing here keeps a running purchase or thread from ending on a helper whose state was
		// cleared.
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException("Can't dispose because an async operation ("
					+ mAsyncOperation + ") is in progress.");
		mSetupDone = false;
		if (mServiceConn != null && mContext != null)
			mContext.unbindService(mServiceConn);
		// Flags disposal before nulling the rest, so onServiceConnected and report stop calling
		// back.
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * The async flag set here stays on while the purchase screen is out. handleActivityResult
	 * clears it, or the failure path at the end does when the screen never starts.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			// A non-zero RESPONSE_CODE, such as for a SKU the store does not list, falls through
			// to the "Unable to buy item" failure.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Request code and listener are stored before the screen starts, so
				// handleActivityResult can match the answer.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// The flag is cleared before the listener runs, so the listener may start another
		// operation at once.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Handles the purchase screen's answer. Returns false when it is not the answer of a running
	 * purchase flow. A purchase is reported as successful only when its signature verifies.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Returning false lets the caller hand the result to the activity's own handling.
		if (requestCode != mRequestCode || listener == null)
			return false;
		// Both are cleared before any listener runs, so a second result with the same code returns
		// false.
		flagEndAsync();
		mPurchaseListener = null;
		if (data == null)
			data = new Intent();
		// A missing code counts as 0. The outcome then rests on resultCode: RESULT_CANCELED gives
		// -1005, an unknown resultCode gives -1006.
		int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// Example: RESULT_OK with code 0 parses and verifies; RESULT_OK with code 1 reports code 1
		// as "Problem purchasing item."; RESULT_CANCELED reports -1005 whatever the code.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase = null;
			// Stays -1002 with no purchase when the data extra is absent or its JSON does not
			// parse.
			IabResult result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			try {
				if (purchaseData != null) {
					purchase = new Purchase(purchaseData, dataSignature);
					result = verifyPurchase(mSignatureBase64, purchaseData, dataSignature)
							? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
							: new IabResult(IABHELPER_VERIFICATION_FAILED,
									"Signature verification failed for sku " + purchase.getSku());
				}
			} catch (JSONException e) {
				// result stays the parse failure, with no purchase
			}
			// On a failed verification the parsed purchase is still passed with result -1003, so
			// listeners must check the result, not just the purchase.
			listener.onIabPurchaseFinished(result, purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * With querySkuDetails false, the service is not called and the listener gets success with an
	 * empty Inventory.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// Captured on the calling thread, so the background thread does not read fields that
		// dispose clears.
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(() -> {
			final Inventory inv = new Inventory();
			final IabResult result = queryInventory(service, packageName, querySkuDetails, moreSkus, inv);
			report(() -> listener.onQueryInventoryFinished(result, inv));
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		checkSetupDone("consume");
		flagStartAsync("consume");
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(() -> {
			final IabResult result = consume(service, packageName, purchase);
			report(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}

	private static IabResult consume(IInAppBillingService service, String packageName, Purchase purchase) {
		try {
			// Play's response code is passed on as it stands; 0 means the token was consumed.
			int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
					? "Successful consume of sku " + purchase.getSku()
					: "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
		}
	}

	private static IabResult queryInventory(IInAppBillingService service, String packageName,
			boolean querySkuDetails, List<String> skus, Inventory inv) {
		if (!querySkuDetails)
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		Bundle querySkus = new Bundle();
		// The SKUs are copied into an ArrayList, since the Bundle takes that type.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		try {
			Bundle skuDetails = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
			int response = skuDetails.getInt(RESPONSE_CODE);
			ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			// An OK answer with no details list is turned into -1002 rather than read as an empty
			// inventory.
			if (response == BILLING_RESPONSE_RESULT_OK && details == null)
				response = IABHELPER_BAD_RESPONSE;
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			// A malformed entry stops the loop with -1002. The inventory still holds the entries
			// parsed before it and is passed to the listener.
			for (String json : details)
				inv.addSkuDetails(new SkuDetails(json));
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	// Ends the async operation and calls back on the main thread, unless the helper was disposed.
	private void report(final Runnable callback) {
		mHandler.post(() -> {
			// Runs even after dispose, so the flag is always cleared; clearing it before the
			// callback lets the callback start another operation.
			flagEndAsync();
			if (!mDisposed)
				callback.run();
		});
	}

	/**
	 * Unchecked IllegalStateException: this is a misuse of the helper, not a billing failure.
	 */
	private void checkSetupDone(String operation) {
		if (!mSetupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	/**
	 * Not synchronized: every caller is expected to be on the main thread, like report and
	 * handleActivityResult.
	 */
	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		Log.d(TAG, "Starting async operation: " + operation);
	}

	private void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	// SHA1withRSA over the purchase data, against the app's public key.
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			// Any exception, such as a malformed key or signature, or no signature at all, yields
			// false.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			// The purchase JSON is taken as bytes in the default charset, UTF-8 on Android, the
			// same text that was signed.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature not verified: " + e);
			return false;
		}
	}
}
