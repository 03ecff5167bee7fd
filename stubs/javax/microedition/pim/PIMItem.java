/*
 * Stand-in for javax.microedition.pim.PIMItem (JSR-75 PIM), used because MicroEmulator 2.0.4
 * has no PIM package. Only the data types, getters and value count the client calls.
 */
package javax.microedition.pim;

/**
 * Read side only; JSR-75 PIMItem can also add, set and commit values.
 */
public interface PIMItem {
    int BINARY = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;

    byte[] getBinary(int field, int index);

    boolean getBoolean(int field, int index);

    long getDate(int field, int index);

    int getInt(int field, int index);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    /** How many values the field holds (0 when it has none). */
    int countValues(int field);
}
