package fr.lordenix.spherecompagnon.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds fixed-size JPEG thumbnails from image files on disk.
 */
public class MediaUtil {
	/**	{@link String} tag used to identify instances of this class
	 * (mostly used for logging purposes) */
	private static final String TAG = "MediaUtil";
  /** The width of the thumbnail to create with {@link MediaUtil#makeThumbnail(File, File)}*/
	public static final int THUMBNAIL_WIDTH = 512;
  /** The height of the thumbnail to create with {@link MediaUtil#makeThumbnail(File, File)} */
	public static final int THUMBNAIL_HEIGHT = 256;
  /** The file extension format for thumbnail to create with {@link MediaUtil#makeThumbnail(File, File)} */
	public static final String THUMBNAIL_EXTENSION = ".jpg";

	/**
	 * @param thumbPath The path of the thumbnail to create if the process is successful
	 * @param imgPath The path of the reference image to use to create our thumbnail
	 */
	public static boolean makeThumbnail(File thumbPath, File imgPath) {
		Log.i(TAG, "makeThumbnail: Making thumbnail [imgPath:"+ imgPath +"thumbPath:"+ thumbPath +"]");

		if ( !imgPath.isFile() ) {
			Log.e(TAG, "makeThumbnail: NO PANO FOUND [imgPath:"+ imgPath +"thumbPath:"+ thumbPath +"]");
			return false;
		}

		try {
			Bitmap pano = BitmapFactory.decodeFile(imgPath.getAbsolutePath());
			// extractThumbnail centre-crops and scales to exactly 512x256, a 2:1 ratio. An image
			// BitmapFactory cannot decode arrives as null and yields null here.
			pano = ThumbnailUtils.extractThumbnail(pano, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);

			if ( pano == null ) {
				Log.e(TAG, "makeThumbnail: The pano could not be decoded [imgPath:"+imgPath+"thumbPath:"+ thumbPath +"]");
				return false;
			}

			Log.d(TAG, "makeThumbnail: Creating thumbnail file [imgPath:"+ imgPath +"thumbPath:"+ thumbPath +"]");

			// An existing thumbnail is removed first so the new one replaces it.
			if ( thumbPath.exists() && thumbPath.isFile() ) {
				thumbPath.delete();
			}

			FileUtil.createFile(thumbPath);

			BufferedOutputStream os =  new BufferedOutputStream(new FileOutputStream(thumbPath));

			// Quality 100 is the highest JPEG quality. The file keeps the name given;
			// THUMBNAIL_EXTENSION is not appended here.
			boolean result = pano.compress(Bitmap.CompressFormat.JPEG,100, os);

			os.flush();
			os.close();

			if ( !result ) {
				Log.w(TAG, "makeThumbnail: The compression returned false (unexpected behavior) " +
						"[imgPath:"+ imgPath +"thumbPath:"+ thumbPath +"]"
				);
			}

			Log.i(TAG, "makeThumbnail: Done making thumbnail [imgPath:"+ imgPath +"thumbPath:"+ thumbPath +"]");

			return result;
		} catch (IOException ioe) {
			Log.e(TAG, "makeThumbnail: an exception was raised during thumbnail making process " +
					"[imgPath:"+ imgPath +"thumbPath:"+ thumbPath +"]",
					ioe
			);
		}
		return false;
	}

}
