/*
 * Exposes the ByteArrayOutputStream backing array and count, so callers can read or reuse the
 * bytes without the copy that toByteArray makes.
 */
package deq.browser;

// ============================================================
// Buffer helper for ByteArrayOutputStream - exposes internals
// ============================================================
public final class ExposedBuffer extends java.io.ByteArrayOutputStream {

    public ExposedBuffer(int size) {
        super(size);
    }

    public ExposedBuffer() {
        super();
    }

    public final byte[] buffer() {
        // The array may be longer than the data; only the first count bytes are written.
        return this.buf;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
