/*
 * Launches one activity of the app under Robolectric, lets the main looper finish its queued work,
 * then walks the window's view tree to print text and WebView addresses, and draws the whole
 * window into a PNG. The run depends on this order: the provider is created first, then the
 * activity is set up and the looper drained, and only then is the window printed and drawn.
 */
package fi.obrelia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the host does, not a test: mvn test -Dtest=Start [-Dactivity=Name].
 * Launches the manifest's launcher activity (or the named one), prints what is on screen and saves
 * the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers when the process starts; Robolectric leaves this one.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        String name = System.getProperty("activity");
        // An empty -Dactivity counts as unset and picks the launcher; otherwise the value is
        // appended to the app's package after a dot, so ui.Login becomes <package>.ui.Login.
        String type = name == null || name.isEmpty()
            ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName()
            : context.getPackageName() + "." + name;
        // setup() takes the activity through create, start and resume; asSubclass throws if the
        // named class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(type).asSubclass(Activity.class)).setup().get();
        // Runs the tasks queued on the main looper, such as those posted during setup, so the
        // printed tree and the picture include their effects.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Activity: " + type);
        View window = activity.getWindow().getDecorView();
        print(window);
        // Android refuses a zero width or height here, so the window must be laid out first; with
        // these qualifiers the full screen is 822 by 1782 pixels (411dp and 891dp at xhdpi's
        // factor of 2).
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so target must already exist;
        // PNG is lossless, so the quality argument has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Window saved as target/screen.png");
    }

    /**
     * Visits views depth-first, parents before children; text is printed unlabelled, so a TextView
     * with empty text gives a blank line.
     */
    private static void print(View view) {
        if (view instanceof WebView) System.out.println("WebView: " + ((WebView) view).getUrl());
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
