/*
 * Stand-in for Android's download provider. Robolectric's DownloadManager records requests but
 * never downloads; with @Config(shadows = DownloadService.class) each enqueued request's URI is
 * fetched to its destination, marked successful (failed when the fetch fails) and
 * ACTION_DOWNLOAD_COMPLETE is broadcast with its id. Ids start at 1, as a device's do.
 */
package stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadService {
	/** Row id - 1: {status, local uri}. */
	private static final List<Object[]> downloads = new ArrayList<>();

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
		Uri destination = shadow.getDestination();
		int status = DownloadManager.STATUS_SUCCESSFUL;
		try (InputStream is = new URL(shadow.getUri().toString()).openStream()) {
			Files.copy(is, new File(destination.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			status = DownloadManager.STATUS_FAILED;
		}
		downloads.add(new Object[] {status, destination.toString()});
		long id = downloads.size();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		return id;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI});
		for (long id : ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()) {
			if (id >= 1 && id <= downloads.size()) {
				cursor.addRow(downloads.get((int) id - 1));
			}
		}
		return cursor;
	}
}
