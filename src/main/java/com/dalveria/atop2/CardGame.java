package com.dalveria.atop2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.iap.InAppHelper;

public class CardGame extends Activity {
	private final String TAG = CardGame.class.getSimpleName();
	public static CardGame m_Instance;
	// The native game reaches the shop through this helper: getListItem() and buyItem(int).
	public InAppHelper mInAppHelper;

	static {
		System.loadLibrary("cardgame");
	}

	// Entry into the native game: code 6 titles, 7 prices, 8 query failed, 20 purchase receipt.
	public native void nativeCallIn(int code, String data);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Instance = this;
		Log.d(TAG, "CardGame created");
		mInAppHelper = new InAppHelper(this);
		mInAppHelper.onCreate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mInAppHelper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		mInAppHelper.onDestroy();
		super.onDestroy();
	}
}
