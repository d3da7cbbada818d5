/*
 * Decodes raw DEFLATE data from a source stream into bytes, or, in a second mode, passes bytes
 * straight through while counting them. In inflate mode, reading pulls block headers and Huffman
 * codes bit by bit. Literals and back-references are decoded into a 32 KB circular window, and
 * each call hands out the slice newly written to it. In pass-through mode, bytes come in 512-byte
 * chunks or direct reads, are added to this stream's and the global counters, and may be copied to
 * the sink's raw response. The constructor used fixes the mode, and several fields mean different
 * things in each mode.
 */
package app.browser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// DEFLATE decompressor with bit-level reading and Huffman tree decoding, or a counting pass-through stream
public final class InflateStream extends InputStream {

    private InputStream source;

    // States: 0=stored, 1=fixed Huffman, 2=dynamic Huffman, 3=stored data, 4/5=compressed, 6=new header
    private int blockState;

    // 32KB sliding window for LZ77 backward references
    private byte[] window;
    /**
     * Next window index to write; it wraps to 0 only at the start of a read, once the window has
     * filled to 32768.
     */
    private int windowPos;
    /**
     * Read index for a back-reference; it wraps at 32768 so a distance can reach bytes written
     * before windowPos last wrapped.
     */
    private int copyPos;
    /**
     * Index at which the current read stops writing; every write loop compares windowPos with it
     * after each byte, so windowPos never passes it.
     */
    private int windowEnd;
    /**
     * Bytes still owed by the current back-reference or stored block, so a read that stops
     * mid-copy resumes it next time; copyWindow leaves it at -1 when done, which the > 0 checks
     * treat as nothing pending.
     */
    private int pendingCopy;

    // Inflate mode: bit buffer from source; pass-through mode: buffer position and count
    private int bitBuffer;
    private int bitCount;

    // Pass-through mode: bytes read so far; inflate mode: final block flag
    public int totalBytes;
    private int mode;   // 0=inflate (Huffman), 1=pass-through (byte copy)
    /**
     * Trees are pairs of shorts: entries n and n+1 are the 0 and 1 branches of a node, so 574
     * entries hold the 287 internal nodes of a 288-symbol code and 62 hold the 31 nodes of a
     * 32-symbol code.
     */
    private short[] literalTree;
    private short[] distanceTree;
    private byte[] codeLengths;
    /**
     * One byte for single reads in inflate mode, 512 bytes of look-ahead in pass-through mode.
     */
    private byte[] readBuffer;
    private boolean trackBytes;

    private PageWriter sink;
    private boolean fromNetwork;

    // Inflating constructor; also fills the shared length and distance base tables
    public InflateStream(InputStream src) {
        // State 6 makes the first read start with a block header; no zlib or gzip header is read,
        // so the source must begin with a raw DEFLATE block.
        this.blockState = 6;
        this.window = new byte[32768];
        this.totalBytes = 0;
        this.bitCount = 0;
        this.codeLengths = new byte[288];
        this.readBuffer = new byte[1];
        this.source = src;
        int[] distances = new int[30];
        // These tables are global and are rewritten with the same values by every inflating
        // constructor.
        Globals.distanceBase = distances;
        distances[0] = 1;
        Globals.distanceBase[1] = 2;
        for (int code = 1; code < 29; code++) {
            // Codes pair up, with a step of 2^((code-1)>>1): code 1 gives 1+1+1=3 and code 4 gives
            // 4+2+1=7, so the table runs 1,2,3,4,5,7,9,13 and so on up to 24577.
            Globals.distanceBase[code + 1] = (1 << (code >> 1)) + (1 << (code - 1 >> 1)) + 1;
        }
        int[] lengths = new int[29];
        Globals.lengthBase = lengths;
        int length = 3;
        for (int code = 0; code < 28; code++) {
            Globals.lengthBase[code] = length;
            // Codes 0-7 step by 1 (lengths 3 to 10); from code 8 the step is 2^((code-4)>>2), so
            // code 8 is 11 and code 12 is 19, matching the extra bits decodeBlock reads.
            length += code >= 8 ? 1 << (code - 4 >> 2) : 1;
        }
        // Code 28 is fixed at 258 and takes no extra bits, so it does not follow the pattern.
        Globals.lengthBase[28] = 258;
        this.literalTree = new short[574];
        this.distanceTree = new short[62];
    }

    // Pass-through constructor with byte counting and optional copying to the sink
    public InflateStream(PageWriter writer, InputStream src, boolean trackBytes, boolean fromNetwork) {
        this.mode = 1;
        this.bitCount = 0;
        this.readBuffer = new byte[512];
        this.source = src;
        this.totalBytes = 0;
        this.sink = writer;
        this.trackBytes = trackBytes;
        this.fromNetwork = fromNetwork;
    }

    // Read n raw bits from source
    private final int readBits(int n) throws IOException {
        // Bits come least significant first, both from each byte and into the result. Reading 3
        // bits from byte 0b101101 gives 0b101 and leaves 0b101 buffered.
        int result = 0;
        for (int i = 0; i < n; ++i) {
            // The buffer is refilled only when empty, so bits left by an earlier call or by
            // decodeSymbol are used first; the source ending mid-field throws EOFException.
            if (this.bitCount == 0) {
                this.bitBuffer = this.source.read();
                if (this.bitBuffer < 0) {
                    throw new EOFException();
                }
                this.bitCount = 8;
            }
            result |= (this.bitBuffer & 1) << i;
            this.bitBuffer >>= 1;
            --this.bitCount;
        }
        return result;
    }

    // Build Huffman decode tree from code lengths
    // Bit 15 (0x8000) = leaf flag, lower 12 bits = symbol
    private static final void buildTree(byte[] codeLens, int maxSymbol, short[] tree) {
        for (int i = 0; i < tree.length; ++i) {
            tree[i] = 0;
        }
        // Entries 0 and 1 are the root's branches, so free pairs start at 2.
        short nextFree = 2;
        int code = 0;
        // Canonical assignment: codes increase in symbol order within a length, and the shift
        // after each length gives the next length's first code, so lengths 1,2,2 for symbols A,B,C
        // give 0, 10, 11.
        for (int bitLen = 1; bitLen <= 16; ++bitLen) {
            for (int sym = 0; sym <= maxSymbol; ++sym) {
                if (codeLens[sym] != bitLen) continue;
                int node = 0;
                int bit = bitLen;
                // The walk starts at the code's most significant bit, which is the first bit
                // decodeSymbol reads; a 1 bit selects the odd entry of the node's pair.
                while (--bit >= 0) {
                    if ((code & (1 << bit)) != 0) {
                        node++;
                    }
                    // The last bit selects the slot that receives the leaf, so no child pair is
                    // made for it.
                    if (bit == 0) break;
                    if (tree[node] == 0) {
                        // If the code set needs more nodes than the array holds, the build stops
                        // and the remaining symbols get no leaf.
                        if (nextFree + 2 > tree.length) return;
                        tree[node] = nextFree;
                        node = nextFree;
                        nextFree = (short) (nextFree + 2);
                        continue;
                    }
                    // A negative entry is a leaf, meaning a shorter code already ends here, so the
                    // build stops.
                    if (tree[node] < 0) return;
                    node = tree[node];
                }
                // Bit 15 makes the short negative, which is what ends the walk in decodeSymbol.
                tree[node] = (short) (0x8000 | sym);
                ++code;
            }
            code <<= 1;
        }
    }

    // Decode next symbol from a Huffman tree by walking bit-by-bit
    private int decodeSymbol(short[] tree) throws IOException {
        short node = 0;
        while (node >= 0) {
            if (this.bitCount == 0) {
                this.bitBuffer = this.source.read();
                if (this.bitBuffer < 0) {
                    throw new EOFException();
                }
                this.bitCount = 8;
            }
            // The next input bit picks the 0 or 1 branch of the current pair.
            node = tree[node + (this.bitBuffer & 1)];
            this.bitBuffer >>= 1;
            --this.bitCount;
        }
        return node & 0xFFF;
    }

    // Read dynamic Huffman code lengths with run-length encoding
    private byte[] readCodeLengths(short[] decodeTree, int count) throws IOException {
        byte[] result = new byte[count];
        int i = 0;
        while (i < count) {
            int sym;
            if ((sym = this.decodeSymbol(decodeTree)) < 16) {
                result[i++] = (byte) sym;
                continue;
            }
            // Symbols 16-18: run-length repeat codes
            int repeats = this.readBits(sym != 18 ? sym - 14 : 7) + 3;
            if (sym == 18) {
                repeats += 8;
            }
            // A run past the requested count, or a 16 with no previous length to copy, is rejected
            // as corrupt.
            if (i + repeats > count || (sym == 16 && i == 0)) {
                throw new IOException();
            }
            byte repeatVal = (byte) (sym <= 16 ? result[i - 1] : 0);
            while (repeats-- > 0) {
                result[i++] = repeatVal;
            }
        }
        return result;
    }

    // Copy from window history into output window, returns true if output is full
    private boolean copyWindow() {
        // Bytes are copied one at a time, so a reference shorter than its length repeats bytes it
        // has just written: distance 1, length 4 after 'a' gives 'aaaa'.
        while (this.pendingCopy-- > 0) {
            this.window[this.windowPos++] = this.window[this.copyPos++];
            if (this.copyPos == 32768) {
                this.copyPos = 0;
            }
            if (this.windowEnd != this.windowPos) continue;
            return true;
        }
        return false;
    }

    // Decode next block of data; returns true when output buffer is full
    private boolean decodeBlock() throws IOException {
        // A back-reference cut short by the previous read is finished before any new symbol is
        // decoded.
        if (this.pendingCopy > 0 && this.copyWindow()) {
            return true;
        }
        int sym;
        // Symbol 256 ends the block and returns false, so the caller reads the next header.
        while ((sym = this.decodeSymbol(this.literalTree)) != 256) {
            if (sym > 256) {
                // Symbols 257-285: length + distance back-reference
                sym -= 257;
                if (sym >= 29) {
                    throw new IOException();
                }
                // Symbol 265 gives index 8: base 11 plus 1 extra bit, so a length of 11 or 12.
                this.pendingCopy = Globals.lengthBase[sym];
                if (sym > 7 && sym != 28) {
                    this.pendingCopy += this.readBits(sym - 4 >> 2);
                }
                int distSym = this.decodeSymbol(this.distanceTree);
                if (distSym >= 30) {
                    throw new IOException();
                }
                int dist = Globals.distanceBase[distSym];
                // Distance codes 0-3 take no extra bits; code 5 is base 7 plus 1 bit, giving 7 or
                // 8.
                if (distSym > 3) {
                    dist += this.readBits(distSym - 2 >> 1);
                }
                // Calculate source position with wrap-around
                this.copyPos = this.windowPos - dist;
                if (this.copyPos < 0) {
                    this.copyPos += 32768;
                }
                if (this.copyWindow()) {
                    return true;
                }
            } else {
                this.window[this.windowPos++] = (byte) sym;
            }
            if (this.windowEnd != this.windowPos) continue;
            return true;
        }
        return false;
    }

    // Read single byte
    public final int read() throws IOException {
        if (this.mode != 1) {
            // Inflate mode goes through the array read, which returns -1 at end of data.
            return this.read(this.readBuffer, 0, 1) < 0 ? -1 : this.readBuffer[0] & 0xFF;
        }
        // Pass-through mode: buffer 512 bytes at a time
        if (this.bitCount < 1) {
            this.bitBuffer = 0;
            this.bitCount = this.source.read(this.readBuffer, 0, 512);
            if (this.bitCount > 0) {
                this.totalBytes += this.bitCount;
                if (this.trackBytes && this.fromNetwork) {
                    Globals.receivedBytes += this.bitCount;
                    Globals.totalBytes += this.bitCount;
                }
                // Raw bytes are copied only with a sink that has a rawResponse, either flag set,
                // and trackBytes on.
                if (this.sink != null && this.sink.rawResponse != null && (AppController.keepResponses || Globals.logEnabled) && this.trackBytes) {
                    for (int i = 0; i < this.bitCount; ++i) {
                        this.sink.rawResponse.write(this.readBuffer[i]);
                    }
                }
            }
            // On end of source bitCount stays negative, so the next call asks the source again.
            if (this.bitCount < 0) {
                return -1;
            }
        }
        --this.bitCount;
        return this.readBuffer[this.bitBuffer++] & 0xFF;
    }

    // Read multiple bytes
    public final int read(byte[] dest, int offset, int length) throws IOException {
        if (this.mode != 1) {
            // Inflate mode: decompress into sliding window, return available bytes
            InflateStream self = this;
            // A full window wraps to 0 only here, between reads, so the returned slice from start
            // to windowPos is always contiguous.
            if (self.windowPos == 32768) {
                self.windowPos = 0;
            }
            int start = self.windowPos;
            int bufferSpace = 32768 - self.windowPos;
            // A call produces at most the space left before the window's end, so it can return
            // fewer bytes than asked even when more data follows.
            int toRead = length < bufferSpace ? length : bufferSpace;
            for (self.windowEnd = self.windowPos + toRead; self.windowEnd != self.windowPos; ) {
                switch (self.blockState) {
                    case 0: {
                        // Dropping leftover bits aligns to the byte where a stored block's 16-bit
                        // length starts; the next 2 bytes, its complement, are skipped.
                        self.bitCount = 0;
                        self.pendingCopy = self.readBits(16);
                        self.source.skip(2L);
                        self.blockState = 3;
                        break;
                    }
                    case 1: {
                        int idx;
                        // Fixed Huffman tree
                        for (idx = 0; idx < 144; ++idx) {
                            self.codeLengths[idx] = 8;
                        }
                        while (idx < 256) {
                            self.codeLengths[idx] = 9;
                            ++idx;
                        }
                        while (idx < 280) {
                            self.codeLengths[idx] = 7;
                            ++idx;
                        }
                        while (idx < 288) {
                            self.codeLengths[idx] = 8;
                            ++idx;
                        }
                        InflateStream.buildTree(self.codeLengths, 287, self.literalTree);
                        for (idx = 0; idx < 32; ++idx) {
                            self.codeLengths[idx] = 5;
                        }
                        InflateStream.buildTree(self.codeLengths, 31, self.distanceTree);
                        // Fixed trees are rebuilt for each fixed block because a dynamic block may
                        // have overwritten them.
                        this.blockState = 4;
                        continue;
                    }
                    case 2: {
                        // Dynamic Huffman tree
                        int hlit = self.readBits(5) + 257;
                        int hdist = self.readBits(5) + 1;
                        int hclen = self.readBits(4) + 4;
                        for (int i = 0; i < 19; ++i) {
                            int order;
                            // The 19 precode lengths arrive in the order
                            // 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15; past index 3, even i
                            // count up from 8 and odd i count down from 7.
                            if (i < 3) {
                                order = i + 16;
                            } else if (i == 3) {
                                order = 0;
                            } else if ((i & 1) == 1) {
                                order = 7 - (i - 5 >> 1);
                            } else {
                                order = 8 + (i - 4 >> 1);
                            }
                            // Lengths beyond hclen are not sent and count as zero.
                            self.codeLengths[order] = i >= hclen ? 0 : (byte) self.readBits(3);
                        }
                        // 36 entries hold the 18 internal nodes of a 19-symbol code.
                        short[] precodeTree = new short[36];
                        InflateStream.buildTree(self.codeLengths, 18, precodeTree);
                        // A repeat may run on from the literal lengths into the distance lengths.
                        byte[] lengths = self.readCodeLengths(precodeTree, hlit + hdist);
                        InflateStream.buildTree(lengths, hlit - 1, self.literalTree);
                        // The distance lengths move to the front so buildTree can index them from
                        // symbol 0.
                        System.arraycopy(lengths, hlit, lengths, 0, hdist);
                        InflateStream.buildTree(lengths, hdist - 1, self.distanceTree);
                        // With no break, decoding starts at once with the new trees.
                        self.blockState = 5;
                    }
                    case 4:
                    case 5: {
                        // True means the requested slice is full, which ends the loop; false means
                        // end of block and falls through to the header step.
                        if (self.decodeBlock()) continue;
                    }
                    default: {
                        // Read the next block header unless the final block was reached, which ends
                        // the data: the read returns what it has.
                        if (self.totalBytes != 1) {
                            // BFINAL goes into totalBytes and the 2-bit block type into
                            // blockState.
                            self.totalBytes = self.readBits(1);
                            self.blockState = self.readBits(2);
                        } else {
                            self.blockState = 6;
                            // Setting windowEnd to windowPos ends the loop, and every later read
                            // lands here again and returns -1.
                            self.windowEnd = self.windowPos;
                        }
                        continue;
                    }
                    case 3:
                        break;
                }
                // Stored block: copy raw bytes
                while (self.pendingCopy > 0) {
                    --self.pendingCopy;
                    int b = self.source.read();
                    if (b < 0) {
                        throw new EOFException();
                    }
                    self.window[self.windowPos++] = (byte) b;
                    if (self.windowEnd != self.windowPos) continue;
                    break;
                }
                // After a stored block the next block header follows, or the end of the last block.
                if (self.pendingCopy == 0) self.blockState = 6;
            }
            toRead = self.windowPos - start;
            // Zero bytes for a nonzero request means the data has ended.
            if (toRead == 0 && length > 0) {
                return -1;
            }
            System.arraycopy(self.window, start, dest, offset, toRead);
            return toRead;
        }
        // Pass-through mode: direct byte copy from buffer/source
        byte[] dest2 = dest;
        InflateStream self = this;
        int totalRead = 0;
        // Bytes buffered by single-byte reads go out first, so mixing both read methods keeps the
        // order.
        if (self.bitCount > 0) {
            int toCopy = Globals.min(self.bitCount, length);
            System.arraycopy(self.readBuffer, self.bitBuffer, dest2, offset, toCopy);
            self.bitCount -= toCopy;
            self.bitBuffer += toCopy;
            offset += toCopy;
            length -= toCopy;
            totalRead = toCopy;
        }
        // Unlike a single read of the source, this keeps reading until the request is filled or
        // the source ends; at the end it returns the partial count, or -1 if nothing was copied.
        while (length > 0) {
            int bytesRead;
            if ((bytesRead = self.source.read(dest2, offset, length)) < 0) {
                return totalRead == 0 ? -1 : totalRead;
            }
            self.totalBytes += bytesRead;
            if (self.trackBytes && self.fromNetwork) {
                Globals.receivedBytes += bytesRead;
                Globals.totalBytes += bytesRead;
            }
            if (self.sink != null && self.sink.rawResponse != null && (AppController.keepResponses || Globals.logEnabled) && self.trackBytes) {
                for (int i = offset; i < offset + bytesRead; ++i) {
                    self.sink.rawResponse.write(dest2[i]);
                }
            }
            totalRead += bytesRead;
            offset += bytesRead;
            length -= bytesRead;
        }
        return totalRead;
    }

    public final boolean markSupported() {
        // Both modes answer false, so mark and reset are not offered.
        return this.mode != 1 ? false : false;
    }

    public final void close() throws IOException {
        this.source.close();
    }
}
