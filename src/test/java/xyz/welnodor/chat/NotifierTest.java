/*
 * Tests how Notifier turns events into notification 101 for Ann's chat: messages from the server
 * appear, reads and deletes clear them, repeated mids are ignored, lines are capped at eight, and
 * text follows the language setting. Events come either through Bob's live stream via bob() or
 * straight into Notifier.handle.
 */
package xyz.welnodor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class NotifierTest extends AppTest {
	@Test public void messagesFromTheServerShowAndClear() throws Exception {
		bob();
		Stub.post("tokA", "/api/send", "{\"to\":2,\"body\":\"hi\"}");
		// An empty-bodied image is shown as "📷 Photo".
		Stub.post("tokA", "/api/send", "{\"to\":2,\"body\":\"\",\"kind\":\"image\"}");
		Stub.until(() -> shadowOf(nm).getNotification(101) != null && lines(shadowOf(nm).getNotification(101)).size() == 2);
		Notification n = shadowOf(nm).getNotification(101);
		assertEquals(Arrays.asList("hi", "📷 Photo"), lines(n));
		assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
		// the avatar came from /m/<md5>
		assertEquals(1, Notifier.avc.size());
		// Bob reading chat 1 removes the notification.
		Stub.post("tokB", "/api/read", "{\"to\":1}");
		gone(101);
		long mid = Stub.post("tokA", "/api/send", "{\"to\":2,\"body\":\"oops\"}").getLong("mid");
		shown(101);
		// Deleting the only message clears the notification.
		Stub.post("tokA", "/api/delete", "{\"mid\":" + mid + "}");
		gone(101);
	}

	@Test public void statusLikeOpensTheStatus() throws Exception {
		bob();
		Stub.post("tokA", "/api/send", "{\"to\":2,\"body\":\"\",\"kind\":\"slike\",\"sid\":77}");
		// A status like uses its own id 8001 and opens MainActivity with lc_status=77.
		Notification n = shown(8001);
		assertEquals(77, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("lc_status", 0));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test public void linesAreDedupedCappedAndTranslated() throws Exception {
		Notifier.handle(app, msg(1, 1, "", "one"));
		// A repeated mid adds no second line.
		Notifier.handle(app, msg(1, 1, "", "one"));
		assertEquals(1, lines(shown(101)).size());
		// Mids 1 to 10 make ten lines; only the last eight, m3 to m10, are kept.
		for (int i = 2; i <= 10; i++) Notifier.handle(app, msg(1, i, "", "m" + i));
		assertEquals(Arrays.asList("m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10"), lines(shown(101)));
		// Each line keeps the language set when it was added: mids 11 and 12 under "xx", 13 under
		// "fr".
		app.getSharedPreferences("lc", 0).edit().putString("lang", "xx").commit();
		Notifier.handle(app, msg(1, 11, "call", "").put("video", true));
		Notifier.handle(app, msg(1, 12, "", ""));
		app.getSharedPreferences("lc", 0).edit().putString("lang", "fr").commit();
		Notifier.handle(app, msg(1, 13, "audio", "x"));
		// After three more lines the eight kept are m6 to m10 then the three new ones, at indices
		// 5 to 7.
		assertEquals(Arrays.asList("مكالمة فيديو فائتة", "رسالة جديدة", "🎤 Message vocal"), lines(shown(101)).subList(5, 8));
	}

	@Test public void nothingWhileVisibleAndOnlyTheLastDeleteClears() throws Exception {
		// While the app is visible nothing is shown.
		MainActivity.visible = true;
		Notifier.handle(app, msg(1, 1, "", "seen in the app"));
		assertNull(shadowOf(nm).getNotification(101));
		MainActivity.visible = false;
		Notifier.handle(app, msg(1, 2, "", "a"));
		// A delete with last false leaves the notification; the delete of mid 2 without it clears
		// it.
		Notifier.handle(app, new JSONObject().put("t", "del").put("from", 1).put("mid", 1).put("last", false));
		shown(101);
		Notifier.handle(app, new JSONObject().put("t", "del").put("from", 1).put("mid", 2));
		gone(101);
	}
}
