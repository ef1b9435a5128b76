/*
 * Drives ActionReceiver with the broadcasts a notification's buttons would send. act aims each
 * action at Ann's chat (from=1), attaches typed reply text as RemoteInput results under "lc_reply"
 * when given, then drains the main looper. One conversation is taken through reply, read, dismiss
 * and swipe, checking what the stub server relays on Ann's and Bob's streams and what notification
 * 101 shows.
 */
package xyz.welnodor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;

public class ActionReceiverTest extends AppTest {
	void act(String action, String reply) {
		Intent i = new Intent(app, ActionReceiver.class).setAction(action).putExtra("from", 1);
		if (reply != null) {
			Bundle b = new Bundle();
			b.putCharSequence("lc_reply", reply);
			RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("lc_reply").build()}, i, b);
		}
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void replyReadDismissAndSwipe() throws Exception {
		login("tokB");
		BlockingQueue<JSONObject> ann = Stub.events("tokA"), me = Stub.events("tokB");
		Notifier.handle(app, msg(1, 1, "", "hi Bob"));
		// A whitespace-only reply comes first; Ann's first event must be "hi Ann", so a blank
		// reply sends nothing.
		act("reply_1", "   ");
		act("reply_1", "hi Ann");
		JSONObject sent = Stub.next(ann);
		assertEquals("hi Ann", sent.getString("body"));
		// Sent with Bob's token, so the server marks it as from user 2.
		assertEquals(2, sent.getInt("from"));
		// Replying also marks the chat read, which reaches Bob's own stream as "seen".
		assertEquals("seen", Stub.next(me).getString("t"));
		// Bob's reply is added as a second line under Ann's message.
		Stub.until(() -> lines(shadowOf(nm).getNotification(101)).size() == 2);
		assertEquals("hi Ann", lines(shadowOf(nm).getNotification(101)).get(1));
		act("read_1", null);
		gone(101);
		// Marking read sends a read of chat 1, echoed to Bob with from 1.
		assertEquals(1, Stub.next(me).getInt("from"));
		Notifier.handle(app, msg(1, 2, "", "again"));
		act("dismiss_1", null);
		gone(101);
		Notifier.handle(app, msg(1, 3, "", "swiped"));
		act("dismissed_1", null);
		Stub.until(() -> Notifier.convs.get(1).lines.isEmpty());
	}

	@Test public void aFailedReplyIsShownWithAWarning() throws Exception {
		// The server refuses this token, so the reply cannot be sent and is shown with a ⚠ prefix.
		login("stale");
		Notifier.handle(app, msg(1, 1, "", "hi Bob"));
		act("reply_1", "lost");
		Stub.until(() -> lines(shadowOf(nm).getNotification(101)).size() == 2);
		assertEquals("⚠ lost", lines(shadowOf(nm).getNotification(101)).get(1));
	}
}
