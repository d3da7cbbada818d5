/*
 * Checks TagReader on hand-built page streams. read() writes a header made of a format byte, a '3'
 * tag with an int and a switch tag with an int, then appends a body that body() builds. The two
 * tests pack the same body, raw deflate after '2' for format 24 and gzip after '1' for format 23,
 * and assertBody walks it tag by tag, so body() and assertBody must change together.
 */
package app.browser;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

public class TagReaderTest {

    /** The tags a page body carries; a text input has its flag byte from format 24 on. */
    static byte[] body(boolean inputFlag) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each tag is its type byte followed by its fields in DataOutputStream form: writeUTF
        // strings carry their own two-byte length, while the 'T' text is raw UTF-8 after a short
        // length written by hand.
        out.write('F');
        out.writeUTF("sk:290");
        out.writeByte(0);
        out.writeUTF("");
        out.write('x');
        // The flag byte exists only from format 24 on, so false matches the format 23 stream, for
        // which assertBody expects a flagByte of 0.
        if (inputFlag) {
            out.writeByte(4);
        }
        out.writeUTF("q");
        out.writeUTF("Zürich");
        out.write('C');
        out.write('c');
        out.writeUTF("i");
        out.writeUTF("1");
        out.writeByte(1);
        out.write('T');
        byte[] text = "Größe – ok".getBytes("UTF-8");
        out.writeShort(text.length);
        out.write(text);
        out.write('Q');
        return bytes.toByteArray();
    }

    static TagReader read(int format, int switchTag, byte[] rest) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(format);
        out.write('3');
        out.writeInt(10000);
        out.write(switchTag);
        out.writeInt(42);
        out.write(rest);
        return new TagReader(new ByteArrayInputStream(bytes.toByteArray()));
    }

    static void assertBody(TagReader reader) throws Exception {
        TagReader tag = reader.next();
        assertEquals('F', tag.tagType);
        assertEquals("sk:290", tag.text);
        tag = reader.next();
        assertEquals('x', tag.tagType);
        assertEquals(reader.format > 23 ? 4 : 0, tag.flagByte);
        assertEquals("Zürich", tag.textB);
        assertFalse(tag.compressed);
        reader.next();
        tag = reader.next();
        assertEquals('c', tag.tagType);
        assertTrue(tag.compressed);
        assertTrue(tag.eof);
        tag = reader.next();
        assertEquals('T', tag.tagType);
        assertEquals("Größe – ok", new String(tag.charBuffer, 0, tag.textLength));
        assertEquals('Q', reader.next().tagType);
        assertEquals('-', reader.next().tagType);
        assertFalse(reader.compressed);
    }

    @Test
    public void strictPagesInflateTheRestAfterTag50() throws Exception {
        // The second argument asks for raw deflate without the zlib header and checksum; the
        // output buffer is 64 bytes larger than the input, so this small body fits in the single
        // deflate call.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        byte[] plain = body(true);
        deflater.setInput(plain);
        deflater.finish();
        byte[] packed = new byte[plain.length + 64];
        int n = deflater.deflate(packed);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(packed, 0, n);
        TagReader reader = read(24, '2', rest.toByteArray());
        assertTrue(reader.strict);
        // The '3' tag itself carries a dataOffset of 0 while the reader takes over its int, 10000;
        // the switch tag then sets the reader's offset to 42 before the compressed body begins.
        assertEquals(0, reader.next().dataOffset);
        assertEquals(10000, reader.dataOffset);
        reader.next();
        assertEquals(42, reader.dataOffset);
        assertBody(reader);
    }

    @Test
    public void olderPagesReadTheGzipStreamAfterTag49() throws Exception {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(rest);
        gzip.write(body(false));
        gzip.close();
        TagReader reader = read(23, '1', rest.toByteArray());
        assertFalse(reader.strict);
        reader.next();
        reader.next();
        assertEquals(42, reader.dataOffset);
        assertBody(reader);
    }
}
