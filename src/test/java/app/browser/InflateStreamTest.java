/*
 * Checks InflateStream against raw deflate data made by java.util.zip, and checks its pass-through
 * mode. The deflate helper splits the sample text into three parts, each at its own compression
 * level, so one stream holds several kinds of block. The test reads the result back through
 * InflateStream and compares it byte for byte.
 */
package app.browser;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.Deflater;
import org.junit.Test;

public class InflateStreamTest {

    /**
     * Raw deflate data as java.util.zip writes it, in several blocks: stored, dynamic Huffman, and
     * a short piece that zlib codes with the fixed Huffman codes, each ended by a flush.
     */
    static byte[] deflate(byte[] plain) {
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Part ends, e.g. for 300 bytes: 100, 120 and 300, giving parts of 100, 20 and 180 bytes.
        int[] ends = {plain.length / 3, plain.length / 3 + 20, plain.length};
        int[] levels = {Deflater.NO_COMPRESSION, Deflater.BEST_COMPRESSION, Deflater.BEST_SPEED};
        int start = 0;
        for (int part = 0; part < ends.length; part++) {
            deflater.setLevel(levels[part]);
            deflater.setInput(plain, start, ends[part] - start);
            start = ends[part];
            int n;
            do {
                // SYNC_FLUSH closes each part on a byte boundary; the loop repeats while the
                // buffer came back full or input is left.
                n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                out.write(buffer, 0, n);
            } while (n == buffer.length || !deflater.needsInput());
        }
        // finish adds the final block, which is what lets read return -1 at the end.
        deflater.finish();
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        return out.toByteArray();
    }

    static byte[] sample() {
        StringBuffer text = new StringBuffer();
        // The fixed seed makes the text the same on every run; every 17th word ends a line.
        Random random = new Random(7);
        for (int i = 0; i < 3000; i++) {
            text.append("word").append(random.nextInt(500)).append(i % 17 == 0 ? '\n' : ' ');
        }
        return text.toString().getBytes();
    }

    /**
     * The timeout turns a hang in the inflater into a failure.
     */
    @Test(timeout = 10000)
    public void inflatesWhatJavaUtilZipDeflated() throws Exception {
        byte[] plain = sample();
        byte[] back = new byte[plain.length];
        InputStream in = new InflateStream(new ByteArrayInputStream(deflate(plain)));
        new DataInputStream(in).readFully(back);
        assertArrayEquals(plain, back);
        // The last block ends the data.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(back, 0, back.length));
    }

    @Test
    public void passThroughCopiesTheBytesAndCountsTheTraffic() throws Exception {
        byte[] plain = sample();
        // Globals.totalBytes is static and shared, so only the growth from this value is checked.
        long before = Globals.totalBytes;
        InputStream in = new InflateStream(null, new ByteArrayInputStream(plain), true, true);
        byte[] back = new byte[plain.length];
        new DataInputStream(in).readFully(back);
        assertEquals(-1, in.read());
        assertArrayEquals(plain, back);
        assertEquals(plain.length, ((InflateStream) in).totalBytes);
        assertEquals(before + plain.length, Globals.totalBytes);
    }
}
