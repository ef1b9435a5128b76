/*
 * Hosts the chat page in one WebView and links it to the app's services. Static fields let any
 * component reach the live page: js posts a script to the main thread and drops it when no WebView
 * is current. The helpers wrap each page function in a try/catch guard, so a function the page
 * lacks does nothing. Intent extras become page calls, queued in pending until onPageFinished
 * flushes them. The bridge object stores the token and settings in the "lc" preferences and starts
 * or stops BgService and CallService; screen-share consent comes back through onActivityResult and
 * goes on to CallService.
 */
package xyz.welnodor.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * The chat's web page from BASE in a WebView. The page talks to the app through the "lcNative"
 * bridge; the app calls the page's window.lcX functions.
 */
public class MainActivity extends Activity {
	/**
	 * Request code for the screen-capture consent; onActivityResult ignores results with any other
	 * code.
	 */
	static final int SHARE = 7;
	/**
	 * Set in onResume and cleared in onPause; volatile so other threads see the latest value.
	 * NotifierTest expects no message notification while it is true.
	 */
	static volatile boolean visible;
	/**
	 * The WebView of the newest onCreate; js reads it when the posted runnable runs, and onDestroy
	 * clears it only when it belongs to the activity being destroyed.
	 */
	static WebView sWv;
	/**
	 * WebView calls must run on the main thread; posting through this handler lets js be called
	 * from bridge, service or stream threads alike.
	 */
	static final Handler h = new Handler(Looper.getMainLooper());
	/**
	 * False until the first onPageFinished; page() checks it to run a call now or queue it.
	 */
	boolean loaded;
	// page calls from the launching intent, run once the page has loaded
	final ArrayList<String> pending = new ArrayList<String>();

	// run a script in the page on the main thread; nothing without a page
	static void js(final String s) {
		// sWv is read inside the runnable, not at post time, so a view cleared in between gets
		// nothing.
		h.post(new Runnable() { public void run() { WebView w = sWv; if (w != null) w.evaluateJavascript(s, null); } });
	}
	static void jsAny(String s) { js(s); }
	/**
	 * The argument goes between single quotes unescaped; base64 text has no quote characters, so
	 * "QUJD" yields lcFrame('QUJD').
	 */
	static void sendFrame(String b64) { js("try{window.lcFrame&&lcFrame('" + b64 + "')}catch(e){}"); }
	static void shareBegin() { js("try{window.lcShareBegin&&lcShareBegin()}catch(e){}"); }
	static void shareEnd() { js("try{window.lcShareEnd&&lcShareEnd()}catch(e){}"); }

	@Override protected void onCreate(Bundle b) {
		super.onCreate(b);
		WebView wv = new WebView(this);
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setMediaPlaybackRequiresUserGesture(false);
		wv.setWebChromeClient(new WebChromeClient() {
			@Override public void onPermissionRequest(PermissionRequest r) { r.grant(r.getResources()); }
		});
		wv.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView v, String url) {
				// onPageFinished can fire again on a reload; loaded then stays true and pending is
				// already empty.
				loaded = true;
				for (String s : pending) js(s);
				pending.clear();
			}
		});
		wv.addJavascriptInterface(new Bridge(), "lcNative");
		// Set before the page loads so scripts from services can reach this view.
		sWv = wv;
		setContentView(wv);
		// Runtime permission requests exist only from API 23.
		if (Build.VERSION.SDK_INT >= 23) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS",
			"android.permission.RECORD_AUDIO", "android.permission.CAMERA"}, 1);
		wv.loadUrl(BgService.BASE + "/");
		BgService.tryStart(getApplicationContext());
		// On first creation loaded is still false, so any calls built from the extras go into
		// pending.
		extras(getIntent());
	}

	@Override protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// Replaces the stored intent so a later getIntent returns this one.
		setIntent(i);
		extras(i);
	}

	void extras(Intent i) {
		if (i == null) return;
		// Example: lc_chat=1 becomes try{window.lcChat&&lcChat(1)}catch(e){}.
		if (i.hasExtra("lc_chat")) page("lcChat", "" + i.getIntExtra("lc_chat", 0));
		if (i.getBooleanExtra("lc_call", false)) page("lcCall", "");
		// Stops the ringing and removes the RING notification before the page is told to answer.
		if (i.getBooleanExtra("lc_answer", false)) {
			BgService.stopRingStatic();
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Notifier.RING);
			page("lcAnswer", "");
		}
		if (i.hasExtra("lc_status")) page("lcStatus", "" + i.getIntExtra("lc_status", 0));
	}

	void page(String fn, String arg) {
		// arg is pasted in raw, so it must already be a JavaScript literal; an empty arg gives a
		// call with no arguments, e.g. lcCall().
		String s = "try{window." + fn + "&&" + fn + "(" + arg + ")}catch(e){}";
		// pending is touched only from extras and onPageFinished, both on the main thread.
		if (loaded) js(s); else pending.add(s);
	}

	@Override protected void onResume() { super.onResume(); visible = true; }
	@Override protected void onPause() { visible = false; super.onPause(); }

	@Override protected void onDestroy() {
		WebView wv = sWv;
		// If a newer activity has already replaced sWv, its view is left alone.
		if (wv != null && wv.getContext() == this) { sWv = null; wv.destroy(); }
		super.onDestroy();
	}

	void toCall(Intent i) {
		// From API 26 a service started while the app is in the background must use
		// startForegroundService; a refused start is swallowed.
		try { if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i); } catch (Exception e) {}
	}

	@Override protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		if (req != SHARE) return;
		Intent i = new Intent(this, CallService.class).setAction("share").putExtra("code", res);
		// a refused consent hands on no data, which CallService reports as 'denied'
		i.putExtra("data", res == RESULT_OK ? data : null);
		toCall(i);
	}

	class Bridge {
		/**
		 * A null token counts as empty, and an empty token means log out.
		 */
		@JavascriptInterface public void login(String tok) {
			String t = tok == null ? "" : tok;
			getSharedPreferences("lc", 0).edit().putString("tok", t).commit();
			if (t.isEmpty()) {
				stopService(new Intent(MainActivity.this, BgService.class));
				// Also stops the connection a KeepJob may be running in place of BgService.
				KeepJob.stopInline();
			} else BgService.tryStart(getApplicationContext());
		}
		@JavascriptInterface public void setLang(String l) { getSharedPreferences("lc", 0).edit().putString("lang", l).apply(); }
		@JavascriptInterface public void setBubbles(boolean on) { getSharedPreferences("lc", 0).edit().putBoolean("bubbles", on).apply(); }
		@JavascriptInterface public void call(boolean on, boolean video, int peer, String name, String av, long since) {
			// Stored in CallService's statics before update or stop; CallTest shows name becoming
			// the notification title and since its when.
			CallService.video = video; CallService.peer = peer; CallService.name = name;
			CallService.av = av; CallService.since = since; CallService.callOn = on;
			if (on) CallService.update(getApplicationContext()); else CallService.stop(getApplicationContext());
		}
		@JavascriptInterface public void share() {
			// Bridge methods do not run on the main thread, so the consent activity is started via
			// runOnUiThread.
			runOnUiThread(new Runnable() { public void run() {
				MediaProjectionManager m = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
				startActivityForResult(m.createScreenCaptureIntent(), SHARE);
			}});
		}
		@JavascriptInterface public void stopShare() {
			toCall(new Intent(MainActivity.this, CallService.class).setAction("stopshare"));
		}
	}
}
