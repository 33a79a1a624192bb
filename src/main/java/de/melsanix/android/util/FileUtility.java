/*
 * Builds the app's picture folder and JPEG file names, and tells the media scanner about finished
 * photos. getPicturesDir resolves the folder path and tries mkdir on each missing level of it.
 * Both file helpers go through it, so the files they return point into that folder. Names carry a
 * timestamp to the second.
 */
package de.melsanix.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import de.melsanix.android.mytracks.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtility {
	
	private final static String TAG = FileUtility.class.getSimpleName();
	
	private static final String PICTURES_DIR = "pictures";
	
	// 写真ファイル作成
	public static File createImageFile() throws IOException {
	    // createTempFile creates the empty file at once and adds a random part before .jpg, so two
	    // calls in the same second still get different files.
	    File image = File.createTempFile(
	        DateUtility.getPictureDatetimeString(),  /* prefix */
	        ".jpg",         /* suffix */
	        getPicturesDir()      /* dir */
	    );
	    return image;
	}

	// 写真フォルダ取得(作成)
	public static File getPicturesDir() {
		String pictureDirPath = FileUtils.getPath(PICTURES_DIR, "Lemonade");
		String[] pictureDirPaths = pictureDirPath.split(File.separator);
		File picturesDir = new File(pictureDirPath);
		// mkdir makes only one level, so the split path is rebuilt and created level by level,
		// starting from the root.
		mkdirIfNotExist(pictureDirPaths);
		
		Log.d(TAG, "getPicturesDir : " + picturesDir);
		return picturesDir;
	}
	
	public static File getPictureOutputFile() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		// Nothing is created here, so two calls in the same second return the same path.
		mediaFile = new File(getPicturesDir().getPath() + File.separator + 
				"IMG_"+ timeStamp + ".jpg");
		Log.d(TAG, "getPictureOutputFile() returns " + mediaFile);
		return mediaFile;
	}

	public static String getPictureName() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return "IMG_" + timeStamp;
	}
	
	private static void mkdirIfNotExist(String[] paths) {
		if (paths == null || paths.length == 0) {
			return;
		}
		String dir = File.separator;

		for (String path : paths) {
			dir += (path + File.separator);
			File d = new File(dir);
			if (!d.exists()) {
				d.mkdir();
			}
		}
	}
	
	public static void galleryAddPic(Context context, String photoPath) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(new File(photoPath));
	    mediaScanIntent.setData(contentUri);
	    context.sendBroadcast(mediaScanIntent);
	}
	
	public static void galleryAddPic(Context context, Uri photoUri) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    mediaScanIntent.setData(photoUri);
	    context.sendBroadcast(mediaScanIntent);
	}
}
