package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.StreamConnection;

/**
 * Builds pages through the write helpers. Each builder returns finishPage() when it shows a form,
 * or null once a submitted form has been handled.
 */
public final class PageWriter extends OutputStream implements Runnable {

    public static boolean debugMode;
    public static boolean verbose2;

    private AppController session;
    public BrowserPage session2;

    private short anchorIndex;

    public String text;

    public boolean changed;
    public boolean connected2;
    public boolean active;
    public boolean loaded;

    public int phase;

    public int cursor;

    public int[] breaks;

    public int bytesRead;
    public int bytesWritten;

    public boolean ready2;

    private ByteArrayOutputStream buffer2;

    private static DataInputStream input;
    private InputStream input2;
    private StreamConnection connection;
    boolean cancelled;
    private DataOutputStream output;

    private InflateStream cacheEntry;

    private short lastKey;

    private int[] bufferInts;

    private int cursorX;

    public static boolean pending;
    public static int cacheKey;

    public static String defaultUrl;

    public static String[] cachedNames;

    public short[] anchorIds;

    public int[] buffer4;

    private long startTime;

    public boolean focused;
    public boolean dirty;
    public SoftButton activePanel;
    public SoftButton commandRight;

    private FormField currentItem;

    /**
     * Handles both halves of the profile form. A non-null getPath() means the form was submitted,
     * so its fields are validated and stored. Otherwise the form is drawn, prefilled from profile;
     * a null profile gives all 14 fields blank or defaulted.
     */
    private TagReader buildConfigForm(String[] profile, int index) {
        this.phase = 2;
        Main.$initclass();
        activePanel = Main.saveButton;
        Main.$initclass();
        this.commandRight = Main.backButton;
        this.dirty = true;

        String path;
        if((path = getPath()) != null) {
            String[] settings = new String[14];

            settings[0] = Main.nonNull(Main.decode(getQueryParam(path, "n"), true, false));
            settings[1] = Main.nonNull(Main.decode(getQueryParam(path, "h"), true, false));
            // Name (n) and host (h) are required. If either is empty, the previous page is shown
            // again with a notice, and nothing is stored.
            if(settings[0]==null||settings[1]==null||settings[0].length()==0||settings[1].length()==0)
            {
                session.showPage(false, this.session2);
                session.showNotice("notice", Main.getString(504), Main.getString(9), 2500);
            }
            else
            {
            settings[2] = Main.nonNull(Main.decode(getQueryParam(path, "p"), true, false));
            settings[3] = Main.nonNull(Main.decode(getQueryParam(path, "u"), true, false));
            settings[4] = Main.nonNull(Main.decode(getQueryParam(path, "w"), true, false));
            settings[5] = Main.nonNull(Main.decode(getQueryParam(path, "a"), true, false));
            settings[6] = hasQueryParam(path, "A")?"1":"0";
            settings[7] = Main.nonNull(Main.decode(getQueryParam(path, "s"), true, false)); // name
            settings[8] = Main.nonNull(Main.decode(getQueryParam(path, "r"), true, false)); // email
            settings[9] = hasQueryParam(path, "N")?"1":"0";
            settings[10] = Main.nonNull(Main.decode(getQueryParam(path, "t"), true, false));
            settings[11] = Main.nonNull(Main.decode(getQueryParam(path, "f"), true, false));
            // The folder is made to start with '/', so "docs" becomes "/docs"; an empty folder
            // stays empty.
            if(settings[11].length()>0)
                if(settings[11].charAt(0)!='/')
                    settings[11]='/'+settings[11];
            settings[12] = Main.nonNull(Main.decode(getQueryParam(path, "l"), true, false));
            // settings[13] holds two flag characters, C first and then P. C on and P off gives
            // "10". The form reads them back in that order at charAt(1) and startsWith("1").
            settings[13] = hasQueryParam(path, "C")?"1":"0";
            settings[13] += hasQueryParam(path, "P")?"1":"0";

            // A pending request takes the settings without saving them. It returns early, so
            // defaultUrl and cachedNames are not cleared on this path.
            if(pending)
            {
                pending=false;
                cachedNames=settings;

                if(settings[12].length()>0)
                {
                    Main.prepare();
                    Main.$initclass();
                    Main.navigator.open(Main.toUrl(settings[12]));
                }
                Main.setState(20);
                return null;
            }
            else
            {
            Main.$initclass();
            // cacheKey, set when the form was drawn, picks the slot to overwrite. A value of -1 or
            // one past the end appends a new profile instead.
            if(cacheKey!=-1&&cacheKey<Main.profiles.size())Main.setProfile(Main.profiles,settings,cacheKey);
            else Main.profiles.addElement(settings);
            Main.$initclass();
            Main.profilesChanged=true;

            Main.saveProfiles();
            Main.$initclass();
            Main.screen.command(61446);
            }
            }
            // Reached after a rejected submit and after a save, so these one-shot values never
            // outlive one submission.
            defaultUrl = null;
            cachedNames = null;
            return null;
        }
        if(profile==null) profile = new String[14];

        shouldWrap(9, 61448);
        // Kept until submit, which has no other way to learn which profile was being edited.
        cacheKey = index;
        writeLabeledSection(Main.getString(9), null);
        writeLabel(Main.getString(496), 0);
        writeOp(4, "n", Main.nonNull(profile[0]));
        writeByte(66);
        writeLabel(Main.getString(497), 0);
        writeOp(3, "h", Main.nonNull(profile[1]));
        writeByte(66);
        writeLabel(Main.getString(498), 0);
        // An unset port shows as "21".
        writeOp(1, "p", profile[2]!=null?profile[2]:"21");
        writeByte(66);
        writeLabel(Main.getString(499), 0);
        writeOp(4, "u", Main.nonNull(profile[3]));
        writeByte(66);
        writeLabel(Main.getString(500), 0);
        writeByte(112);
        writeUtf("w");
        writeUtf(Main.nonNull(profile[4]));
        writeByte(66);
        writeLabel(Main.getString(501), 0);
        writeOp(4, "a", Main.nonNull(profile[5]));
        writeByte(66);
        writeCheckbox("A", 502, profile[6]!=null?profile[6].equals("1"):false);
        writeByte(66);
        writeLabel(Main.getString(499), 0);
        writeOp(4, "s", profile[7]!=null?profile[7]:"anonymous");
        writeByte(66);
        writeLabel(Main.getString(500), 0);
        writeOp(4, "r", profile[8]!=null?profile[8]:"anonymous@host.domain");
        writeShortValue();
        writeLabel(Main.getString(508), 0);
        writeOp(4, "f", Main.nonNull(profile[11]));
        writeByte(66);
        writeLabeledSection(Main.getString(509), Main.getLiteral(17461));
        // A non-empty defaultUrl takes precedence over the stored start URL.
        writeOp(4,"l",defaultUrl!=null&&defaultUrl.length()>0?defaultUrl:Main.nonNull(profile[12]));
        writeByte(66);
        writeShortValue();

        writeCheckbox("P", 561, profile[13]!=null&&profile[13].length()>1?profile[13].charAt(1)=='1':false);
        writeShortValue();

        writeCheckbox("N", 503, profile[9]!=null?profile[9].equals("1"):false);
        writeByte(66);
        writeLabel(new StringBuffer().append(Main.getString(190)).append("[").append(Main.getString(192)).append("]").toString(), 0);
        writeOp(1, "t", profile[10]!=null?profile[10]:"90");
        writeShortValue();
        // With no stored flags, C starts checked.
        writeCheckbox("C", 518, profile[13]!=null?profile[13].startsWith("1"):true);
        return finishPage();

    }


    /**
     * Writes "name: " in style 1, then the value, then the 66 that writeText also emits at each
     * newline.
     */
    private void writeLabeled(String name, String value) {
    	writeLabel(new StringBuffer().append(name).append(": ").toString(), 1);
    	writeLabel(value, 0);
    	writeByte(66);
    }

    private void writeFooter() {
    	writeByte(86);
    	writeLabeledSection(Main.getString(71), null);
        Main.$initclass();
        // Compact mode leaves out this one label.
        if(!Main.compactMode) {
    		writeLabel(Main.getString(57), 0);
        }
    	writeByte(86);
    	writeEntry(Main.getLiteral(80), Main.getString(103));
    	writeByte(86);
    	writeLabeledSection(Main.getString(72), null);
    	writeLabel(new StringBuffer().append(Main.getString(73)).append(" ").append(Main.getString(74)).toString(), 0);
    	writeByte(86);
    	writeLabel(Main.getString(58), 0);
    	writeByte(86);
    	Main.$initclass();
    	writeLabel(Main.format(70, Main.info), 0);
    }

    /**
     * Shows the replace form or applies a submitted one. The shared replace button is created once
     * and reused.
     */
    private TagReader replaceAll() {
        this.phase = 2;
        AppController.$initclass();

        SoftButton replPanel = AppController.replaceButton;
        if(replPanel == null) {
            AppController.$initclass();
            AppController.replaceButton = replPanel = new SoftButton(Main.getString(158), 1, 1);
        }
        this.activePanel = replPanel;
        Main.$initclass();
        this.commandRight = Main.backButton;

        String path;
        if((path = getPath()) != null) {
            // S is the search text and R the replacement. The r flag asks for replace-all; without
            // it the form only finds.
            session2.titleText = Main.decode(getQueryParam(path, "S"), false, false);
            boolean regexEnabled = hasQueryParam(path, "r");
            session2.statusText = Main.decode(getQueryParam(path, "R"), false, false);
            session2.matchCase = hasQueryParam(path, "C");
            session2.fromStart = getQueryParam(path, "O").equals("s");
            // Replacing needs a non-empty search text, a non-null replacement and a non-empty
            // buffer. An empty replacement just deletes each match.
            if(regexEnabled && session2.titleText != null && session2.titleText.length() > 0 && session2.statusText != null && session2.textBuffer != null && session2.textBuffer.length > 0) {
                int matchCount = 0;
                StringBuffer textSb = new StringBuffer().append(session2.textBuffer);
                // Starts at 0 or at searchStart, which was captured when the form was drawn.
                for(int pos = session2.fromStart ? 0 : session2.searchStart; pos < textSb.length(); ++pos) {
                    if(Main.charsMatch(session2.titleText.charAt(0), textSb.charAt(pos), session2.matchCase)) {
                        boolean allMatch = true;
                        for(int j =0; j < session2.titleText.length() && pos+j < textSb.length(); ++j) {
                            if(!Main.charsMatch(session2.titleText.charAt(j), textSb.charAt(pos+j), session2.matchCase)) {
                                allMatch = false;
                                break;
                            }
                        }
                        if(allMatch) {
                            textSb.delete(pos, pos+session2.titleText.length());
                            if(session2.statusText.length() > 0)
                                textSb.insert(pos, session2.statusText);
                            // Moves pos past the inserted text, so a replacement that contains the
                            // search text is never matched again.
                            pos += session2.statusText.length();
                            ++matchCount;
                        }
                    }
                }
                // textBuffer becomes a new array of exactly the edited length.
                session2.textBuffer = null;
                session2.textBuffer = new char[textSb.length()];
                textSb.getChars(0, textSb.length(), session2.textBuffer, 0);
                if(matchCount > 0) {
                    session2.modified = true;
                    session.showNotice((String)null, new StringBuffer().append(Main.getString(532)).append(matchCount).toString(), (String)null, 0);
                }
            }
            session2.matchPos = session2.searchStart;
            session.handleEvent(30323);

            if((!regexEnabled && session2.titleText.length() > 0 && session2.currentPage.find(session2.titleText, session2.fromStart? 0 : session2.searchStart, session2.matchCase, session2.searchMode))) {
                session2.matchPos = 0;
            }

            if(session2.matchPos > 0)
                session2.currentPage.view.scrollTo(session2.currentPage.lineIndexOf(session2.matchPos));
            // matchPos is cleared after any scroll, so it never carries over to the next search.
            session2.matchPos = 0;
            return null;
        }
        shouldWrap(158, 53251);
        writeLabeledSection(Main.getString(158), null);
        writeOp(0, "S", session2.titleText);
        writeCheckbox("r", 530, false);
        writeOp(0, "R", session2.statusText);
        writeByte(66);
        writeCheckbox("C", 316, session2.matchCase);
        writeLabeledSection(Main.getString(317), null);
        writeOption("O", "c", 318, !session2.fromStart);
        writeOption("O", "s", 319, session2.fromStart);
        // Records where the user was when the form opened: the focused item, or the caret if no
        // item is focused.
        session2.searchStart = session2.focusedItemIndex >= 0 ? session2.focusedItemIndex : session2.currentPage.caret;
    return finishPage();

    }

    /**
     * Returns null when there is no text. Otherwise it builds the header into a fresh buffer, then
     * the text between two pagination blocks.
     */
    private TagReader writeHeader(short flags) throws IOException {
        if(session2.textBuffer == null)
            return null;
        int unpackedSize;
        if((unpackedSize = session2.textBuffer.length) < 0)
            return null;
        this.phase = 2;
        this.focused = false;
        Main.$initclass();
        this.activePanel = Main.menuButton;
        AppController.$initclass();
        this.commandRight = AppController.closeButton;
        // The capacity leaves one sixth extra; 600 chars give 700 bytes.
        this.buffer2 = new ByteArrayOutputStream(unpackedSize + unpackedSize / 6);
        this.output = new DataOutputStream(this.buffer2);
        // write(int) keeps only the low eight bits, so this emits 280 - 256 = 24.
        this.output.write(280);
        this.output.write(51);
        // Header fields follow in a fixed order: write adds one byte, writeShort two, writeInt
        // four.
        this.output.writeInt(unpackedSize);
        this.output.writeInt(unpackedSize + unpackedSize / 6);
        this.output.writeShort(0);
        this.output.writeShort((short)5);
        this.output.writeShort(0);
        this.output.writeShort(0);
        this.output.writeShort(0);
        this.output.writeInt(0);
        this.output.writeShort(2000);
        this.output.writeShort(1);
        this.output.writeShort(1);
        this.output.writeShort(0);
        this.output.writeShort(2);
        this.output.writeShort(0);
        this.output.write(0);
        this.output.writeShort(0);
        this.output.writeShort(0);
        this.output.writeShort(0);
        String title;
        // A non-empty pendingUrl wins over the title taken from the current URL.
        if(session2.pendingUrl != null && session2.pendingUrl.length() > 0) {
            title = session2.pendingUrl;
        } else {
            Main.$initclass();
            title = StringUtils.titleOf(Main.current.getUrl());
        }
        writeTitle(title);

        // The flag puts the separator after the links at the top and before them at the bottom.
        writePagination(true, (short)2);
        Main.$initclass();
        writeConstantRef(Main.colors[52]);
        writeConstantRef(18858);
        this.output.write(89);
        this.output.writeByte(0);
        Main.$initclass();
        writeIndex(Main.colors[53]);
        writeText(session2.textBuffer);
        writeByte(66);
        writeIndex(16777215);
        writePagination(false, (short)2);
    return finishPage();
    }

    /**
     * Always five bytes: 83, a zero, the 16-bit form of i from toColor16, and a zero.
     */
    private void writeConstantRef(int i) throws IOException {
        this.output.write(83);
        this.output.writeByte(0);
        this.output.writeShort(Main.toColor16(i));
        this.output.writeByte(0);
    }

    private void writeText(char[] chars) throws IOException {
        if(chars == null)
            return;
        int len;
        if((len = chars.length) == 0)
            return;

        int i, j, k;
        boolean linkFound;
        for(int offset = 0; offset < len; offset = j) {
            // Scans at most 512 chars per pass.
            int chunkLen = offset + 512 > len? Main.clamp(len - offset) : 512;
            String chunk = new String(chars, offset, chunkLen);
            Object matched = null;
            String lower = Main.toLower(chunk);
            if((i = lower.indexOf("http://")) == -1)
                i = 0x7fffffff;
            i = Main.min(0x7fffffff, i);
            if((k = lower.indexOf("https://")) == -1)
                k = 0x7fffffff;
            i = Main.min(i, k);
            if((k = lower.indexOf("ftp://")) == -1)
                k = 0x7fffffff;
            i = Main.min(i, k);
            if((k = lower.indexOf("tel://")) == -1)
                k = 0x7fffffff;
            i = Main.min(i, k);
            if((k = lower.indexOf("file:///")) == -1)
                k = 0x7fffffff;
            linkFound = false;
            // A URL at the chunk start is scanned as a link. Otherwise the chunk is cut just
            // before it, so the next pass starts on it.
            if((i = Main.min(i, k)) == 0)
                linkFound = true;
            else if(i < chunkLen)
                chunkLen = i;
            i = offset;

            for(j = offset; j < offset + chunkLen; ++j) {
                if(chars[j] != 10 && !linkFound)
                    continue;
                if(linkFound) {
                    char c = chars[j];
                    // The link ends at the first char outside this set.
                    boolean isUrl = ('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || "$-_.+!*,~;/?:@&=#%".indexOf(c) != -1;
                    if(isUrl)
                        continue;
                }

                writeIntOp(i);
                String text = new String(chars, i, j - i);
                if(linkFound) {
                    writeEntryWithType(text, text, 1);
                    // the link ends here; the next chunk starts at this character
                    i = j;
                    break;
                } else {
                    writeLabel(text, 0);
                    writeByte(66);
                    // The newline itself is not part of the next piece.
                    i = j + 1;
                }
            }

            // Writes the text left after the last newline or at the chunk's end.
            if(j > i) {
                writeIntOp(i);
                String remaining = new String(chars, i, j - i);
                if(!linkFound) {
                    writeLabel(remaining, 0);
                } else {
                    writeEntryWithType(remaining, remaining, 1);
                }

                if(j < chars.length && (chars[j] == '\n' || chars[j] == '\r')) {
                    writeByte(66);
                }
            }
        }
    }

    private void writePagination(boolean flag, short flags) {
        Main.$initclass();
        // Rounds up; 25 items at a page size of 10 give 2 + 1 = 3 pages. Main.pageSize must be
        // non-zero, or the division throws.
        int totalPages = session2.itemCount / Main.pageSize + (Main.pageSize * (session2.itemCount / Main.pageSize) < session2.itemCount ? 1 : 0);
        if(totalPages > 1) {
            if(!flag)
                writeShortValue();

            // Mode 2 shows only "<<" and ">>" and requires historyEntries to be non-empty.
            if(session2.pagingMode == 2) {
                if(session2.pagingMode == 2) {
                    if(session2.pageOffset > 0)
                        writeEntryWithType(new StringBuffer(Main.getLiteral(29798)).append('\0').append("<<").toString(), "<<", 9);
                    if(session2.pageOffset + ((Integer)session2.historyEntries.lastElement()).intValue() < session2.itemCount)
                        writeEntryWithType(new StringBuffer(Main.getLiteral(29798)).append('\0').append(">>").toString(), ">>", 9);
                }
            } else {
                for(int i = 1; i <= totalPages; ++i) {
                    Main.$initclass();
                    // The page whose offset is the current one is shown as a plain label rather
                    // than a link.
                    if(Main.pageSize * (i - 1) != session2.pageOffset) {
                        writeEntryWithType(new StringBuffer(Main.getLiteral(29798)).append('\0').append(String.valueOf(i)).toString(), new StringBuffer().append(String.valueOf(i)).append('.').toString(), 9);
                    } else {
                        writeLabel(new StringBuffer(String.valueOf(i)).append('.').toString(), 2);
                    }
                }
            }

            if(flag)
                writeShortValue();
        }
    }

}
