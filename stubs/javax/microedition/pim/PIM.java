/*
 * Stand-in for javax.microedition.pim.PIM (JSR-75 PIM), used because MicroEmulator 2.0.4
 * has no PIM package. The only list it has is the contact list, read from a plain text file
 * named by the system property sk.contacts (default "contacts.txt"); the file format is
 * described in TextContactList.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;

    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
                public PIMList openPIMList(int pimListType, int mode) throws PIMException {
                    return new TextContactList(System.getProperty("sk.contacts", "contacts.txt"));
                }
            };
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
