/*
 * Draws a status screen for the sound channel last used by one alert category, taken from the
 * "category" extra and defaulting to "call". The sound number comes from the preference
 * "last_<category>_sound", default 0. NotificationSounds.ensure creates that sound's channel if it
 * is missing, so the channel lookup never returns null here. The screen shows whether app
 * notifications are on, whether the channel is blocked, and whether it may bypass Do Not Disturb.
 * Its buttons open the channel's system settings, post a test alarm on that channel, or close the
 * screen.
 */
package fi.obrelia.mobile;

import static fi.obrelia.mobile.PermissionSetupActivity.button;
import static fi.obrelia.mobile.PermissionSetupActivity.open;
import static fi.obrelia.mobile.PermissionSetupActivity.screen;
import static fi.obrelia.mobile.PermissionSetupActivity.text;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;

/** Shows the state of one alert category's sound channel and posts a test alarm on it. */
public class NotificationCheckActivity extends Activity {
    protected void onResume() {
        super.onResume();
        // Rebuilt on each return, so changes made in the system settings show.
        draw();
    }

    private void draw() {
        // With no extra, the screen checks the "call" category.
        String category = getIntent().getStringExtra("category");
        if (category == null) category = "call";
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // For example, with "last_call_sound" set to 4, the channel id is "alert-sound-4".
        String id = NotificationSounds.ensure(this, getSharedPreferences("notifications", MODE_PRIVATE).getInt("last_" + category + "_sound", 0));
        NotificationChannel channel = notifications.getNotificationChannel(id);
        LinearLayout root = screen(this);

        text(root, "DALTEVO · ilmoituskanavat", 24);
        // A channel whose importance the user set to none is shown as blocked, even when app
        // notifications are allowed.
        text(root, "Ilmoitukset: " + (notifications.areNotificationsEnabled() ? "SALLITTU" : "ESTETTY")
            + "\nKanava " + channel.getName() + " (" + category + "): " + (channel.getImportance() == NotificationManager.IMPORTANCE_NONE ? "ESTETTY" : "SALLITTU")
            + "\nÄlä häiritse -ohitus: " + (channel.canBypassDnd() ? "SALLITTU" : "PUUTTUU"), 17);
        // The extras point the settings page at this app and at exactly this sound channel.
        button(root, "Avaa kanavan asetukset", () -> open(this, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, id)));
        button(root, "Lähetä testihälytys", () -> test(id));
        button(root, "Takaisin", this::finish);
    }

    // The test alarm goes through the same channel and alarm screen as a real one.
    private void test(String channel) {
        // The "alert" extra "test" makes closing the alarm cancel this notification, tag "test"
        // and id 1. With no studio extra, the alarm shows the open-the-app text. The expiry one
        // minute ahead closes the alarm after 60 seconds.
        Intent alarm = new Intent(this, AlarmActivity.class)
            .putExtra("alert", "test")
            .putExtra("expires", System.currentTimeMillis() + 60_000);
        // The data URI keeps this pending intent apart from real alerts' alarm intents, which
        // share request code 0.
        alarm.setData(Uri.parse("daltevo://alarm/test"));
        PendingIntent full = PendingIntent.getActivity(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posting on the checked channel plays that channel's own sound. Auto-cancel removes the
        // notification when it is tapped.
        getSystemService(NotificationManager.class).notify("test", 1, new Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.shield)
            .setContentTitle("DALTEVO · Testihälytys")
            .setContentText("Hälytysääni ja lukitusnäytön avaus toimivat.")
            .setAutoCancel(true).setCategory(Notification.CATEGORY_ALARM)
            .setFullScreenIntent(full, true).build());
    }
}
