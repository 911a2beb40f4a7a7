/*
 * Runs as a foreground service: it shows a silent placeholder notification at once, then fetches
 * the alert list on a worker thread. It picks the first alert that is unacknowledged and not yet
 * expired. On the main thread it then replaces the placeholder with a notification that has open
 * and full-screen alarm intents, and plays that alert's sound once on the alarm audio stream. The
 * service stops itself when playback completes or fails, when no current alert is found, or when
 * the fetch fails. onDestroy releases the player.
 */
package fi.obrelia.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plays a high-priority alert's sound once, in the foreground, and offers its alarm screen. */
public class AlertPlaybackService extends Service {
    private static final String CHANNEL = "alert-playback";
    /**
     * Both the placeholder and the updated notification use this id without a tag, so the update
     * in play replaces the foreground notification instead of adding one.
     */
    private static final int NOTIFICATION = 2;
    /**
     * Set only in play, on the main thread; it stays null when no alert is found.
     */
    private MediaPlayer player;

    public IBinder onBind(Intent intent) { return null; }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel that already exists leaves the user's settings for it in place, so
        // this is harmless on every start.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Hälytyksen toisto", NotificationManager.IMPORTANCE_HIGH);
        // The service plays the sound itself, so its own notification stays silent.
        channel.setSound(null, null);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // startForegroundService requires this at once, before the alert is known.
        startForeground(NOTIFICATION, notification(null, null));
        // The network call cannot run on the main thread, so fetch gets its own thread and posts
        // its result back.
        new Thread(this::fetch, "daltevo-alert-playback").start();
        // If the process is killed, the service is not restarted; a later push starts it again.
        return START_NOT_STICKY;
    }

    /**
     * With null intents, the placeholder neither opens anything when tapped nor shows a
     * full-screen alarm.
     */
    private Notification notification(PendingIntent content, PendingIntent full) {
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.shield)
            .setContentTitle("DALTEVO · Hälytys tai kutsu")
            .setContentText("Avaa sovellus nähdäksesi kutsun.")
            .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(content).setFullScreenIntent(full, true).build();
    }

    private void fetch() {
        HttpsURLConnection connection = null;
        try {
            connection = PushService.connect(this, "/api/alerts");
            // A non-200 answer is thrown into the silent catch, so the method falls through to
            // stopSelf.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IllegalStateException("Alerts unavailable");
            JSONArray alerts = PushService.alerts(connection);
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                // isNull is true for a missing key or a JSON null. With "acknowledged" set to 1,
                // or an "expires" of 1000 ms, the alert is skipped. A missing "expires" throws and
                // ends in stopSelf.
                if (alert.isNull("acknowledged") && alert.getLong("expires") > System.currentTimeMillis()) {
                    // The return skips stopSelf, so the service stays alive until the player
                    // finishes. play runs on the main thread, where the notification and player
                    // are set up.
                    new Handler(Looper.getMainLooper()).post(() -> play(alert));
                    return;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        // No current alert or no answer: nothing to play.
        stopSelf();
    }

    private void play(JSONObject alert) {
        String id = alert.optString("id");
        // A missing or null "studioId" gives null, so the opened app shows its start page.
        String studio = alert.isNull("studioId") ? null : alert.optString("studioId", null);
        Intent open = new Intent(this, FirebaseActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("studio", studio);
        Intent alarm = new Intent(this, AlarmActivity.class)
            .putExtra("studio", studio)
            .putExtra("alert", id)
            .putExtra("expires", alert.optLong("expires"));
        // PendingIntent matching ignores extras but not data, so a per-alert URI keeps one alert's
        // alarm intent from being confused with another's under request code 0.
        alarm.setData(Uri.parse("daltevo://alarm/" + id));
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(
            PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
            PendingIntent.getActivity(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // The sound number is clamped to 0..34, so a sound of 50 plays 34.wav; a missing one
            // plays 0.wav.
            player.setDataSource(this, NotificationSounds.uri(Math.max(0, Math.min(34, alert.optInt("sound", 0)))));
            // Completion is the normal end: stopSelf leads to onDestroy, which releases the
            // player.
            player.setOnCompletionListener(done -> stopSelf());
            player.prepare();
            player.start();
        } catch (Exception failed) {
            // A sound that cannot be loaded or started ends the service instead of leaving it in
            // the foreground.
            stopSelf();
        }
    }

    public void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }
}
