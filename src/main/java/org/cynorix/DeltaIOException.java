/*
 * Checked IOException subtype with a no-message and a message constructor; it adds no state of its
 * own.
 */
package org.cynorix;

import java.io.IOException;

public class DeltaIOException extends IOException {
    public DeltaIOException() {
        super();
    }
    public DeltaIOException(String message) {
        super(message);
    }
}
