package xyz.welnodor.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class CallService extends Service {
    static final String CH = "incall2";
    static final int NID = 3;
    static final int T_PHONE = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    static final int T_MIC = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    static final int T_CAMERA = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
    static final int T_PROJ = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;

    static volatile boolean callOn = false;
    static volatile boolean sharing = false;
    static volatile boolean video = false;
    static volatile int peer = 0;
    static volatile String name = "";
    static volatile String av = "";
    static volatile long since = 0;   // call start time for the live chronometer
    static volatile CallService inst;

    PowerManager.WakeLock wl;
    HandlerThread ht;
    Handler hh;
    MediaProjection mp;
    VirtualDisplay vd;
    ImageReader ir;
    Bitmap bmp;
    int cw, ch;
    long lastFrame = 0;
    String lastB64 = null;  // for the keepalive re-send

    // Re-send the last frame when no new frame arrived for ~900ms, so the
    // receiver keeps getting frames while the screen is static.
    final Runnable keep = new Runnable() {
        public void run() {
            if (!sharing) return;
            // The 1000ms re-post period is longer than the 900ms staleness limit, so a static
            // screen gets about one repeat per second.
            if (lastB64 != null && SystemClock.uptimeMillis() - lastFrame > 900) {
                MainActivity.sendFrame(lastB64);
            }
            // After releaseShare, hh is null and sharing is false, which ends the loop. hh is read
            // once, since releaseShare may clear it on the main thread meanwhile.
            Handler h = hh;
            if (h != null) h.postDelayed(this, 1000);  // re-post on the current share's handler
        }
    };
    ByteArrayOutputStream bos = new ByteArrayOutputStream(150000);
    int q = 55;
    double encAvg = 20;   // encode-time avg (adaptive quality)

    static void update(Context c) {  // (re)draw the call notification
        Intent i = new Intent(c, CallService.class); i.setAction("update");
        try { if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i); } catch (Exception e) { }
    }

    static void stop(Context c) {
        // Capture is released before stopping so the projection is not left running if onDestroy
        // is delayed.
        if (inst != null) inst.releaseShare();
        c.stopService(new Intent(c, CallService.class));
    }

    // Create the call notification channel: IMPORTANCE_HIGH, silent and
    // without vibration. The old "incall" channel is deleted first.
    static void chan(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        try { nm.deleteNotificationChannel("incall"); } catch (Exception e) { }  // migrate off the old channel
        // Settings on an existing channel are not updated here, so importance, sound and vibration
        // apply only when the channel is first created.
        if (nm.getNotificationChannel(CH) != null) return;
        NotificationChannel ch = new NotificationChannel(CH, BgService.ar(c) ? "المكالمة الجارية" : "Ongoing call", NotificationManager.IMPORTANCE_HIGH);
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setDescription(BgService.ar(c) ? "يظهر عند الخروج من التطبيق أثناء مكالمة. اضغط عليه للعودة إلى المكالمة." : "Shown when you leave the app during a call. Tap it to return to the call.");
        nm.createNotificationChannel(ch);
    }

    // Re-draw the call notification in place with the current title/subtitle.
    static void refresh() {
        CallService s = inst;
        if (s == null || !callOn) return;
        try { ((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NID, s.build(false)); } catch (Exception e) { }
    }

    // Re-post the call notification allowing it to alert again (heads-up),
    // bypassing the once-only alert.
    static void headsUp(Context c) {
        CallService s = inst;
        if (s == null || !callOn) return;
        try { ((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NID, s.build(true)); } catch (Exception e) { }
    }

    @Override public void onCreate() {
        super.onCreate();
        inst = this;
        chan(this);
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lc:call");
            // Not reference-counted, so one release frees it however many times it was acquired.
            // The 4-hour timeout releases it if onDestroy never runs.
            wl.setReferenceCounted(false);
            wl.acquire(4 * 60 * 60 * 1000L);
        } catch (Exception e) { }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    Notification build() { return build(false); }

    @SuppressWarnings("deprecation")
    Notification build(boolean alert) {
        chan(this);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        // Tap -> open the app into the call.
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("lc_call", true);
        // Request codes 21, 22 and 23 differ so that FLAG_UPDATE_CURRENT does not make the tap,
        // hang-up and stop-share intents replace one another.
        PendingIntent tap = PendingIntent.getActivity(this, 21, open, Notifier.IMM);
        // In-notification Hangup
        Intent hi = new Intent(this, CallService.class); hi.setAction("hangup");
        PendingIntent hp = PendingIntent.getService(this, 22, hi, Notifier.IMM);

        String who = (name != null && !name.isEmpty()) ? name : "LS Chat";
        String sub = BgService.tr(this, video ? "vidcall" : "vcall");
        Bitmap avImg = Notifier.cached(this, av);

        b.setSmallIcon(R.drawable.ic_stat_lumina)
         .setColor(BgService.ACCENT)
         .setLargeIcon(avImg)
         .setContentTitle(BgService.tr(this, "incall") + who)
         .setContentText(sub)
         .setContentIntent(tap)              // tap = open the call in the app
         .setOngoing(true)                   // can't be swiped away
         .setCategory(Notification.CATEGORY_CALL)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setOnlyAlertOnce(!alert)
         .setPriority(Notification.PRIORITY_HIGH);
        // Show the foreground-service notification immediately.
        if (Build.VERSION.SDK_INT >= 31)
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);

        // Android 12+ -> CallStyle with its own hang-up button.
        boolean cs = false;
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                Person caller = new Person.Builder().setName(who).setIcon(Icon.createWithBitmap(avImg)).setImportant(true).build();
                b.setStyle(Notification.CallStyle.forOngoingCall(caller, hp));
                b.setColorized(true);
                cs = true;
            } catch (Throwable t) { cs = false; }
        }
        if (!cs) {
            b.addAction(new Notification.Action.Builder(null, BgService.tr(this, "hang"), hp).build());
        }
        // "Back to call"
        b.addAction(new Notification.Action.Builder(null, Notifier.t(this, "back"), tap).build());
        if (sharing) {
            Intent si = new Intent(this, CallService.class); si.setAction("stopshare");
            b.addAction(new Notification.Action.Builder(null, BgService.tr(this, "stopshare"),
                PendingIntent.getService(this, 23, si, Notifier.IMM)).build());
        }
        // Live chronometer from the call start.
        if (since > 0) {
            b.setWhen(since).setShowWhen(true).setUsesChronometer(true);
        } else {
            b.setShowWhen(false);
        }
        return b.build();
    }

    // does THIS app hold the given runtime permission
    boolean granted(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    // (Re)promote to foreground, typing it ONLY with what we're allowed
    void fg(boolean preferProj) {
        Notification n = build();
        // Each startForeground with a type the app may not hold throws, so the attempts go from
        // the full set down to fewer types. A zero entry uses the untyped call, and the first call
        // that succeeds returns.
        if (Build.VERSION.SDK_INT >= 30) {
            // phone type needs MANAGE_OWN_CALLS on 34+
            int phone = (Build.VERSION.SDK_INT < 34 || granted("android.permission.MANAGE_OWN_CALLS"))
                        ? T_PHONE : 0;
            int full = phone;
            if (granted("android.permission.RECORD_AUDIO")) full |= T_MIC;
            if (video && granted("android.permission.CAMERA")) full |= T_CAMERA;
            if (preferProj) full |= T_PROJ;
            // DEGRADE on denial instead of crashing: if a type is rejected, drop
            // types and RETRY with fewer.
            int[] tries = { full, full & ~T_CAMERA, full & ~T_PHONE, full & ~T_PHONE & ~T_CAMERA, full & (T_MIC | T_PROJ), full & T_PROJ };
            for (int t : tries) {
                try {
                    if (t == 0) startForeground(NID, n); else startForeground(NID, n, t);
                    return;
                } catch (Exception e) { /* try next type */ }
            }
            // last resort: anything beats crashing
            try { startForeground(NID, n); } catch (Exception e) { }
        } else if (Build.VERSION.SDK_INT == 29 && preferProj) {
            // Android 10 -- mediaProjection capture needs its own type
            try { startForeground(NID, n, T_PROJ); } catch (Exception e) { startForeground(NID, n); }
        } else {
            startForeground(NID, n);
        }
    }

    @Override public int onStartCommand(Intent i, int f, int s) {
        // A null intent is handled as a plain "update".
        String a = (i == null) ? "update" : String.valueOf(i.getAction());

        if ("hangup".equals(a)) {
            // A start through startForegroundService must reach startForeground even when the
            // service is about to stop, otherwise the platform treats it as a failed foreground
            // start.
            fg(false); // must promote before the stop
            MainActivity.jsAny("try{window.lcHang&&lcHang()}catch(e){}");
            callOn = false;
            releaseShare();
            Notifier.callBubble(this, false);
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if ("stopshare".equals(a)) {
            fg(false);
            stopShare(true);
            return START_NOT_STICKY;
        }

        if ("share".equals(a)) {
            startShare(i.getIntExtra("code", 0), i.getParcelableExtra("data"));
            return START_NOT_STICKY;
        }

        // Only live when a call or a share is active
        if (!(callOn || sharing)) {
            fg(false);
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Re-apply the foreground state; the mediaProjection type only while sharing.
        fg(sharing);
        return START_NOT_STICKY;
    }

    // -------- screen share --------
    void startShare(int code, Intent data) {
        // Any earlier capture is torn down first, so only one projection, display and reader
        // pipeline exists at a time.
        releaseShare();
        if (data == null) { MainActivity.js("try{window.lcShareNative&&lcShareNative('denied')}catch(e){}"); return; }
        sharing = true;
        // The projection type is requested before getMediaProjection, which newer Android versions
        // require of a running foreground service.
        fg(true);                        // typed for mediaProjection
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            mp = mpm.getMediaProjection(code, data);
            if (mp == null) throw new RuntimeException("no projection");
            ht = new HandlerThread("lcshare"); ht.start();
            hh = new Handler(ht.getLooper());
            // Final reference so the callback only stops THIS projection.
            final MediaProjection me = mp;
            // Stop the share when the projection is stopped. Registered before
            // createVirtualDisplay.
            mp.registerCallback(new MediaProjection.Callback() {
                public void onStop() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                        // Runs on the main thread. Comparing against "me" keeps a late onStop from
                        // an older projection from ending a newer share.
                        if (mp == me) stopShare(true);
                    } });
                }
            }, hh);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Capture at a downscaled resolution: the short side at most 544px,
            // width rounded down to a multiple of 32, height to a multiple of 16.
            DisplayMetrics rm = new DisplayMetrics();
            try { ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(rm); }
            catch (Exception e) { rm = dm; }
            // Example at 1080x2400: rk = 544/1080, giving 544 (already a multiple of 32) by about
            // 1208, rounded down to 1200. Screens whose short side is under 544 keep their size,
            // with a floor of 32 on each side.
            int rw = rm.widthPixels, rh = rm.heightPixels;
            final int TARGET = 544;
            float rk = (float) TARGET / Math.min(rw, rh);
            if (rk > 1f) rk = 1f;
            cw = Math.max(32, ((int) (rw * rk)) & ~31);   // 32-multiple
            ch = Math.max(32, ((int) (rh * rk)) & ~15);   // 16-multiple
            // Up to three images can be held, and frame() releases each one before encoding.
            ir = ImageReader.newInstance(cw, ch, PixelFormat.RGBA_8888, 3);
            ir.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader r) { frame(r); }
            }, hh);
            vd = mp.createVirtualDisplay("lcshare", cw, ch, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, ir.getSurface(), null, hh);
            MainActivity.shareBegin();
            // Start the keepalive re-send loop.
            hh.postDelayed(keep, 1000);
        } catch (Exception e) {
            MainActivity.js("try{window.lcShareNative&&lcShareNative('denied')}catch(e){}");
            stopShare(false);
        }
    }

    void frame(ImageReader r) {
        Image im = null;
        try {
            im = r.acquireLatestImage();
            if (im == null) return;
            long now = SystemClock.uptimeMillis();
            // 38ms between sent frames caps output near 26fps. Frames skipped here do not move
            // lastFrame, and the finally block closes the image.
            if (now - lastFrame < 38) return;   // <~26fps cap
            Image.Plane p = im.getPlanes()[0];
            ByteBuffer buf = p.getBuffer();
            int ps = p.getPixelStride(), rs = p.getRowStride();
            // Rows can be padded past cw. The bitmap takes the padded width so
            // copyPixelsFromBuffer matches the buffer layout, then it is cropped to cw when wider.
            int paddedW = rs / ps;
            if (bmp == null || bmp.getWidth() != paddedW || bmp.getHeight() != ch)
                bmp = Bitmap.createBitmap(paddedW, ch, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buf);
            Bitmap out = (paddedW == cw) ? bmp : Bitmap.createBitmap(bmp, 0, 0, cw, ch);
            // Closing before the JPEG encode returns the buffer to the reader early. Setting im to
            // null stops the finally block from closing it twice.
            im.close(); im = null;
            long t0 = SystemClock.uptimeMillis();
            bos.reset();
            out.compress(Bitmap.CompressFormat.JPEG, q, bos);
            if (out != bmp) out.recycle();
            long et = SystemClock.uptimeMillis() - t0;
            // Moving average weighting the newest encode time at 0.1, seeded at 20ms.
            encAvg = encAvg * .9 + et * .1;
            // Adapt JPEG quality to keep the encode under the ~33ms frame budget:
            // lower q for slow encodes, raise it back when the encode is cheap again.
            if (encAvg > 34 && q > 38) q -= 4;
            else if (encAvg < 18 && q < 62) q += 2;
            lastFrame = now;
            lastB64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            MainActivity.sendFrame(lastB64);
        } catch (Exception e) {
            // swallow; a dropped frame must never crash the service
        } finally {
            try { if (im != null) im.close(); } catch (Exception e) { }
        }
    }

    void releaseShare() {
        // Clearing sharing first stops the keepalive loop from sending again. Clearing lastB64
        // drops the frame it would repeat.
        sharing = false;
        try { if (vd != null) vd.release(); } catch (Exception e) { }
        vd = null;
        try { if (ir != null) ir.close(); } catch (Exception e) { }
        ir = null;
        try { if (mp != null) mp.stop(); } catch (Exception e) { }
        mp = null;
        // quitSafely lets callbacks already queued on the share thread finish. A late frame then
        // sees ir or mp already cleared.
        try { if (ht != null) ht.quitSafely(); } catch (Exception e) { }
        ht = null; hh = null;
        lastB64 = null;
        MainActivity.shareEnd();
    }

    // Fully stop sharing: release capture, notify the web side, re-promote
    // without the projection type (or wind down if the call already ended).
    // Safe to call repeatedly.
    void stopShare(boolean notifyWeb) {
        // Only notify the web side if a share was actually running.
        boolean was = sharing || mp != null;
        releaseShare();
        if (was && notifyWeb)
            MainActivity.js("try{window.lcShareNative&&lcShareNative('stop')}catch(e){}");
        // With the call still up, the service re-promotes without the projection type. Otherwise
        // nothing is left to keep it alive.
        if (callOn) fg(false);
        else {
            try { if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE); else stopForeground(true); } catch (Exception e) { }
            stopSelf();
        }
    }

    // Swiped-from-recents fallback. If a call is up AND the webview is still
    // alive, keep the call in the foreground. Otherwise clean up, with a
    // best-effort network hangup if a call was up.
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The call is kept only while the WebView that runs it still exists.
        if (callOn && MainActivity.sWv != null) {
            Notifier.callBubble(this, true);   // show the minimized-call bubble
            fg(sharing);   // mediaProjection type only if sharing
        } else {
            if (callOn) hangupNet(this);
            releaseShare();
            stopSelf();
        }
    }

    // Fire-and-forget hangup to the server on a background thread.
    static void hangupNet(Context c) {
        // Cleared before the request so a later onDestroy does not send a second hangup.
        callOn = false;
        final Context ac = c.getApplicationContext();
        new Thread(new Runnable() { public void run() { try { Notifier.post(ac, "/api/call/hangup", new JSONObject()); } catch (Throwable t) { } } }).start();
    }

    @Override public void onDestroy() {
        // If the call is still marked active while we're going down, tell the server.
        if (callOn) hangupNet(this);
        releaseShare();
        Notifier.callBubble(this, false);   // tear down any minimized-call bubble
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception e) { }
        // A newer instance may already have replaced inst. Only this instance's own reference is
        // cleared.
        if (inst == this) inst = null;
        super.onDestroy();
    }
}
