/*
 * Wraps an Appendable, forwarding each append and counting the chars passed through; close reports
 * that count to IOMonitorService as bytes written on a socket stream.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IOMonitorService;

import java.io.IOException;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SizeAppendable implements Appendable {
    private int size;
    private Appendable appendable;

    public SizeAppendable(Appendable appendable) {
        this.appendable = appendable;
    }

    public void close() {
        // Reports the count in chars and leaves the wrapped appendable open.
        IOMonitorService.bytesWritten(IOMonitorService.StreamType.SOCKET, size);
    }

    public Appendable append(CharSequence csq) throws IOException {
        appendable.append(csq);
        // The length is added only after the delegate returns, so an append that throws adds
        // nothing.
        size += csq.length();
        return this;
    }

    public Appendable append(CharSequence csq, int start, int end) throws IOException {
        appendable.append(csq, start, end);
        // A range counts end minus start: start 2 and end 5 add 3.
        size += end - start;
        return this;
    }

    public Appendable append(char c) throws IOException {
        appendable.append(c);
        size++;
        return this;
    }
}
