package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.Image;

/**
 * Builds internal pages as one byte stream in buffer2 and hands each finished page out as a
 * TagReader. Every write helper assumes writeHeader has already created output for the current
 * page.
 */
public final class PageWriter extends OutputStream implements Runnable {

	public String browserUrl;
	public int cursorX;
	public int cursorY;
	public boolean started;
	public boolean active;
	public boolean scriptWaitLoop;
	public boolean closed;
	public boolean autoSubmit;
	public boolean working;
	public boolean loaded;
	public static boolean debugMode;
	private AppController session;
	public BrowserPage session2;
	private DataOutputStream output;
	public byte[] pageData;
	public int[] linkOffsets;
	private ByteArrayOutputStream buffer2;
	public TextStyle[] sprites;
	private int bytesRead;
	private int bytesWritten;
	private short tagCount;
	public int[] lineOffsets;
	public boolean hasError;
	public int clientLevel;
	public int fontSize;
	public boolean dirty;
	public boolean caseFold;
	public boolean compressed;
	public boolean enabled;
	public Menu activeMenu;
	public Menu backMenu;
	private int baseLine;
	private int mode;
	private byte encoding;
	private int offset;
	public int phase;
	public boolean evalPending;
	private int cachedImageCount;
	private boolean initialized;

	// Starts a new page buffer and writes the page header; -1 selects the default layout.
	private void writeHeader(int i) {
		try {
			String s;
			if ((s = getUrl()) == null)
				s = "";
			int j;
			j = BrowserCore.pageId(s);
			buffer2 = new ByteArrayOutputStream(6000);
			output = new DataOutputStream(buffer2);
			// write(int) keeps only the low eight bits, so 280 goes out as 24.
			output.write(280);
			output.write(51);
			output.writeInt(10000);
			output.writeInt(3000);
			if (i == -1) {
				output.writeShort(30);
				output.writeShort(0);
				output.writeShort(0);
				output.writeShort(20);
				output.writeShort(3000);
				output.writeInt(15000);
				output.writeShort(20);
			} else {
				int k = 30;
				int k2 = 180;
				boolean flag = false;
				// The checks chain through flag, so only the first matching source sets the size.
				// When none matches, k stays 30 and k2 stays 180.
				if (j == 98 || j == 97) {
					BrowserCore.$initclass();
					if (BrowserCore.bookmarks != null) {
						BrowserCore.$initclass();
						if (BrowserCore.bookmarks.entries != null) {
							BrowserCore.$initclass();
							k2 = k = BrowserCore.bookmarks.entries.size();
							flag = true;
						}
					}
				}
				if (!flag && j == 53265) {
					BrowserCore.$initclass();
					if (BrowserCore.history != null) {
						BrowserCore.$initclass();
						if (BrowserCore.history.entries != null) {
							BrowserCore.$initclass();
							k2 = k = BrowserCore.history.entries.size();
							flag = true;
						}
					}
				}
				if (!flag && j == 87) {
					BrowserCore.$initclass();
					if (BrowserCore.recentPages != null) {
						BrowserCore.$initclass();
						// The recent list only widens the layout once it has more than the default
						// 30 entries.
						if (BrowserCore.recentPages.size() > 30) {
							BrowserCore.$initclass();
							k2 = k = BrowserCore.recentPages.size();
							flag = true;
						}
					}
				}
				if (!flag && j == 53269) {
					int l;
					BrowserCore.$initclass();
					if (BrowserCore.useStoredCount) {
						BrowserCore.$initclass();
						l = BrowserCore.storedCount;
					} else {
						l = session.itemStore.items().size();
					}
					// Two slots per stored item plus 20: for example 5 items give 30. k2 gets the
					// same value, so the final short is 50 when i is 0.
					k2 = k = 20 + (l << 1);
					flag = true;
				}
				output.writeShort(k);
				output.writeShort(5);
				output.writeShort(20);
				output.writeShort(k);
				output.writeShort(3000);
				output.writeInt(15000);
				// A nonzero i is written as given; 0 derives the value from k2 plus 20.
				output.writeShort(i != 0 ? i : k2 + 20);
			}
			output.writeShort(1);
			output.writeShort(1);
			output.writeShort(0);
			output.writeShort(0);
			output.writeShort(0);
			int i2 = 0;
			boolean home = false;
			BrowserCore.$initclass();
			if (!BrowserCore.homeDisabled) {
				BrowserCore.$initclass();
				if (s.equals(BrowserCore.homeUrl)) {
					i2 = 2;
					BrowserCore.$initclass();
					if (BrowserCore.altHomeEncoding) {
						encoding = 1;
					}
					home = true;
				}
			}
			// The home-page match takes priority; these page ids get 1 only when it did not apply.
			if (!home && (j == 29518 || j == 29810 || j == 25392 || j == 25393)) {
				i2 = 1;
			}
			// encoding is a field and is only set here on the home page, so other pages carry
			// whatever value it already held.
			output.write(encoding);
			output.writeShort(0);
			output.writeShort(i2);
			output.writeShort(0);
		} catch (Throwable throwable) {
			// Stream errors go through rethrow$, so this method needs no throws clause.
			throw rethrow$(throwable);
		}
	}

	private void writeLabel(String s, int i) {
		try {
			output.write(89);
			// Only the low eight bits of i + offset are written.
			output.write(i + offset);
			output.write(84);
			// A null label is written as the text "null".
			if (s == null)
				s = "null";
			output.writeUTF(s);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeIndex(int i) {
		try {
			output.write(68);
			output.writeShort(BrowserCore.packColor(i));
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	/**
	 * Unlike the other helpers, this one passes IOException to the caller.
	 */
	private void writeIntOp(int i) throws IOException {
		output.write(12);
		output.writeInt(i);
	}

	// Known images are referenced by index; new ones are cached on the page or sent inline.
	private void addImage(String s, byte abyte0[], boolean flag) {
		if (!flag && s != null && (session2.pageCache == null || !session2.pageCache.containsKey(s))) {
			// An uncached name without bytes gets a placeholder icon: 17 if the name resolves to
			// 17, otherwise 11.
			if (abyte0 == null || abyte0.length == 0) {
				writeSprite(BrowserCore.iconIndex(s, -1) != 17 ? 11 : 17, 12, 12, 0, 32666);
				return;
			}
			if (session2.pageCache != null)
				session2.pageCache.put(s, Image.createImage(abyte0, 0, abyte0.length));
		}
		// At most 100 images per page go through the page cache, so imageNames must hold at least
		// that many slots. After that, images fall back to built-in icons or inline data.
		if (!flag && session2.pageCache != null && cachedImageCount < 100) {
			session2.imageNames[cachedImageCount] = s;
			writeSprite(cachedImageCount, 12, 12, 0, 32766);
			cachedImageCount++;
			return;
		}
		int i;
		if ((i = BrowserCore.iconIndex(s, -1)) != -1) {
			writeSprite(i, 12, 12, 0, 32666);
			return;
		} else {
			writeImageData(abyte0, 12, 12, 0);
			return;
		}
	}

	private void writeSprite(int i, int j, int k, int l, int i1) {
		try {
			output.write(75);
			output.writeShort(j);
			output.writeShort(k);
			// For example, icon 7 with base 32666 gives 32573, and cached image 0 with base 32766
			// gives 32666.
			output.writeShort(i1 + i - 100);
			output.writeByte(l);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeImageData(byte abyte0[], int i, int j, int k) {
		try {
			output.write(73);
			output.writeShort(i);
			output.writeShort(j);
			// The length goes out as 16 bits, so the count matches only for data under 65536
			// bytes.
			output.writeShort(abyte0.length);
			output.writeShort(0);
			output.writeByte(k);
			output.write(abyte0);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeByte(int i) {
		try {
			output.write(i);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeShortValue(short word0) {
		try {
			output.writeShort(word0);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeUtf(String s) {
		try {
			output.writeUTF(s);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private void writeEntry(String s, String s1) {
		writeEntryWithType(s, s1, 7);
	}

	/**
	 * Opens an entry with its target, writes the label with type i, then closes the entry.
	 */
	private void writeEntryWithType(String s, String s1, int i) {
		writeByte(76);
		writeUtf(s);
		writeLabel(s1, i);
		writeByte(69);
	}

	private TagReader finishPage() {
		writeByte(66);
		writeByte(81);
		// toByteArray copies the buffer, so nothing written after this call reaches the returned
		// reader.
		return new TagReader(new ByteArrayInputStream(buffer2.toByteArray(), 0, buffer2.size()));
	}

	private void writeCommand(int i) {
		writeByte(122);
		writeByte(0);
		writeByte(i);
	}

	private void writeOp(int i, String s, String s1) {
		writeByte(120);
		writeByte(i);
		writeUtf(s);
		writeUtf(s1);
	}

	/**
	 * Slot 0 is the target, 1 the title, 2 the icon bytes, 4 the folder path, and 7 and 8 the part
	 * counter. A null target or title writes nothing. filelisting may be null only when flag or
	 * flag1 is set.
	 */
	private void writeItem(FileListing filelisting, Object aobj[], boolean flag, boolean flag1, int i, char c,
			boolean flag2) {
		String s1;
		if (aobj == null || (s1 = (String) aobj[0]) == null)
			return;
		String s2;
		if ((s2 = (String) aobj[1]) == null)
			return;
		if (flag2 && aobj[7] != null && ((Short) aobj[7]).shortValue() > 1)
			s2 = s2 + " (" + aobj[7] + '/' + aobj[8] + ')';
		byte abyte0[] = (byte[]) (byte[]) aobj[2];
		String s = (String) aobj[4];
		if (flag1 || flag) {
			writeLink(s2, s1, abyte0, c, flag, -1);
			return;
		}
		// sorted works as a one-shot flag: the ".." entry is written once per listing and only
		// away from the root folder.
		if (filelisting.sorted && !filelisting.currentPath.equals("/")) {
			filelisting.sorted = false;
			writeRequest(BrowserCore.internalUrl(25700), "..", 1, null, -1, false, 7, false);
			writeByte(66);
		}
		// Only entries whose folder in slot 4 equals the current path are listed.
		if (s == null || !s.equals(filelisting.currentPath))
			return;
		if (i != -1)
			filelisting.indexes.addElement(new Integer(i));
		boolean flag3 = BrowserCore.internalUrl(26210).equals(s1) || BrowserCore.entryFlags(aobj) == 4;
		// Folder titles lose their last character.
		if (flag3)
			s2 = s2.substring(0, s2.length() - 1);
		// Entries in the pending set are written with index 23 and type 8 instead of 7.
		boolean flag4 = filelisting.pending != null && filelisting.pendingName != null
				&& filelisting.pending.contains(aobj) && filelisting.pendingName.equals(filelisting.currentPath);
		int j = flag4 ? 23 : -1;
		BrowserCore.$initclass();
		if (filelisting == BrowserCore.bookmarks) {
			writeRequest(s1, s2, flag3 ? 2 : -1, abyte0, j, !flag3, j == -1 ? 7 : 8, false);
			return;
		}
		BrowserCore.$initclass();
		// History items are addressed by their position unless they are folders.
		if (filelisting == BrowserCore.history)
			writeRequest(flag3 ? s1 : String.valueOf(i), s2, flag3 ? 2 : -1, null, j, false, j == -1 ? 7 : 8, true);
	}

	private void writeTitle(String s) {
		try {
			writeByte(43);
			output.write(84);
			output.writeUTF(s);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	private TagReader buildShortcutsPage() {
		AppController.$initclass();
		activeMenu = AppController.keysMenu;
		AppController.$initclass();
		backMenu = AppController.defaultBackMenu;
		writeKeyValue(BrowserCore.text(30), null);
		StringBuffer stringbuffer;
		stringbuffer = new StringBuffer(0);
		// Codes 48 to 57 are the digit characters '0' to '9'.
		for (int i = 48; i < 58; i++) {
			BrowserCore.$initclass();
			if (BrowserCore.limitedKeys) {
				BrowserCore.$initclass();
				// With limitedKeys on, keys 2, 4, 5, 6 and 8 are left out; indexOf(int) compares
				// character codes.
				if (!BrowserCore.limitedKeys || "24568".indexOf(i) != -1)
					continue;
			}
			String s;
			if ((s = AppController.actionLabel(session.keyAction(i, false))) != null && s.length() != 0) {
				writeLabel(stringbuffer.append((char) i).append(": ").toString(), 3);
				// The buffer is reused, so it must be emptied after each label.
				stringbuffer.setLength(0);
				writeLabel(s, 0);
				writeByte(66);
			}
		}

		writeByte(66);
		writeSeparator();
		for (int j = 48; j < 58; j++) {
			String s1;
			if ((s1 = AppController.actionLabel(session.keyAction(j, true))) != null && s1.length() != 0) {
				writeLabel(stringbuffer.append("#").append((char) j).append(": ").toString(), 3);
				stringbuffer.setLength(0);
				writeLabel(s1, 0);
				writeByte(66);
			}
		}

		// Cleared only after both key tables are written, so the page reflects the current
		// bindings.
		session.keysChanged = false;
		writeByte(66);
		writeSeparator();
		writeLabel("#, #: ", 3);
		writeLabel(BrowserCore.text(33), 0);
		writeByte(66);
		writeLabel("*, *: ", 3);
		writeLabel(BrowserCore.text(61), 0);
		writeByte(66);
		writeLabel("*, #: ", 3);
		writeLabel(BrowserCore.text(154), 0);
		writeByte(66);
		writeLabel("#, *: ", 3);
		writeLabel(BrowserCore.text(153), 0);
		writeByte(66);
		writeLabel("#, <-o->: ", 3);
		writeLabel(BrowserCore.text(386), 0);
		return finishPage();
	}

	private TagReader buildStartPage() {
		BrowserCore.$initclass();
		writeKeyValue(BrowserCore.appName, "goto:///");
		evalPending = true;
		String s = BrowserCore.text(572);
		StringBuffer stringbuffer = new StringBuffer();
		BrowserCore.$initclass();
		writeLabeledSection(s, stringbuffer.append(BrowserCore.sectionPrefix).append("0").toString());
		writeByte(40);
		byte byte0 = 2;
		writeOp(3, "q", "");
		writeByte(102);
		writeByte(86);
		AppController.$initclass();
		int word0;
		word0 = BrowserCore.lineHeight(AppController.defaultFont, caseFold);
		BrowserCore.$initclass();
		// The logo is resolved only once; logoImages[0] stays set afterwards.
		if (BrowserCore.logoImages[0] == null) {
			Image image = null;
			BrowserCore.$initclass();
			if (BrowserCore.logoId != -1) {
				BrowserCore.$initclass();
				int i = BrowserCore.logoId;
				// Taller fonts use the large logo.
				if (word0 > 16) {
					BrowserCore.$initclass();
					i = BrowserCore.largeLogoId;
				}
				// A failed load clears both logo ids so later builds do not retry it, and built-in
				// icon 18 is used instead.
				if ((image = BrowserCore.loadImage(i)) == null) {
					BrowserCore.$initclass();
					BrowserCore.largeLogoId = -1;
					BrowserCore.$initclass();
					BrowserCore.logoId = -1;
					BrowserCore.$initclass();
					BrowserCore.searchName = "google";
					BrowserCore.$initclass();
					BrowserCore.logoMissing = true;
				}
			}
			if (image == null) {
				BrowserCore.$initclass();
				image = BrowserCore.icons[18];
			}
			BrowserCore.$initclass();
			BrowserCore.logoImages[0] = image;
			BrowserCore.$initclass();
			if (BrowserCore.searchEngines != null) {
				BrowserCore.$initclass();
				int index = BrowserCore.searchIndex;
				BrowserCore.$initclass();
				// An index past the end of the engine list is reset to 0.
				if (index >= BrowserCore.searchEngines.size()) {
					BrowserCore.$initclass();
					BrowserCore.searchIndex = 0;
				}
			} else {
				BrowserCore.$initclass();
				BrowserCore.searchIndex = 0;
			}
		}
		writeSearchLink(-1, false);
		writeByte(86);
		BrowserCore.$initclass();
		writeSearchLink(BrowserCore.searchIndex, true);
		writeByte(118);
		writeByte(41);
		String s1 = BrowserCore.text(65);
		StringBuffer stringbuffer1 = new StringBuffer();
		BrowserCore.$initclass();
		writeLabeledSection(s1, stringbuffer1.append(BrowserCore.sectionPrefix).append("1").toString());
		writeByte(40);
		BrowserCore.$initclass();
		String s2 = BrowserCore.appName;
		BrowserCore.$initclass();
		writeLink(s2, BrowserCore.appUrl, null, ' ', false, byte0 + 17);
		writeByte(66);
		StringBuffer stringbuffer2 = new StringBuffer();
		BrowserCore.$initclass();
		StringBuffer stringbuffer3 = stringbuffer2.append(BrowserCore.appName);
		BrowserCore.$initclass();
		String s3 = stringbuffer3.append(BrowserCore.appNameSuffix).toString();
		BrowserCore.$initclass();
		writeLink(s3, BrowserCore.composeUrl(BrowserCore.serverInfo, 72, 30, true), null, ' ', false, 20);
		writeItemList(true);
		BrowserCore.$initclass();
		if (BrowserCore.recentPages != null) {
			BrowserCore.$initclass();
			int j;
			int k = j = BrowserCore.recentPages.size();
			int l = BrowserCore.min(3, j);
			if (k > 0) {
				writeByte(118);
				writeByte(118);
				writeByte(118);
				writeLabeledSection(new StringBuffer().append(BrowserCore.text(17)).append("...").toString(),
						BrowserCore.internalUrl(87));
				// Newest first, at most three: with 5 recent pages this visits 4, 3 and 2.
				for (int i1 = k - 1; i1 >= k - l; i1--) {
					BrowserCore.$initclass();
					writeItem(null, (Object[]) (Object[]) BrowserCore.recentPages.elementAt(i1), true, false, -1, ' ',
							true);
					writeByte(66);
				}

				writeByte(66);
			}
		}
		return finishPage();
	}

	private void writeItemList(boolean flag) {
		BrowserCore.$initclass();
		if (BrowserCore.bookmarks != null) {
			BrowserCore.$initclass();
			if (BrowserCore.quickLinks == null)
				BrowserCore.loadQuickLinks();
		} else {
			BrowserCore.loadQuickLinks();
		}
		BrowserCore.$initclass();
		if (BrowserCore.quickLinks == null)
			return;
		if (flag) {
			BrowserCore.$initclass();
			if (!BrowserCore.quickLinks.isEmpty()) {
				writeSeparator();
				int i = 0;
				while (true) {
					BrowserCore.$initclass();
					if (i >= BrowserCore.quickLinks.size())
						break;
					BrowserCore.$initclass();
					Object aobj[];
					// The quick link whose address equals this composed server URL is skipped, but
					// writeByte(66) still runs for it.
					if ((aobj = (Object[]) (Object[]) BrowserCore.quickLinks.elementAt(i)) != null && aobj[1] != null
							&& !aobj[1].equals(BrowserCore.composeUrl(BrowserCore.serverInfo, 10, 1, true)))
						writeItem(null, aobj, false, true, -1, ' ', false);
					writeByte(66);
					i++;
				}

			}
			writeByte(41);
		}
		BrowserCore.$initclass();
		if (BrowserCore.bookmarks.entries == null)
			return;
		String s = null;
		if (flag) {
			s = new StringBuffer().append(BrowserCore.text(7)).append("...").toString();
			writeLabeledSection(s, BrowserCore.internalUrl(98));
		}
		writeByte(66);
		// Marked bookmarks get the number keys 1 to 9 as shortcuts.
		int number = 0;
		BrowserCore.$initclass();
		for (int j = BrowserCore.bookmarks.entries.size(), k = 0; k < j; k++) {
			BrowserCore.$initclass();
			Object aobj1[];
			boolean flag2 = (BrowserCore.entryFlags(aobj1 = (Object[]) (Object[]) BrowserCore.bookmarks.entries
					.elementAt(k)) & 1) != 0;
			// On the start page only bookmarks with flag bit 1 are listed. Otherwise all are
			// listed, each with its position as index.
			if (!flag || flag && flag2) {
				BrowserCore.$initclass();
				// Code 49 is '1', so the first nine marked bookmarks get keys 1 to 9 and later
				// ones get a blank.
				char c = flag2 && number < 9 ? (char) (number + 49) : ' ';
				writeItem(BrowserCore.bookmarks, aobj1, false, flag, flag ? -1 : k, c, false);
				if (flag2)
					number++;
				writeByte(66);
			}
		}

	}

	private void writeHistory() {
		BrowserCore.$initclass();
		if (BrowserCore.history == null)
			BrowserCore.loadHistory();
		BrowserCore.$initclass();
		if (BrowserCore.history == null)
			return;
		BrowserCore.$initclass();
		int i = BrowserCore.history.entries.size();
		for (int j = 0; j < i; j++) {
			BrowserCore.$initclass();
			Object aobj[] = (Object[]) (Object[]) BrowserCore.history.entries.elementAt(j);
			BrowserCore.$initclass();
			writeItem(BrowserCore.history, aobj, false, false, j, ' ', false);
			writeByte(66);
		}

	}

	private void writeMenuItem(int i, int j, boolean flag) {
		// The shortcut key is sent offset by 128.
		writeByte(AppController.shortcutKey(j) + 128);
		// With flag set the item is written without a target, so no closing byte follows.
		if (!flag) {
			String s = null;
			// Id 65 links to the home URL instead of an internal address.
			if (i != 65) {
				s = BrowserCore.internalUrl(i);
			} else {
				BrowserCore.$initclass();
				s = BrowserCore.homeUrl;
			}
			writeByte(76);
			writeUtf(s);
		}
		writeLabel(BrowserCore.text(j), flag ? 5 : 2);
		switch (i) {
		case 61490:
			BrowserCore.$initclass();
			if (BrowserCore.menuOption61490)
				writeIcons();
			break;

		case 30576:
			AppController.$initclass();
			if (AppController.menuOption30576)
				writeIcons();
			break;

		case 53257:
			BrowserCore.$initclass();
			if (BrowserCore.selectedMode == 6)
				writeIcons();
			break;

		case 53258:
			BrowserCore.$initclass();
			if (BrowserCore.menuOption53258)
				writeIcons();
			break;

		case 53256:
			BrowserCore.$initclass();
			if (BrowserCore.selectedMode == 3)
				writeIcons();
			break;

		case 53255:
			BrowserCore.$initclass();
			if (BrowserCore.selectedMode == 2)
				writeIcons();
			break;

		case 53253:
			BrowserCore.$initclass();
			if (BrowserCore.selectedMode == 0)
				writeIcons();
			break;

		case 53254:
			BrowserCore.$initclass();
			if (BrowserCore.selectedMode == 1)
				writeIcons();
			break;

		case 24889:
			writeSprite(7, 12, 12, 32, 32666);
			break;

		case 30568:
			if (session.menuOption30568)
				writeIcons();
			break;

		case 24886:
			BrowserCore.$initclass();
			if (BrowserCore.menuOption24886)
				writeIcons();
			break;

		case 288:
		case 289:
		case 293:
		case 21325:
			writeSprite(21, 4, 7, 68, 32666);
			writeSprite(22, 4, 7, 72, 32666);
			break;

		case 272:
		case 273:
		case 274:
		case 275:
		case 276:
		case 277:
		case 278:
		case 279:
		case 280:
		case 291:
		case 292:
		case 299:
		case 300:
			writeSprite(21, 4, 7, 20, 32666);
			writeSprite(22, 4, 7, 24, 32666);
			break;

		default:
			break;
		}
		if (!flag)
			writeByte(69);
		writeByte(66);
	}

	private void writeIcons() {
		writeSprite(23, 5, 5, 132, 32666);
		writeSprite(24, 5, 5, 136, 32666);
	}

	private void writeStatus() {
		FileBrowser.$initclass();
		if (FileBrowser.current != null) {
			writeMenuItem(24889, 112, false);
			writeSeparator();
		}
	}

	private void startDefaultPage() {
		// The header must come first because it creates the buffer that writeIndex and all later
		// writes use.
		writeHeader(-1);
		phase = 2;
		hasError = true;
		caseFold = true;
		compressed = true;
		BrowserCore.$initclass();
		clientLevel = BrowserCore.layoutValues[7];
		BrowserCore.$initclass();
		fontSize = BrowserCore.layoutValues[9];
		mode = 2;
		enabled = true;
		dirty = true;
		writeIndex(15132390);
	}

	private void writeSearchLink(int i, boolean flag) {
		writeByte(70);
		writeUtf(new StringBuffer().append("search:///").append(i).toString());
		writeByte(0);
		writeUtf("");
		if (flag)
			writeByte(62);
		writeOp(4, "q", "");
		if (i != -1) {
			writeByte(37);
			writeUtf("q");
			writeUtf("");
		}
		writeByte(102);
	}

	private TagReader buildSearchEnginesPage() {
		if (!initialized) {
			BrowserCore.$initclass();
			// The chosen engine index is kept in the header's encoding byte, truncated to eight
			// bits.
			encoding = (byte) BrowserCore.searchIndex;
			BrowserCore.$initclass();
			activeMenu = BrowserCore.searchMenu;
			AppController.$initclass();
			backMenu = AppController.defaultBackMenu;
			hasError = true;
			dirty = true;
			BrowserCore.$initclass();
			clientLevel = BrowserCore.layoutValues[10];
			BrowserCore.$initclass();
			fontSize = BrowserCore.layoutValues[12];
			mode = 4;
		}
		writeKeyValue(BrowserCore.text(45), null);
		int i = 0;
		while (true) {
			BrowserCore.$initclass();
			if (i >= BrowserCore.searchEngines.size())
				break;
			writeRequest(new StringBuffer().append("setsrh:///").append(i).toString(),
					(String) BrowserCore.searchEngineField(i, 1), -1,
					(byte[]) (byte[]) BrowserCore.searchEngineField(i, 2), -1, true, 0, false);
			i++;
		}

		writeByte(66);
		writeByte(86);
		writeEntry("se:", BrowserCore.text(124));
		return finishPage();
	}

	private void writeLink(String s, String s1, byte abyte0[], char c, boolean flag, int i) {
		int j;
		// A null target writes nothing at all.
		if (s1 == null)
			return;
		writeCommand(1);
		if (s1.startsWith("file:///")) {
			addImage(String.valueOf(FileBrowser.iconFor(s1, false)), null, true);
			writeByte(122);
			writeShortValue((short) -9);
			addImage(String.valueOf(17), null, true);
			writeCommand(3);
		} else {
			// With i of -1 the image is looked up by target URL and may be cached; otherwise
			// built-in icon i is used directly.
			addImage(i == -1 ? s1 : String.valueOf(i), abyte0, i != -1);
		}
		writeCommand(5);
		j = 7;
		// Type 8 marks a target already in the page cache, and it is only checked when flag is
		// set.
		if (flag && session.findCached(session2, s1, null, false) != null)
			j = 8;
		// The key character is sent offset by 192: for example ' ' becomes 224 and '1' becomes
		// 241.
		writeByte(c + 192);
		// An empty or missing title falls back to the target URL.
		String s2 = BrowserCore.cleanText(s == null || s.length() == 0 ? s1 : s);
		// Text is cut to the line width minus 28 using the font of style j + offset, which must
		// exist in sprites. noTruncate only applies when flag is set.
		if (flag) {
			BrowserCore.$initclass();
			if (!BrowserCore.noTruncate)
				s2 = BrowserCore.fitText(sprites[j + offset].font, s2, baseLine - 28, false, true);
		} else {
			s2 = BrowserCore.fitText(sprites[j + offset].font, s2, baseLine - 28, false, true);
		}
		writeEntryWithType(s1, s2, j);
	}

}
