/*
 * Looks up string, color and drawable resources by ID through the application Context held by
 * CompagnonRuntime, so callers need no Context of their own once Initiator.initShared has created
 * the runtime.
 */
package fr.lordenix.spherecompagnon.core.utils;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;

/** All necessary methods to get traditional resources here */
public class ResUtil {

	public static String getString(int STR_ID) {
		return CompagnonRuntime.getInstance().getAppContext().getString(STR_ID);
	}

	/**
	 * The color comes back as a packed ARGB int.
	 */
	public static @ColorInt int getColor(int color_id) {
		return CompagnonRuntime.getInstance().getAppContext().getColor(color_id);
	}

	public static Drawable getDrawable(int drawable_id) {
		return CompagnonRuntime.getInstance().getAppContext().getDrawable(drawable_id);
	}
}
