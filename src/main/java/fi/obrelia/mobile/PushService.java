/*
 * Receives Firebase Cloud Messaging events for the app. New tokens are posted to the backend using
 * the WebView's session cookies. An alert message either starts AlertPlaybackService, for high
 * priority, or fetches the alert list and posts a notification for the matching unacknowledged,
 * unexpired alert. connect() builds every backend request and alerts() reads the response, and all
 * failures end silently.
 */
package fi.obrelia.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
    /**
     * Fails with an IOException when the WebView holds no cookie for the service origin. Redirects
     * are not followed, so a 3xx comes back as the status code, which callers treat as failure
     * because they accept only 200.
     */
    static HttpsURLConnection connect(Context context, String path) throws IOException {
        String origin = context.getString(R.string.service_origin);
        String cookies = CookieManager.getInstance().getCookie(origin);
        if (cookies == null) throw new IOException("Session missing");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3_000);
        connection.setReadTimeout(4_000);
        connection.setRequestProperty("Cookie", cookies);
        connection.setRequestProperty("Origin", origin);
        return connection;
    }

    /**
     * Posts the token as {"token": ...} and returns true only for HTTP 200, recording the time
     * under "registered". Any exception yields false.
     */
    static boolean register(Context context, String token) {
        HttpsURLConnection connection = null;
        try {
            connection = connect(context, "/api/push/register");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8));
            }
            boolean accepted = connection.getResponseCode() == HttpsURLConnection.HTTP_OK;
            if (accepted) context.getSharedPreferences("notifications", MODE_PRIVATE)
                .edit().putLong("registered", System.currentTimeMillis()).apply();
            return accepted;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static JSONArray alerts(HttpsURLConnection connection) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Lines are joined without separators, which is harmless for JSON; a body that is not
            // a JSON array throws JSONException.
            for (String line; (line = reader.readLine()) != null; ) body.append(line);
        }
        return new JSONArray(body.toString());
    }

    /**
     * The result is ignored, so a failed registration is not retried here.
     */
    public void onNewToken(String token) { register(this, token); }

    public void onMessageReceived(RemoteMessage message) {
        String id = message.getData().get("alert");
        // Messages without an alert id of 1 to 18 digits are ignored.
        if (id == null || !id.matches("[0-9]{1,18}")) return;
        // High priority hands the alert to the playback service; if starting it throws, the code
        // falls back to the fetch-and-notify path below.
        if (message.getPriority() == RemoteMessage.PRIORITY_HIGH) {
            try {
                startForegroundService(new Intent(this, AlertPlaybackService.class));
                return;
            } catch (RuntimeException ignored) {}
        }
        HttpsURLConnection connection = null;
        try {
            connection = connect(this, "/api/alerts");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return;
            JSONArray alerts = alerts(connection);
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                // Milliseconds until expiry; used both to skip expired alerts and as the
                // notification timeout.
                long remaining = alert.getLong("expires") - System.currentTimeMillis();
                if (!id.equals(alert.getString("id")) || !alert.isNull("acknowledged") || remaining <= 0) continue;
                NotificationManager manager = getSystemService(NotificationManager.class);
                // Clamps the sound index to 0..34, so 50 becomes 34 and -3 becomes 0.
                int soundIndex = Math.max(0, Math.min(34, alert.optInt("sound", 0)));
                String channel = NotificationSounds.ensure(this, soundIndex);
                // If notifications are off or the channel is blocked, the method returns without
                // checking further alerts.
                if (!manager.areNotificationsEnabled() || manager.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE) return;
                String category = alert.optString("category", "call");
                getSharedPreferences("notifications", MODE_PRIVATE)
                    .edit().putInt("last_" + category + "_sound", soundIndex).apply();
                String studio = alert.isNull("studioId") ? null : alert.optString("studioId", null);
                Intent open = new Intent(this, FirebaseActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("studio", studio);
                // Different data URIs make the PendingIntents for different alerts distinct even
                // though all use request code 0; FLAG_UPDATE_CURRENT refreshes the extras for the
                // same alert.
                open.setData(Uri.parse("daltevo://alert/" + id));
                PendingIntent action = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Intent alarm = new Intent(this, AlarmActivity.class)
                    .putExtra("studio", studio)
                    .putExtra("alert", id)
                    .putExtra("expires", alert.getLong("expires"));
                alarm.setData(Uri.parse("daltevo://alarm/" + id));
                PendingIntent full = PendingIntent.getActivity(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = new Notification.Builder(this, channel)
                    .setSmallIcon(R.drawable.shield)
                    .setContentTitle(category.equals("notice") ? "DALTEVO · Tiedote" : "DALTEVO · Hälytys tai kutsu")
                    .setContentText("Avaa sovellus nähdäksesi kutsun.")
                    .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true).setTimeoutAfter(remaining)
                    .setContentIntent(action).setCategory(category.equals("notice") ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_ALARM);
                // Notices never get a full-screen intent, and on API 34 and later one is used only
                // when the system allows it.
                if (!category.equals("notice") && (Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent())) {
                    builder.setFullScreenIntent(full, true);
                }
                // The tag is the alert id and the id is fixed, so a repeated push for the same
                // alert replaces its notification, and setOnlyAlertOnce keeps the replacement
                // quiet.
                manager.notify(id, 1, builder.build());
                // Only the first matching alert is posted.
                return;
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
