/*
 * Calls the iolet's do-methods directly, with no session as first argument, and checks the tables
 * they return. Each constant row is a string array read by column position, and an unknown
 * constant type yields a Message value instead of a table.
 */
package de.elvotec.idea.bb.attr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.message.Message;

import org.junit.jupiter.api.Test;

/**
 * Calls the do-methods of the iolet behind InfoService.getConstants/getConstantTypes (alias
 * IATTCONHLPR) with the requests the SOAP side builds.
 */
class AttributeConstantHelperIoletTest {

    /**
     * Built with the no-argument constructor and used directly, not fetched through IoletCache.
     */
    private final AttributeConstantHelperIolet iolet = new AttributeConstantHelperIolet();

    @Test
    void operatorsComeWithIndexAndKind() throws Exception {
        // The third constructor argument names the constant type to list; here it is the operator
        // constants.
        IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IATTCONHLPR, "GetConstants", "operator");
        request.setParameter("language", "en");
        IoletResponse response = iolet.doGetConstants(null, request);
        String[][] rows = (String[][]) response.getValue();
        assertEquals("contains", rows[0][0]);
        assertEquals("de.elvotec.idea.bb.attr.AttributeConstants", rows[0][3]);
        assertEquals("set", rows[18][0]);
        // Column 6 packs the row's position and kind into semicolon-separated key=value pairs; row
        // 18 is the write operator set.
        assertEquals("index=18;kind=write", rows[18][6]);
        // The response echoes the language parameter of the request.
        assertEquals("en", response.getParameter("language"));
    }

    @Test
    void typesAndUnknownType() throws Exception {
        String[][] types = (String[][]) iolet.doGetConstantTypes(null,
                new IoletRequestImpl(IoletCache.IoletAlias.IATTCONHLPR, "GetConstantTypes", null)).getValue();
        assertEquals("source", types[0][0]);
        assertEquals("operator", types[1][0]);
        Object answer = iolet.doGetConstants(null,
                new IoletRequestImpl(IoletCache.IoletAlias.IATTCONHLPR, "GetConstants", "nosuchtype")).getValue();
        assertTrue(answer instanceof Message);
    }
}
