/*
 * Runs a foreground service that holds the Conn connection open, and gives the rest of the app
 * shared helpers: translated strings, circular avatar bitmaps, channel setup and self-restart.
 * onCreate stores the static instance and application context, creates the channels, posts a
 * minimal foreground notification, schedules KeepJob and starts Conn, which is passed a callback
 * that stops the service. Later start commands either decline a call, stop the ring, or kick the
 * connection. When the service is destroyed or its task is removed while a login token exists,
 * scheduleRestart sets an alarm to Boot and schedules KeepJob, so the service comes back.
 */
package xyz.welnodor.chat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

import java.net.HttpURLConnection;
import java.net.URL;

public class BgService extends Service {
	/**
	 * The server root comes from the "lc.base" system property, with a default when it is unset;
	 * avatar URLs are built from it.
	 */
	static final String BASE = System.getProperty("lc.base", "https://chat.example");
	static final String BG = "bg", BGCH = "background";

	/**
	 * FG is both the foreground notification id and the request code for the open-app intent used
	 * below API 26.
	 */
	static final int FG = 1, RING = 2;



	static final int ACCENT = 0xFF8B5CF6;

	/**
	 * Set in onCreate and cleared in onDestroy; Boot reads it to skip starting a service that is
	 * already running.
	 */
	static volatile BgService inst;
	static volatile Context app;
	final Conn conn = new Conn();
	static Bitmap logo;

	// — i18n —
	static final String[] LK = {"image","video","audio","file","call","msg","vcall","vidcall",
		"decline","accept","missedv","missedvid","incall","hang","stopshare","hide"};
	/**
	 * Each row is index-aligned with LK, so every row needs LK.length strings in the same order.
	 */
	static final java.util.Map<String,String[]> TX = new java.util.HashMap<String,String[]>();
	static {
		TX.put("ar", new String[]{"📷 صورة","🎥 فيديو","🎤 رسالة صوتية","📎 ملف","📞 مكالمة","رسالة جديدة","مكالمة صوتية","مكالمة فيديو","رفض","ردّ","مكالمة صوتية فائتة","مكالمة فيديو فائتة","في مكالمة مع ","إنهاء","إيقاف المشاركة","اضغط لإخفاء هذا الإشعار"});
		TX.put("en", new String[]{"📷 Photo","🎥 Video","🎤 Voice message","📎 File","📞 Call","New message","Voice call","Video call","Decline","Accept","Missed voice call","Missed video call","In call with ","Hang up","Stop sharing","Tap to hide this notification"});
		TX.put("fr", new String[]{"📷 Photo","🎥 Vidéo","🎤 Message vocal","📎 Fichier","📞 Appel","Nouveau message","Appel vocal","Appel vidéo","Refuser","Répondre","Appel vocal manqué","Appel vidéo manqué","En appel avec ","Raccrocher","Arrêter le partage","Touchez pour masquer cette notification"});
		TX.put("es", new String[]{"📷 Foto","🎥 Video","🎤 Mensaje de voz","📎 Archivo","📞 Llamada","Mensaje nuevo","Llamada de voz","Videollamada","Rechazar","Contestar","Llamada de voz perdida","Videollamada perdida","En llamada con ","Colgar","Dejar de compartir","Toca para ocultar esta notificación"});
		TX.put("tr", new String[]{"📷 Fotoğraf","🎥 Video","🎤 Sesli mesaj","📎 Dosya","📞 Arama","Yeni mesaj","Sesli arama","Görüntülü arama","Reddet","Yanıtla","Cevapsız sesli arama","Cevapsız görüntülü arama","Görüşmede: ","Kapat","Paylaşımı durdur","Bu bildirimi gizlemek için dokunun"});
	}
	static String lang(Context c) {
		String l = c.getSharedPreferences("lc", 0).getString("lang", "");
		// A missing or empty preference means "ar".
		return (l == null || l.isEmpty()) ? "ar" : l;
	}

	static boolean ar(Context c) { return "ar".equals(lang(c)); }
	/**
	 * The key's index in LK picks the string from the row, so tr(c, "hang") with lang "en" is
	 * index 13, "Hang up". An unknown language uses the "ar" row, and an unknown key is returned
	 * unchanged.
	 */
	static String tr(Context c, String key) {
		String[] row = TX.get(lang(c));
		if (row == null) row = TX.get("ar");
		for (int i = 0; i < LK.length; i++) {
			if (LK[i].equals(key)) return row[i];
		}
		return key;
	}

	static Bitmap logo(Context c) {
		// Decoded once and kept in a static; if decoding fails it stays null and the next call
		// tries again.
		if (logo == null) try { logo = BitmapFactory.decodeResource(c.getResources(), R.mipmap.ic_launcher); } catch (Exception e) {}
		return logo;
	}

	// round-cropped bitmap
	static Bitmap circle(Bitmap src) {
		// The source is centred on an s-by-s canvas, and SRC_IN keeps only the pixels that fall
		// inside the circle drawn first. A 300×200 source gives a 200×200 result, drawn at offset
		// (-50, 0).
		int s = Math.min(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(out);
		android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		cv.drawCircle(s/2f, s/2f, s/2f, p);
		p.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		cv.drawBitmap(src, (s - src.getWidth())/2f, (s - src.getHeight())/2f, p);
		return out;
	}

	// download the avatar for a 32-hex hash (cached, bounded); scaled down to at most
	// 192px on the short side
	static final java.util.Map<String,Bitmap> avc = new java.util.LinkedHashMap<String,Bitmap>(16, 0.75f, true) {
		// The third constructor argument (true) makes the map access-ordered, so the least
		// recently used avatar is dropped once there are more than 24.
		protected boolean removeEldestEntry(java.util.Map.Entry<String,Bitmap> e) { return size() > 24; }
	};
	Bitmap large(String hash) {
		// Only a 32-character lowercase hex hash is fetched; anything else gets the launcher logo.
		if (hash == null || !hash.matches("[a-f0-9]{32}")) return logo(this);
		// The lock covers only the cache lookup, so two calls for the same new hash may both
		// download it.
		synchronized (avc) { Bitmap c = avc.get(hash); if (c != null) return c; }
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection)new URL(BASE + "/m/" + hash).openConnection();
			c.setConnectTimeout(5000); c.setReadTimeout(6000);
			if (c.getResponseCode() != 200) return logo(this);
			java.io.InputStream in = c.getInputStream();
			Bitmap b = BitmapFactory.decodeStream(in); in.close();
			if (b == null) return logo(this);
			// The short side is brought down to 192: 480×640 gives sc = 0.4 and a 192×256 bitmap.
			// Smaller images have sc ≥ 1 and are not enlarged.
			float sc = 192f / Math.min(b.getWidth(), b.getHeight());
			if (sc < 1f) b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth()*sc), Math.round(b.getHeight()*sc), true);
			b = circle(b);
			synchronized (avc) { avc.put(hash, b); }
			return b;
		} catch (Exception e) {
			return logo(this);
		} finally {
			if (c != null) c.disconnect();
		}
	}

	// stop the incoming-call sound
	static void stopRingStatic() {
		Notifier.stopRing();
	}

	static void start(Context c) {
		Intent i = new Intent(c, BgService.class);
		if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
	}

	// guarded start: never starts the foreground service without a login token.
	// Returns whether the service was actually started.
	static boolean tryStart(Context c) {
		if (tok(c).isEmpty()) return false;
		// Any failure from start, including a refused foreground start, is turned into false so
		// callers such as Boot can fall back to KeepJob.soon.
		try { start(c); return true; } catch (Throwable t) { return false; }
	}

	static String tok(Context c) {
		return c.getSharedPreferences("lc", 0).getString("tok", "");
	}

	void chans() {
		if (Build.VERSION.SDK_INT < 26) return;
		NotificationManager nm = getSystemService(NotificationManager.class);
		// The "bg" channel is deleted and replaced by the minimum-importance "background" channel.
		try { nm.deleteNotificationChannel(BG); } catch (Exception e) {}
		NotificationChannel bgch = new NotificationChannel(BGCH, ar(this)?"التشغيل في الخلفية":"Background",
			NotificationManager.IMPORTANCE_MIN);
		bgch.setShowBadge(false); bgch.setSound(null, null); bgch.enableVibration(false);
		bgch.enableLights(false);
		// keep it off the lock screen
		bgch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		bgch.setDescription(ar(this)?
			"إشعار الخدمة التي تستقبل الرسائل. يمكنك إيقافه وستصلك الرسائل كالمعتاد.":
			"Keeps messages arriving. You can turn this off; messages still arrive.");
		nm.createNotificationChannel(bgch);
		// remove the old calls2 channel
		try { nm.deleteNotificationChannel("calls2"); } catch (Exception e) {}
		Notifier.chans(this);
	}

	Notification.Builder nb(String ch) {
		return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, ch) : new Notification.Builder(this);
	}

	PendingIntent hideIntent() {
		// Below API 26 there are no channel settings, so tapping opens the app instead.
		if (Build.VERSION.SDK_INT < 26) return Notifier.openApp(this, FG);
		// 'tap to hide' opens the OS channel settings for BGCH, where the user
		// can turn the background notification off
		Intent s = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
		s.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		s.putExtra(Settings.EXTRA_CHANNEL_ID, BGCH);
		s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(this, 9, s, Notifier.IMM);
	}

	@Override public void onCreate() {
		super.onCreate();
		inst = this; app = getApplicationContext();
		chans();
		Notification.Builder nb = nb(BGCH)
			.setSmallIcon(R.drawable.ic_stat_lumina).setColor(ACCENT)
			.setContentTitle("LS Chat").setContentText(tr(this, "hide"))
			.setContentIntent(hideIntent()).setShowWhen(false);
		nb.setPriority(Notification.PRIORITY_MIN).setVisibility(Notification.VISIBILITY_SECRET)
			.setCategory(Notification.CATEGORY_SERVICE).setLocalOnly(true).setOnlyAlertOnce(true);
		if (Build.VERSION.SDK_INT<33) nb.setOngoing(true);
		// Deferred behaviour lets the system delay showing the foreground notification.
		if (Build.VERSION.SDK_INT>=31) nb.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_DEFERRED);
		if (Build.VERSION.SDK_INT>=26) nb.setBadgeIconType(Notification.BADGE_ICON_NONE);
		Notification bgn = nb.build();
		bgn.flags |= Notification.FLAG_LOCAL_ONLY;
		if (Build.VERSION.SDK_INT<26) bgn.priority = Notification.PRIORITY_MIN;
		// From API 34 startForeground needs a service type, and remote messaging is the one given.
		if (Build.VERSION.SDK_INT>=34)
			startForeground(FG, bgn, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
		else startForeground(FG, bgn);
		KeepJob.schedule(this);
		KeepJob.stopInline();
		// Conn receives the application context and a callback that stops this service.
		conn.start(getApplicationContext(), new Runnable() { public void run() { stopSelf(); } });
	}

	@Override public int onStartCommand(Intent it, int f, int s) {
		// The intent is null when the system recreates a sticky service, and that case falls
		// through to conn.kick().
		String a = it == null ? null : it.getAction();
		if ("decline".equals(a))
			Notifier.decline(this, it.getIntExtra("from", 0), it.getStringExtra("room"));
		else if ("stopring".equals(a)) Notifier.stopRing();
		else conn.kick();
		return START_STICKY;
	}

	// restart shortly after the app task is swiped away
	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		scheduleRestart(getApplicationContext(), 1500);
	}

	// One-shot self-restart: an alarm to Boot plus the KeepJob backstop.
	// Does nothing without a login token.
	static void scheduleRestart(Context c, long delayMs) {
		if (tok(c).isEmpty()) return;
		try {
			AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(c, Boot.class); i.setAction(Boot.RESTART);
			// ELAPSED_REALTIME_WAKEUP with setAndAllowWhileIdle wakes the device and fires during
			// Doze, delayMs after now.
			PendingIntent pi = PendingIntent.getBroadcast(c, 31, i, Notifier.IMM);
			am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime()+delayMs, pi);
		} catch (Throwable t) {}
		KeepJob.schedule(c);
		KeepJob.soon(c);
	}

	@Override public void onDestroy() {
		conn.stop(); Notifier.stopRing();
		// The field is cleared only if it still points to this instance, so a newer instance
		// created in the meantime is not lost.
		if (inst == this) inst = null;
		// still logged in: come back after an unexpected death
		if (!tok(this).isEmpty())
			scheduleRestart(getApplicationContext(), 5000);
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent i) { return null; }
}
