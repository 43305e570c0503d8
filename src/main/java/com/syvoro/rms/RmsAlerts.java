package com.syvoro.rms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "new order" alert, owned by native code.
 *
 * <ol>
 *   <li>a notification per pending order, with a "Silence" action;</li>
 *   <li>a ring of the configured sound, bounded by the configured mode's
 *       duration (or a cap for continuous modes);</li>
 *   <li>a re-nag that re-posts and re-rings anything not yet acknowledged.</li>
 * </ol>
 *
 * <p>The ring plays whether or not notifications are allowed.
 *
 * <p>Silence is not cancel: silencing pauses the ring and the re-nag, but
 * every order stays pending and the next new order rings again.
 */
public final class RmsAlerts {

    private static final String TAG = "RmsAlerts";

    /**
     * Android fixes a channel's sound and importance once it is created, so changing them needs a
     * new id.
     */
    public static final String CHANNEL_ID = "syvoro_rms_alerts_v2";
    private static final String LEGACY_CHANNEL_ID = "syvoro_rms_orders";
    public static final String ACTION_SILENCE = "com.syvoro.rms.ALERT_SILENCE";
    /** Carries the tapped order's payload to MainActivity. */
    public static final String EXTRA_ALERT = "com.syvoro.rms.ALERT_EXTRA";

    /** Upper bound for a looping ring whose mode has no duration. */
    static final long CONTINUOUS_CAP_MS = 15 * 60 * 1000;

    /** Ring durations for the timed modes. */
    private static final Map<String, Long> DURATIONS = new HashMap<>();

    static {
        DURATIONS.put("timed_5s", 5_000L);
        DURATIONS.put("timed_10s", 10_000L);
        DURATIONS.put("timed_30s", 30_000L);
        DURATIONS.put("timed_10m", 600_000L);
    }

    /** Heard by the plugin so the web layer can mirror ringing state. */
    public interface Listener {
        void onRingingChanged(boolean ringing);
    }

    private static RmsAlerts instance;

    /**
     * Holds the application context, so the singleton does not keep an activity alive.
     */
    public static synchronized RmsAlerts get(Context context) {
        if (instance == null) {
            instance = new RmsAlerts(context.getApplicationContext());
        }
        return instance;
    }

    private final Context app;
    /**
     * Ring bounds and re-nags run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Notifications of orders not yet acknowledged, by order key, in arrival order. */
    private final LinkedHashMap<String, Posted> unacked = new LinkedHashMap<>();

    // Playback settings from the last arrive().
    private String sound = "ring-standard";
    private String mode = "timed_10s";
    private long renagMs = 60_000;
    /** Set by silence(); cleared by a new order or stopAll(). */
    private boolean muted = false;

    private MediaPlayer player;
    private Listener listener;

    /**
     * Each runnable is created once, so removeCallbacks can cancel what postDelayed queued. A new
     * method reference each time could not be removed.
     */
    private final Runnable finishRing = this::finishRing;
    private final Runnable renag = this::onRenag;

    private RmsAlerts(Context app) {
        this.app = app;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    // -----------------------------------------------------------------------
    // Notifications
    // -----------------------------------------------------------------------

    /**
     * Creates the alert channel without a sound of its own, since the ring is
     * played separately, and removes the legacy channel.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            if (manager.getNotificationChannel(LEGACY_CHANNEL_ID) != null) {
                manager.deleteNotificationChannel(LEGACY_CHANNEL_ID);
            }
        } catch (Exception ignored) {}
        // An existing channel is left as it is; recreating it would not change its settings.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "New orders",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("An order arrived while the app was in the background. "
                + "The ring follows Settings → Notifications in the RMS.");
        // No channel sound, so the notification does not sound on top of the ring.
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 300, 200, 300});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    private static final class Posted {
        final int id;
        final String title;
        final String body;
        final String extraJson;

        Posted(int id, String title, String body, String extraJson) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.extraJson = extraJson;
        }
    }

    private Notification build(Posted posted) {
        Intent open = new Intent(app, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_ALERT, posted.extraJson);
        // The request code is the order's id, so each order gets its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a shared code would overwrite the other orders' tap extras.
        PendingIntent tap = PendingIntent.getActivity(
                app, posted.id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // One shared PendingIntent for every notification; it carries no per-order data.
        PendingIntent silence = PendingIntent.getBroadcast(
                app, 0,
                new Intent(app, AlertActionReceiver.class).setAction(ACTION_SILENCE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_syvoro)
                .setColor(ContextCompat.getColor(app, R.color.notification_accent))
                .setContentTitle(posted.title)
                .setContentText(posted.body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(posted.body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(tap)
                .addAction(0, "Silence", silence);

        // Before API 26 there are no channels, so vibration is set on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setVibrate(new long[]{0, 300, 200, 300});
        }
        return builder.build();
    }

    private void post(Posted posted) {
        // A refused or failed notification must not stop the ring.
        try {
            ensureChannel();
            NotificationManagerCompat.from(app).notify(posted.id, build(posted));
        } catch (SecurityException refused) {
            Log.w(TAG, "notification refused", refused);
        } catch (Exception e) {
            Log.w(TAG, "could not post alert", e);
        }
    }

    private void cancel(int id) {
        try {
            NotificationManagerCompat.from(app).cancel(id);
        } catch (Exception ignored) {}
    }

    // -----------------------------------------------------------------------
    // Public interface
    // -----------------------------------------------------------------------

    /** A new order needs attention: posts its notification and, if asked, rings. */
    public synchronized void arrive(
        String key,
        int id,
        String title,
        String body,
        String extraJson,
        String sound,
        String mode,
        long renagMs,
        boolean ring
    ) {
        // Checked before the put. Re-arriving with a known key replaces and re-posts its
        // notification, but does not unmute.
        boolean fresh = !unacked.containsKey(key);
        Posted posted = new Posted(id, title, body, extraJson);
        unacked.put(key, posted);
        post(posted);

        // These take effect at the next startRing; a ring already playing keeps its sound and
        // mode.
        this.sound = sound;
        this.mode = mode;
        this.renagMs = renagMs;

        // This stops the ring for every pending order, not only this one.
        if (!ring) {
            // No ring requested: stop any current ring and pending re-nag.
            stopSound();
            handler.removeCallbacks(renag);
            return;
        }

        // A fresh order is loud even if the last one was silenced.
        if (fresh) muted = false;
        if (muted) return;
        // An existing player, even one still preparing, is not restarted.
        if (player == null) startRing();
    }

    /** One order acknowledged. Silences the ring only once none remain. */
    public synchronized void ack(String key) {
        Posted posted = unacked.remove(key);
        if (posted != null) cancel(posted.id);
        // An unknown key still silences the ring if nothing is left pending.
        if (unacked.isEmpty()) {
            stopSound();
            handler.removeCallbacks(renag);
        }
    }

    /** Every pending order acknowledged at once. */
    public synchronized void stopAll() {
        for (Posted posted : unacked.values()) cancel(posted.id);
        unacked.clear();
        muted = false;
        stopSound();
        handler.removeCallbacks(renag);
    }

    /**
     * Notification action: pause the ring and the re-nag. The orders stay
     * pending, and the next new one will be loud again.
     */
    public synchronized void silence() {
        muted = true;
        stopSound();
        handler.removeCallbacks(renag);
    }

    public synchronized boolean isRinging() {
        // True from prepareAsync onward, including while the player is still preparing.
        return player != null;
    }

    public synchronized int pendingCount() {
        return unacked.size();
    }

    // -----------------------------------------------------------------------
    // Sound
    // -----------------------------------------------------------------------

    /** Falls back to the standard ring for anything unrecognised. */
    static int soundResource(String sound) {
        if (sound == null) return R.raw.alarm_ring_standard;
        switch (sound) {
            case "chime-soft": return R.raw.alarm_chime_soft;
            case "buzz-urgent": return R.raw.alarm_buzz_urgent;
            case "alarm-clock": return R.raw.alarm_alarm_clock;
            case "siren-harsh": return R.raw.alarm_siren_harsh;
            case "ring-standard":
            default: return R.raw.alarm_ring_standard;
        }
    }

    private void startRing() {
        // Releases any previous player and its pending finish timer first.
        stopSound();
        MediaPlayer created = new MediaPlayer();
        try {
            // Played as an alarm, not as a notification or ringtone.
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            created.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK);
            try (AssetFileDescriptor asset = app.getResources()
                    .openRawResourceFd(soundResource(sound))) {
                created.setDataSource(asset.getFileDescriptor(),
                        asset.getStartOffset(), asset.getLength());
            }

            // "single" plays once and ends through the completion listener. Every other mode loops
            // and is bounded by a timer.
            boolean looping = !"single".equals(mode);
            created.setLooping(looping);
            created.setOnCompletionListener(mp -> {
                synchronized (RmsAlerts.this) {
                    // Callbacks from a player that was already stopped or replaced are ignored.
                    if (player == mp) finishRing();
                }
            });
            created.setOnErrorListener((mp, what, extra) -> {
                Log.w(TAG, "alarm playback error " + what + "/" + extra);
                synchronized (RmsAlerts.this) {
                    if (player == mp) finishRing();
                }
                return true;
            });
            created.setOnPreparedListener(mp -> {
                synchronized (RmsAlerts.this) {
                    if (player != mp) {
                        // Stopped while it was preparing.
                        try { mp.release(); } catch (Exception ignored) {}
                        return;
                    }
                    try {
                        mp.start();
                    } catch (Exception e) {
                        Log.w(TAG, "could not start the ring", e);
                        finishRing();
                        return;
                    }
                    // A looping ring is bounded by the mode's duration, or by
                    // the continuous cap for modes without one.
                    if (looping) {
                        // Example: timed_30s gives 30000 ms. A mode not in the table gets the cap
                        // of 900000 ms.
                        Long bound = DURATIONS.get(mode);
                        handler.postDelayed(finishRing,
                                bound != null ? bound : CONTINUOUS_CAP_MS);
                    }
                    // Reported only once playback has started, not when the ring is requested.
                    if (listener != null) listener.onRingingChanged(true);
                }
            });

            // Set before prepareAsync, so a stopSound during preparation nulls it and onPrepared
            // releases the orphan.
            player = created;
            created.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "could not ring", e);
            try { created.release(); } catch (Exception ignored) {}
            player = null;
            // Still re-nag later even though this ring failed.
            scheduleRenag();
        }
    }

    /**
     * A finished ring leads to a re-nag. While orders stay pending, rings repeat every renagMs
     * plus the ring length.
     */
    private synchronized void finishRing() {
        stopSound();
        scheduleRenag();
    }

    private void stopSound() {
        handler.removeCallbacks(finishRing);
        MediaPlayer existing = player;
        if (existing != null) {
            player = null;
            try { existing.stop(); } catch (Exception ignored) {}
            try { existing.release(); } catch (Exception ignored) {}
            // Reported only when a player actually existed.
            if (listener != null) listener.onRingingChanged(false);
        }
    }

    // -----------------------------------------------------------------------
    // Re-nag
    // -----------------------------------------------------------------------

    private void scheduleRenag() {
        handler.removeCallbacks(renag);
        // renagMs of 0 disables re-nag. Muted or empty means nothing to nag about.
        if (renagMs <= 0 || muted || unacked.isEmpty()) return;
        handler.postDelayed(renag, renagMs);
    }

    private synchronized void onRenag() {
        if (muted || unacked.isEmpty()) return;
        // Re-posts in arrival order, then rings once for all of them.
        for (Posted posted : unacked.values()) post(posted);
        if (player == null) startRing();
    }

}
