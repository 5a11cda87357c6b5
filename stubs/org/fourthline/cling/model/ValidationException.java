// Stand-in for Cling's org.fourthline.cling.model.ValidationException (cling-core, served by no
// registry): a device or service description is invalid.
package org.fourthline.cling.model;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
