/*
 * Shared base for the Robolectric tests. Stub.start runs before each class but returns early once
 * the server is up in the JVM. Before each test, static state in Notifier, MainActivity and
 * CallService is reset and the language set to English so asserted texts match; after it, any
 * BgService built through bg is destroyed. Helpers log Bob in, wait for his event stream, and poll
 * for notifications and their message lines.
 */
package xyz.welnodor.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Shared set-up: the stub server, a clean app state, and Bob (user 2) logged in on demand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	Application app;
	NotificationManager nm;
	/**
	 * Set only when a test builds BgService through it; stopService destroys it after the test.
	 */
	ServiceController<BgService> bg;

	@BeforeClass public static void stub() throws Exception { Stub.start(); }

	@Before public void clean() {
		app = RuntimeEnvironment.getApplication();
		nm = app.getSystemService(NotificationManager.class);
		Notifier.convs.clear();
		// Cleared under the same lock that connected uses to read it.
		synchronized (Notifier.seenEv) { Notifier.seenEv.clear(); }
		MainActivity.visible = false;
		// With no page, scripts posted by js are dropped.
		MainActivity.sWv = null;
		CallService.callOn = false;
		// English, so strings such as "Tap to hide this notification" match.
		app.getSharedPreferences("lc", 0).edit().putString("lang", "en").commit();
	}

	@After public void stopService() { if (bg != null) bg.destroy(); }

	/** A page that records every script run in it. */
	final List<String> scripts = new ArrayList<>();
	void recordPage() {
		// Records each script instead of running it, so tests can check what the page was asked to
		// do.
		MainActivity.sWv = new WebView(app) {
			@Override public void evaluateJavascript(String s, ValueCallback<String> c) { scripts.add(s); }
		};
	}

	void login(String tok) { app.getSharedPreferences("lc", 0).edit().putString("tok", tok).commit(); }

	/** Bob's BgService, once its event stream is open. */
	BgService bob() throws Exception {
		login("tokB");
		bg = Robolectric.buildService(BgService.class).create();
		connected();
		return bg.get();
	}

	/** Waits for Bob's stream: a read of chat 99 comes back on it as "seen" once it is open. */
	void connected() throws Exception {
		// Up to 50 tries, 200 ms apart, about 10 s; if nothing arrives it simply returns and later
		// waits fail.
		for (int i = 0; i < 50; i++) {
			// Reading chat 99 makes the server send Bob a seen event, which Notifier records under
			// a key starting "seen:99:".
			Stub.post("tokB", "/api/read", "{\"to\":99}");
			Thread.sleep(200);
			synchronized (Notifier.seenEv) { for (String k : Notifier.seenEv) if (k.startsWith("seen:99:")) return; }
		}
	}

	Notification shown(int id) throws Exception {
		Stub.until(() -> shadowOf(nm).getNotification(id) != null);
		return shadowOf(nm).getNotification(id);
	}

	void gone(int id) throws Exception { Stub.until(() -> shadowOf(nm).getNotification(id) == null); }

	static List<String> lines(Notification n) {
		List<String> l = new ArrayList<>();
		// EXTRA_MESSAGES holds one Bundle per message, its text under "text".
		for (Parcelable p : n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)) l.add(((Bundle) p).getCharSequence("text").toString());
		return l;
	}

	static JSONObject msg(int from, long mid, String kind, String body) throws Exception {
		// A message from Ann (user 1) with ts equal to mid; e.g. msg(1, 2, "", "a") is Ann's
		// second message.
		return new JSONObject().put("t", "msg").put("from", from).put("name", "Ann").put("mid", mid).put("ts", mid)
			.put("kind", kind).put("body", body);
	}
}
