package fr.lordenix.spherecompagnon.core.utils;

import fr.lordenix.spherecompagnon.core.persistent.FileLoader;

/**
 * @see FileLoader
 */
public class ExperienceFileUtil extends FileLoader {
}
