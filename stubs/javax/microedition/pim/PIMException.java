/*
 * Stand-in for javax.microedition.pim.PIMException (JSR-75 PIM), used because MicroEmulator 2.0.4
 * has no PIM package. Thrown when the contact store cannot be opened or read.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
