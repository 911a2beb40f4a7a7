/*
 * Robolectric tests, one for each job of the app, drive the activities and services and inspect
 * notifications, started activities and stopped services through shadows. serve writes the alert
 * list to a file, starts a local server with it once per JVM, and gives the WebView a session
 * cookie. alert builds one alert's JSON, and push feeds PushService a message naming an alert. The
 * text helpers read a screen and click buttons by label, and answer swaps a platform service's
 * binder for a proxy. RulesTest reuses these helpers.
 */
package fi.obrelia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import daltevo.DaltevoServer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** One test for each job of the app, from its start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The start-page test expects the WebView to load exactly this origin, so it has to match the
     * app's service_origin string.
     */
    static final String ORIGIN = "https://localhost:8443";
    /**
     * Ten minutes after class load, so an alert stays current through a test; the alarm-expiry
     * test idles 11 minutes to pass it.
     */
    static final long LATER = System.currentTimeMillis() + 600_000;
    /**
     * Static, so the server starts only once across tests in the same JVM; later calls only
     * rewrite the file.
     */
    private static boolean serving;
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** Has the stand-in server serve these alerts, and gives the WebView a session cookie. */
    static void serve(String... alerts) throws Exception {
        // With no arguments this writes "[]", an empty alert list.
        Files.writeString(Path.of("target/alerts.json"), "[" + String.join(",", alerts) + "]");
        if (!serving) DaltevoServer.start(Path.of("target/alerts.json"));
        serving = true;
        // The cookie stands for a logged-in session; a RulesTest case removes all cookies to check
        // the path without one.
        CookieManager.getInstance().setCookie(ORIGIN, "session=1");
    }

    /**
     * acknowledged is inserted raw, so "null" gives a JSON null and "1" a number. Every alert has
     * studio "A".
     */
    static String alert(String id, String category, int sound, String acknowledged, long expires) {
        return String.format("{\"id\":\"%s\",\"category\":\"%s\",\"sound\":%d,\"acknowledged\":%s,\"expires\":%d,\"studioId\":\"A\"}",
            id, category, sound, acknowledged, expires);
    }

    /** What the host hands PushService for a push naming this alert. */
    static void push(String alert, boolean high) {
        Bundle data = new Bundle();
        data.putString("alert", alert);
        // The high-priority flag is what leads PushService to start the playback service, as
        // highPriorityAlertIsPlayedOnce checks.
        if (high) data.putString("google.priority", "high");
        // onMessageReceived is called directly on the test thread, so whatever it does
        // synchronously is done when push returns.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Has the system service behind owner.sService answer method with value, where Robolectric's answers nothing. */
    static void answer(Class<?> owner, String method, Object value) {
        // getService fills and returns the static sService. Replacing that field reroutes later
        // calls through the proxy, which answers every method with the given name with value and
        // forwards the rest to the real service.
        Object original = ReflectionHelpers.callStaticMethod(owner, "getService");
        Class<?> type = original.getClass().getInterfaces()[0];
        ReflectionHelpers.setStaticField(owner, "sService", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
            (proxy, called, args) -> called.getName().equals(method) ? value : called.invoke(original, args)));
    }

    /**
     * Collects text depth-first, one line per TextView; buttons are TextViews, so their labels are
     * included.
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * findViewsWithText matches case-insensitive substrings, and the first match is clicked; no
     * match throws IndexOutOfBoundsException.
     */
    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static String screen(Activity activity) { return texts(activity.getWindow().getDecorView()); }

    /**
     * Takes the next started activity off the shadow's queue, so each call sees a different start.
     * With none, it throws NullPointerException.
     */
    String started() { return shadowOf(app).getNextStartedActivity().getComponent().getClassName(); }

    @Test
    public void startShowsServiceAndOpensStudio() {
        ActivityController<FirebaseActivity> controller = Robolectric.buildActivity(FirebaseActivity.class).setup();
        WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ORIGIN, web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        // No permissions are granted by default here, so the first creation opens the setup
        // screen.
        assertEquals(PermissionSetupActivity.class.getName(), started());
        // newIntent goes through onNewIntent, which reloads with the encoded studio.
        controller.newIntent(new Intent().putExtra("studio", "A B"));
        assertEquals(ORIGIN + "/?studio=A%20B", web.getUrl());
    }

    @Test
    public void newTokenIsRegistered() throws Exception {
        serve();
        // The assertions right after the call expect registration to be finished when onNewToken
        // returns.
        Robolectric.buildService(PushService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", DaltevoServer.token);
        assertNotEquals(0, app.getSharedPreferences("notifications", 0).getLong("registered", 0));
    }

    @Test
    public void alertPushBecomesNotification() throws Exception {
        // Alert 4 is acknowledged and alert 5 is current with sound 3; the push names 5.
        serve(alert("4", "call", 9, "1", LATER), alert("5", "call", 3, "null", LATER));
        // The platform answer that full-screen intents are allowed makes the alert notification
        // carry the alarm screen.
        answer(NotificationManager.class, "canUseFullScreenIntent", true);
        push("5", false);
        // Alert notifications are expected under the alert id as tag and id 1, the pair
        // AlarmActivity cancels.
        Notification notification = shadowOf(manager).getNotification("5", 1);
        assertEquals(NotificationSounds.ensure(app, 3), notification.getChannelId());
        assertEquals(AlarmActivity.class.getName(), shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FirebaseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A", open.getStringExtra("studio"));
    }

    @Test
    public void soundChannelRingsThroughDoNotDisturb() {
        NotificationChannel channel = manager.getNotificationChannel(NotificationSounds.ensure(app, 7));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.canBypassDnd());
        assertEquals(Uri.parse("content://fi.obrelia.mobile.sounds/sounds/7.wav"), channel.getSound());
    }

    @Test
    public void soundProviderServesRawSounds() throws Exception {
        Uri uri = Uri.parse("content://fi.obrelia.mobile.sounds/sounds/12.wav");
        ContentResolver resolver = app.getContentResolver();
        // The provider's bytes for 12.wav must equal the raw resource daltevo_12.
        try (InputStream in = resolver.openInputStream(uri); InputStream raw = app.getResources().openRawResource(R.raw.daltevo_12)) {
            assertArrayEquals(raw.readAllBytes(), in.readAllBytes());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("12.wav", cursor.getString(0));
        }
        assertEquals("audio/wav", resolver.getType(uri));
    }

    @Test
    public void highPriorityAlertIsPlayedOnce() throws Exception {
        // Alert 1 is acknowledged, so 6 is the first current alert; its sound 50 is clamped to 34.
        serve(alert("1", "call", 4, "1", LATER), alert("6", "call", 50, "null", LATER));
        DataSource[] played = new DataSource[1];
        // Records the data source the player opens and reports a 500 ms length, so playback can
        // complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played[0] = source; return new ShadowMediaPlayer.MediaInfo(500, 0); });
        push("6", true);
        // The service is built from the intent that the high-priority push started, and
        // startCommand launches the fetch thread.
        AlertPlaybackService service = Robolectric.buildService(AlertPlaybackService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals("DALTEVO · Hälytys tai kutsu", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The fetch thread needs real time; this polls for up to 5 s (100 × 50 ms), idling the
        // main looper so the posted play runs.
        for (int i = 0; i < 100 && played[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DataSource.toDataSource(app, Uri.parse("content://fi.obrelia.mobile.sounds/sounds/34.wav")), played[0]);
        // After play, the foreground notification id 2 carries the full-screen alarm intent for
        // alert 6.
        Intent alarm = shadowOf(shadowOf(manager).getNotification(shadowOf(service).getLastForegroundNotificationId()).fullScreenIntent).getSavedIntent();
        assertEquals("6", alarm.getStringExtra("alert"));
        // Still playing, so the service has not stopped. Idling 1 s passes the 500 ms length,
        // fires completion, and stopSelf follows.
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void alarmOpensStudioAndClearsAlert() {
        // A notification is posted first under tag "5" and id 1, so its removal by the alarm's
        // destroy can be seen.
        manager.notify("5", 1, new Notification.Builder(app, NotificationSounds.ensure(app, 0)).setSmallIcon(R.drawable.shield).build());
        Intent intent = new Intent(app, AlarmActivity.class).putExtra("studio", "A").putExtra("alert", "5").putExtra("expires", LATER);
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        assertTrue(screen(controller.get()).contains("Studio: A"));
        click(controller.get(), "Avaa DALTEVO");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FirebaseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A", open.getStringExtra("studio"));
        // Finishing after the click is what makes destroy stop the service and cancel the
        // notification.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertEquals(AlertPlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(manager).getNotification("5", 1));
    }

    @Test
    public void permissionSetupAsksAndOpensSettings() {
        // A fresh setup screen is expected to ask for the microphone and notification permissions
        // together.
        PermissionSetupActivity activity = Robolectric.buildActivity(PermissionSetupActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertTrue(screen(activity).contains("Mikrofonilupa: PUUTTUU"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Results 0 and -1 mean granted and denied; the screen must re-read the microphone state.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});
        assertTrue(screen(activity).contains("Mikrofonilupa: SALLITTU"));
        // With this, starting an intent that nothing resolves throws, so the Do Not Disturb button
        // is expected to fall back to a toast.
        shadowOf(app).checkActivities(true);
        click(activity, "Salli Älä häiritse -ohitus");
        assertEquals("Avaa vastaava kohta puhelimen asetuksista.", ShadowToast.getTextOfLatestToast());
        click(activity, "Ilmoituskanavat ja hälytystesti");
        assertEquals(NotificationCheckActivity.class.getName(), started());
        click(activity, "Takaisin DALTEVOon");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void microphoneTestReportsPeak() throws Exception {
        // Robolectric's recording monitor has no answer for this call, so an empty list is
        // supplied.
        answer(Class.forName("android.media.AudioRecordingMonitorImpl"), "getActiveRecordingConfigurations", List.of());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                // Only the first sample is set, to -1234, so the reported peak is its absolute
                // value, 1234.
                samples[offset] = -1234;
                return size;
            }
        });
        PermissionSetupActivity activity = Robolectric.buildActivity(PermissionSetupActivity.class).setup().get();
        click(activity, "Testaa mikrofonia (2 sekuntia)");
        // The microphone test runs for 2 s in the background, so this waits for its in-progress
        // text to go away, advancing the looper 100 ms each round.
        for (int i = 0; i < 100 && screen(activity).contains("Testataan…"); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(screen(activity), screen(activity).contains("Huipputaso 1234 / 32768."));
    }

    @Test
    public void notificationCheckShowsChannelAndSendsTestAlarm() {
        // With the last call sound set to 4, the check screen and the test alarm both use
        // "alert-sound-4".
        app.getSharedPreferences("notifications", 0).edit().putInt("last_call_sound", 4).apply();
        NotificationCheckActivity activity = Robolectric.buildActivity(NotificationCheckActivity.class).setup().get();
        assertTrue(screen(activity), screen(activity).contains("(call): SALLITTU\nÄlä häiritse -ohitus: SALLITTU"));
        click(activity, "Lähetä testihälytys");
        Notification notification = shadowOf(manager).getNotification("test", 1);
        assertEquals(NotificationSounds.ensure(app, 4), notification.getChannelId());
        assertEquals(AlarmActivity.class.getName(), shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    }
}
