/*
 * Keeps the process in the foreground behind a low-importance ongoing notification. The static
 * start() sends ACTION_START through startForegroundService on API 26+ (startService before that)
 * and reports only whether that call threw. The static stop() sends ACTION_STOP through
 * startService, and onStartCommand answers it by removing the notification and stopping itself.
 * Any other intent, including a null one, creates the channel and then calls startForeground with
 * a type from resolveType; if that throws, the service stops itself instead of staying sticky.
 */
package com.syvoro.rms;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * A foreground service that keeps the process alive while KOT printing and
 * order alerts run in the background, shown as an ongoing notification.
 *
 * <p>Started with {@code startForegroundService}, so {@code startForeground}
 * must follow within five seconds; if it is refused, the service stops
 * itself.
 */
public class RmsForegroundService extends Service {

    private static final String TAG = "RmsForegroundService";

    public static final String ACTION_START = "com.syvoro.rms.START_SERVICE";
    public static final String ACTION_STOP = "com.syvoro.rms.STOP_SERVICE";

    private static final String CHANNEL_ID = "syvoro_rms_service";
    /**
     * A foreground notification id must be non-zero; the same id is reused on every start, so
     * repeated starts update one notification rather than adding more.
     */
    private static final int NOTIFICATION_ID = 4711;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it recreates a sticky service, so it
        // deliberately falls through to the start path.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Removing the foreground state first also takes down the ongoing notification before
            // stopSelf ends the service.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            // NOT_STICKY keeps the system from recreating a service that was asked to stop.
            return START_NOT_STICKY;
        }

        // On API 26+ the channel must exist before startForeground posts a notification on it.
        createChannel();

        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(),
                resolveType()
            );
        } catch (Exception e) {
            // startForeground throws when the app may not start a foreground
            // service or the requested type is refused; stop instead.
            Log.w(TAG, "foreground service refused — continuing without keep-alive", e);
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // STICKY lets the system recreate the service after killing it; onStartCommand then runs
        // again with a null intent and restarts the foreground state.
        return START_STICKY;
    }

    private int resolveType() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Before API 34 no explicit type is passed.
            return 0;
        }
        // On API 34+ the type depends on the permission: BLUETOOTH_CONNECT granted gives
        // CONNECTED_DEVICE, otherwise DATA_SYNC.
        boolean bluetooth =
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        return bluetooth
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // An existing channel is left as it is, so repeated starts create it only once.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Printing service",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(
            "Keeps KOT printing and order alerts running while the app is in the background."
        );
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and closes any activities above it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required on API 31+; FLAG_UPDATE_CURRENT refreshes a PendingIntent
        // already held under request code 0.
        PendingIntent tap = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SyvoRo Partner is running")
            .setContentText("Kitchen tickets will print and orders will alert.")
            .setSmallIcon(R.drawable.ic_stat_syvoro)
            .setColor(ContextCompat.getColor(this, R.color.notification_accent))
            .setContentIntent(tap)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is controlled only through start commands.
        return null;
    }

    /**
     * Start the service, reporting whether Android accepted the start request.
     */
    public static boolean start(Context context) {
        Intent intent = new Intent(context, RmsForegroundService.class).setAction(ACTION_START);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // True means only that the start request was accepted; a later refusal inside
            // onStartCommand is not reported here.
            return true;
        } catch (Exception e) {
            // Thrown when the OS refuses to start the service from this context.
            Log.w(TAG, "could not start keep-alive service", e);
            return false;
        }
    }

    public static void stop(Context context) {
        try {
            // Stopping goes through startService so the service can drop its notification itself;
            // if it is not running, this creates it only for onStartCommand to stop it at once.
            context.startService(new Intent(context, RmsForegroundService.class).setAction(ACTION_STOP));
        } catch (Exception e) {
            // Can fail while the app is in the background.
            Log.w(TAG, "could not stop keep-alive service", e);
        }
    }
}
