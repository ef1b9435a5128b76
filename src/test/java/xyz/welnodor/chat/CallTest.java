/*
 * Tests calls end to end: ringing driven by the stub server's ring and hangup endpoints, the
 * CallService that the bridge's call() starts, and screen-share consent through MainActivity.
 * Services the app starts are taken from Robolectric's started-service list and rebuilt by
 * callService, which runs onCreate and one onStartCommand with that intent.
 */
package xyz.welnodor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class CallTest extends AppTest {
	@Test public void incomingCallRingsAndDeclines() throws Exception {
		bob();
		BlockingQueue<JSONObject> ann = Stub.events("tokA");
		// Ann rings Bob for a video call in room r6.
		Stub.post("tokA", "/api/call/ring", "{\"to\":2,\"video\":true,\"room\":\"r6\"}");
		Notification n = shown(Notifier.RING);
		assertNotNull(n.fullScreenIntent);
		// A CPU wake lock is held while ringing and released when it ends.
		assertNotNull(Notifier.wlCpu);
		assertEquals("Video call", n.extras.getString(Notification.EXTRA_TEXT));
		// The second action answers and opens MainActivity with lc_answer; the first declines.
		assertTrue(shadowOf(n.actions[1].actionIntent).getSavedIntent().getBooleanExtra("lc_answer", false));
		n.actions[0].actionIntent.send();
		gone(Notifier.RING);
		assertNull(Notifier.wlCpu);
		// Declining reaches Ann as a "cancel" event.
		assertEquals("cancel", Stub.next(ann).getString("t"));
	}

	@Test public void ringingEndsOnCancelOrAfter45Seconds() throws Exception {
		bob();
		Stub.post("tokA", "/api/call/ring", "{\"to\":2,\"room\":\"r1\"}");
		shown(Notifier.RING);
		// Ann hanging up removes Bob's ring notification.
		Stub.post("tokA", "/api/call/hangup", "{}");
		gone(Notifier.RING);
		Stub.post("tokA", "/api/call/ring", "{\"to\":2,\"room\":\"r2\"}");
		shown(Notifier.RING);
		// Moves the main looper's clock 45 s ahead; the ring ends with no server event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertNull(shadowOf(nm).getNotification(Notifier.RING));
		assertNull(Notifier.wlCpu);
	}

	ServiceController<CallService> callService() {
		// Takes the next started service and requires it to be CallService.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(CallService.class.getName(), i.getComponent().getClassName());
		// Creates the service and delivers the intent with flags 0 and start id 1.
		return Robolectric.buildService(CallService.class, i).create().startCommand(0, 1);
	}

	@Test public void ongoingCallNotificationHangUpAndSwipe() throws Exception {
		login("tokB");
		Robolectric.buildActivity(MainActivity.class).setup();
		// Cleared so callService finds the CallService started by lc.call, not BgService from
		// onCreate.
		shadowOf(app).clearStartedServices();
		MainActivity.Bridge lc = (MainActivity.Bridge) shadowOf(MainActivity.sWv).getJavascriptInterface("lcNative");
		// An audio call with peer 1 "Ann", no avatar, since 1000, which becomes the notification's
		// when.
		lc.call(true, false, 1, "Ann", "", 1000);
		ServiceController<CallService> cs = callService();
		Notification n = shadowOf(cs.get()).getLastForegroundNotification();
		assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Back to call", n.actions[n.actions.length - 1].title.toString());
		assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
		assertEquals(1000, n.when);
		cs.get().onTaskRemoved(null);
		// With a page still present, removing the task leaves the call service running.
		assertFalse(shadowOf(cs.get()).isStoppedBySelf());
		recordPage();
		// A hangup tells the page through lcHang, clears callOn and stops the service.
		cs.withIntent(new Intent(app, CallService.class).setAction("hangup")).startCommand(0, 2);
		Stub.until(() -> scripts.contains("try{window.lcHang&&lcHang()}catch(e){}"));
		assertFalse(CallService.callOn);
		assertTrue(shadowOf(cs.get()).isStoppedBySelf());
		// swiped with no page left: the server hears the hang-up
		BlockingQueue<JSONObject> ann = Stub.events("tokA");
		Stub.post("tokA", "/api/call/ring", "{\"to\":2,\"room\":\"r7\"}");
		lc.call(true, false, 1, "Ann", "", 1000);
		cs = callService();
		// With no page left, removing the task ends the call through the server instead.
		MainActivity.sWv = null;
		cs.get().onTaskRemoved(null);
		assertEquals("cancel", Stub.next(ann).getString("t"));
		assertTrue(shadowOf(cs.get()).isStoppedBySelf());
	}

	@Test public void screenShareAsksConsentAndReportsRefusal() throws Exception {
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(app).clearStartedServices();
		MainActivity.Bridge lc = (MainActivity.Bridge) shadowOf(MainActivity.sWv).getJavascriptInterface("lcNative");
		// share posts to the UI thread; until(() -> true) idles the looper once so the consent
		// activity starts.
		lc.share();
		Stub.until(() -> true);
		ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MainActivity.SHARE, ask.requestCode);
		// Consent refused, with no data.
		shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		callService();
		Stub.until(() -> true);
		// CallService reports the refusal to the page as 'denied'.
		assertEquals("try{window.lcShareNative&&lcShareNative('denied')}catch(e){}", shadowOf(MainActivity.sWv).getLastEvaluatedJavascript());
		MainActivity.sendFrame("QUJD");
		Stub.until(() -> true);
		assertEquals("try{window.lcFrame&&lcFrame('QUJD')}catch(e){}", shadowOf(MainActivity.sWv).getLastEvaluatedJavascript());
		lc.stopShare();
		// stopShare starts CallService with action "stopshare".
		assertEquals("stopshare", shadowOf(app).getNextStartedService().getAction());
	}
}
