/*
 * Tests the ways the app restarts its background connection: the boot receiver, the restart alarm
 * with its backup one-shot job, and KeepJob, which starts BgService or, when the start is refused,
 * runs a Conn of its own until stopped or logged out.
 */
package xyz.welnodor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StayAliveTest extends AppTest {
	/** A job whose service start the system refuses. */
	public static class Refused extends KeepJob {
		/**
		 * Throwing here makes the service start fail, so the job falls back to its own connection.
		 */
		@Override public ComponentName startForegroundService(Intent i) { throw new IllegalStateException("not allowed"); }
	}

	JobScheduler jobs() { return app.getSystemService(JobScheduler.class); }

	@Test public void bootAndRestartStartTheServiceWhenLoggedIn() {
		// With no token, boot starts nothing.
		new Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		login("tokB");
		new Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Boot also schedules the periodic job.
		assertTrue(jobs().getPendingJob(KeepJob.PERIODIC).isPeriodic());
		// A restart in 1500 ms sets an alarm with Boot.RESTART and a SOON job.
		BgService.scheduleRestart(app, 1500);
		Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(Boot.RESTART, alarm.getAction());
		assertNotNull(jobs().getPendingJob(KeepJob.SOON));
		new Boot().onReceive(app, alarm);
		assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test public void theJobStartsTheServiceOrRunsItsOwnConnection() throws Exception {
		login("tokB");
		// With a token and a working start, onStartJob keeps no work and returns false; null
		// params are never read on this path.
		assertFalse(Robolectric.buildService(KeepJob.class).create().get().onStartJob(null));
		assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		KeepJob job = Robolectric.buildService(Refused.class).create().get();
		assertTrue(job.onStartJob(null));
		// Waits for Bob's stream, which here is the job's own Conn.
		connected();
		Stub.post("tokA", "/api/send", "{\"to\":2,\"body\":\"while the job runs\"}");
		shown(101);
		// Stopping the job stops its Conn, clears inline and asks for no reschedule.
		assertFalse(job.onStopJob(null));
		assertNull(KeepJob.inline);
		// The server rejects "stale", so the Conn clears the token and runs its stop Runnable,
		// which calls jobFinished.
		login("stale");
		assertTrue(job.onStartJob(null));
		Stub.until(() -> shadowOf(job).getIsJobFinished());
	}
}
