package app.browser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip stream: the header is parsed here, the deflate data is inflated by InflateStream.
 * Other data is passed on as it is.
 * size is the size of the buffer for the compressed input. InflateStream cannot tell where the
 * deflate data ends, so the compressed input is read ahead: the 8-byte trailer never reaches the
 * inflater, and the end of the input is known before the inflater takes the last bytes that carry
 * data. From then on the trailer's ISIZE ends the stream.
 */
public class SizedInputStream extends InputStream {

    /** Bytes that must follow a compressed byte before it is handed out while the end is unknown. */
    private static final int LOOKAHEAD = 24;

    private final InputStream in;
    private final byte[] buffer;
    private int pos;
    private int count;
    private boolean ended;
    private int expected;
    private int delivered;
    private final InflateStream inflater;

    public SizedInputStream(InputStream in, int size) throws IOException {
        this.in = in;
        // The stores pass the gzip trailer's ISIZE, which for other data is any number.
        this.buffer = new byte[size < 2 * LOOKAHEAD ? 2 * LOOKAHEAD : Math.min(size, 4096)];
        if (nextByte() != 0x1f || nextByte() != 0x8b || nextByte() != 8) {
            // Not gzip: what was read ahead is handed out first.
            pos = 0;
            inflater = null;
            return;
        }
        int flags = nextByte();
        skip(6);
        if ((flags & 4) != 0) {
            skip(nextByte() | nextByte() << 8);
        }
        if ((flags & 8) != 0) {
            while (nextByte() > 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (nextByte() > 0) {
            }
        }
        if ((flags & 2) != 0) {
            skip(2);
        }
        this.inflater = new InflateStream(new InputStream() {
            public int read() throws IOException {
                return nextByte();
            }
        });
    }

    private void skip(int n) throws IOException {
        while (n-- > 0) {
            if (nextByte() < 0) {
                throw new EOFException();
            }
        }
    }

    /**
     * The next compressed byte, or -1 when only the trailer is left. While the end of the input is
     * unknown a byte is handed out only with LOOKAHEAD bytes behind it: the trailer (8) and more
     * than the end of the deflate data can hold after the last byte that carries data.
     */
    private int nextByte() throws IOException {
        if (!ended && count - pos <= LOOKAHEAD) {
            System.arraycopy(buffer, pos, buffer, 0, count - pos);
            count -= pos;
            pos = 0;
            while (!ended && count <= LOOKAHEAD) {
                int n = in.read(buffer, count, buffer.length - count);
                if (n < 0) {
                    ended = true;
                    if (count >= 8) {
                        expected = buffer[count - 4] & 0xFF | (buffer[count - 3] & 0xFF) << 8
                                | (buffer[count - 2] & 0xFF) << 16 | (buffer[count - 1] & 0xFF) << 24;
                    }
                } else {
                    count += n;
                }
            }
        }
        if (ended && count - pos <= 8) {
            return -1;
        }
        return buffer[pos++] & 0xFF;
    }

    public int read() throws IOException {
        if (inflater == null) {
            return pos < count ? buffer[pos++] & 0xFF : in.read();
        }
        if (ended && delivered == expected) {
            return -1;
        }
        int b;
        try {
            b = inflater.read();
        } catch (EOFException e) {
            if (ended && delivered == expected) {
                return -1;
            }
            throw e;
        }
        // A byte decoded after the last block is not data.
        if (ended && delivered == expected) {
            return -1;
        }
        delivered++;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0) {
                return n == 0 ? -1 : n;
            }
            b[off + n++] = (byte) c;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
