// Stand-in for the LDAP "virtual list view" response control of the JNDI LDAP booster package,
// written on javax.naming.ldap.BasicControl (control 2.16.840.1.113730.3.4.10).
package com.sun.jndi.ldap.ctl;

import java.io.IOException;

import javax.naming.ldap.BasicControl;

/**
 * The server's answer to a {@link VirtualListViewControl}: the position of the target entry, the
 * size of the whole list and a result code.
 */
public class VirtualListViewResponseControl extends BasicControl {

    private static final long serialVersionUID = 1L;

    /** The object identifier of the virtual list view response control. */
    public static final String OID = "2.16.840.1.113730.3.4.10";

    private final int targetOffset;
    private final int listSize;
    private final int resultCode;

    /**
     * Decodes VirtualListViewResponse ::= SEQUENCE { targetPosition INTEGER, contentCount INTEGER,
     * virtualListViewResult ENUMERATED, contextID OCTET STRING OPTIONAL }.
     */
    public VirtualListViewResponseControl(String id, boolean criticality, byte[] value) throws IOException {
        // The optional contextID is left unread, unlike the booster control, whose getContextID
        // returns it.
        super(id, criticality, value);
        Ber.Reader reader = new Ber.Reader(value);
        reader.enterSequence(0x30);
        targetOffset = reader.readInt(0x02);
        listSize = reader.readInt(0x02);
        resultCode = reader.readInt(0x0A);
    }

    public int getTargetOffset() {
        return targetOffset;
    }

    public int getListSize() {
        return listSize;
    }

    public int getResultCode() {
        return resultCode;
    }
}
