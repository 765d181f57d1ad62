/*
 * Stand-in for the native game library behind CardGame.nativeCallIn: a Robolectric shadow that
 * keeps and logs each call-in it is handed.
 */
package com.dalveria.atop2;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@Implements(CardGame.class)
public class ShadowCardGame extends ShadowActivity {
	public final List<String> callIns = new ArrayList<>();

	@Implementation
	protected void nativeCallIn(int code, String data) {
		Log.d("NativeGame", "nativeCallIn(" + code + ", " + data + ")");
		callIns.add(code + " " + data);
	}
}
