package de.melsanix.android.mytracks.io.file.exporter;

/**
 * Told on the UI thread when a SaveAsyncTask is done.
 */
public interface SaveAsyncTaskCallback {

	/**
	 * savedPath is the file saved last, or null when none was saved.
	 */
	void onAsyncTaskCompleted(int successCount, int totalCount, String savedPath);
}
