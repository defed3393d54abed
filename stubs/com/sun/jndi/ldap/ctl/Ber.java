// Part of the stand-in for the JNDI LDAP booster package: the few BER encodings its controls need.
package com.sun.jndi.ldap.ctl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Minimal BER (ASN.1 basic encoding rules) writing and reading of the controls' values.
 */
final class Ber {

    private Ber() {
    }

    /** @return tag, length and contents */
    static byte[] tlv(int tag, byte[] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = contents.length;
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else if (len < 0x10000) {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        } else {
            out.write(0x84);
            out.write(len >> 24);
            out.write(len >> 16);
            out.write(len >> 8);
            out.write(len);
        }
        out.write(contents, 0, len);
        return out.toByteArray();
    }

    /** @return an INTEGER in the shortest two's complement form */
    static byte[] integer(int value) {
        byte[] full = { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
        int start = 0;
        while (start < 3 && ((full[start] == 0 && full[start + 1] >= 0) || (full[start] == -1 && full[start + 1] < 0))) {
            start++;
        }
        byte[] contents = new byte[4 - start];
        System.arraycopy(full, start, contents, 0, contents.length);
        return tlv(0x02, contents);
    }

    /** Reads tag-length-value elements from a byte array. */
    static final class Reader {

        private final byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data == null ? new byte[0] : data;
        }

        private int readLength() throws IOException {
            int first = next();
            if (first < 0x80) {
                return first;
            }
            int count = first & 0x7F;
            if (count > 4) {
                throw new IOException("BER length too long");
            }
            int len = 0;
            for (int i = 0; i < count; i++) {
                len = (len << 8) | next();
            }
            return len;
        }

        private int next() throws IOException {
            if (pos >= data.length) {
                throw new IOException("BER value ends too early");
            }
            return data[pos++] & 0xFF;
        }

        private void expect(int tag) throws IOException {
            int found = next();
            if (found != tag) {
                throw new IOException("BER tag " + tag + " expected, found " + found);
            }
        }

        /** Steps into a constructed element with the given tag. */
        void enterSequence(int tag) throws IOException {
            expect(tag);
            readLength();
        }

        /** Reads an INTEGER or ENUMERATED with the given tag. */
        int readInt(int tag) throws IOException {
            expect(tag);
            int len = readLength();
            if (len < 1 || len > 4) {
                throw new IOException("BER integer of " + len + " bytes");
            }
            int value = (byte) next();
            for (int i = 1; i < len; i++) {
                value = (value << 8) | next();
            }
            return value;
        }
    }
}
