/*
 * Reads the extras, picks the shared folder from the ringtone type, opens the track from the app's
 * assets or from its URL, creates a media store entry flagged for that type and copies the bytes
 * into it, then makes that entry the default sound of the type. The result intent starts as ERROR
 * and turns into RINGTONE_SET only after the copy has finished and the insert returned a uri, and
 * it is broadcast in every outcome.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies AUDIO_ITEM to the shared Ringtones, Notifications or Alarms folder (by RINGTONE_TYPE),
 * adds it to the media store and makes it the default sound of that type. Broadcasts RINGTONE_SET,
 * or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extra keys and both broadcast actions, so each of them carries the class name.
     */
    private static final String PREFIX = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When AUDIO_ITEM is missing, item.uri below throws NullPointerException, which the outer
        // catch reports as ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm, including this default, lands in the
        // Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "ERROR");
        try {
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The same name serves as file name and for the MIME guess: "sounds/bell.mp3" gives
            // "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // An asset is looked up inside folder when one is given, so folder "tones" and uri
            // "bell.mp3" open "tones/bell.mp3"; other tracks are streamed from their URL.
            InputStream source = item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // At most one of the three flags is true; a type outside the three known ones sets all
            // of them false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream target;
            // Until the try-with-resources below takes ownership of source, it has to be closed
            // here when creating the target fails.
            try {
                // From Android 10 shared files are written through the media store; before, as files.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    // RELATIVE_PATH puts the new entry under the chosen shared folder.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    target = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // When the folder cannot be made, FileOutputStream throws and the result stays
                    // ERROR.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // Before Android 10 the media store entry points at the file through its DATA
                    // path.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    target = new FileOutputStream(file);
                }
            } catch (IOException | RuntimeException e) {
                source.close();
                throw e;
            }
            // Both streams are closed after the copy, also when a read or write throws.
            try (InputStream in = source; OutputStream out = target) {
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            // Without a media store uri no default is set and the broadcast keeps the ERROR
            // action.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result.setAction(PREFIX + "RINGTONE_SET");
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR
        }
        // Sent whether the work succeeded or not; receivers tell the outcome by the action.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
