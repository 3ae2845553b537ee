package fr.lordenix.spherecompagnon.core.utils;

import android.content.Context;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;

/** Utility managing the initialization of the core library.  */
public class Initiator {
  //	PUBLISHED BEHAVIOR
  /**
   * Called to complete initialization
   * @param ctx the {@link Context} needed for further processes
   */
  public static void fullInit(Context ctx) {
    // App files are initialised before the shared runtime that other utilities reach through
    // CompagnonRuntime.getInstance().
    Initiator.initFS(ctx);
    Initiator.initShared(ctx);
  }


	public static void initShared(Context context) {
		CompagnonRuntime.create(context);
	}

  public static void initFS(Context context) {
    FileUtil.initAppFiles(context);
  }
}
