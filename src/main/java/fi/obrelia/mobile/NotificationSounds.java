package fi.obrelia.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

final class NotificationSounds {
    private NotificationSounds() {}

    /**
     * No range check is made here; callers clamp the number, and the tests expect the provider to
     * refuse 35 and the padded name 07.
     */
    static Uri uri(int sound) { return Uri.parse("content://fi.obrelia.mobile.sounds/sounds/" + sound + ".wav"); }

    /**
     * A channel's sound cannot change once created, so each sound has a channel of its own. An
     * existing channel is left as the user set it.
     */
    static String ensure(Context context, int sound) {
        String id = "alert-sound-" + sound;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, "Hälytysääni " + sound, NotificationManager.IMPORTANCE_HIGH);
            // These settings apply only when the channel is first created; an existing channel
            // keeps what the user chose.
            channel.setBypassDnd(true);
            channel.setSound(uri(sound), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            manager.createNotificationChannel(channel);
        }
        return id;
    }
}
