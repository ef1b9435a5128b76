/*
 * Checks BgService against the stub server: logged in, it runs in the foreground with its own
 * notification and turns a message Ann sends into notification 101; with a token the server
 * rejects, it clears the token and stops itself.
 */
package xyz.welnodor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BgServiceTest extends AppTest {
	@Test public void runsInTheForegroundAndHandsEventsOn() throws Exception {
		BgService s = bob();
		Notification fg = shadowOf(s).getLastForegroundNotification();
		assertEquals(BgService.FG, shadowOf(s).getLastForegroundNotificationId());
		assertEquals("Tap to hide this notification", fg.extras.getString(Notification.EXTRA_TEXT));
		// Non-null means the server accepted Ann's message to user 2.
		assertNotNull(Stub.post("tokA", "/api/send", "{\"to\":2,\"body\":\"hello\"}"));
		assertEquals("hello", lines(shown(101)).get(0));
	}

	@Test public void aRejectedTokenLogsOutAndStops() throws Exception {
		login("stale");
		bg = Robolectric.buildService(BgService.class).create();
		// Polled, since the rejection is handled on the stream's own thread.
		Stub.until(() -> BgService.tok(app).isEmpty() && shadowOf(bg.get()).isStoppedBySelf());
	}

}
