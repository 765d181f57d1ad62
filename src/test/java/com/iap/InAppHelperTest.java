/*
 * Runs CardGame and its InAppHelper under Robolectric against a PlayStore bound with chosen
 * products, and records the native call-ins through ShadowCardGame. The tests cover setup with and
 * without the store, titles and prices sent as codes 6 and 7, code 8 when a query outlives
 * shutdown, which indexes open the purchase screen, and the path of a paid purchase to code 20 and
 * consumption. Background work is awaited by polling the log while the main looper is idled.
 */
package com.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayStore;
import com.dalveria.atop2.CardGame;
import com.dalveria.atop2.ShadowCardGame;
import com.iap.util.IabHelper;
import com.iap.util.IabResult;
import com.iap.util.Purchase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppHelperTest {
	/**
	 * Each pack is {sku, title, price}, the form PlayStore takes.
	 */
	private static final String[] PACK1 = { "atop.and.golditem.pack1", "Gold pack 1", "$0.99" };
	private static final String[] PACK2 = { "atop.and.golditem.pack2", "Gold pack 2", "$1.99" };
	private static final String[] PACK3 = { "atop.and.golditem.pack3", "Gold pack 3", "$2.99" };
	private static final String[] PACK4 = { "atop.and.golditem.pack4", "Gold pack 4", "$4.99" };
	private static final String[] PACK5 = { "atop.and.golditem.pack5", "Gold pack 5", "$9.99" };

	private PlayStore store;
	private ActivityController<CardGame> controller;
	private CardGame game;
	private InAppHelper shop;

	/**
	 * The store is registered before the activity is built, so the helper created in onCreate
	 * finds it when it binds.
	 */
	private void start(String[]... products) {
		store = PlayStore.bind(products);
		controller = Robolectric.buildActivity(CardGame.class).setup();
		game = CardGame.m_Instance;
		shop = game.mInAppHelper;
	}

	/**
	 * Each entry is "code data", as ShadowCardGame records it.
	 */
	private List<String> callIns() {
		return ((ShadowCardGame) Shadow.extract(game)).callIns;
	}

	private static boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(text));
	}

	// Lets the background work end and its report run on the main thread, until the log shows it.
	private void awaitLog(String text) throws InterruptedException {
		for (int i = 0; i < 500 && !logged(text); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("log: " + text, logged(text));
	}

	@Test
	public void startsTheGameHandsOnOtherResultsAndShutsDown() {
		// PACK3 is left out of the store, yet SKU_ITEMS still lists all five SKUs in order.
		start(PACK1, PACK2, PACK4, PACK5);
		Log.d("InAppHelperTest", "SKU_ITEMS = " + shop.SKU_ITEMS);
		assertEquals(Arrays.asList("atop.and.golditem.pack1", "atop.and.golditem.pack2", "atop.and.golditem.pack3",
				"atop.and.golditem.pack4", "atop.and.golditem.pack5"), shop.SKU_ITEMS);

		// Request code 7 is not a purchase request, so the result is not consumed.
		assertFalse(shop.onActivityResult(7, Activity.RESULT_OK, new Intent()));

		controller.destroy();
		// Destroying the activity unbinds exactly one service connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		// After shutdown, neither a listing nor a purchase starts a screen or reaches the game.
		shop.getListItem();
		shop.buyItem(0);
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals(0, callIns().size());
	}

	@Test
	public void setupWithoutTheStoreFillsNoSkus() {
		// No store is bound here, so setup fails and the SKU list stays empty.
		controller = Robolectric.buildActivity(CardGame.class).setup();
		assertTrue(logged("Problem setting up In-app Billing"));
		assertEquals(0, CardGame.m_Instance.mInAppHelper.SKU_ITEMS.size());
	}

	@Test
	public void listsTitlesAndPricesOfTheKnownPacks() throws Exception {
		start(PACK1, PACK2, PACK4, PACK5);
		shop.getListItem();
		awaitLog("Got iaps!");
		// Codes 6 and 7 carry JSON arrays in pack order, with the unlisted PACK3 skipped.
		assertEquals(Arrays.asList("6 [\"Gold pack 1\",\"Gold pack 2\",\"Gold pack 4\",\"Gold pack 5\"]",
				"7 [\"$0.99\",\"$1.99\",\"$4.99\",\"$9.99\"]"), callIns());
	}

	@Test
	public void listsNothingWhenTheStoreHasNoPack() throws Exception {
		start();
		shop.getListItem();
		awaitLog("Got iaps!");
		// With no products, the game gets no call-in at all, not even empty arrays.
		assertEquals(0, callIns().size());
	}

	@Test
	public void queryEndingAfterShutdownReportsFailure() throws Exception {
		start(PACK1);
		shop.getListItem();
		// Shutdown comes while the query thread is still running; the game then gets code 8 with
		// empty data.
		controller.destroy();
		awaitLog("nativeCallIn(8");
		assertEquals(Arrays.asList("8 "), callIns());
	}

	@Test
	public void buyingShowsTheStoreScreenOnlyForAKnownIndex() {
		start(PACK1, PACK2, PACK3, PACK4, PACK5);
		// Indexes 5 and -1 fall outside the five SKUs and start no screen.
		shop.buyItem(5);
		shop.buyItem(-1);
		assertNull(shadowOf(game).peekNextStartedActivityForResult());

		shop.buyItem(2);
		IntentForResult screen = shadowOf(game).peekNextStartedActivityForResult();
		// 10001 is the request code that purchases use.
		assertEquals(10001, screen.requestCode);
		assertEquals("atop.and.golditem.pack3", screen.intent.getStringExtra("sku"));
		// The unpaid answer comes back as RESULT_CANCELED, which reaches the game as nothing.
		store.answerPurchaseScreen(game);
		assertEquals(0, callIns().size());

		// A new purchase can start, so the cancelled one freed the async slot.
		shop.buyItem(0);
		assertEquals("atop.and.golditem.pack1",
				shadowOf(game).getNextStartedActivityForResult().intent.getStringExtra("sku"));
	}

	@Test
	public void paidPurchaseCountsOnlyWhenVerified() throws Exception {
		start(PACK1, PACK2, PACK4, PACK5);
		// A paid answer carries a random signature, so verification against the app's key fails.
		store.paid = true;
		shop.buyItem(0);
		Intent answer = store.answerPurchaseScreen(game);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("onIabPurchaseFinished -> isFailure")));
		assertEquals(0, callIns().size());
		assertEquals(0, store.consumed.size());

		Purchase purchase = new Purchase(answer.getStringExtra("INAPP_PURCHASE_DATA"),
				answer.getStringExtra("INAPP_DATA_SIGNATURE"));
		// Calls the listener directly with a success result to follow the path a verified purchase
		// takes.
		shop.mPurchaseFinishedListener.onIabPurchaseFinished(
				new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		// Code 20 carries a JSON array of the signature, then the original purchase JSON.
		assertEquals(Arrays.asList("20 " + new JSONArray(Arrays.asList(purchase.getSignature(),
				purchase.getOriginalJson()))), callIns());
		awaitLog("Successful consuming");
		// Exactly the issued token is consumed, once.
		assertEquals(Arrays.asList(purchase.getToken()), store.consumed);
	}
}
