/*
 * Shows one alert's alarm screen from the launching intent's "studio", "alert" and "expires"
 * extras, and closes it when the expiry time passes. The screen either hands the studio to
 * FirebaseActivity or just closes. A delayed finish on the main-thread handler does the timed
 * close, and onDestroy removes it. Only a real close, not a recreation, stops AlertPlaybackService
 * and cancels the notification tagged with the alert id under id 1, the tag and id the alert
 * notifications are expected to use.
 */
package fi.obrelia.mobile;

import static fi.obrelia.mobile.PermissionSetupActivity.button;
import static fi.obrelia.mobile.PermissionSetupActivity.screen;
import static fi.obrelia.mobile.PermissionSetupActivity.text;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.LinearLayout;

import java.util.Date;

/** The alarm shown over the lock screen; the manifest lets it show when locked and wake the screen. */
public class AlarmActivity extends Activity {
    /**
     * Holds the one delayed finish, so onDestroy can remove it before this instance is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void onCreate(Bundle state) {
        super.onCreate(state);
        String studio = getIntent().getStringExtra("studio");
        // A missing extra gives 0, a time long past, so the delay below clamps to 0 and the screen
        // closes at once.
        long expires = getIntent().getLongExtra("expires", 0);
        LinearLayout root = screen(this);

        text(root, "DALTEVO · Hälytys tai kutsu", 24);
        text(root, studio == null ? "Avaa sovellus nähdäksesi kutsun." : "Studio: " + studio, 17);
        text(root, "Voimassa klo " + DateFormat.getTimeFormat(this).format(new Date(expires)) + " asti", 16);
        button(root, "Avaa DALTEVO", () -> {
            // CLEAR_TOP with SINGLE_TOP reuses a running FirebaseActivity, whose onNewIntent then
            // loads this studio's page.
            startActivity(new Intent(this, FirebaseActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("studio", studio));
            // Finishing here makes isFinishing true in onDestroy, so opening the app also silences
            // the alarm.
            finish();
        });
        button(root, "Sulje", this::finish);
        // The alarm closes when the alert expires, at once if it already has.
        handler.postDelayed(this::finish, Math.max(0, expires - System.currentTimeMillis()));
    }

    protected void onDestroy() {
        // Without this, a pending finish could still run after a recreation and close the new
        // instance's work.
        handler.removeCallbacksAndMessages(null);
        // Closing the alarm silences it and clears the alert's notification; a recreation does not.
        if (isFinishing()) {
            stopService(new Intent(this, AlertPlaybackService.class));
            // The test alarm passes the tag "test", which matches the notification that
            // NotificationCheckActivity posts with id 1.
            String alert = getIntent().getStringExtra("alert");
            if (alert != null) getSystemService(NotificationManager.class).cancel(alert, 1);
        }
        super.onDestroy();
    }
}
