package fr.lordenix.spherecompagnon.core.utils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is a utility to work with the different forms of URIs.
 */
public class UriUtil {
  /**
   * List of tokens/excuses for dirty URLs
   */
  private final static String[] dirtyTokens = {
    "/index.html"
  };

	/**
	 * Add each {@link String string} to the {@link StringBuilder builder} or the left string, to
	 * its tail with the separator "/" between each part, and checking for other separators.
	 *
	 * @param lStr The left base part of the future string
	 * @param rStr The rest part to combine to the left base part
	 * @return The sum of each string as one
	 */
	public static String combine(String lStr, String... rStr) {
		final StringBuilder builder = new StringBuilder();

		builder.append(lStr);

		for ( String token : rStr ) {
			if ( !(builder.toString().endsWith("/") || builder.toString().endsWith("\\")) ) {
				builder.append("/");
			}

			builder.append(token);
		}

		return builder.toString();
	}

  /**
   * Check if the URL is valid by its protocol scheme.
	 *
   * @param URL The {@link String url} to check
	 * @return {@code true} in case of the {@code URL} parameter has a valid protocol
   */
	public static boolean checkURL(String URL) {
		try {
			final URL url = new URL(URL);
			String protocol = url.getProtocol();

			// Only https passes; http, other schemes, or a string URL rejects return false.
			return protocol.equalsIgnoreCase("https");
		} catch ( MalformedURLException e) {
			return false;
		}
	}

  /**
   * Removes dirty tokens from a URL and make sure
   * the URL ends with the "/" separator
   * @param URL the dirty URL to clean
   * @return the cleaned URL
   */
  public static String cleanURL(String URL) {
    for (String token: dirtyTokens) {
      if ( URL.endsWith(token) ) {
        URL = URL.substring(0, URL.length() - token.length());
        break;
      }
    }

    if ( !URL.endsWith("/") ) {
      URL += "/";
    }

    return URL;
  }
}
