/*
 * Serves bundled notification sounds as read-only WAV content. A URI path /sounds/N.wav, with N
 * from 0 to 34, selects the raw resource daltevo_N. openFile copies that resource once into a
 * private files subdirectory and then returns a read-only descriptor to the copy. The sound helper
 * checks every path before openFile or query use it, and insert, update and delete all throw.
 * openFile is synchronized, so concurrent calls on one provider instance cannot copy the same file
 * at the same time.
 */
package fi.obrelia.mobile;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoundProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw" and "w".
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only");
        }

        int sound = sound(uri);
        Context context = getContext();
        File soundDirectory = new File(context.getFilesDir(), "notification-sounds-v3");
        // The exists check comes first because mkdirs returns false for a directory that is
        // already there.
        if (!soundDirectory.exists() && !soundDirectory.mkdirs()) {
            throw new FileNotFoundException("Sound directory unavailable");
        }

        File soundFile = new File(soundDirectory, sound + ".wav");
        // A cached copy is reused as is, and only a missing file is extracted from resources.
        if (!soundFile.exists()) {
            @SuppressLint("DiscouragedApi") String soundName = "daltevo_" + sound;
            // The resource is looked up by name, so /sounds/7.wav resolves to daltevo_7; the
            // lookup returns 0 if no such resource exists.
            int rawResource = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
            if (rawResource == 0) {
                throw new FileNotFoundException("Sound missing");
            }

            // Copy the raw resource to a temporary file first, then move it into place.
            File temporaryFile = new File(soundDirectory, sound + ".tmp");
            // Because the copy is written to the .tmp name, a partial copy never appears under the
            // .wav name, which the exists check would otherwise treat as complete.
            try (InputStream in = context.getResources().openRawResource(rawResource);
                 OutputStream out = new FileOutputStream(temporaryFile)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                temporaryFile.delete();
                // The IOException is reported as FileNotFoundException because that is the only
                // checked exception openFile declares.
                throw new FileNotFoundException("Sound unavailable");
            }

            if (!temporaryFile.renameTo(soundFile)) {
                // The .wav file still does not exist, so the next call repeats the copy.
                throw new FileNotFoundException("Sound could not be prepared");
            }
        }

        return ParcelFileDescriptor.open(soundFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Returned for every URI, without path validation.
        return "audio/wav";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArguments, String sort) {
        try {
            // Called only for validation, so an unknown path yields a null cursor instead of an
            // exception.
            sound(uri);
        } catch (FileNotFoundException e) {
            return null;
        }

        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                // Only the display name is filled in, for example "7.wav"; SIZE and any other
                // requested column stay null.
                row[i] = uri.getLastPathSegment();
            }
        }

        cursor.addRow(row);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException("Read only");
    }

    // Only /sounds/0.wav through /sounds/34.wav are served.
    private int sound(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        // Accepts 0-9, 10-29 and 30-34 with no leading zeros, so "07.wav" fails; String.matches
        // requires the whole path to match.
        if (!path.matches("/sounds/(?:[0-9]|[12][0-9]|3[0-4])\\.wav")) {
            throw new FileNotFoundException("Unknown sound");
        }

        // After the regex check, the segment "34.wav" becomes "34" and then 34, so parseInt cannot
        // fail here.
        return Integer.parseInt(uri.getLastPathSegment().replace(".wav", ""));
    }
}
