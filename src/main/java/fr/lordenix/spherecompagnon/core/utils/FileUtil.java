package fr.lordenix.spherecompagnon.core.utils;

/**
 * @see fr.lordenix.spherecompagnon.core.persistent.FileUtil
 */
public class FileUtil extends fr.lordenix.spherecompagnon.core.persistent.FileUtil {
}
