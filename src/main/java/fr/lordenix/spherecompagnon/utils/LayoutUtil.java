/*
 * Declares an empty utility class with no fields or methods.
 */
package fr.lordenix.spherecompagnon.utils;

public class LayoutUtil {
}
