/*
 * Fetches a URI to a local file on the IntentService worker thread, writing to a ".part" file
 * beside the target and renaming it only after a complete, uncancelled read. Broadcasts go
 * DOWNLOADING, throttled PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR; an existing target
 * without the overwrite extra gets DOWNLOADED at once. Optional extras set the Accept header and a
 * list of rejected MIME types.
 */
package com.dormevan.songs.safouanee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time. Every broadcast carries the
 * intent's own extras.
 */
public class FileDownloader extends IntentService
{
	static final String BROADCAST = "com.dormevan.songs.safouanee.FileDownloader.broadcast.";

	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;

		super.onDestroy();
	}

	private void broadcast(Intent bcIntent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
	}

	private static Intent reply(Intent intent, String name)
	{
		Intent bcIntent = new Intent(BROADCAST + name);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtras(intent);

		return bcIntent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// An existing file counts as done without any network access unless EXTRA_OVERWRITE is
		// true.
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			broadcast(reply(intent, "DOWNLOADED"));
			return;
		}

		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;

		try {
			broadcast(reply(intent, "DOWNLOADING"));

			connection = (HttpURLConnection) new URL(fromUri).openConnection();

			String accept = intent.getStringExtra("com.dormevan.songs.safouanee.extra.ACCEPT_HEADER");

			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();

			// Any status other than 200, even another 2xx such as 206, ends in an ERROR broadcast
			// carrying the code and message.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}

			String type = connection.getContentType();
			ArrayList<String> badTypes = intent.getStringArrayListExtra("com.dormevan.songs.safouanee.extra.UNACCEPTABLE_MIME_TYPES");

			// Only the media type is compared: "Audio/MPEG; charset=x" is cut at ";", trimmed and
			// lowercased to "audio/mpeg", so the list entries must be lowercase.
			if ((type != null) && (badTypes != null) && badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type);
			}

			// getContentLengthLong returns -1 when the server sends no length, so
			// EXTRA_TOTAL_BYTES can be -1.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);

			try {
				byte[] buffer = new byte[8192];

				// The loop ends at end of stream or once onDestroy sets cancelled, which is
				// checked before each 8192-byte read.
				for (int n; !cancelled && ((n = in.read(buffer)) > 0); ) {
					out.write(buffer, 0, n);
					bytes += n;

					// At most two progress broadcasts a second, each one a notification update.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();

						broadcast(reply(intent, "PROGRESS")
								.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
								.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
					}
				}
			} finally {
				out.close();
				in.close();
			}

			// A cancelled download deletes only the part file and leaves any earlier target file
			// in place.
			if (cancelled) {
				//noinspection ResultOfMethodCallIgnored
				part.delete();

				broadcast(reply(intent, "CANCELLED"));
			} else if (part.renameTo(file)) {
				broadcast(reply(intent, "DOWNLOADED"));
			} else {
				// A failed rename goes to the catch below, which deletes the part file and
				// broadcasts ERROR with this message.
				throw new IOException("Unable to write " + file);
			}
		} catch (IOException e) {
			//noinspection ResultOfMethodCallIgnored
			part.delete();

			broadcast(reply(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
