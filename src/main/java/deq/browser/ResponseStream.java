/*
 * Provides an InputStream whose bytes are delivered by the Engine. read publishes the target
 * array, offset and length in public fields, calls Engine.beginRead, and then alternates
 * session.serviceRead with waits until the engine clears buffer. abort, cancel and close go back
 * to the session with a connection command. The status, error and completion queries read state
 * that the session holds.
 */
package deq.browser;

import java.io.IOException;
import java.io.InputStream;

// ============================================================
// ResponseStream - input stream filled by the engine's connection
// ============================================================
public final class ResponseStream extends InputStream {

    public Engine session;
    public int status;
    public int length;
    public int offset;
    public boolean ready;
    public boolean aborted;
    public int connectionId;
    public byte[] buffer;
    private byte[] singleByte = new byte[1];
    public boolean timedOut;
    public int waitedPasses;

    public final int currentStatus() {
        int s = status;
        Engine.$initclass();
        // Alt mode sets bit 0x10, so status 2 is reported as 18.
        if (Engine.altMode) s |= 0x10;
        return s;
    }

    public final int read() throws IOException {
        // -1 at the end; else masks to 0..255 so a 0xFF byte is not returned as -1.
        return this.read(singleByte, 0, 1) < 0 ? -1 : singleByte[0] & 0xFF;
    }

    public final int read(byte[] data, int off, int len) throws IOException {
        offset = off;
        length = len;
        buffer = data;
        Engine.beginRead(this);

        // The engine clears the buffer once it has been filled
        while (true) {
            // Abort is checked only while a fill is still pending, so a fill that has already
            // finished is returned even after abort.
            if (aborted && buffer != null) throw new IOException();
            // Returns whatever length holds once the fill is done; read() takes a negative value
            // as end of stream.
            if (buffer == null) return length;
            session.serviceRead(this);
            // Waits at most 1000 ms per pass before servicing the read again.
            Engine.waitFor(this, 1000);
        }
    }

    public final void close() {
        session.sendCommand(connectionId, 6);
    }

    public final void abort(boolean closeConnection) {
        aborted = true;
        if (closeConnection) {
            close();
        }
    }

    public final void cancel() {
        close();
        status = 32;
        Engine.markCancelled(true);
    }

    public final void pump() {
        session.poll();
    }

    public final String errorMessage() {
        // A timeout takes precedence over the session's last error.
        if (timedOut) return "Timeout";
        return session.lastError;
    }

    public final boolean isComplete() {
        return session.complete;
    }
}
