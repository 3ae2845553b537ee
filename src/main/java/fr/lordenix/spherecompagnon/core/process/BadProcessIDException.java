/*
 * Unchecked exception that ProcessCenter throws when an ID matches no declared process.
 */
package fr.lordenix.spherecompagnon.core.process;

public class BadProcessIDException extends RuntimeException {

    BadProcessIDException(int id) {
        super("No process found with the ID " + id);
    }
}
