/*
 * Tests BubbleActivity in its chat and call forms by walking its view tree for widgets by type and
 * text and clicking them. A third case drives MainActivity's bridge to turn message bubbles off
 * and switch the language, then checks the next notification.
 */
package xyz.welnodor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BubbleActivityTest extends AppTest {
	/**
	 * Depth-first search returning the first view of the type whose text equals text, or any view
	 * of that type when text is null; a non-null text assumes a TextView type.
	 */
	static View find(View v, Class<?> type, String text) {
		if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), type, text);
			if (f != null) return f;
		}
		return null;
	}

	@Test public void chatBubbleShowsLinesRepliesAndOpensTheChat() throws Exception {
		login("tokB");
		BlockingQueue<JSONObject> ann = Stub.events("tokA");
		Notifier.handle(app, msg(1, 1, "", "are you there?"));
		// Bubbles are on here because clean never sets the bubbles preference.
		assertNotNull(shown(101).getBubbleMetadata());
		// from=1 opens the bubble on Ann's chat.
		Activity b = Robolectric.buildActivity(BubbleActivity.class, new Intent(app, BubbleActivity.class).putExtra("from", 1)).setup().get();
		View root = b.findViewById(android.R.id.content);
		assertNotNull(find(root, TextView.class, "are you there?"));
		((EditText) find(root, EditText.class, null)).setText("yes");
		// The send control is found by its arrow label.
		find(root, TextView.class, "\u27a4").performClick();
		assertEquals("yes", Stub.next(ann).getString("body"));
		// Polled, since the sent line appears only after the server round trip.
		Stub.until(() -> find(root, TextView.class, "yes") != null);
		find(root, TextView.class, "Open chat").performClick();
		// "Open chat" starts an activity carrying lc_chat=1.
		assertEquals(1, shadowOf(b).getNextStartedActivity().getIntExtra("lc_chat", 0));
	}

	@Test public void callBubbleGoesBackToTheCall() {
		CallService.name = "Ann";
		// call=true shows the call bubble, titled with CallService.name.
		Activity b = Robolectric.buildActivity(BubbleActivity.class, new Intent(app, BubbleActivity.class).putExtra("call", true)).setup().get();
		View root = b.findViewById(android.R.id.content);
		assertNotNull(find(root, TextView.class, "Ann"));
		find(root, TextView.class, "Back to call").performClick();
		assertTrue(shadowOf(b).getNextStartedActivity().getBooleanExtra("lc_call", false));
		find(root, TextView.class, "Hang up").performClick();
		// "Hang up" starts a service with action "hangup".
		assertEquals("hangup", shadowOf(b).getNextStartedService().getAction());
	}

	@Test public void thePageTurnsMessageBubblesOffAndSetsTheLanguage() throws Exception {
		// Paused so visible is false; while visible, no message notification is shown.
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		// The bridge is called directly, as the page would through lcNative.
		MainActivity.Bridge lc = (MainActivity.Bridge) shadowOf(MainActivity.sWv).getJavascriptInterface("lcNative");
		lc.setBubbles(false);
		lc.setLang("es");
		Notifier.handle(app, msg(1, 1, "", "no bubble"));
		assertNull(shown(101).getBubbleMetadata());
		// The first action's title is in Spanish after setLang("es").
		assertEquals("Responder", shown(101).actions[0].title.toString());
	}
}
