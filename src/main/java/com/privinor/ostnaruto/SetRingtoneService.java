/*
 * Runs on the IntentService worker thread. onHandleIntent reads the track, its asset folder and
 * the sound type from the intent extras. It has store copy the bytes into the shared sounds
 * directory for that type and register them in the media store, then sets that entry as the system
 * default for the type. open picks the source stream from the track's uri. An IOException or
 * RuntimeException anywhere turns the answer into the ERROR broadcast; otherwise RINGTONE_SET is
 * sent, in both cases only to this app's package.
 */
package com.privinor.ostnaruto;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset, local file or remote file) to the shared sounds folder of the requested
 * kind, registers it with the media store and makes it the phone's ringtone, notification sound or
 * alarm sound. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.privinor.ostnaruto.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.privinor.ostnaruto.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.privinor.ostnaruto.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.privinor.ostnaruto.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without a type extra the track becomes the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as the error answer, so only a completed store and set switches it to success.
		String result = BROADCAST_ERROR;
		try
		{
			Uri sound = store(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = BROADCAST_RINGTONE_SET;
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		Intent answer = new Intent(result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.setPackage(getPackageName());
		sendBroadcast(answer);
	}

	/**
	 * Copies the track into the shared folder for the sound type and returns its media store entry.
	 */
	private Uri store (AudioItem item, String folder, int type) throws IOException
	{
		// The file name is everything after the last slash, e.g. "music/intro.mp3" gives
		// "intro.mp3"; a uri without a slash gives index 0 and is used whole.
		String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// Notification and alarm types get their own directory; any other type value falls back to
		// the ringtones directory.
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// An unknown extension leaves the MIME type null, so the generic audio type is stored
		// instead.
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri sound = null;
		OutputStream out;
		InputStream in = open(item, folder);
		try
		{
			// From Android 10 the entry is inserted first and written through the content
			// resolver, with the directory given as a relative path; older versions write the file
			// directly and insert the entry after the copy.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (sound == null)
					throw new IOException("No media store entry for " + fileName);
				out = resolver.openOutputStream(sound);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// An existing directory passes; otherwise mkdirs must succeed.
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Cannot create " + dir);
				File file = new File(dir, fileName);
				// On older versions the entry records the copy's absolute path, so the later
				// insert points at the written file.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
			}
			try
			{
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			}
			finally
			{
				// The inner finally closes the output even when a read or write fails; the outer
				// finally then closes the input.
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		// sound is still null only on the pre-Android 10 path, where the entry is created now that
		// the file is complete.
		if (sound == null)
		{
			sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (sound == null)
				throw new IOException("No media store entry for " + fileName);
		}
		return sound;
	}

	private InputStream open (AudioItem item, String folder) throws IOException
	{
		// Asset paths are relative to the optional folder, e.g. folder "tracks" and uri "a.mp3"
		// open asset "tracks/a.mp3"; a null or empty folder opens the uri alone.
		if (item.isAsset())
		{
			String path = item.uri;
			if ((folder != null) && !"".equals(folder))
				path = folder + "/" + path;
			return getAssets().open(path);
		}
		// http and https uris are streamed from the network; anything else is opened as a local
		// file path.
		if (item.uri.startsWith("http://") || item.uri.startsWith("https://"))
			return new URL(item.uri).openStream();
		return new FileInputStream(item.uri);
	}
}
