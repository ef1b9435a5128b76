/*
 * Tests MainActivity as host of the page: loading BASE, tracking visibility, logging in and out
 * through the bridge, and turning intent extras into page calls that wait for the first page load
 * and run at once after it. It also checks that answering from an intent ends the ringing.
 */
package xyz.welnodor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {
	@Test public void showsThePageAndLogsInAndOut() {
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(BgService.BASE + "/", shadowOf(MainActivity.sWv).getLastLoadedUrl());
		// BASE comes from the lc.base property that Stub sets.
		assertTrue(BgService.BASE.startsWith("http://127.0.0.1:"));
		// setup runs onResume, which sets visible.
		assertTrue(MainActivity.visible);
		MainActivity.Bridge lc = (MainActivity.Bridge) shadowOf(MainActivity.sWv).getJavascriptInterface("lcNative");
		lc.login("tokB");
		assertEquals("tokB", BgService.tok(app));
		// A non-empty token starts BgService.
		assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		lc.login("");
		assertEquals("", BgService.tok(app));
		// An empty token stops BgService.
		assertEquals(BgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ac.pause();
		assertFalse(MainActivity.visible);
	}

	@Test public void notificationExtrasReachThePageOnceLoaded() throws Exception {
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class,
			new Intent(app, MainActivity.class).putExtra("lc_chat", 1)).setup();
		ShadowWebView wv = shadowOf(MainActivity.sWv);
		Stub.until(() -> true);
		// lc_chat is queued, so nothing has run before the page finishes loading.
		assertNull(wv.getLastEvaluatedJavascript());
		// Simulates the page load by calling the WebView client directly.
		wv.getWebViewClient().onPageFinished(MainActivity.sWv, BgService.BASE + "/");
		Stub.until(() -> true);
		assertEquals("try{window.lcChat&&lcChat(1)}catch(e){}", wv.getLastEvaluatedJavascript());
		ac.newIntent(new Intent(app, MainActivity.class).putExtra("lc_status", 5));
		// After the load, new intents run at once.
		Stub.until(() -> wv.getLastEvaluatedJavascript().contains("lcStatus(5)"));
		ac.newIntent(new Intent(app, MainActivity.class).putExtra("lc_call", true));
		Stub.until(() -> wv.getLastEvaluatedJavascript().contains("lcCall()"));
		// Paused so the ring notification is not held back while the app is visible.
		ac.pause();
		// A ring event handed straight to Notifier, with no server.
		Notifier.handle(app, new org.json.JSONObject().put("t", "ring").put("from", 1).put("ts", 1));
		shown(Notifier.RING);
		ac.newIntent(new Intent(app, MainActivity.class).putExtra("lc_answer", true));
		// Answering stops the ring, removes its notification and releases the wake lock.
		Stub.until(() -> wv.getLastEvaluatedJavascript().contains("lcAnswer()"));
		gone(Notifier.RING);
		assertNull(Notifier.wlCpu);
	}
}
