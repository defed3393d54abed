// Stand-in for the LDAP "virtual list view" request control of the JNDI LDAP booster package,
// written on javax.naming.ldap.BasicControl (control 2.16.840.1.113730.3.4.9).
package com.sun.jndi.ldap.ctl;

import java.io.ByteArrayOutputStream;

import javax.naming.ldap.BasicControl;

/**
 * Requests one window of a sorted search result from an LDAP server: the entry at the target
 * offset (1-based) with beforeCount entries before and afterCount entries after it.
 */
public class VirtualListViewControl extends BasicControl {

    private static final long serialVersionUID = 1L;

    /** The object identifier of the virtual list view request control. */
    public static final String OID = "2.16.840.1.113730.3.4.9";

    /**
     * @param targetOffset the position (1-based) of the target entry in the list
     * @param listSize the assumed size of the list (0 if not known)
     * @param beforeCount the number of entries to return before the target
     * @param afterCount the number of entries to return after the target
     * @param criticality whether the server must support the control
     */
    public VirtualListViewControl(int targetOffset, int listSize, int beforeCount, int afterCount, boolean criticality) {
        super(OID, criticality, encode(targetOffset, listSize, beforeCount, afterCount));
    }

    /**
     * VirtualListViewRequest ::= SEQUENCE { beforeCount INTEGER, afterCount INTEGER,
     * byOffset [0] SEQUENCE { offset INTEGER, contentCount INTEGER } }
     */
    private static byte[] encode(int targetOffset, int listSize, int beforeCount, int afterCount) {
        byte[] byOffset = Ber.tlv(0xA0, concat(Ber.integer(targetOffset), Ber.integer(listSize)));
        return Ber.tlv(0x30, concat(Ber.integer(beforeCount), Ber.integer(afterCount), byOffset));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
