/*
 * Stand-in for javax.microedition.pim.PIMList (JSR-75 PIM), used because MicroEmulator 2.0.4
 * has no PIM package. Only the members the client calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Read side only; JSR-75 PIMList also creates, removes and closes.
 */
public interface PIMList {
    /** The items of the list, in store order. */
    Enumeration items() throws PIMException;

    /** The PIMItem data type of a field; IllegalArgumentException if the list has no such field. */
    int getFieldDataType(int field);
}
