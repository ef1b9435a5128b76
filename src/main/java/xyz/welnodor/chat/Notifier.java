/*
 * Turns server events into Android notifications for chat messages, status likes, incoming calls
 * and an ongoing-call bubble, and drives the ringtone, vibration and wake locks while a call
 * rings. handle() is the entry point: it drops repeated events, then routes each JSON event by its
 * "t" field to ringing, cancelling, clearing or message posting. Messages are kept per sender in
 * the static convs map as a short history, and post() rebuilds the whole MessagingStyle
 * notification from that history each time, with reply, mark-read and dismiss actions, a
 * conversation shortcut and bubble metadata. Ringing state lives in static fields that are changed
 * only on the main looper through the handler h. Network calls fetch avatars and send authorized
 * JSON POSTs to BASE.
 */
package xyz.welnodor.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Notifier {
    /**
     * Channel ids for messages, incoming calls and the in-call bubble; chans creates all three,
     * and every builder here is made on one of them through nb.
     */
    static final String MSGCH = "msgs2";
    static final String CALLCH = "calls3";
    static final String BUBCH = "callbubble";
    /**
     * Fixed notification ids; message notifications use from + 100 and status likes use 8000 +
     * (from % 100000), so each sender replaces its own notification.
     */
    static final int RING = 2;
    static final int CALLBUBBLE = 4;
    /**
     * Immutable PendingIntent flags for intents the system never fills in; reply and bubble
     * intents use flagsMutable instead.
     */
    static final int IMM = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    /**
     * Server root, overridable with the lc.base system property; avatar downloads and POSTs both
     * build their URLs on it.
     */
    static final String BASE = System.getProperty("lc.base", "https://chat.example");

    /**
     * Keys for t(); each TX array is indexed in this order, so a new key must be added at the same
     * position in K and in every language array.
     */
    static final String[] K = {"reply","markread","dismiss","replyhint","you","open","back","hang","sent"};
    static final Map<String,String[]> TX = new HashMap<>();
    static {
        TX.put("ar", new String[]{"رد","تمييز كمقروءة","تجاهل","اكتب ردك…","أنت","فتح المحادثة","العودة إلى المكالمة","إنهاء","تم الإرسال"});
        TX.put("en", new String[]{"Reply","Mark as read","Dismiss","Type a reply…","You","Open chat","Back to call","Hang up","Sent"});
        TX.put("fr", new String[]{"Répondre","Marquer comme lu","Ignorer","Votre réponse…","Vous","Ouvrir la discussion","Retour à l'appel","Raccrocher","Envoyé"});
        TX.put("es", new String[]{"Responder","Marcar como leído","Descartar","Escribe una respuesta…","Tú","Abrir chat","Volver a la llamada","Colgar","Enviado"});
        TX.put("tr", new String[]{"Yanıtla","Okundu işaretle","Kapat","Yanıt yazın…","Sen","Sohbeti aç","Aramaya dön","Kapat","Gönderildi"});
    }
    /**
     * Picks the array for BgService.lang(c), falling back to the Arabic array for any other
     * language, and returns the entry at the key's index in K. Example: key "hang" is index 7, so
     * for "fr" it returns "Raccrocher". A key absent from K comes back unchanged.
     */
    static String t(Context c, String key) {
        String[] arr = TX.get(BgService.lang(c));
        if (arr == null) arr = TX.get("ar");
        for (int i = 0; i < K.length; i++) if (K[i].equals(key)) return arr[i];
        return key;
    }

    /**
     * Counts a device as MIUI if manufacturer or brand contains one of three substrings, otherwise
     * if the ro.miui.ui.version.name property, read by reflection on the hidden SystemProperties
     * class, is non-empty. Any reflection failure is treated as not MIUI.
     */
    static boolean isMiui() {
        String m = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")) return true;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            String v = (String)c.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return v != null && !v.isEmpty();
        } catch (Throwable t) { return false; }
    }
    static boolean bubbleUsable(Context c) {
        // The call bubble needs API 30+, the app's "bubbles" preference, system permission for
        // bubbles, and a device that isn't MIUI.
        return Build.VERSION.SDK_INT >= 30 && bubblesOn(c) && bubblesAllowed(c) && !isMiui();
    }
    static boolean bubblesOn(Context c) {
        // Preference file "lc", key "bubbles"; defaults to on when never set.
        return c.getSharedPreferences("lc", 0).getBoolean("bubbles", true);
    }
    static boolean bubblesAllowed(Context c) {
        if (Build.VERSION.SDK_INT < 30) return false;
        NotificationManager n = c.getSystemService(NotificationManager.class);
        try {
            // On API 31+ the user's bubble preference must not be NONE as well.
            if (Build.VERSION.SDK_INT >= 31) return n.areBubblesEnabled() && n.getBubblePreference() != NotificationManager.BUBBLE_PREFERENCE_NONE;
            // Before API 31 only the app-level permission is checked; any exception from the
            // manager means no bubbles.
            return n.areBubblesAllowed();
        } catch (Throwable t) { return false; }
    }

    /**
     * Ringing state shared by startRingUi, loopOld and stopRing; all three run on the main looper,
     * so these fields are only read and written there.
     */
    static Ringtone rt;
    static Vibrator vib;
    static PowerManager.WakeLock wlCpu, wlScreen;
    static final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Fires 45 s after ringing starts: stops sound, vibration and wake locks and removes the RING
     * notification. It uses BgService.app because the runnable has no Context; if that is null
     * only the ringing stops.
     */
    static final Runnable ringTimeout = new Runnable() { public void run() {
        stopRing();
        Context a = BgService.app;
        if (a != null) try { ((NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(RING); } catch (Exception e) {}
    }};

    /**
     * Creates the three channels on API 26+. The call channels get no sound or vibration because
     * startRingUi plays the ringtone and vibrates itself. Channel names are chosen from
     * BgService.ar at creation time.
     */
    static void chans(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager n = c.getSystemService(NotificationManager.class);
        boolean ar = BgService.ar(c);
        // Removes the older "msgs" channel; an exception here is ignored so channel creation still
        // goes on.
        try { n.deleteNotificationChannel("msgs"); } catch (Exception e) {}
        NotificationChannel ch = new NotificationChannel(MSGCH, ar ? "الرسائل" : "Messages", NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(true);
        if (Build.VERSION.SDK_INT >= 29) ch.setAllowBubbles(true);
        n.createNotificationChannel(ch);
        NotificationChannel cc = new NotificationChannel(CALLCH, ar ? "المكالمات" : "Calls", NotificationManager.IMPORTANCE_HIGH);
        cc.setSound(null, null);
        cc.enableVibration(false);
        cc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        n.createNotificationChannel(cc);
        NotificationChannel bc = new NotificationChannel(BUBCH, ar ? "فقاعة المكالمة" : "Call bubble", NotificationManager.IMPORTANCE_HIGH);
        bc.setSound(null, null);
        bc.enableVibration(false);
        bc.setShowBadge(false);
        if (Build.VERSION.SDK_INT >= 29) bc.setAllowBubbles(true);
        n.createNotificationChannel(bc);
    }

    static Notification.Builder nb(Context c, String ch) {
        // Below API 26 the channel id is not used, since that builder has no channel.
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, ch) : new Notification.Builder(c);
    }
    /**
     * On API 31+ mutability must be declared explicitly, and reply and bubble intents must be
     * mutable so the system can add data to them; below 31 FLAG_UPDATE_CURRENT alone is used.
     */
    static int flagsMutable() { return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0); }

    static PendingIntent openChat(Context c, int from) {
        Intent i = new Intent(c, MainActivity.class);
        // A per-sender action makes each sender's intent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite another chat's extras.
        i.setAction("open_" + from);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("lc_chat", from);
        // Request code 40000 + (from % 100000); for example sender 123456 gives 40000 + 23456 =
        // 63456.
        return PendingIntent.getActivity(c, 40000 + (from % 100000), i, IMM);
    }

    /**
     * Avatar cache: the access-ordered LinkedHashMap (third argument true) moves each read entry
     * to the end, and removeEldestEntry drops the least recently used one once there are more than
     * 32. The synchronized wrapper guards each get and put.
     */
    static final Map<String, Bitmap> avc = Collections.synchronizedMap(
        new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) { return size() > 32; }
        });

    /**
     * Blocking lookup: only a 32-character lowercase hex id is fetched, from the cache first and
     * then over HTTP. A non-200 reply, an undecodable image or any exception falls through to the
     * app logo, and only successful images are cached.
     */
    static Bitmap avatar(Context c, String av) {
        if (av != null && av.matches("[a-f0-9]{32}")) {
            Bitmap cached = avc.get(av);
            if (cached != null) return cached;
            HttpURLConnection k = null;
            try {
                k = (HttpURLConnection)new URL(BASE + "/m/" + av).openConnection();
                k.setConnectTimeout(5000);
                k.setReadTimeout(6000);
                if (k.getResponseCode() == 200) {
                    InputStream ins = k.getInputStream();
                    Bitmap b = BitmapFactory.decodeStream(ins);
                    ins.close();
                    if (b != null) {
                        // Scales so the shorter side becomes 192 px, only ever shrinking; an
                        // 800x600 image gives s = 0.32 and becomes 256x192, while a 150x150 image
                        // is kept as is. The result is then cut to a circle by BgService.circle.
                        float s = 192f / Math.min(b.getWidth(), b.getHeight());
                        if (s < 1) b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s), Math.round(b.getHeight() * s), true);
                        b = BgService.circle(b);
                        avc.put(av, b);
                        return b;
                    }
                }
            } catch (Exception e) {} finally { if (k != null) k.disconnect(); }
        }
        return BgService.logo(c);
    }
    static Bitmap cached(Context c, String av) {
        // Cache-only variant: never touches the network, and returns the logo for a null id or an
        // avatar not fetched yet.
        Bitmap b = av == null ? null : avc.get(av);
        return b != null ? b : BgService.logo(c);
    }

    /**
     * Per-sender chat history, keyed by sender id; entries stay after clear() so name and avatar
     * survive.
     */
    static final Map<Integer, Conv> convs = Collections.synchronizedMap(new HashMap<Integer, Conv>());
    static class Conv {
        /**
         * Each line is {text, "1" if sent by the user else "0", time in millis}; callers keep at
         * most 8 and lock on the list itself.
         */
        final ArrayList<String[]> lines = new ArrayList<>();
        String name;
        String av;
    }
    static Conv conv(int from) {
        // Locks the map so the get-then-put is atomic and two threads can't create two Conv
        // objects for one sender.
        synchronized (convs) {
            Conv cv = convs.get(from);
            if (cv == null) { cv = new Conv(); convs.put(from, cv); }
            return cv;
        }
    }

    static String shortcut(Context c, int from, String who, Bitmap ava) {
        // The id is returned on every API level and path, so setShortcutId always receives "chat_"
        // + from even when publishing fails.
        String id = "chat_" + from;
        if (Build.VERSION.SDK_INT < 30) return id;
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            Intent i = new Intent(c, MainActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.putExtra("lc_chat", from);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Person key "u" + from matches the sender Person in post() and callBubble().
            Person person = new Person.Builder().setName(who).setKey("u" + from)
                    .setIcon(Icon.createWithAdaptiveBitmap(pad(ava))).build();
            sm.pushDynamicShortcut(new ShortcutInfo.Builder(c, id)
                    .setShortLabel(who.length() > 24 ? who.substring(0, 24) : who).setLongLabel(who)
                    .setLongLived(true).setIcon(Icon.createWithAdaptiveBitmap(pad(ava)))
                    .setIntent(i).setPerson(person)
                    .setCategories(Collections.singleton("xyz.welnodor.chat.category.CHAT"))
                    .build());
        } catch (Throwable ex) {}
        return id;
    }

    // centres the bitmap on a larger square so adaptive-icon masking doesn't crop it
    static Bitmap pad(Bitmap src) {
        // A null bitmap passes through as null. Example: a 192x192 avatar gives a 288x288 square
        // with the image drawn at offset 48,48 on a solid background.
        if (src == null) return null;
        int s = Math.round(Math.max(src.getWidth(), src.getHeight()) * 1.5f);
        Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        cv.drawColor(0xFF1A1236);
        cv.drawBitmap(src, (s - src.getWidth()) / 2f, (s - src.getHeight()) / 2f, null);
        return out;
    }

    /**
     * Handles one incoming message: live chooses a network avatar fetch over the cache. The body
     * is stored as received ("0"), the oldest lines are dropped past 8, the notification is posted
     * with alerting, and any open bubble for this sender is refreshed.
     */
    static void message(Context c, int from, String name, String body, String av, boolean live) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap ava = live ? avatar(c, av) : cached(c, av);
        Conv cv = conv(from);
        cv.name = name;
        cv.av = av;
        synchronized (cv.lines) {
            cv.lines.add(new String[]{body, "0", String.valueOf(System.currentTimeMillis())});
            while (cv.lines.size() > 8) cv.lines.remove(0);
        }
        post(c, nm, from, cv, ava, true);
        BubbleActivity.refresh(from);
    }

    /**
     * Builds the full message notification from the current history and posts it under from + 100,
     * replacing the previous one. With alert false it sets only-alert-once and skips the default
     * sound and vibration, so an update such as the user's own reply does not alert again.
     */
    static void post(Context c, NotificationManager nm, int from, Conv cv, Bitmap ava, boolean alert) {
        // Without a stored name a fixed app title is used, both as the title and as the sender's
        // display name.
        String title = cv.name == null ? "LS Chat" : cv.name;
        Notification.Builder b = nb(c, MSGCH)
            .setSmallIcon(R.drawable.ic_stat_lumina)
            .setColor(BgService.ACCENT)
            .setLargeIcon(ava)
            .setContentTitle(title)
            .setContentIntent(openChat(c, from))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setPriority(Notification.PRIORITY_HIGH)
            .setOnlyAlertOnce(!alert)
            .setDeleteIntent(act(c, "dismissed", from, 3));
        if (alert) b.setDefaults(Notification.DEFAULT_ALL);

        if (Build.VERSION.SDK_INT >= 28) {
            Person me = new Person.Builder().setName(t(c, "you")).setKey("me").build();
            Person them = new Person.Builder().setName(title).setKey("u" + from)
                .setIcon(Icon.createWithBitmap(ava)).build();
            Notification.MessagingStyle st = new Notification.MessagingStyle(me);
            // Sender ids above 1,000,000 are shown as group conversations with the title set.
            if (from > 1_000_000) { st.setConversationTitle(title); st.setGroupConversation(true); }
            synchronized (cv.lines) {
                // line: {text, "1" if sent by me else "0", timestamp}
                for (String[] m : cv.lines)
                    st.addMessage(new Notification.MessagingStyle.Message(m[0], Long.parseLong(m[2]), "1".equals(m[1]) ? null : them));
            }
            b.setStyle(st);
        } else {
            // Before API 28 there is no MessagingStyle here, so only the newest line is shown as
            // plain text.
            String last = "";
            synchronized (cv.lines) { if (!cv.lines.isEmpty()) last = cv.lines.get(cv.lines.size() - 1)[0]; }
            b.setContentText(last);
        }

        // The typed reply reaches ActionReceiver under the key "lc_reply"; the "reply_" + from
        // action keeps each sender's reply intent separate.
        RemoteInput ri = new RemoteInput.Builder("lc_reply").setLabel(t(c, "replyhint")).build();
        Intent ir = new Intent(c, ActionReceiver.class);
        ir.setAction("reply_" + from);
        ir.putExtra("from", from);
        // Mutable on API 31+ because the system writes the RemoteInput result into this intent.
        PendingIntent rp = PendingIntent.getBroadcast(c, 50000 + (from % 100000), ir, flagsMutable());
        Notification.Action.Builder ra = new Notification.Action.Builder(null, t(c, "reply"), rp).addRemoteInput(ri);
        if (Build.VERSION.SDK_INT >= 28) ra.setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY);
        ra.setAllowGeneratedReplies(true);
        b.addAction(ra.build());
        // Mark-read and dismiss use act() codes 1 and 2, separate from the delete intent's 3.
        Notification.Action.Builder ma = new Notification.Action.Builder(null, t(c, "markread"), act(c, "read", from, 1));
        if (Build.VERSION.SDK_INT >= 28) ma.setSemanticAction(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ);
        b.addAction(ma.build());
        b.addAction(new Notification.Action.Builder(null, t(c, "dismiss"), act(c, "dismiss", from, 2)).build());

        // On API 30+ the shortcut id ties the notification to a conversation, which bubbles need.
        // Bubble metadata is added only when the in-app preference is on; any failure leaves a
        // plain notification.
        if (Build.VERSION.SDK_INT >= 30) {
            b.setShortcutId(shortcut(c, from, title, ava));
            if (bubblesOn(c)) try {
                Intent bi = new Intent(c, BubbleActivity.class);
                bi.setAction("chat_" + from);
                bi.putExtra("from", from);
                // Request code 60000 + (from % 100000), with a per-sender action so each bubble
                // opens its own chat.
                PendingIntent bpi = PendingIntent.getActivity(c, 60000 + (from % 100000), bi, flagsMutable());
                b.setBubbleMetadata(new Notification.BubbleMetadata.Builder(bpi,
                        Icon.createWithAdaptiveBitmap(pad(ava)))
                    .setDesiredHeight(560).setAutoExpandBubble(false).setSuppressNotification(false).build());
            } catch (Throwable ex) {}
        }
        nm.notify(from + 100, b.build());
    }

    /**
     * Broadcast for notification actions, with action kind + "_" + from and request code 70000 +
     * code*10000 + (from % 10000). Example: kind "read", code 1, sender 12345 gives action
     * "read_12345" and code 70000 + 10000 + 2345 = 82345.
     */
    static PendingIntent act(Context c, String kind, int from, int code) {
        Intent i = new Intent(c, ActionReceiver.class);
        i.setAction(kind + "_" + from);
        i.putExtra("from", from);
        return PendingIntent.getBroadcast(c, 70000 + code * 10000 + (from % 10000), i, IMM);
    }

    /**
     * Records the user's reply as a "1" line and reposts without alerting, using only the cached
     * avatar so no download happens.
     */
    static void replied(Context c, int from, String text) {
        Conv cv = conv(from);
        synchronized (cv.lines) {
            cv.lines.add(new String[]{text, "1", String.valueOf(System.currentTimeMillis())});
            while (cv.lines.size() > 8) cv.lines.remove(0);
        }
        post(c, (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE), from, cv, cached(c, cv.av), false);
        BubbleActivity.refresh(from);
    }
    /**
     * Cancels the sender's message notification and empties its history; the Conv entry itself
     * stays in convs.
     */
    static void clear(Context c, int from) {
        try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(from + 100); } catch (Exception e) {}
        Conv cv = convs.get(from);
        if (cv != null) { synchronized (cv.lines) { cv.lines.clear(); } }
    }
    /**
     * Sends bodyJson as a UTF-8 POST with a bearer token. It returns false when no token is
     * stored, on any exception, or on a status other than 200. It blocks for up to about 30 s, so
     * decline() calls it on its own thread.
     */
    static boolean post(Context c, String path, JSONObject bodyJson) {
        String tk = BgService.tok(c);
        if (tk.isEmpty()) return false;
        try {
            HttpURLConnection k = (HttpURLConnection)new URL(BASE + path).openConnection();
            k.setRequestMethod("POST");
            k.setDoOutput(true);
            k.setConnectTimeout(15000);
            k.setReadTimeout(15000);
            k.setRequestProperty("authorization", "Bearer " + tk);
            k.setRequestProperty("content-type", "application/json");
            OutputStream o = k.getOutputStream();
            o.write(bodyJson.toString().getBytes("UTF-8"));
            o.close();
            int code = k.getResponseCode();
            k.disconnect();
            return code == 200;
        } catch (Exception e) { return false; }
    }

    /**
     * Shows the ongoing-call bubble only when on is true, on API 30+, while a call is active, for
     * audio calls only, and when bubbleUsable agrees; in every other case it cancels CALLBUBBLE.
     * Channels are recreated first so BUBCH exists.
     */
    static void callBubble(Context c, boolean on) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (on && Build.VERSION.SDK_INT >= 30 && CallService.callOn && !CallService.video && bubbleUsable(c)) {
            try {
                chans(c);
                String who = CallService.name != null && !CallService.name.isEmpty() ? CallService.name : "LS Chat";
                Bitmap ava = cached(c, CallService.av);
                // A missing peer (0 or below) uses the fixed id 999999 for the shortcut and the
                // Person key.
                int from = CallService.peer > 0 ? CallService.peer : 999999;
                String id = shortcut(c, from, who, ava);
                Person them = new Person.Builder().setName(who).setKey("u" + from).setIcon(Icon.createWithBitmap(ava)).setImportant(true).build();
                Person me = new Person.Builder().setName(t(c, "you")).setKey("me").build();
                // A single message: the translated "incall" label plus the caller's name,
                // timestamped at the call start or now.
                Notification.MessagingStyle st = new Notification.MessagingStyle(me)
                    .addMessage(BgService.tr(c, "incall") + who,
                        CallService.since > 0 ? CallService.since : System.currentTimeMillis(), them);
                Intent bi = new Intent(c, BubbleActivity.class);
                bi.setAction("call");
                bi.putExtra("call", true);
                // Fixed request codes 61000 and 62000, since there is at most one call bubble.
                PendingIntent bpi = PendingIntent.getActivity(c, 61000, bi, flagsMutable());
                Intent open = new Intent(c, MainActivity.class);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                open.putExtra("lc_call", true);
                // setSuppressNotification(true) keeps only the bubble visible and hides the shade
                // entry; ongoing stops it from being swiped away.
                nm.notify(CALLBUBBLE, nb(c, BUBCH)
                    .setSmallIcon(R.drawable.ic_stat_lumina)
                    .setColor(BgService.ACCENT)
                    .setLargeIcon(ava)
                    .setContentTitle(who)
                    .setStyle(st)
                    .setContentIntent(PendingIntent.getActivity(c, 62000, open, IMM))
                    .setShortcutId(id)
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setOngoing(true)
                    .setBubbleMetadata(new Notification.BubbleMetadata.Builder(bpi, Icon.createWithAdaptiveBitmap(pad(ava)))
                        .setDesiredHeight(360).setAutoExpandBubble(false).setSuppressNotification(true).build())
                    .build());
            } catch (Throwable ex) {}
            // Returning here skips the cancel below, even when building the bubble threw.
            return;
        }
        try { nm.cancel(CALLBUBBLE); } catch (Exception e) {}
    }

    /**
     * Runs the work on the main looper so the ringing fields are only changed on that thread.
     */
    static void startRing(final Context c) { h.post(new Runnable() { public void run() { startRingUi(c); } }); }
    static void startRingUi(Context c) {
        // Stops any earlier ring first, so a second ring event never leaves an old ringtone,
        // vibration or wake lock behind.
        stopRing();
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // Both wake locks have timeouts (46 s CPU, 45 s screen) matching the 45 s ring
            // timeout, so they end even if stopRing is never called; any failure here still lets
            // sound and vibration start.
            wlCpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lc:ringcpu");
            wlCpu.acquire(46000);
            wlScreen = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "lc:ringscr");
            wlScreen.acquire(45000);
        } catch (Exception e) {}
        // Ringer mode decides the output: normal plays the ringtone and vibrates, vibrate-only
        // just vibrates, silent does neither.
        int rm = ((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        if (rm == AudioManager.RINGER_MODE_NORMAL) try {
            rt = RingtoneManager.getRingtone(c, RingtoneManager.getActualDefaultRingtoneUri(c, RingtoneManager.TYPE_RINGTONE));
            // Falls back to the system default ringtone URI when the user's actual default gives
            // no Ringtone.
            if (rt == null) rt = RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (rt != null) {
                rt.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING).build());
                if (Build.VERSION.SDK_INT >= 28) rt.setLooping(true);
                rt.play();
                // no setLooping before API 28: restart playback manually
                if (Build.VERSION.SDK_INT < 28) loopOld();
            }
        } catch (Exception e) {}
        if (rm != AudioManager.RINGER_MODE_SILENT) try {
            vib = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            // Waveform pattern of 0 ms delay, 1 s on, 1 s off; repeat index 0 loops the whole
            // pattern until cancel().
            long[] pat = {0, 1000, 1000};
            if (Build.VERSION.SDK_INT >= 26)
                vib.vibrate(VibrationEffect.createWaveform(pat, 0),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            else vib.vibrate(pat, 0);
        } catch (Exception e) {}
        // Removing before posting resets the timer, so a repeated ring gets a full new 45 s.
        h.removeCallbacks(ringTimeout);
        h.postDelayed(ringTimeout, 45000);
    }
    /**
     * Every 1.5 s restarts the ringtone if it stopped and reschedules itself; the chain ends once
     * stopRing sets rt to null.
     */
    static void loopOld() {
        h.postDelayed(new Runnable() { public void run() {
            Ringtone r = rt;
            if (r != null) { if (!r.isPlaying()) r.play(); loopOld(); }
        }}, 1500);
    }
    static void stopRing() {
        // Off the main thread it only posts itself and returns, so the stop happens later on the
        // main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) { h.post(new Runnable() { public void run() { stopRing(); } }); return; }
        h.removeCallbacks(ringTimeout);
        // Each release is wrapped separately so one failure does not leave the others running.
        try { if (rt != null) rt.stop(); } catch (Exception e) {}
        rt = null;
        try { if (vib != null) vib.cancel(); } catch (Exception e) {}
        vib = null;
        try { if (wlScreen != null && wlScreen.isHeld()) wlScreen.release(); } catch (Exception e) {}
        wlScreen = null;
        try { if (wlCpu != null && wlCpu.isHeld()) wlCpu.release(); } catch (Exception e) {}
        wlCpu = null;
    }
    /**
     * ms is the request code; the ring notification uses 2 for its content intent and 3 for its
     * full-screen intent, giving two separate PendingIntents for the same Intent.
     */
    static PendingIntent openApp(Context c, int ms) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, ms, i, IMM);
    }

    /**
     * Recent event keys in insertion order, capped at 128 by handle().
     */
    static final LinkedHashSet<String> seenEv = new LinkedHashSet<>();
    static void handle(Context c, JSONObject d) {
        // drop events already handled (same type, sender, time and message id)
        String ek = d.optString("t") + ":" + d.optInt("from") + ":" + d.optLong("ts") + ":" + d.optLong("mid");
        synchronized (seenEv) {
            // add() returns false for a key already present, so the repeated event is dropped
            // before any work.
            if (!seenEv.add(ek)) return;
            // At 129 keys the first one in iteration order, the oldest inserted, is removed.
            if (seenEv.size() > 128) { Iterator<String> it = seenEv.iterator(); it.next(); it.remove(); }
        }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        String t = d.optString("t");
        int from = d.optInt("from");
        String name = d.optString("name", "LS Chat");
        // A missing, JSON-null, empty or literal "null" name falls back to the app title.
        if (d.isNull("name") || name.isEmpty() || "null".equals(name)) name = "LS Chat";
        // Ringing starts in every case, but the full-screen call notification is only posted when
        // MainActivity is not visible.
        if ("ring".equals(t)) {
            String room = d.optString("room", "");
            startRing(c);
            if (MainActivity.visible) return;
            String vlbl = BgService.tr(c, d.optBoolean("video") ? "vidcall" : "vcall");
            Intent open = new Intent(c, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("lc_answer", true);
            // Accept opens the app with lc_answer (request code 5); decline is a broadcast
            // carrying sender and room (request code 6).
            PendingIntent op = PendingIntent.getActivity(c, 5, open, IMM);
            Intent di = new Intent(c, ActionReceiver.class);
            di.setAction("decline");
            di.putExtra("from", from);
            di.putExtra("room", room);
            PendingIntent dp = PendingIntent.getBroadcast(c, 6, di, IMM);
            Notification.Builder rb = nb(c, CALLCH)
                .setSmallIcon(R.drawable.ic_stat_lumina)
                .setColor(BgService.ACCENT)
                .setLargeIcon(avatar(c, d.optString("av", "")))
                .setContentTitle(name)
                .setContentText(vlbl)
                .setContentIntent(openApp(c, 2))
                .setFullScreenIntent(openApp(c, 3), true)
                .setOngoing(true)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(null, BgService.tr(c, "decline"), dp).build())
                .addAction(new Notification.Action.Builder(null, BgService.tr(c, "accept"), op).build());
            // On API 26+ the system also removes the notification after 45 s, matching
            // ringTimeout.
            if (Build.VERSION.SDK_INT >= 26) rb.setTimeoutAfter(45000);
            nm.notify(RING, rb.build());
        } else if ("cancel".equals(t)) {
            stopRing();
            nm.cancel(RING);
        } else if ("del".equals(t)) {
            // A deletion clears the notification only when "last" is true or absent.
            if (d.optBoolean("last", true)) clear(c, from);
        } else if ("seen".equals(t)) {
            clear(c, from);
        } else if ("msg".equals(t)) {
            // Messages are not shown while MainActivity is visible; status likes, handled just
            // below, are skipped too.
            if (MainActivity.visible) return;
            String kind = d.optString("kind");
            String body = d.optString("body");
            if ("slike".equals(kind)) {
                statusLike(c, from, name, body, d.optString("av", ""), d.optInt("sid"));
                return;
            }
            // The text shown is chosen by kind: call gives a missed-call label by the video flag,
            // image, video, audio and file use their own label, and an empty body uses "msg" when
            // kind is empty, otherwise "file".
            if ("call".equals(kind)) body = BgService.tr(c, d.optBoolean("video") ? "missedvid" : "missedv");
            else if ("image".equals(kind) || "video".equals(kind) || "audio".equals(kind) || "file".equals(kind)) body = BgService.tr(c, kind);
            else if (body.isEmpty()) body = BgService.tr(c, kind.isEmpty() ? "msg" : "file");
            message(c, from, name, body, d.optString("av", ""), true);
        }
    }

    /**
     * Posts one notification per sender under id 8000 + (from % 100000) in group "slikes", with a
     * blocking avatar fetch. Its intent opens the status sid, using action "status_" + sid and
     * request code 80000 + (sid % 10000).
     */
    static void statusLike(Context c, int from, String name, String body, String av, int sid) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = new Intent(c, MainActivity.class);
        open.setAction("status_" + sid);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("lc_status", sid);
        PendingIntent op = PendingIntent.getActivity(c, 80000 + (sid % 10000), open, IMM);
        // The ticker falls back to a heart emoji when the body is empty; the content text uses
        // body as given.
        String txt = name + " " + (body == null || body.isEmpty() ? "\u2764\uFE0F" : body);
        Notification.Builder b = nb(c, MSGCH)
            .setSmallIcon(R.drawable.ic_stat_lumina)
            .setColor(BgService.ACCENT)
            .setLargeIcon(avatar(c, av))
            .setContentTitle(name)
            .setContentText(body)
            .setTicker(txt)
            .setContentIntent(op)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_SOCIAL)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setGroup("slikes");
        nm.notify(8000 + (from % 100000), b.build());
    }
    /**
     * Stops ringing and removes the RING notification at once, then reports the decline on a new
     * thread; room is sent only when non-empty, and the POST result is ignored.
     */
    static void decline(final Context c, final int from, final String room) {
        stopRing();
        try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(RING); } catch (Exception e) {}
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject j = new JSONObject();
                j.put("from", from);
                if (room != null && !room.isEmpty()) j.put("room", room);
                post(c, "/api/call/decline", j);
            } catch (Exception e) {}
        }}).start();
    }
}
