package fr.lordenix.spherecompagnon.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.preference.PreferenceManager;

/**
 * This class determine network availability and quality.
 */
public class NetUtil {

	/** {@link String} preference key for value of WIFI-only option. */
	public static final String SETT_WIFI_ONLY = "sett_wifi_only";

  public static ConnectivityManager getConnectivityManager(Context C) {
    return (ConnectivityManager) C.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

	/**
	 * Capabilities of the active network, or null when no network is active.
	 */
	public static NetworkCapabilities getNetworkCapabilities(Context C) {
		final ConnectivityManager CM = getConnectivityManager(C);
		return CM.getNetworkCapabilities(
			CM.getActiveNetwork()
		);
	}

  /**
   * Check if a network is connected.
   * @return {@code true} if a network is connected
   */
  public static boolean isConnected(Context C) {
    return isNetworkAvailable(C);
  }

  /**
   * Only Wi-Fi, cellular, Ethernet or Bluetooth transports count. No active network, or no
   * capabilities for it, means unavailable.
   */
  private static Boolean isNetworkAvailable(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);

		Network networkInfo = connManager.getActiveNetwork();
		if ( networkInfo == null ) return false;

		NetworkCapabilities networkCap = connManager.getNetworkCapabilities(networkInfo);
		if ( networkCap == null ) return false;

		return networkCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
			|| networkCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
			|| networkCap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
			|| networkCap.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
  }

  /**
   * Check if the network can be used, respecting the WIFI-only preference.
   * @return boolean Return if the network can be used
   */
  public static boolean isAcceptable(Context C) {
		final NetworkCapabilities CAPS = getNetworkCapabilities(C);
		final SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(C);
		// Defaults to true, so until the preference is stored only Wi-Fi is accepted.
		boolean wifiOnly = PREFS.getBoolean(SETT_WIFI_ONLY, true);

    // With Wi-Fi-only on, a cellular or Ethernet connection is rejected.
    return isConnected(C) && (!wifiOnly || CAPS.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
  }
}
