/*
 * Reads a binary stream of typed records. The constructor consumes a leading format byte that sets
 * strict mode, and each next() reads one type byte plus the payload that type defines into a
 * single reused TagReader instance. The outer reader holds the stream state: the current input,
 * which some records swap for a wrapping stream partway through, dataOffset, and a pending flag
 * set by one record type and used by the next text record. The returned object carries one
 * record's fields, so callers must copy values out before calling next() again. The reader's
 * compressed flag drops to false at the end record or when no type byte can be read.
 */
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
    public boolean marked;
    public int dataOffset;
    public int format;
    public int level;
    public char charValue;
    public int intValue;
    public int depth;

    /**
     * Second instance built with the no-argument constructor; next() resets and refills it on
     * every call and always returns it.
     */
    private TagReader tag;
    private InputStream source;
    public boolean strict = true;
    public byte[] bytes;
    public short shortA;
    public short shortB;
    public int imageCount;
    public int anchorCount;
    /**
     * On the outer reader, set by record 67 and consumed by the next record in the text group; on
     * the returned tag, it holds that record's own trailing byte flag.
     */
    public boolean eof;
    public int fieldCount;
    public String text;
    public int extra;
    public String name;
    public short optionCount;
    public String typeName;
    public byte flagByte;
    public int blockSize;
    public int lineCount;
    private String defaultValue;
    public String textA;
    public String textB;

    /// The temporary character buffer.
    public char[] charBuffer;

    // The length of the string in the buffer.
    public int textLength;

    /**
     * Filled only by record 70.
     */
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
            this.tag = new TagReader();
            // Copied before the format byte is read, so the check below must update the tag as
            // well.
            this.tag.strict = this.strict;
            this.compressed = true;
            this.cache = new byte[4];
            this.bytes = new byte[1536];
            this.eof = false;

            // A format byte other than 24 turns strict mode off.
            this.source = in;
            this.input = new DataInputStream(in);
            // The stream must start with this byte; a read failure here escapes through
            // rethrowUnchecked even though the constructor declares no IOException.
            this.format = this.input.readUnsignedByte();
            if (format != 24) {
                this.strict = false;
                this.tag.strict = false;
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Creates the reused tag object.
     */
    public TagReader() {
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
        // The byte buffer only grows, so one large block keeps the larger array for all later
        // reads; a total of 2000, for example, replaces the 1536-byte buffer for good.
        if (total > this.bytes.length)
            this.bytes = new byte[total];

        this.input.readFully(this.bytes, 0, total);
        // The result is the character count written into chars, which next() stores as textLength.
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
        this.tag.input = null;
        // intValue, typeName, textLength and the contents of charBuffer are not reset here, so
        // they keep values from earlier records; read only the fields the current type fills.
        this.tag.tagType = '-';
        this.tag.shortA = 0;
        this.tag.name = null;
        this.tag.bytes = null;
        this.tag.blockSize = 0;
        this.tag.format = 0;
        this.tag.dataOffset = 0;
        this.tag.text = null;
        this.tag.flagBits = 0;
        this.tag.defaultValue = null;
        this.tag.textA = this.tag.textB = null;
        this.tag.flagByte = 0;
        this.tag.optionCount = 0;
        this.tag.marked = false;
        this.tag.eof = false;
        this.tag.level = 0;
        this.tag.shortB = 0;
        this.tag.charValue = '-';

        // Read the tag type and check for EOF exceptions.
        try {
            this.tag.tagType = (char)this.input.readUnsignedByte();
        } catch (Exception ex) {
            // Any failure reading the type byte, including end of stream, leaves the tag type as
            // '-' and clears the reader's compressed flag, which is how callers can tell the
            // stream has ended.
            this.compressed = false;
            return this.tag;
        }
        // This is the input in use before any wrapping below, so for records 49 and 50 the tag
        // points at the old stream.
        this.tag.input = this.input;
        switch (this.tag.tagType) {
            // Unknown types fall through the switch with no payload read, so the next type byte is
            // read straight after them.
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
                // Passes the pending flag from an earlier record 67 to this record, then clears it
                // at the end of the case: with 67, 97, 97 only the first 97 gets true.
                this.tag.compressed = this.eof;
                switch (this.tag.tagType) {
                    case 37:
                    case 97:
                    case 98:
                    case 101:
                    case 104:
                    case 105:
                    case 112:
                    case 117:
                        this.tag.textA = this.input.readUTF();
                        this.tag.textB = this.input.readUTF();
                        break;
                    case 99:
                    case 114:
                        this.tag.textA = this.input.readUTF();
                        this.tag.textB = this.input.readUTF();
                        this.tag.eof = (this.input.readByte() != 0);
                        break;
                    case 111:
                        this.tag.textA = this.input.readUTF();
                        this.tag.textB = this.input.readUTF();
                        this.tag.eof = (this.input.readByte() != 0);
                        break;
                    case 115:
                        this.tag.textA = this.input.readUTF();
                        this.tag.eof = (this.input.readByte() != 0);
                        this.tag.optionCount = this.input.readShort();
                        break;
                    case 120:
                        // Formats 23 and below carry no flag byte for this record.
                        if (this.format > 23) {
                            this.tag.flagByte = this.input.readByte();
                        }
                        this.tag.textA = this.input.readUTF();
                        this.tag.textB = this.input.readUTF();
                        break;
                }
                this.eof = false;
                break;
            case 64:
                this.tag.shortB = (short)this.input.readUnsignedByte();
                this.tag.blockSize = (short)this.input.readUnsignedByte();
                // The trailing text appears only from format 22 on.
                if (this.format > 21) {
                    this.tag.text = this.input.readUTF();
                }
                break;
            case 70:
                this.tag.text = this.input.readUTF();
                this.tag.flagBits = this.input.readUnsignedByte();
                this.tag.defaultValue = this.input.readUTF();
                // An empty default value is stored as null, so callers only need a null check.
                if (this.tag.defaultValue != null && this.tag.defaultValue.length() == 0) {
                    this.tag.defaultValue = null;
                }
                break;
            case 65:
                this.tag.typeName = this.input.readUTF();
                break;
            case 77:
                this.tag.typeName = this.input.readUTF();
                this.tag.name = this.input.readUTF();
                break;
            case 78:
                this.tag.name = this.input.readUTF();
                break;
            case 12:
            case 116:
                this.tag.intValue = this.input.readInt();
                break;
            case 68:
            case 82:
            case 122:
                this.tag.shortA = (short)this.input.readUnsignedShort();
                break;
            case 121:
                this.tag.shortB = (short)this.input.readUnsignedShort();
                break;
            case 49:
                // Only in non-strict mode: after the offset, all later reads go through a
                // SizedInputStream of 512 over the previous source.
                if (!this.strict) {
                    this.dataOffset = input.readInt();
                    this.source = new SizedInputStream(this.source, 512);
                    this.input = new DataInputStream(this.source);
                }
                break;
            case 43:
                {
                    // The wrapped record is read into this same tag, and that call resets marked
                    // to false, so marked must be set after it returns; at end of stream the
                    // result is a '-' tag with marked set.
                    this.next();
                    this.tag.marked = true;
                    break;
                }
            case 50:
                // In strict mode, the rest of the stream is read through an InflateStream over the
                // current source; in non-strict mode only the offset is read.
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
                // Sets the pending flag that the next text-group record copies into its compressed
                // field.
                this.eof = true;
                break;
            case 73:
                this.tag.blockSize = this.input.readUnsignedShort();
                // Here format holds a value from the record, not the stream format byte, and the
                // same holds for records 74, 75 and 88.
                this.tag.format = this.input.readUnsignedShort();
                this.tag.intValue = this.input.readUnsignedShort();
                // The decoded text goes into the tag's own 512-char buffer, and textLength gives
                // how much of it is valid.
                this.tag.textLength = this.readString(this.tag.charBuffer);
                break;
            case 74:
                this.tag.blockSize = this.input.readUnsignedShort();
                this.tag.format = this.input.readUnsignedShort();
                break;
            case 75:
                this.tag.blockSize = this.input.readUnsignedShort();
                this.tag.format = this.input.readUnsignedShort();
                this.tag.shortB = (short)this.input.readUnsignedShort();
                break;
            case 80:
                this.tag.textLength = this.readString(this.tag.charBuffer);
                break;
            case 48:
                this.tag.level = this.input.readUnsignedByte();
                break;
            case 92:
                {
                    // Skip a length-prefixed block.
                    this.input.readUnsignedShort();
                    int skip = this.input.readUnsignedShort();
                    // skipBytes may skip fewer bytes than asked at end of stream, and this is
                    // turned into an IOException so the record is not left half read.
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
                this.tag.textLength = this.readString(this.tag.charBuffer);
                break;
            case 88:
                {
                    int first = this.input.readUnsignedByte();
                    int second = this.input.readUnsignedByte();
                    int third = this.input.readUnsignedShort();
                    this.tag.blockSize = first;
                    this.tag.format = second;
                    this.tag.intValue = third;
                    break;
                }
            case 79:
                {
                    this.tag.charValue = (char)this.input.readUnsignedShort();
                    // Two more shorts belong to this record and are read only to move past them.
                    this.input.readUnsignedShort();
                    this.input.readUnsignedShort();
                    break;
                }
            case 83:
                {
                    // Always exactly four bytes, and the same cache array is shared by every
                    // record 83, so a later one overwrites the bytes an earlier tag points to.
                    this.input.readFully(this.cache);
                    this.tag.bytes = this.cache;
                    break;
                }
            case 107:
                this.tag.charValue = (char)this.input.readUnsignedByte();
                this.tag.name = this.input.readUTF();
                break;
            // Only the unsigned byte value is kept, in shortB, the same field that records 64, 75
            // and 121 use.
            case 89:
                this.tag.shortB = (short)this.input.readUnsignedByte();
                break;
        }
        return this.tag;
    }

    /**
     * Casting to the type parameter lets a checked exception such as IOException be thrown from
     * code that does not declare it; the return type only lets callers write throw at the call
     * site.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
