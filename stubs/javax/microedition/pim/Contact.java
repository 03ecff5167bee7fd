/*
 * Stand-in for javax.microedition.pim.Contact (JSR-75 PIM), used because MicroEmulator 2.0.4
 * has no PIM package. Field ids are the JSR-75 values; these are the fields the text contact
 * store (TextContactList) can hold.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int ADDR = 100;
    int BIRTHDAY = 101;
    int CLASS = 102;
    int EMAIL = 103;
    int FORMATTED_ADDR = 104;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int NOTE = 108;
    int ORG = 109;
    int PHOTO = 110;
    int REVISION = 114;
    int TEL = 115;
    int TITLE = 116;
    int UID = 117;
    int URL = 118;
}
