package xyz.welnodor.chat;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Restarts BgService: a periodic job and a one-shot job in a few seconds. When the service cannot
 * be started, the job keeps a Conn of its own running until the job stops.
 */
public class KeepJob extends JobService {
	static final int PERIODIC = 41, SOON = 42;
	static Conn inline;

	static void schedule(Context c) {
		try {
			JobScheduler js = c.getSystemService(JobScheduler.class);
			if (js.getPendingJob(PERIODIC) != null) return;
			js.schedule(new JobInfo.Builder(PERIODIC, new ComponentName(c, KeepJob.class))
				.setPeriodic(15 * 60 * 1000L).setPersisted(true).build());
		} catch (Throwable t) {}
	}

	static void soon(Context c) {
		try {
			c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(SOON, new ComponentName(c, KeepJob.class))
				.setMinimumLatency(3000).setOverrideDeadline(15000).build());
		} catch (Throwable t) {}
	}

	static synchronized void stopInline() {
		if (inline != null) inline.stop();
		inline = null;
	}

	@Override public boolean onStartJob(final JobParameters p) {
		if (BgService.tok(this).isEmpty() || BgService.inst != null) return false;
		if (BgService.tryStart(this)) return false;
		synchronized (KeepJob.class) {
			stopInline();
			inline = new Conn();
			inline.start(getApplicationContext(), new Runnable() { public void run() { jobFinished(p, false); } });
		}
		return true;
	}

	@Override public boolean onStopJob(JobParameters p) {
		stopInline();
		return false;
	}
}
