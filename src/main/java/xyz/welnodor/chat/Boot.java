package xyz.welnodor.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Boot extends BroadcastReceiver {
	@Override public void onReceive(Context ctx, Intent it) {
		String token = BgService.tok(ctx);
		if (token.isEmpty()) return;           // logged out: do nothing
		// The token is checked again inside tryStart.
		if (BgService.inst != null) return;    // our own service is already alive

		// start the service right away
		if (!BgService.tryStart(ctx)) {
			// start blocked or threw: retry soon
			KeepJob.soon(ctx);
		}

		// in every case: re-arm the periodic job
		KeepJob.schedule(ctx);
	}

	/**
	 * Action of the alarm set by BgService.scheduleRestart.
	 */
	static final String RESTART = "xyz.welnodor.chat.RESTART";

}
