package xyz.welnodor.chat;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The event stream: GET BASE/api/events as server-sent events, each "data:" line handed to
 * Notifier.handle. A network error waits and retries, the wait doubling from 1 s to 60 s; kick()
 * ends the wait. A 401 clears the token and runs the stop Runnable.
 */
public class Conn {
	volatile boolean run;
	volatile HttpURLConnection cur;
	final Object lock = new Object();
	boolean kicked;

	void start(final Context c, final Runnable stop) {
		if (run) return;
		run = true;
		new Thread(new Runnable() { public void run() { loop(c, stop); } }, "lcconn").start();
	}

	void loop(Context c, Runnable stop) {
		long wait = 1000;
		while (run) {
			String tk = BgService.tok(c);
			if (tk.isEmpty()) { run = false; stop.run(); return; }
			try {
				HttpURLConnection k = (HttpURLConnection)new URL(BgService.BASE + "/api/events").openConnection();
				cur = k;
				k.setConnectTimeout(15000);
				// The server sends a keepalive well within this; silence means a dead link.
				k.setReadTimeout(90000);
				k.setRequestProperty("authorization", "Bearer " + tk);
				k.setRequestProperty("accept", "text/event-stream");
				int code = k.getResponseCode();
				if (code == 401) {
					c.getSharedPreferences("lc", 0).edit().remove("tok").apply();
					run = false;
					stop.run();
					return;
				}
				if (code == 200) {
					wait = 1000;
					BufferedReader r = new BufferedReader(new InputStreamReader(k.getInputStream(), "UTF-8"));
					String line;
					while ((line = r.readLine()) != null && run) {
						if (!line.startsWith("data:")) continue;
						try { Notifier.handle(c, new JSONObject(line.substring(5).trim())); } catch (Exception e) {}
					}
				}
				k.disconnect();
			} catch (Exception e) {}
			cur = null;
			if (!run) return;
			synchronized (lock) {
				if (!kicked) try { lock.wait(wait); } catch (InterruptedException e) {}
				kicked = false;
			}
			wait = Math.min(wait * 2, 60000);
		}
	}

	// reconnect now: ends the current wait
	void kick() {
		synchronized (lock) { kicked = true; lock.notifyAll(); }
	}

	void stop() {
		run = false;
		kick();
		final HttpURLConnection k = cur;
		// disconnect can block while another thread reads the stream, so it runs on its own thread
		if (k != null) new Thread(new Runnable() { public void run() {
			try { k.disconnect(); } catch (Exception e) {}
		}}).start();
	}
}
