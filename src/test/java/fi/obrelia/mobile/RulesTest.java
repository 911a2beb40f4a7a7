/*
 * Checks the rules and error paths that the jobs depend on, using JobsTest's helpers and its
 * shared local server. Pushes naming acknowledged, expired, unknown or blocked-channel alerts must
 * post nothing. Without a token or a session, nothing is registered. The notice category gets no
 * full-screen alarm and its sound is clamped. Playback stops when no alert is current, and the
 * sound provider is read-only and serves only its own names. After a permanent denial, the buttons
 * open app settings. Alarms close at expiry, and the web microphone follows Android's grant.
 */
package fi.obrelia.mobile;

import static fi.obrelia.mobile.JobsTest.LATER;
import static fi.obrelia.mobile.JobsTest.alert;
import static fi.obrelia.mobile.JobsTest.answer;
import static fi.obrelia.mobile.JobsTest.click;
import static fi.obrelia.mobile.JobsTest.push;
import static fi.obrelia.mobile.JobsTest.screen;
import static fi.obrelia.mobile.JobsTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager manager = app.getSystemService(NotificationManager.class);
    final SharedPreferences notifications = app.getSharedPreferences("notifications", 0);

    @Test
    public void pushShowsOnlyTheNamedCurrentAlert() throws Exception {
        // Alert 1 has an acknowledgement time, alert 2 expired at 1000 ms, and alerts 5a and 3 are
        // current. The pushes below name these alerts and the unknown id 4, and none of them may
        // post a notification.
        serve(alert("1", "call", 1, "1700000000000", LATER), alert("2", "call", 2, "null", 1000), alert("5a", "call", 5, "null", LATER),
            alert("3", "call", 3, "null", LATER));
        for (String id : new String[]{"1", "2", "5a", "4"}) push(id, false);
        // Recreating the sound-3 channel with importance none blocks it, so the push for alert 3
        // must post nothing either.
        manager.createNotificationChannel(new NotificationChannel(NotificationSounds.ensure(app, 3), "Estetty", NotificationManager.IMPORTANCE_NONE));
        push("3", false);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void nothingIsShownOrRecordedWithoutSessionOrAcceptance() throws Exception {
        serve(alert("3", "call", 3, "null", LATER));
        // A null token is refused without touching the stored registration time.
        assertFalse(PushService.register(app, null));
        // With the session cookie gone, neither the push nor the registration may succeed.
        CookieManager.getInstance().removeAllCookies(null);
        push("3", false);
        assertFalse(PushService.register(app, "token-2"));
        assertEquals(0, shadowOf(manager).size());
        assertEquals(0, notifications.getLong("registered", 0));
    }

    @Test
    public void noticeGoesNotFullScreenAndSoundIsClamped() throws Exception {
        // Sound 50 must be clamped to 34 both for the channel and for the stored
        // "last_notice_sound".
        serve(alert("7", "notice", 50, "null", LATER));
        answer(NotificationManager.class, "canUseFullScreenIntent", true);
        push("7", false);
        Notification notification = shadowOf(manager).getNotification("7", 1);
        // Even with full-screen intents allowed, a notice gets no alarm screen.
        assertNull(notification.fullScreenIntent);
        assertEquals(NotificationSounds.ensure(app, 34), notification.getChannelId());
        assertEquals(34, notifications.getInt("last_notice_sound", 0));
    }

    @Test
    public void playbackStopsWithoutCurrentAlert() throws Exception {
        serve(alert("1", "call", 1, "1700000000000", LATER));
        // Started without a push, the service finds only an acknowledged alert and stops itself
        // from the fetch thread; this polls for up to 5 s.
        AlertPlaybackService service = Robolectric.buildService(AlertPlaybackService.class).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void soundProviderIsReadOnlyAndServesOnlyItsNames() {
        ContentResolver resolver = app.getContentResolver();
        Uri sound = Uri.parse("content://fi.obrelia.mobile.sounds/sounds/3.wav");
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(sound, new ContentValues()));
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(sound));
        // 35 is past the highest sound, and 07 is refused although 7 would be served, so names
        // must match exactly.
        for (String name : new String[]{"07.wav", "35.wav"}) {
            Uri other = Uri.parse("content://fi.obrelia.mobile.sounds/sounds/" + name);
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
            assertNull(resolver.query(other, null, null, null, null));
        }
    }

    @Test
    public void afterPermanentDenialAppSettingsOpen() {
        // Marking both permissions as already asked makes the screen skip the request, and its
        // buttons open the app's details settings instead.
        app.getSharedPreferences("permission_setup", 0).edit().putBoolean("micAsked", true).putBoolean("notificationsAsked", true).apply();
        PermissionSetupActivity activity = Robolectric.buildActivity(PermissionSetupActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        for (String label : new String[]{"Pyydä puuttuvat mikrofonin ja ilmoitusten luvat", "Testaa mikrofonia (2 sekuntia)"}) {
            click(activity, label);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        }
        assertTrue(screen(activity).contains("Mikrofonia ei ole vielä testattu."));
    }

    @Test
    public void alarmClosesWhenItsAlertExpires() {
        Intent alarm = new Intent(app, AlarmActivity.class).putExtra("alert", "5");
        // The expiry is ten minutes ahead, so the alarm stays open until the looper is idled 11
        // minutes.
        ActivityController<AlarmActivity> current = Robolectric.buildActivity(AlarmActivity.class, new Intent(alarm).putExtra("expires", LATER)).setup();
        assertFalse(current.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(current.get().isFinishing());
        // An expiry of 1000 ms is long past, so the delay is 0 and the finish has already run once
        // setup returns.
        assertTrue(Robolectric.buildActivity(AlarmActivity.class, alarm.putExtra("expires", 1000L)).setup().get().isFinishing());
    }

    @Test
    public void webMicrophoneFollowsAndroidGrant() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FirebaseActivity activity = Robolectric.buildActivity(FirebaseActivity.class).setup().get();
        // With the microphone granted and notifications on by default, the first creation opens no
        // setup screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> answers = new ArrayList<>();
        // A minimal request records each grant or deny, so the two answers can be checked in
        // order.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(JobsTest.ORIGIN); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answers.add(resources[0]); }
            public void deny() { answers.add("deny"); }
        };
        shadowOf(web).getWebChromeClient().onPermissionRequest(request);
        // After revoking, the same request must be denied and the setup screen opened.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(web).getWebChromeClient().onPermissionRequest(request);
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE, "deny"), answers);
        assertEquals(PermissionSetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
