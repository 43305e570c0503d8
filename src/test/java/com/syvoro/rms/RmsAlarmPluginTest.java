/*
 * Drives the RmsAlarm plugin through the bridge and checks the alert life cycle: the permission
 * prompt, the posted notification and its sound, how long a ring lasts per mode, ringing again
 * after a pause, and how stop, stopAll, silence and the notification's action change what is
 * pending and ringing. Time moves only when a test idles the main looper, so ring lengths are
 * checked to the millisecond.
 */
package com.syvoro.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class RmsAlarmPluginTest extends AppTest {

    /**
     * The fields in more are pasted in as raw JSON, so they must start with a comma or be empty;
     * alert("timed", 1, ",\"mode\":\"timed_5s\"") sends {"key":"timed","id":1,"mode":"timed_5s"}.
     */
    private JSObject alert(String key, int id, String more) throws Exception {
        return call("RmsAlarm", "alert", "{\"key\":\"" + key + "\",\"id\":" + id + more + "}");
    }

    @Test
    public void alertAsksForPermissionThenPostsAndRingsWhateverTheAnswer() throws Exception {
        // Without the permission the call waits, so null comes back until the prompt is answered;
        // even a denial then posts the notification and rings.
        assertNull(alert("order-1", 11, ",\"title\":\"Table 4\",\"body\":\"2 items\","
                + "\"extra\":{\"orderId\":5},\"sound\":\"chime-soft\""));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(false);
        assertFalse(resolved.getBoolean("shown"));
        assertTrue(resolved.getBoolean("ringing"));

        Notification shown = notification(11);
        assertEquals(RmsAlerts.CHANNEL_ID, shown.getChannelId());
        assertEquals("Table 4", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 items", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Silence", shown.actions[0].title);
        String extra = shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(RmsAlerts.EXTRA_ALERT);
        assertEquals(5, new JSONObject(extra).getInt("orderId"));
        // Exactly one player was made, and its source starts where the chime-soft raw resource
        // does, as recorded by the data-source transform in AppTest.
        assertEquals(List.of(offsetOf(R.raw.alarm_chime_soft)), soundOffsets);
    }

    @Test
    public void alertRejectsACallWithoutKeyOrId() throws Exception {
        grantNotifications();
        assertNull(call("RmsAlarm", "alert", "{\"id\":1}"));
        assertEquals("No alert key given.", rejected);
        assertNull(call("RmsAlarm", "alert", "{\"key\":\"order-1\"}"));
        assertEquals("No notification id given.", rejected);
        assertEquals(0, RmsAlerts.get(app).pendingCount());
    }

    /**
     * Pins the ring's end to the millisecond: still ringing 1 ms before length, stopped exactly at
     * it.
     */
    private void assertRingsFor(Duration length) {
        idle(length.minusMillis(1));
        assertTrue(ringing());
        idle(Duration.ofMillis(1));
        assertFalse(ringing());
    }

    @Test
    public void ringLengthFollowsTheMode() throws Exception {
        grantNotifications();
        alert("timed", 1, ",\"mode\":\"timed_5s\"");
        assertRingsFor(Duration.ofSeconds(5));
        alert("single", 2, ",\"mode\":\"single\"");
        // single plays the sound once, and the shadow player reports every sound as SOUND_MS long,
        // so the ring lasts that long.
        assertRingsFor(Duration.ofMillis(SOUND_MS));
        alert("unknown", 3, ",\"mode\":\"continuous\"");
        // Each alert here starts after the previous ring ended; continuous is still bounded, at 15
        // minutes.
        assertRingsFor(Duration.ofMinutes(15));
    }

    @Test
    public void renagRepostsAndRingsAgainUntilRingIsTurnedOff() throws Exception {
        grantNotifications();
        alert("order-1", 1, ",\"mode\":\"timed_5s\",\"renagMinutes\":1");
        idle(Duration.ofSeconds(5));
        notifications().cancel(1);
        // The 5 s ring ends at 5 s and the next ring comes a minute after that, at 65 s rather
        // than 60 s; the notification cancelled in between is posted again.
        idle(Duration.ofSeconds(59));
        assertFalse(ringing());
        assertNull(notification(1));
        idle(Duration.ofSeconds(1));
        assertTrue(ringing());
        assertNotNull(notification(1));

        // Sending the same key again with ring false stops the ring in progress, and no further
        // ring follows in the next five minutes.
        alert("order-1", 1, ",\"renagMinutes\":1,\"ring\":false");
        assertFalse(ringing());
        idle(Duration.ofMinutes(5));
        assertFalse(ringing());
    }

    @Test
    public void stopAcknowledgesOneOrderAndTheRingEndsWithTheLast() throws Exception {
        grantNotifications();
        alert("order-1", 1, "");
        alert("order-2", 2, "");
        // Stopping one key removes only its notification; the ring goes on while another order is
        // pending.
        JSObject state = call("RmsAlarm", "stop", "{\"key\":\"order-1\"}");
        assertEquals(1, state.getInt("pending"));
        assertTrue(state.getBoolean("ringing"));
        assertNull(notification(1));
        assertNotNull(notification(2));
        state = call("RmsAlarm", "stop", "{\"key\":\"order-2\"}");
        assertEquals(0, state.getInt("pending"));
        assertFalse(state.getBoolean("ringing"));
        assertTrue(state.getBoolean("canNotify"));

        assertNull(call("RmsAlarm", "stop", "{}"));
        assertEquals("No alert key given.", rejected);
    }

    @Test
    public void stopAllAcknowledgesEveryOrder() throws Exception {
        grantNotifications();
        alert("order-1", 1, "");
        alert("order-2", 2, "");
        JSObject state = call("RmsAlarm", "stopAll", "{}");
        assertEquals(0, state.getInt("pending"));
        assertFalse(state.getBoolean("ringing"));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void silencePausesRingAndRenagUntilAFreshOrder() throws Exception {
        grantNotifications();
        alert("order-1", 1, ",\"renagMinutes\":1");
        // Silence stops playback but keeps the order pending, and the one-minute repeat stays
        // quiet for five minutes.
        JSObject state = call("RmsAlarm", "silence", "{}");
        assertFalse(state.getBoolean("ringing"));
        assertEquals(1, state.getInt("pending"));
        idle(Duration.ofMinutes(5));
        assertFalse(ringing());

        // Repeating a pending key does not end the silence; only a key not yet pending rings
        // again.
        alert("order-1", 1, "");
        assertFalse(ringing());
        alert("order-2", 2, "");
        assertTrue(ringing());
    }

    @Test
    public void silenceActionOfTheNotification() throws Exception {
        grantNotifications();
        alert("order-1", 1, "");
        idle(Duration.ZERO);
        notification(1).actions[0].actionIntent.send();
        // Runs the main-looper work queued by send, so the broadcast reaches its receiver before
        // the ring is checked.
        idle(Duration.ZERO);
        assertFalse(ringing());
        assertEquals(1, RmsAlerts.get(app).pendingCount());
    }

    @Test
    public void statusReportsPermissionRingAndPending() throws Exception {
        JSObject state = call("RmsAlarm", "status", "{}");
        assertFalse(state.getBoolean("canNotify"));
        assertFalse(state.getBoolean("ringing"));
        grantNotifications();
        alert("order-1", 1, "");
        state = call("RmsAlarm", "status", "{}");
        assertTrue(state.getBoolean("canNotify"));
        assertTrue(state.getBoolean("ringing"));
        assertEquals(1, state.getInt("pending"));
    }

    @Test
    public void ringingChangedWhenPlaybackStartsAndStops() throws Exception {
        List<JSObject> events = listen("RmsAlarm", "ringingChanged");
        grantNotifications();
        alert("order-1", 1, "");
        assertEquals(0, events.size());
        // ringingChanged is not fired inside the alert call but once playback starts on the main
        // looper, hence none before this idle.
        idle(Duration.ZERO);
        call("RmsAlarm", "stopAll", "{}");
        assertEquals(2, events.size());
        assertTrue(events.get(0).getBoolean("ringing"));
        assertFalse(events.get(1).getBoolean("ringing"));
    }
}
