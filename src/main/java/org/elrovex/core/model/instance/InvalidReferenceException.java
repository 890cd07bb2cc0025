package org.elrovex.core.model.instance;

/**
 * Thrown when a reference names no node of the instance, or a node that cannot take the operation.
 */
public class InvalidReferenceException extends Exception {
    private final TreeReference invalidRef;

    public InvalidReferenceException(String message, TreeReference invalidRef) {
        super(message);
        this.invalidRef = invalidRef;
    }

    public TreeReference getInvalidReference() {
        return invalidRef;
    }
}
