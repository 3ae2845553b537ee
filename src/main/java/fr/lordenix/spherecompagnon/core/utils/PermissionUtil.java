package fr.lordenix.spherecompagnon.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility managing all permissions needed for our app
 * to function and controls any permission based interaction
 */
public class PermissionUtil {
	/** {@link String} tag used to identify instances of this class
	 * (mostly used for logging purposes) */
	private static final String TAG = "PermissionUtil";
	/**
	 * Matched in handleResponse to tell the result of this request from others.
	 */
	private static final int REQUIRED_PERMISSIONS_REQUEST = 10856;
	/** {@link String} identifiers of necessary permissions */
	private static final String[] NECESSARY_PERMISSIONS = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Asks for missing necessary permissions for our app to work
	 *
	 * @param activity the activity which will receive the status through {@link #handleResponse(Activity, int, String[], int[])}
	 * @return true only if a permission request has actually been sent
	 */
	public static boolean askPermissions(Activity activity) {
		// Above Android 10 no request is made, because write-storage access is no longer granted
		// through this permission there.
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ) {
			return false;
		}

		List<String> permissionsToAsk = new ArrayList<>();

		for (String permission : NECESSARY_PERMISSIONS) {
			if (!checkPermission(activity, permission)) {
				permissionsToAsk.add(permission);
			}
		}

		// Nothing missing: no dialog is shown and false is returned.
		if (permissionsToAsk.isEmpty()) {
			return false;
		}

		requestPermissions(
			activity,
			permissionsToAsk.toArray(new String[0]),
			REQUIRED_PERMISSIONS_REQUEST
		);

		return true;
	}

	/**
	 * Returns {@code true} if all necessary permissions have been granted for this session
	 *
	 * @param activity the activity to which the response is sent
	 * @param requestCode an identifier to  distinguish a correct response from another
	 * @param permissions the list of permissions we're asking
	 * @param grantResults the list of the results of our request
	 * @return {@code true} if all necessary permissions are granted, {@code false} otherwise
	 */
	public static boolean handleResponse(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// Results carrying any other request code are not judged here and count as granted.
		if ( requestCode == REQUIRED_PERMISSIONS_REQUEST ) {
			// A single refusal fails the whole check. Empty result arrays, as from an interrupted
			// request, return true.
			for (int i = 0; i < permissions.length; i++) {
				if ( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
					Log.e(TAG, "handleResponse: a necessary permission has been refused (" + permissions[i] + ")");
					return false;
				}
			}
		}

		return true;
	}

  //	ABSTRACT CALL TO CONTEXT COMPAT
  private static void requestPermissions(Activity A, String[] P, int requestCode) {
	  ActivityCompat.requestPermissions(A, P, requestCode);
  }

  //	ABSTRACT CALL TO CONTEXT COMPAT
	private static boolean checkPermission(Context C, String PERMISSION) {
		return ContextCompat.checkSelfPermission(
			C,
			PERMISSION
		) == PackageManager.PERMISSION_GRANTED;
	}

}
