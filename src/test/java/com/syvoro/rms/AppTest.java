package com.syvoro.rms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android would and talks to its plugins as JS would, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The length of every sound, as the media player reports it: longer than any ring's bound,
     * since Robolectric's player slows down with each loop.
     */
    static final int SOUND_MS = 20 * 60_000;

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** The last call's answer: what it resolved, or its rejection. */
    JSObject resolved;
    String rejected;
    /** Where in the resources each ring's sound starts, one a player. */
    final List<Long> soundOffsets = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(SOUND_MS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            soundOffsets.add(offset);
            return "sound at " + offset;
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The alert singleton and the live plugin outlive a test; each test starts without them. */
    @After
    public void resetStatics() throws Exception {
        setStatic(RmsAlerts.class, "instance");
        setStatic(RmsAlarmPlugin.class, "live");
        setStatic(RmsAlarmPlugin.class, "pendingTap");
    }

    private static void setStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Calls a plugin method as JS would; returns what it resolved, or null while it waits. */
    JSObject call(String plugin, String method, String json) throws JSONException {
        resolved = null;
        rejected = null;
        activity.call(plugin, method, new JSObject(json), (result, error) -> {
            resolved = result;
            rejected = error;
        });
        return resolved;
    }

    /** Every event that reaches an addListener call. */
    List<JSObject> listen(String plugin, String event) throws JSONException {
        List<JSObject> events = new ArrayList<>();
        activity.call(plugin, "addListener", new JSObject().put("eventName", event),
                (data, error) -> events.add(data));
        return events;
    }

    void grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Plays the user's answer to the activity's last permission prompt. */
    void answerPermission(boolean grant) {
        if (grant) grantNotifications();
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    boolean ringing() {
        return RmsAlerts.get(app).isRinging();
    }

    long offsetOf(int rawSound) throws Exception {
        try (AssetFileDescriptor sound = app.getResources().openRawResourceFd(rawSound)) {
            return sound.getStartOffset();
        }
    }
}
