/*
 * Shows the app's permission status and a short microphone test. onResume rebuilds the whole
 * screen through draw() and, once per activity instance, posts an automatic runtime permission
 * request. Buttons open system settings pages through open(), which shows a toast when no screen
 * handles the intent. The microphone test runs on a worker thread that shares the volatile
 * cancelled flag with onPause, then hands its result text back to the UI thread, which redraws.
 * The static text(), button() and screen() helpers are package-visible so other screens can build
 * the same kind of column.
 */
package fi.obrelia.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PermissionSetupActivity extends Activity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult redraws only for this
     * code.
     */
    private static final int RUNTIME = 81;
    /**
     * Set once the automatic prompt has been posted, and saved in the instance state so a
     * recreated activity does not prompt again.
     */
    private boolean requested;
    /**
     * Read and written only on the main thread; while true the test button is disabled and
     * testMicrophone returns at once, so only one test runs at a time.
     */
    private boolean testing;
    /**
     * Volatile because the main thread writes it in onPause and onResume while the test thread's
     * loop reads it.
     */
    private volatile boolean cancelled;
    /**
     * Text shown under the test heading; it lives in a field, so it survives redraws but is not
     * saved with the instance state.
     */
    private String testResult = "Mikrofonia ei ole vielä testattu.";

    /**
     * Holds the micAsked and notificationsAsked flags that requestMissing uses to tell a first
     * request from a later one.
     */
    private SharedPreferences prefs() { return getSharedPreferences("permission_setup", MODE_PRIVATE); }
    private boolean granted(String permission) { return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }

    public void onCreate(Bundle state) {
        super.onCreate(state);
        requested = state != null && state.getBoolean("requested");
    }

    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("requested", requested);
        super.onSaveInstanceState(state);
    }

    protected void onResume() {
        super.onResume();
        // Clears the flag that onPause set. draw() runs on every resume because a permission may
        // have changed in the settings screens this activity opens.
        cancelled = false;
        draw();
        if (!requested) {
            requested = true;
            // Posted rather than called directly, so the request runs after onResume has returned;
            // the isFinishing check skips it if the activity is closing by then.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isFinishing()) requestMissing(false);
            });
        }
    }

    protected void onPause() {
        cancelled = true;
        super.onPause();
    }

    /**
     * Static so any Context can use it; if no activity handles the intent, a toast asks the user
     * to open the matching settings page by hand.
     */
    static void open(Context context, Intent intent) {
        try { context.startActivity(intent); }
        catch (ActivityNotFoundException ignored) {
            Toast.makeText(context, "Avaa vastaava kohta puhelimen asetuksista.", Toast.LENGTH_LONG).show();
        }
    }

    private void appSettings() {
        open(this, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    /**
     * A permission goes into the request only if it is missing and either has never been asked for
     * or the system still wants a rationale. Example: microphone denied for good means micAsked is
     * true and the rationale is false, so nothing is requested, and with forceOpen the app details
     * page opens instead.
     */
    private void requestMissing(boolean forceOpen) {
        ArrayList<String> needed = new ArrayList<>();
        if (!granted(Manifest.permission.RECORD_AUDIO)
            && (!prefs().getBoolean("micAsked", false) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))) {
            needed.add(Manifest.permission.RECORD_AUDIO);
            prefs().edit().putBoolean("micAsked", true).apply();
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)
            && (!prefs().getBoolean("notificationsAsked", false) || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
            prefs().edit().putBoolean("notificationsAsked", true).apply();
        }
        if (!needed.isEmpty()) {
            requestPermissions(needed.toArray(new String[0]), RUNTIME);
        } else if (forceOpen && (!granted(Manifest.permission.RECORD_AUDIO)
            || !getSystemService(NotificationManager.class).areNotificationsEnabled())) {
            appSettings();
        }
    }

    /**
     * setTextSize(int) is interpreted in sp, while the padding is in pixels.
     */
    static void text(LinearLayout root, String value, int size) {
        TextView view = new TextView(root.getContext());
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        view.setPadding(0, 12, 0, 12);
        root.addView(view);
    }

    static void button(LinearLayout root, String label, Runnable action) {
        Button button = new Button(root.getContext());
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        root.addView(button);
    }

    // The app's own screens: a scrolling navy column for text() and button().
    static LinearLayout screen(Activity activity) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 40);
        root.setBackgroundColor(activity.getColor(R.color.daltevo_navy));
        scroll.addView(root);
        // The scroll view replaces the whole content view on each call, so every draw() builds a
        // new tree; the inner column is returned for filling.
        activity.setContentView(scroll);
        return root;
    }

    /**
     * Rebuilds the full screen from the current system state. It is called on resume, after a
     * permission result, and at the start and end of the microphone test.
     */
    private void draw() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        AudioManager audio = getSystemService(AudioManager.class);
        PowerManager power = getSystemService(PowerManager.class);
        LinearLayout root = screen(this);

        text(root, "DALTEVO · luvat ja mikrofoni", 24);
        text(root, "Mikrofonia tarvitaan radion puheeseen ja ilmoituksia hälytysten vastaanottamiseen. Android pyytää puuttuvat perusluvat. Erityisluvat hyväksytään alla puhelimen asetuksissa.", 16);
        // Below API 34 the lock-screen line is reported as allowed without asking the system,
        // matching the version check in PushService.
        text(root, "Mikrofonilupa: " + (granted(Manifest.permission.RECORD_AUDIO) ? "SALLITTU" : "PUUTTUU")
            + "\nÄäniasetusten lupa: " + (granted(Manifest.permission.MODIFY_AUDIO_SETTINGS) ? "SALLITTU" : "PUUTTUU – päivitä APK")
            + "\nAndroidin mikrofonivaimennus: " + (audio.isMicrophoneMute() ? "PÄÄLLÄ" : "ei päällä")
            + "\nIlmoitukset: " + (notifications.areNotificationsEnabled() ? "SALLITTU" : "ESTETTY")
            + "\nÄlä häiritse -ohitus: " + (notifications.isNotificationPolicyAccessGranted() ? "SALLITTU" : "PUUTTUU")
            + "\nLukitusnäytön avaus: " + (Build.VERSION.SDK_INT < 34 || notifications.canUseFullScreenIntent() ? "SALLITTU" : "PUUTTUU")
            + "\nAkun optimointi: " + (power.isIgnoringBatteryOptimizations(getPackageName()) ? "ei rajoita" : "käytössä"), 17);

        button(root, "Pyydä puuttuvat mikrofonin ja ilmoitusten luvat", () -> requestMissing(true));
        button(root, "Avaa sovelluksen lupa-asetukset", this::appSettings);
        button(root, "Salli Älä häiritse -ohitus", () -> open(this, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)));
        // The per-app full-screen intent settings action exists only from API 34, so the button is
        // added only there.
        if (Build.VERSION.SDK_INT >= 34) button(root, "Salli lukitusnäytön avaus", () -> open(this, new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getPackageName()))));
        button(root, "Tarkista akun taustarajoitukset", () -> open(this, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        button(root, "Ilmoituskanavat ja hälytystesti", () -> startActivity(new Intent(this, NotificationCheckActivity.class).putExtra("category", "call")));

        text(root, "Mikrofonitesti · puhu testin aikana. Ääntä ei tallenneta eikä lähetetä.", 16);
        text(root, testResult, 17);
        // Built inline instead of through button() so it can show the running label and be
        // disabled while testing.
        Button test = new Button(this);
        test.setText(testing ? "Testataan…" : "Testaa mikrofonia (2 sekuntia)");
        test.setEnabled(!testing);
        test.setOnClickListener(view -> testMicrophone());
        root.addView(test);

        // May be null, which is shown as unknown.
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        text(root, "DALTEVO 0.5.9 · " + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE
            + "\nWebView: " + (webView == null ? "tuntematon" : webView.packageName + " " + webView.versionName), 14);
        text(root, "Jos lupa on sallittu mutta testi estyy, tarkista myös puhelimen pika-asetusten Mikrofonin käyttö -kytkin ja sulje käynnissä oleva puhelu. Jos Android ei enää kysy lupaa, salli se sovelluksen lupa-asetuksista.", 15);
        button(root, "Takaisin DALTEVOon", this::finish);
    }

    private void testMicrophone() {
        if (testing) return;
        // Without the microphone permission no test runs; requestMissing(true) either asks again
        // or opens the app settings.
        if (!granted(Manifest.permission.RECORD_AUDIO)) { requestMissing(true); return; }
        testing = true;
        cancelled = false;
        testResult = "Puhu mikrofoniin…";
        // Redraw before the thread starts so the disabled button and the prompt appear
        // immediately.
        draw();
        new Thread(() -> {
            AudioRecord recorder = null;
            String result;
            try {
                // Checked again on the worker thread; the SecurityException lands in the
                // denied-microphone message.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("Mikrofonilupa puuttuu");
                }
                int rate = 48000;
                int minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a negative error code for unsupported parameters, so
                // anything not positive ends the test with that code in the message.
                if (minimum <= 0) throw new IllegalStateException("Äänimuotoa ei tueta (" + minimum + ")");
                recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum * 2, rate / 5));
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("Android ei alustanut mikrofonia");
                recorder.startRecording();
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException("Android esti tallennuksen aloituksen");
                // 2400 samples, which is 50 ms of audio per read.
                short[] samples = new short[rate / 20];
                int total = 0, peak = 0;
                boolean silenced = false;
                long stop = SystemClock.elapsedRealtime() + 2_000;
                // Stops after 2000 ms on the monotonic clock, or as soon as onPause sets
                // cancelled.
                while (!cancelled && SystemClock.elapsedRealtime() < stop) {
                    // A non-blocking read returns whatever is buffered, possibly 0; a negative
                    // value is an error code.
                    int count = recorder.read(samples, 0, samples.length, AudioRecord.READ_NON_BLOCKING);
                    if (count < 0) throw new IllegalStateException("Ääniluku epäonnistui (" + count + ")");
                    total += count;
                    // Each short is widened to int before Math.abs, so -32768 becomes 32768; that
                    // is why the report divides by 32768.
                    for (int i = 0; i < count; i++) peak = Math.max(peak, Math.abs(samples[i]));
                    // isClientSilenced is available from API 29; once seen, silenced stays true
                    // for the rest of the test.
                    if (Build.VERSION.SDK_INT >= 29) {
                        AudioRecordingConfiguration active = recorder.getActiveRecordingConfiguration();
                        if (active != null && active.isClientSilenced()) silenced = true;
                    }
                    // An interrupt during the sleep is caught by the generic handler and reported
                    // as a failure.
                    Thread.sleep(30);
                }
                // Outcomes are checked in this order: cancelled, silenced, no samples, only zero
                // samples, and otherwise success with the peak level.
                result = cancelled ? "Testi keskeytettiin."
                    : silenced ? "Android vaimentaa mikrofonin. Tarkista mikrofonikytkin ja muut ääntä käyttävät sovellukset."
                    : total == 0 ? "Mikrofoni avautui, mutta äänidataa ei tullut."
                    : peak == 0 ? "Mikrofoni avautui, mutta vastaanotettiin vain hiljaisuutta. Tarkista mikrofonikytkin ja puhu testin aikana."
                    : "Android-mikrofoni toimii ja ääntä havaittiin. Jos radio estyy edelleen, vika on selainosan äänipolussa. Huipputaso " + peak + " / 32768.";
            } catch (SecurityException denied) {
                result = "Android esti mikrofonin: tarkista sovelluksen mikrofonilupa.";
            } catch (Exception failure) {
                result = "Mikrofonitesti epäonnistui: " + failure.getClass().getSimpleName() + " · " + failure.getMessage();
            } finally {
                if (recorder != null) {
                    // stop() can throw if recording never started, so it is wrapped; release()
                    // runs whenever a recorder was created.
                    try { recorder.stop(); } catch (Exception ignored) {}
                    recorder.release();
                }
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            String output = result;
            runOnUiThread(() -> {
                testing = false;
                testResult = output;
                // The state is always reset, but the screen is redrawn only while the activity is
                // still alive.
                if (!isFinishing() && !isDestroyed()) draw();
            });
        }, "daltevo-microphone-test").start();
    }

    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Redraw so the status lines reflect the answers from the permission dialog.
        if (code == RUNTIME) draw();
    }
}
