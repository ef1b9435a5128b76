/*
 * Handles the action buttons and dismiss events of chat and call notifications, choosing a branch
 * by the intent action and the "from" extra. Decline and both dismiss prefixes act at once and
 * return. The read_ and reply_ branches post to the server on a new thread, and goAsync keeps the
 * broadcast alive until that thread calls finish. Any path that passes goAsync must call
 * pr.finish() exactly once, including the empty reply and unknown-action paths.
 */
package xyz.welnodor.chat;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context ctx, Intent it) {
		final Context app = ctx.getApplicationContext();
		// A null action becomes "" so the equals and startsWith checks below cannot throw.
		String act = it.getAction() == null ? "" : it.getAction();
		final int from = it.getIntExtra("from", 0);

		if (act.equals("decline")) {
			Notifier.decline(app, from, it.getStringExtra("room"));
			return;
		}

		if (act.startsWith("dismissed_")) {
			// the chat notification was dismissed: clear its stored lines
			Notifier.Conv cv = Notifier.convs.get(from);
			if (cv != null) synchronized (cv.lines) { cv.lines.clear(); }
			return;
		}

		if (act.startsWith("dismiss_")) {
			Notifier.clear(app, from);
			return;
		}

		// Read and reply need a sender id, and a missing extra gives 0; returning here, before
		// goAsync, leaves no pending result to finish.
		if (from == 0) return;
		final PendingResult pr = goAsync();

		if (act.startsWith("read_")) {
			Notifier.clear(app, from);
			new Thread(new Runnable() { public void run() {
				try {
					org.json.JSONObject o = new org.json.JSONObject();
					o.put("to", from);
					Notifier.post(app, "/api/read", o);
				} catch (Exception e) {
				} finally {
					pr.finish();
				}
			}}).start();
			return;
		}

		if (act.startsWith("reply_")) {
			Bundle rr = RemoteInput.getResultsFromIntent(it);
			final String text = (rr != null && rr.getCharSequence("lc_reply") != null)
					? rr.getCharSequence("lc_reply").toString().trim() : "";
			// A blank or missing reply sends nothing.
			if (text.isEmpty()) { pr.finish(); return; }
			new Thread(new Runnable() { public void run() {
				try {
					org.json.JSONObject o = new org.json.JSONObject();
					o.put("to", from);
					o.put("body", text);
					boolean ok = Notifier.post(app, "/api/send", o);
					// The chat is marked read only after the message was sent.
					if (ok) {
						org.json.JSONObject r = new org.json.JSONObject();
						r.put("to", from);
						Notifier.post(app, "/api/read", r);
					}
					// A failed send is still shown in the conversation, prefixed with a warning
					// sign.
					Notifier.replied(app, from, ok ? text : ("⚠ " + text));
				} catch (Exception e) {
				} finally {
					pr.finish();
				}
			}}).start();
			return;
		}

		pr.finish();
	}
}
