/*
 * Hosts the web service in a WebView with JavaScript and DOM storage enabled. It loads either the
 * configured origin or that origin with a "studio" query taken from the intent, both at creation
 * and for each new intent. After every page load it registers the push token on a worker thread,
 * until a nonzero "registered" value is stored. The web page's microphone requests follow
 * Android's RECORD_AUDIO grant at the moment of asking. A first creation without that grant, or
 * with notifications off, also opens PermissionSetupActivity.
 */
package fi.obrelia.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseActivity extends Activity {
    private WebView web;

    /**
     * Checked on every request, so a permission revoked while the app runs takes effect at the
     * next request.
     */
    private boolean microphone() { return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }

    public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The default client keeps links inside the WebView. Once a page has loaded, a session
        // cookie exists and the push token can be registered.
        web.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Once a registration has stored a nonzero "registered" time, later page loads
                // skip the token lookup.
                if (getSharedPreferences("notifications", MODE_PRIVATE).getLong("registered", 0) != 0) return;
                // getToken answers asynchronously on the main thread, and register does network
                // work, so it runs on its own thread with the application context rather than the
                // activity.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                    new Thread(() -> PushService.register(getApplicationContext(), token), "daltevo-push-register").start());
            }
        });
        // The web radio gets the microphone only while Android grants it to the app.
        web.setWebChromeClient(new WebChromeClient() {
            public void onPermissionRequest(PermissionRequest request) {
                if (microphone()) {
                    // Only audio capture is granted, even if the page asked for more resources.
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    request.deny();
                    startActivity(new Intent(FirebaseActivity.this, PermissionSetupActivity.class));
                }
            }
        });
        setContentView(web);
        load(getIntent());
        // A null state means a first creation, so a rotation or other recreation does not open the
        // setup screen again.
        if (state == null && (!microphone() || !getSystemService(NotificationManager.class).areNotificationsEnabled())) {
            startActivity(new Intent(this, PermissionSetupActivity.class));
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for anything that reads it later.
        setIntent(intent);
        load(intent);
    }

    // An alert's studio opens that studio; otherwise the service's start page.
    private void load(Intent intent) {
        String origin = getString(R.string.service_origin);
        String studio = intent.getStringExtra("studio");
        // Uri.encode makes the studio safe in the query; for example "A B" becomes
        // "/?studio=A%20B".
        web.loadUrl(studio == null ? origin : origin + "/?studio=" + Uri.encode(studio));
    }
}
