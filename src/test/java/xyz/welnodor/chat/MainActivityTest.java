package xyz.welnodor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@BeforeClass public static void stub() throws Exception { Stub.start(); }

	@Test public void showsThePageAndLogsInAndOut() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(BgService.BASE + "/", shadowOf(MainActivity.sWv).getLastLoadedUrl());
		assertTrue(BgService.BASE.startsWith("http://127.0.0.1:"));
		assertTrue(MainActivity.visible);
		MainActivity.Bridge lc = (MainActivity.Bridge) shadowOf(MainActivity.sWv).getJavascriptInterface("lcNative");
		lc.login("tokB");
		assertEquals("tokB", BgService.tok(app));
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(BgService.class.getName(), s.getComponent().getClassName());
		lc.login("");
		assertEquals("", BgService.tok(app));
		assertEquals(BgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ac.pause();
		assertFalse(MainActivity.visible);
	}
}
