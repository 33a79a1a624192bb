/*
 * Handles JPEG photos: registers and finds files in MediaStore, shrinks and rotates images into
 * JPEG bytes, reads and writes EXIF date and GPS tags, and composes round and marker-shaped
 * bitmaps. reduceImageAspect chains the size helpers: getMaxDimensionsAspect fits a box,
 * calculateSampleSize picks a power-of-two decode factor, and exifOrientationToAngle with
 * rotateBitmap turns the result upright before compression. updateExifData turns a TrackPoint into
 * EXIF values through getDMSString and the sign-to-reference helpers. Several methods decode with
 * inJustDecodeBounds to read only the header size without allocating pixels.
 */
package de.melsanix.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.TrackPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;

public class ImageUtility {

	private static final String TAG = ImageUtility.class.getSimpleName();

	public static void updateContentResolver(Context context, String imageFilePath) {
		File imageFile = new File(imageFilePath);
		updateContentResolver(context, imageFile);
	}

	public static void updateContentResolver(Context context, File imageFile) {
		Uri uri = Uri.fromFile(imageFile);

		ContentResolver contentResolver = context.getContentResolver();

		ContentValues contentValues = new ContentValues();
		// todo: ファイル名の設定（拡張子抜きのファイル名）
		String displayName = FileUtility.getPictureName();
		// The display name is a fresh IMG_ timestamp, not the file's own name, and DATE_TAKEN is
		// the time of this call, not of the photo.
		contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
		contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		contentValues.put(MediaStore.MediaColumns.DATA, uri.getPath());
		// The returned row URI is ignored; getThumbnail and updateThumbnailPictures later find
		// images by this DATA path.
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
	}
	
	public static String getImageFilePath(Context context, Uri imageUri) {
		String imagePath = null;

		// _DATA値取得
		String[] columns = { MediaStore.Images.Media.DATA };
		ContentResolver resolver = context.getContentResolver();

		// Only the DATA column is requested; with no cursor or no first row, null is returned.
		Cursor cursor = resolver.query(imageUri, columns, null, null, null);

		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					imagePath = cursor.getString(index);
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return imagePath;
	}
	
	private static int getHeightFromMaxWidth(float imageWidth, float imageHeight, float maxWidth) {
		// Keeps the aspect ratio: 4000x3000 with maxWidth 800 gives 3000/4000x800 = 600. The int
		// cast truncates.
		return (int) ((imageHeight / imageWidth) * maxWidth);
	}

	private static int getWidthFromMaxHeight(float imageWidth, float imageHeight, float maxHeight) {
		return (int) ((imageWidth / imageHeight) * maxHeight);
	}

	public static int[] getMaxDimensionsAspect(String imagePath, int maxWidth, int maxHeight) {
		float height;
		float width;

		// ファイルからBitmapを作らずにサイズだけを取得する
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		height = options.outHeight;
		width = options.outWidth;

		int[] newDimensions = new int[2];
		// One side always ends equal to the box, so smaller images are enlarged too: 400x300 in an
		// 800x600 box gives 800x600.
		newDimensions[0] = maxWidth;
		newDimensions[1] = maxHeight;

		// The box's longer side is fixed first and the other side derived; if that overshoots, the
		// roles swap. For 4000x3000 in a 600x800 box the width 1066 exceeds 600, so the result is
		// 600x450.
		if (maxHeight > maxWidth) {

			newDimensions[0] = getWidthFromMaxHeight(width, height, maxHeight);

			if (newDimensions[0] > maxWidth) {
				newDimensions[0] = maxWidth;
				newDimensions[1] = getHeightFromMaxWidth(width, height, maxWidth);
			}

		} else {
			newDimensions[1] = getHeightFromMaxWidth(width, height, maxWidth);
			if (newDimensions[1] > maxHeight) {
				newDimensions[1] = maxHeight;
				newDimensions[0] = getWidthFromMaxHeight(width, height, maxHeight);
			}
		}

		return newDimensions;
	}

	public static byte[] reduceImageAspect(Context context, String imagePath, int maxWidth, int maxHeight,
			int quality) {

		int[] newDimensions = getMaxDimensionsAspect(imagePath, maxWidth, maxHeight);

		int newWidth = newDimensions[0];
		int newHeight = newDimensions[1];

		byte[] b = null;

		// The fitted size only bounds the sample-size choice. Nothing later scales the bitmap to
		// it, so the output is the decoded size after rotation.
		int wPixel = (int) DensityIndependentPixelUtility.convertToPixel(context, newWidth);
		int hPixel = (int) DensityIndependentPixelUtility.convertToPixel(context, newHeight);

		int degree;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes every fourth pixel each way, so 4000x3000 becomes 1000x750.
		options.inSampleSize = calculateSampleSize(imagePath, wPixel, hPixel);
		options.inPurgeable = true;
		options.inInputShareable = true;

		// Downsizing
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		// Downsizing End

		if (bitmap == null) {
			Log.e(TAG,"BitmapFactory.decodeFile returns null.  The reasons are , imagePath is invalid or image format is invalid...");
			return null;
		}

		// ビットマップの回転角度
		// リサイズ済ビットマップを回転させる場合
		degree = exifOrientationToAngle(imagePath);
		// Rotating after downsampling works on the small bitmap; 90 or 270 swaps width and height.
		Bitmap rotatedBitmap = rotateBitmap(bitmap, degree);

		// リサイズ済ビットマップを別の幅・高さにリサイズさせる場合
		Bitmap sizeConvertedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), true);

		// ByteArrayOutputStreamにリサイズした画像データを格納
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// quality uses JPEG's 0–100 scale; if compress fails, b stays null and null is
			// returned.
			if (sizeConvertedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)) {
				b = baos.toByteArray();
			}

			baos.close();

		} catch (IOException e) {
			Log.d(TAG, "IOException: " + e.getMessage());

		}

		bitmap.recycle();
		rotatedBitmap.recycle();
		sizeConvertedBitmap.recycle();

		return b;
	}

	public static Bitmap rotateBitmap(Bitmap source, int degrees) {

		// Any multiple of 360, including 0 and -360, returns the source object itself. Otherwise a
		// new bitmap is returned and the source is left to the caller.
		if (degrees % 360 != 0) {

			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);

			source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

		}

		return source;
	}

	public static int calculateSampleSize(String imagePath, int maxWidth, int maxHeight) {

		int height;
		int width;
		int inSampleSize = 1;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		// ファイルからBitmapを作らずにサイズ(大きさ)だけを取得する
		height = options.outHeight;
		width = options.outWidth;

		// Only powers of two are tried, and the loop stops once either halved side no longer
		// exceeds its bound. For 4000x3000 with bounds 800x600, the halves are 2000x1500: 1
		// becomes 2, then 4, and at 4 the height 375 is not above 600, so 4 is returned. An image
		// already within the bounds gets 1.
		if (height > maxHeight || width > maxWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > maxHeight && (halfWidth / inSampleSize) > maxWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static int exifOrientationToAngle(String path) {
		int angle = 0;

		IImageMetadata metadata;

		try {
			metadata = Sanselan.getMetadata(new File(path));

			// Non-JPEG metadata, a missing tag, other orientation values and read errors all leave
			// the angle at 0.
			if (metadata instanceof JpegImageMetadata) {
				JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

				TiffField field = jpegMetadata.findEXIFValue(TiffTagConstants.TIFF_TAG_ORIENTATION);

				if (field == null) {
					Log.d(TAG, TiffTagConstants.TIFF_TAG_ORIENTATION.name + ": Not Found.");
				} else {
					String orientation = field.getValueDescription();
					// These are the three pure-rotation EXIF orientation codes. The angles are
					// positive degrees for Matrix.postRotate, which turns clockwise on screen.
					if (orientation.equals("8")) {
						angle = 270;
					} else if (orientation.equals("3")) {
						angle = 180;
					} else if (orientation.equals("6")) {
						angle = 90;
					}
				}
			}

		} catch (ImageReadException e) {
			Log.d(TAG, e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		}

		return angle;
	}

	public static void copyExifData(String fileNameIn, String fileNameOut) throws IOException {
		ExifInterface exifIn = new ExifInterface(fileNameIn);
		ExifInterface exifOut = new ExifInterface(fileNameOut);
		String value =  "";
		// Only these date and GPS tags are copied. A tag absent from the source is skipped, so the
		// target keeps its own value.
		String tagsStr = "DateTime,GPSAltitude,GPSAltitudeRef,GPSLatitude,GPSLatitudeRef,GPSLongitude,GPSLongitudeRef,GPSProcessingMethod,GPSTimeStamp";
		List<String>	tags	=	Arrays.asList(tagsStr.split(","));
		for(String tag : tags){
			value = exifIn.getAttribute(tag);
			if (tag != null && value != null)
				exifOut.setAttribute(tag, value);
		}
		exifOut.saveAttributes();
	}
	
	
	
	public static void updateExifData(File file, TrackPoint trackpoint) throws IOException {
		Log.d(TAG,"updateExifData");
        ExifInterface exif = new ExifInterface(file.getCanonicalPath());
        exif.setAttribute("DateTime", DateUtility.getExifDatetimeString());
        exif.setAttribute("GPSAltitude", getAltitudeString(trackpoint.getAltitude()));
        exif.setAttribute("GPSAltitudeRef", getAltitudeRef(trackpoint.getAltitude()));
        // Signs go into the Ref tags, and the value helpers write magnitudes only.
        exif.setAttribute("GPSLatitude", getDMSString(trackpoint.getLatitude()));
        exif.setAttribute("GPSLatitudeRef", getLatitudeRef(trackpoint.getLatitude()));
        exif.setAttribute("GPSLongitude", getDMSString(trackpoint.getLongitude()));
        exif.setAttribute("GPSLongitudeRef", getLongitudeRef(trackpoint.getLongitude()));
 
        // saveAttributes rewrites the file in place; GPSProcessingMethod and GPSTimeStamp are left
        // as they were.
        exif.saveAttributes();
    }
	
	public static void printExifData(String fileNameIn) throws IOException {
		Log.d(TAG, "PrintExifData start");
		ExifInterface exif = new ExifInterface(fileNameIn);

		String value = "";
		String tagsStr = "DateTime,ImageLength,ImageWidth,Orientation,GPSAltitude,GPSAltitudeRef,GPSLatitude,GPSLatitudeRef,GPSLongitude,GPSLongitudeRef,GPSProcessingMethod,GPSTimeStamp";
		List<String> tags = Arrays.asList(tagsStr.split(","));
		for (String tag : tags) {
			value = exif.getAttribute(tag);
			Log.d(TAG, "PrintExifData: [" + tag + ", " + value + "]");
		}
	}
	
	public static List<String> updateThumbnailPictures(Context context, long startDate) {
		Cursor c = null;
		String imagePath;
		List<String> urlList = new ArrayList<>();

		try {
			// Only reads MediaStore: it returns the DATA paths of images taken after startDate
			// whose path begins with the pictures folder, newest first. DATE_TAKEN is in
			// milliseconds since the epoch, so startDate must be too. The trailing % makes LIKE a
			// prefix match.
			c = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] {
							MediaStore.Images.ImageColumns.DATA,
							MediaStore.Images.ImageColumns.DATE_TAKEN
					},
					MediaStore.Images.Media.DATE_TAKEN + " > ? AND " + MediaStore.Images.Media.DATA + " LIKE ?",
					new String[] {
						String.valueOf(startDate),
						FileUtility.getPicturesDir().getAbsolutePath() + "%"
					},
					MediaStore.Images.Media.DATE_TAKEN + " DESC"
			);

			// moveToFirst is false on an empty result, so an empty list is returned.
			boolean hasCursor = c.moveToFirst();

			while (hasCursor) {

				imagePath = c.getString(0);

				Log.d(TAG, 
						"imagePath = " + imagePath +
						" date_taken = " + c.getInt(1) +
						" is old = " + ((startDate) < c.getInt(1)));

				urlList.add(imagePath);

				hasCursor = c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return urlList;
	}

	
	/**
	 * If the query gives no cursor or no row, the URI's own path is returned.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
	    Cursor cursor = null;
	    try { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	        if (cursor == null) { return contentUri.getPath(); }
	        // getColumnIndexOrThrow throws IllegalArgumentException when the provider lacks a DATA
	        // column.
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        if (!cursor.moveToFirst()) { return contentUri.getPath(); }
	        return cursor.getString(column_index);
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}

	public static Bitmap getUserMarkerBitmap(Context context, Bitmap src) {
		Bitmap userMarkerMaskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.common_map_user_default_mask);
		Bitmap userMarkerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.common_map_user_default);
		// The photo becomes a square half the marker's width, placed a quarter-width in, so it
		// sits centred across. A 120 px marker gets a 60x60 photo at (30,30). A non-square src is
		// stretched.
		int imageWidth = userMarkerBitmap.getWidth()/2;
		int imageHeight = imageWidth;

		int markerWidth = userMarkerBitmap.getWidth();
		int markerHeight = userMarkerBitmap.getHeight();
		
		int margin = userMarkerBitmap.getWidth()/4;
		int posX = margin;
		int posY = margin;

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(
				src,
				imageWidth,
				imageHeight,
				false);

		Bitmap image = Bitmap.createBitmap( markerWidth, markerHeight, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas(image);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// 画像をそのまま重ねて描画
		canvas.drawBitmap(scaledBitmap, posX, posY, paint);
		// マスク
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		 // DST_OUT erases the photo wherever the mask is opaque. DST_OVER then draws the frame
		 // only beneath what remains, so the frame never covers the photo. Reversing the order
		 // would let the mask erase the frame.
		 canvas.drawBitmap(userMarkerMaskBitmap, 0, 0, paint);
		// 背景を後ろに
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		canvas.drawBitmap( userMarkerBitmap , 0, 0, paint);
		 
		 
		// Only the two resource bitmaps are recycled; src stays with the caller.
		userMarkerMaskBitmap.recycle();
		userMarkerBitmap.recycle();
		
		return image;
	}
	
	public static Bitmap getCircularBitmap (Bitmap bitmap, int size) {

	    // RawのBitmapを指定した大きさに変える
	    final Bitmap scaledBitmap;
	    // A non-square input is stretched to size x size, not cropped, and the input itself is not
	    // changed.
	    if (bitmap.getWidth() != size || bitmap.getHeight() != size) {
	        scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
	    } else {
	        scaledBitmap = bitmap;
	    }

	    // 実際に角丸を適用しているのは以下の処理

	    // ScaledBitmapを元にもう一つBitmapを作る
	    final Bitmap output = Bitmap.createBitmap(scaledBitmap.getWidth(),
	            scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    // Canvasを作ってそこにBitmapを描画する(Canvasは描画処理を行うためのクラス)
	    final Canvas canvas = new Canvas(output);
	    // Paint(筆)を作成
	    final Paint paint = new Paint();
	    // Rectangleを作成
	    final Rect rect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());

	    // 描画に関する設定
	    paint.setAntiAlias(true);
	    // The opaque circle drawn below acts as the mask: with SRC_IN, the bitmap keeps pixels
	    // only inside it. For size 100, integer halving gives centre (50.7, 50.7) and radius 50.1.
	    paint.setFilterBitmap(true);
	    paint.setDither(true);

	    // Canvasに透過させる
	    canvas.drawARGB(0, 0, 0, 0);
	    // BitmapのMapの大きさの半分丸をCanvasに描画
	    canvas.drawCircle(scaledBitmap.getWidth() / 2 + 0.7F,
	            scaledBitmap.getHeight() / 2 + 0.7F,
	            scaledBitmap.getWidth() / 2 + 0.1F, paint);

	    // 描画済みの丸の内側にだけBitmapが描画されるようにする
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

	    // Canvasに描画を行う
	    canvas.drawBitmap(scaledBitmap, rect, rect, paint);

	    // 最後にBitmapを返す
	    return output;
	}

public static boolean saveBitmap(File saveFile, Bitmap bitmap,Context context){
	boolean result = false ;
	FileOutputStream out = null;
	try {

		out = new FileOutputStream(saveFile);
		// result becomes true only when compress succeeds and the stream closes without an
		// exception.
		boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.flush();
		out.close();
		result = compressed;
	} catch (Exception e) {
		Log.d(TAG, e.getMessage());
	} finally {
		if (out != null) {
			try {
				// A second close on a FileOutputStream has no effect; this close matters when an
				// exception skipped the first one.
				out.close();
			} catch (IOException e) {
				Log.d(TAG, "close failed", e);
			}
		}
		// Only a written file gets a MediaStore row.
		if (result) {
			updateContentResolver(context, saveFile.getAbsolutePath());
		}

	}
	return result;
}
	
	public static Bitmap getThumbnail(String imageFilePath, int kind, Context context ){

		Bitmap thumbnail = null;

		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = null;

		try {
			// The row must match the exact DATA path string. kind is a MediaStore thumbnail kind
			// such as MINI_KIND, and null is returned when no row matches.
			cursor = resolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null,
					MediaStore.Images.ImageColumns.DATA + " = ?",
					new String[]{imageFilePath},
					null);

			if(cursor.moveToFirst()){
				long id = cursor.getLong(
						cursor.getColumnIndex(MediaStore.Images.Media._ID));
				thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
						resolver,
						id,
						kind,
						null);
			}

		} finally {
			if(cursor != null){
				cursor.close();
			}
		}

		return thumbnail;
	}

	public static boolean isUsableImage(String path) {
		boolean result = true;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Only the header is read. A file counts as unusable when the reported width or height is
		// zero or less.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			result = false;
			Log.d(TAG, "Unusable image : " + path);
		}

		return result;
	}

	public static boolean isSquareImage(String path) {
		boolean result = true;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		if (options.outWidth != options.outHeight) {
			result = false;
		} else {
			Log.d(TAG, "Square image : " + path);
		}

		return result;
	}
  
    /**
     * EXIF reference: 1 means below sea level and 0 at or above, so 0.0 gives 0. Below, zero
     * likewise counts as N and E.
     */
    public static String getAltitudeRef(final double alititude) {
        return alititude < 0.0 ? "1" : "0";
    }
  
    public static String getLatitudeRef(final double latitude) {
        return latitude < 0.0 ? "S" : "N";
    }

    public static String getLongitudeRef(final double longitude) {
        return longitude < 0.0 ? "W" : "E";
    }
  
    public static final String getDMSString(final double coord) {
        // The sign is dropped and carried by the Ref tag. Seconds are truncated to thousandths, so
        // 10.25 and -10.25 both give 10/1,15/1,0/1000.
        double abs = Math.abs(coord);

        int degree = (int) abs;

        abs = (abs - degree) * 60;

        int minute = (int) abs;
        abs = (abs - minute) * 60;

        int second = (int) (abs * 1000.0);

        return String.format("%d/1,%d/1,%d/1000", degree, minute, second);
    }
 
    public static final String getAltitudeString(final double altitude) {
        // Truncates toward zero and drops the sign, so -12.7 gives 12; the value is written
        // without a denominator.
        final int altitude_i = Math.abs((int)altitude);
        return String.format("%d", altitude_i);
    }
}
