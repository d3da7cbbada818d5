package app.browser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sequential reader for a binary tag stream. Each call to {@link #next()}
 * fills and returns the same reused tag object.
 */
public final class TagReader {
    public char tagType;
    public DataInputStream input;
    public boolean compressed;
    public boolean hasChildren;
    public int dataOffset;
    public int format;
    public int level;
    public char charValue;
    public int intValue;
    public int depth;

    /**
     * The single tag object returned by every next() call. It is built without a stream and reads
     * nothing itself.
     */
    private TagReader parent;
    private InputStream source;
    public boolean strict = true;
    public byte[] bytes;
    public short shortA;
    public short shortB;
    public int gap;
    public int limit;
    public boolean eof;
    public int mark;
    public String text;
    public int extra;
    public String name;
    public short sizeShort;
    public String typeName;
    public byte flagByte;
    public int blockSize;
    public int startIndex;
    private String defaultValue;
    public String textA;
    public String textB;

    /// The temporary character buffer.
    public char[] charBuffer;

    // The length of the string in the buffer.
    public int textLength;

    public int flagBits;

    /// The cache array of bytes.
    private byte[] cache;

    /**
     * Creates a reader and reads the format byte from the stream.
     */
    public TagReader(InputStream in) {
        super();
        try {
            // Create the reused tag object and the buffers.
            this.parent = new TagReader();
            this.parent.strict = this.strict;
            this.compressed = true;
            this.cache = new byte[4];
            this.bytes = new byte[1536];
            this.eof = false;

            // A format byte other than 24 turns strict mode off.
            this.source = in;
            this.input = new DataInputStream(in);
            // The first byte of the stream is the format. strict then decides how tags 49 and 50
            // switch the stream.
            this.format = this.input.readUnsignedByte();
            if (format != 24) {
                this.strict = false;
                this.parent.strict = false;
            }
        } catch (Throwable ex) {
            // Rethrows a checked exception such as IOException unchanged, without declaring it.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Creates the reused tag object.
     */
    public TagReader() {
        // This constructor opens no stream, so input and bytes stay null until next() fills them.
        this.tagType = '-';
        this.charBuffer = new char[512];
    }

    /**
    * Reads a length-prefixed byte block, decodes it into the given array and
    * returns the number of characters.
    */
    private int readString(char[] chars) throws IOException {
        // Grow the byte buffer only when the block does not fit.
        int total = this.input.readUnsignedShort();
        // The length is an unsigned short, so a block holds at most 65535 bytes.
        if (total > this.bytes.length)
            this.bytes = new byte[total];

        // readFully throws EOFException if the stream ends before total bytes.
        this.input.readFully(this.bytes, 0, total);
        return Globals.decodeChars(this.bytes, 0, total, chars, 0);
    }

    /**
     * Gets the next tag from the input stream.
     *
     * @return the reused tag object; if no tag type could be read, its type
     *         stays '-' and {@link #compressed} is cleared.
     */
    public final TagReader next() throws IOException {
        // Reset the reused tag object.
        this.parent.input = null;
        // Fields are cleared first because the same object is returned every time, so a caller
        // keeping the previous tag sees it overwritten. intValue, typeName, textLength and
        // compressed are not cleared here. They keep earlier values unless this tag sets them.
        this.parent.tagType = '-';
        this.parent.shortA = 0;
        this.parent.name = null;
        this.parent.bytes = null;
        this.parent.blockSize = 0;
        this.parent.format = 0;
        this.parent.dataOffset = 0;
        this.parent.text = null;
        this.parent.flagBits = 0;
        this.parent.defaultValue = null;
        this.parent.textA = this.parent.textB = null;
        this.parent.flagByte = 0;
        this.parent.sizeShort = 0;
        this.parent.hasChildren = false;
        this.parent.eof = false;
        this.parent.level = 0;
        this.parent.shortB = 0;
        this.parent.charValue = '-';

        // Read the tag type and check for EOF exceptions.
        try {
            // Any failure here, including end of stream, leaves the type '-' and input null.
            this.parent.tagType = (char)this.input.readUnsignedByte();
        } catch (Exception ex) {
            this.compressed = false;
            return this.parent;
        }
        this.parent.input = this.input;
        switch (this.parent.tagType) {
            // Clears compressed just as end of stream does.
            case 81:
                // Marks the end of the stream.
                this.compressed = false;
                break;
            case 37:
            case 97:
            case 98:
            case 99:
            case 101:
            case 104:
            case 105:
            case 111:
            case 112:
            case 114:
            case 115:
            case 117:
            case 120:
                // The tag's compressed copies the reader's eof, which only tag 67 sets. So a tag
                // 67 marks just the next tag of this group, and eof is cleared again below.
                this.parent.compressed = this.eof;
                switch (this.parent.tagType) {
                    case 37:
                    case 97:
                    case 98:
                    case 101:
                    case 104:
                    case 105:
                    case 112:
                    case 117:
                        this.parent.textA = this.input.readUTF();
                        this.parent.textB = this.input.readUTF();
                        break;
                    case 99:
                    case 114:
                        this.parent.textA = this.input.readUTF();
                        this.parent.textB = this.input.readUTF();
                        // Here eof is the tag's own flag byte, separate from the reader's eof.
                        this.parent.eof = (this.input.readByte() != 0);
                        break;
                    case 111:
                        this.parent.textA = this.input.readUTF();
                        this.parent.textB = this.input.readUTF();
                        this.parent.eof = (this.input.readByte() != 0);
                        break;
                    case 115:
                        this.parent.textA = this.input.readUTF();
                        this.parent.eof = (this.input.readByte() != 0);
                        this.parent.sizeShort = this.input.readShort();
                        break;
                    case 120:
                        // The flag byte is present only in formats above 23.
                        if (this.format > 23) {
                            this.parent.flagByte = this.input.readByte();
                        }
                        this.parent.textA = this.input.readUTF();
                        this.parent.textB = this.input.readUTF();
                        break;
                }
                this.eof = false;
                break;
            case 64:
                this.parent.shortB = (short)this.input.readUnsignedByte();
                this.parent.blockSize = (short)this.input.readUnsignedByte();
                // The text follows only in formats above 21.
                if (this.format > 21) {
                    this.parent.text = this.input.readUTF();
                }
                break;
            case 70:
                this.parent.text = this.input.readUTF();
                this.parent.flagBits = this.input.readUnsignedByte();
                this.parent.defaultValue = this.input.readUTF();
                // An empty default is stored as null.
                if (this.parent.defaultValue != null && this.parent.defaultValue.length() == 0) {
                    this.parent.defaultValue = null;
                }
                break;
            case 65:
                this.parent.typeName = this.input.readUTF();
                break;
            case 77:
                this.parent.typeName = this.input.readUTF();
                this.parent.name = this.input.readUTF();
                break;
            case 78:
                this.parent.name = this.input.readUTF();
                break;
            case 12:
            case 116:
                this.parent.intValue = this.input.readInt();
                break;
            case 68:
            case 82:
            case 122:
                // The cast to short makes values above 32767 negative: 40000 is stored as -25536.
                // Mask with 0xFFFF to recover it.
                this.parent.shortA = (short)this.input.readUnsignedShort();
                break;
            case 121:
                this.parent.shortB = (short)this.input.readUnsignedShort();
                break;
            case 49:
                if (!this.strict) {
                    // Only in non-strict mode: every later read goes through the wrapped stream.
                    // In strict mode this tag reads nothing.
                    this.dataOffset = input.readInt();
                    this.source = new SizedInputStream(this.source, 512);
                    this.input = new DataInputStream(this.source);
                }
                break;
            case 43:
                {
                    // Reads the following tag into this same object, then marks it. The returned
                    // type is that following tag's type, and repeated 43 bytes recurse.
                    this.next();
                    this.parent.hasChildren = true;
                    break;
                }
            case 50:
                // Both branches read the offset from the current stream. Only strict mode wraps
                // the stream in InflateStream.
                if (this.strict) {
                    this.dataOffset = input.readInt();
                    this.source = new InflateStream(this.source);
                    this.input = new DataInputStream(this.source);
                } else {
                    this.dataOffset = this.input.readInt();
                }
                break;
            case 51:
                this.dataOffset = this.input.readInt();
                break;
            case 67:
                // Affects only the next tag of the text group above.
                this.eof = true;
                break;
            case 73:
                this.parent.blockSize = this.input.readUnsignedShort();
                this.parent.format = this.input.readUnsignedShort();
                this.parent.intValue = this.input.readUnsignedShort();
                // Decoded into the tag's own 512-char buffer.
                this.parent.textLength = this.readString(this.parent.charBuffer);
                break;
            case 74:
                this.parent.blockSize = this.input.readUnsignedShort();
                this.parent.format = this.input.readUnsignedShort();
                break;
            case 75:
                this.parent.blockSize = this.input.readUnsignedShort();
                this.parent.format = this.input.readUnsignedShort();
                this.parent.shortB = (short)this.input.readUnsignedShort();
                break;
            case 80:
                this.parent.textLength = this.readString(this.parent.charBuffer);
                break;
            case 48:
                this.parent.level = this.input.readUnsignedByte();
                break;
            case 92:
                {
                    // Skip a length-prefixed block.
                    this.input.readUnsignedShort();
                    int skip = this.input.readUnsignedShort();
                    if (this.input.skipBytes(skip) < skip) {
                        throw new IOException();
                    }
                    break;
                }
            case 76:
            case 84:
            case 85:
            case 87:
            case 90:
            case 94:
            case 109:
                this.parent.textLength = this.readString(this.parent.charBuffer);
                break;
            case 88:
                {
                    int first = this.input.readUnsignedByte();
                    int second = this.input.readUnsignedByte();
                    int third = this.input.readUnsignedShort();
                    // The three values reuse the blockSize, format and intValue fields.
                    this.parent.blockSize = first;
                    this.parent.format = second;
                    this.parent.intValue = third;
                    break;
                }
            case 79:
                {
                    this.parent.charValue = (char)this.input.readUnsignedShort();
                    // These two values are read only to keep the stream position right.
                    this.input.readUnsignedShort();
                    this.input.readUnsignedShort();
                    break;
                }
            case 83:
                {
                    // This is always the same 4-byte array, so a later tag 83 overwrites bytes a
                    // caller still holds.
                    this.input.readFully(this.cache);
                    this.parent.bytes = this.cache;
                    break;
                }
            case 107:
                this.parent.charValue = (char)this.input.readUnsignedByte();
                this.parent.name = this.input.readUTF();
                break;
            case 89:
                this.parent.shortB = (short)this.input.readUnsignedByte();
                break;
        }
        // Unknown types read no payload, so the next byte is taken as the following tag type.
        return this.parent;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
