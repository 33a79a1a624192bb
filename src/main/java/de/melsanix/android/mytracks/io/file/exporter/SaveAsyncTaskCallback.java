package de.melsanix.android.mytracks.io.file.exporter;

/**
 * Told on the UI thread when a SaveAsyncTask is done.
 */
public interface SaveAsyncTaskCallback {

	/**
	 * savedPath is the file written last, or null when none was written.
	 */
	void onAsyncTaskCompleted(int successCount, int totalCount, String savedPath);
}
