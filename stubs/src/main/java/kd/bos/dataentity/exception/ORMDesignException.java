// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.exception;

/**
 * Thrown when code reads or writes a property that the entity's design does not have.
 */
public class ORMDesignException extends RuntimeException {

    public ORMDesignException(String message) {
        super(message);
    }
}
