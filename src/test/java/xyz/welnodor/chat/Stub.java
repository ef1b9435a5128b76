/*
 * Starts the chat stub server as a child process once per JVM and offers blocking helpers around
 * it: post for one JSON request, events for a user's live event stream fed into a queue, next to
 * wait for an event, and until to pump the main looper while polling. Every helper reads the
 * server address from the lc.base system property that start sets.
 */
package xyz.welnodor.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Runs stubs/ChatServer.java once per test JVM (users 1 Ann tokA, 2 Bob tokB) and points lc.base at it. */
class Stub {
	static synchronized void start() throws Exception {
		// lc.base already set means the server is running in this JVM.
		if (System.getProperty("lc.base") != null) return;
		int port;
		// Port 0 picks a free port, closed again so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		// Runs the single-file source with the same JVM's launcher, passing the port and one
		// id:name:token per user.
		final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java",
			"" + port, "1:Ann:tokA", "2:Bob:tokB").redirectErrorStream(true).start();
		// Kills the server when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// The first line of output is taken as the sign the server is ready.
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		System.setProperty("lc.base", "http://127.0.0.1:" + port);
	}

	/** The server's JSON answer, or null when it refused. */
	static JSONObject post(String tok, String path, String json) throws Exception {
		HttpURLConnection k = (HttpURLConnection) new URL(System.getProperty("lc.base") + path).openConnection();
		k.setRequestMethod("POST");
		k.setDoOutput(true);
		k.setRequestProperty("authorization", "Bearer " + tok);
		try (OutputStream o = k.getOutputStream()) { o.write(json.getBytes("UTF-8")); }
		// Any other status yields null; the answer is read as one JSON line.
		if (k.getResponseCode() != 200) return null;
		return new JSONObject(new BufferedReader(new InputStreamReader(k.getInputStream(), "UTF-8")).readLine());
	}

	/** A user's event stream, read on a thread of its own. */
	static BlockingQueue<JSONObject> events(String tok) throws Exception {
		final BlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();
		final HttpURLConnection k = (HttpURLConnection) new URL(System.getProperty("lc.base") + "/api/events").openConnection();
		k.setRequestProperty("authorization", "Bearer " + tok);
		// getInputStream returns only once the response headers arrive, so the stream is open
		// before events returns.
		final BufferedReader r = new BufferedReader(new InputStreamReader(k.getInputStream(), "UTF-8"));
		Thread t = new Thread(() -> {
			// substring(5) drops "data:"; JSONObject skips any leading space.
			try { for (String l; (l = r.readLine()) != null; ) if (l.startsWith("data:")) q.add(new JSONObject(l.substring(5))); }
			catch (Exception e) {}
		});
		// Daemon, so open streams do not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return q;
	}

	/**
	 * Null if no event comes within 10 s.
	 */
	static JSONObject next(BlockingQueue<JSONObject> q) throws Exception { return q.poll(10, TimeUnit.SECONDS); }

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void until(Callable<Boolean> c) throws Exception {
		// 200 rounds of 50 ms, about 10 s; each idles the main looper first so posted work runs
		// before the check.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
