package app.browser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class PageWriter extends OutputStream implements Runnable {

	public int status;
	public int value;
	public int index;
	boolean cancelled;
	boolean cancelled2;
	public boolean secure;
	public boolean connected2;
	public boolean changed;
	public boolean pending;
	public boolean finished;
	public static boolean loaded;
	private BrowserCanvas session;
	public BrowserSession session2;
	private HttpConnection httpConnection;
	private StreamConnection streamConnection;
	private static HttpConnection sharedConnection;
	private static DataInputStream input;
	private DataOutputStream output;
	private int[] bufferInts;
	public PageItem2[] sprites;
	private int cursor;
	private int end;
	private short flags;
	private int counter;
	public boolean hasError;
	public int clientLevel;
	public int fontSize;
	public boolean dirty;
	public Panel currentPanel;
	public Panel commandRight;
	public byte commandType;
	private int baseLine;
	private byte lastByte;
	private int offset;
	public int phase;
	private boolean initialized2;
	private byte[] buffer3;

	/**
	 * Writes a link entry with its icons and its target.
	 */
	private void writeRequest(String sendPath, String sendUrlArgTo,
			int upoId, byte[] icons, int foundState, boolean connected0,
			int pathFlag, boolean icon) {

		// Any Throwable, including a checked IOException from output, is handed to rethrow, so the
		// method declares no checked exception.
		try {

			writeByte(76);
			writeUtf(sendPath);

			if (foundState != -1) {
				addImage(String.valueOf(foundState), null, true);
				writeCommand(2);
			} else {
				writeCommand(1);
			}

			if (icon) {

				if (upoId != -1) {
					addImage(String.valueOf(upoId), null, true);
					writeCommand(5);
				}
			} else {
				if (sendPath.startsWith("file:///")) {
					addImage(String.valueOf(FileUtil.iconFor(sendPath, false)),
							null, true);
					writeByte(122);
					writeShortValue((short) -9);
					addImage(String.valueOf(17), null, true);
				} else {
					addImage((upoId == -1) ? sendPath : String.valueOf(upoId), icons, !connected0);
				}
				writeCommand(5);
			}

			// A null argument is written as the text "null", because DataOutputStream.writeUTF
			// throws on null.
			String args;
			if (sendUrlArgTo == null) {
				args = "null";
			} else {
				args = sendUrlArgTo;
			}

			// These bytes go straight to output, bypassing writeByte. write(int) keeps only the
			// low 8 bits, so a pathFlag + offset of 260 is written as 4.
			output.write(89);
			output.write(pathFlag + offset);
			output.write(85);
			output.writeUTF(args);
			writeByte(69);

			writeByte(66);

		} catch (Throwable range) {
			throw rethrow(range);
		}
	}

	/**
	 * Render the application's front page
	 */
	private Form2 buildHomePage() {

		// The panels and menu are set only before the first build.
		if (!initialized2) {
			currentPanel = Browser.mainPanel;
			commandRight = BrowserCanvas.defaultMenu;
			dirty = true;
		}

		if (!Browser.keepPosition) {
			phase = 2;
		}

		shouldWrap(17, 87);

		// Without a session or home items, only the header and form are built.
		if (session2 != null && Browser.homeItems != null) {

			// Items are written from last to first, each followed by a 66 byte.
			for (int i = Browser.homeItems.size() - 1; i >= 0; i--) {
				final Object[] citem = (Object[]) Browser.homeItems.elementAt(i);
				writeItem(null, citem, true, false, -1, ' ', true);
				writeByte(66);
			}
		}

		return buildForm();

	}

	/**
	 * Render the history page
	 */
	private Form2 buildHistoryPage() {

		currentPanel = Browser.mainPanel;
		commandRight = BrowserCanvas.defaultMenu;
		dirty = true;
		changed = true;

		final Vector entries = session.history.getEntries();
		writeHeader(0);

		if (entries != null) {

			int total;

			if ((total = entries.size()) > 0) {

				// Only an offset beyond total is reset. An offset equal to total is kept, and then
				// the loop writes no entries.
				if (session.history.offset > total) {
					session.history.offset = 0;
				}

				// Paging example: offset 10, pageSize 10 and total 25 show entries 10 to 19,
				// titled "[11/20]". Without paging, all entries are shown.
				final int displayOffset = Browser.paging ? session.history.offset
						: 0;

				int displayCount = Browser.paging ? (session.history.offset + Browser.pageSize)
						: total;

				displayCount = Browser.min(displayCount, total);

				StringBuffer sb;
				writeTitle((sb = new StringBuffer())
						.append(Browser.getText(578))
						.append(" [")
						.append(displayOffset + 1).append("/")
						.append(displayCount).append("]")
						.toString());

				// ">>" appears only when entries remain past the window; in the example above, 20
				// < 25.
				if (Browser.paging
						&& (session.history.offset + Browser.pageSize) < total) {

					writeEntry(Browser.getUrl(53270),
							">>"); // move down
					endLine();
				}

				Object[] hsc;

				String historyCursor;
				// The loop also stops at the first null entry.
				for (int k = displayOffset; k < displayCount
						&& (hsc = (Object[]) entries.elementAt(k)) != null; k++) {

					// The visited key is the 1-based position plus the title, e.g. "3.Home", so
					// the same page at another position counts as a different key.
					sb.setLength(0);
					historyCursor = sb.append(k + 1).append('.')
							.append((String) hsc[0]).toString();

					if (session.history.visited.contains(historyCursor)) {
						writeCommand(1);
						addImage(String.valueOf(23), null, true);
						writeCommand(2);
						writeEntryWithType((String) hsc[0],
								historyCursor, 1);
					} else {
						writeEntryWithType((String) hsc[0],
								historyCursor, 0);
					}

					writeByte(66);

					writeByte(76);
					final String url = Browser.expandUrl((String) hsc[1],
							false);
					writeUtf(url);

					final String shortUrl = Browser.shortenUrl(url);
					final String text2 = (Browser.noTruncate) ? shortUrl
							: Browser.fitText(sprites[7 + offset].font, shortUrl, baseLine, false, true);
					writeLabel(text2, 7);

					writeByte(69);
					endLine();
				}

				if (Browser.paging && session.history.offset > 0) {
					writeEntry(Browser.getUrl(53271),
							"<<"); // move up
				}

			}
		}

		return buildForm();
	}

	/**
	 * Render a page based on a command form
	 */
	private Form2 handleCommand() {

		phase = 2;

		currentPanel = Browser.commandPanel;
		commandRight = Browser.commandMenu;

		writeHeader(0);
		String p2;
		// Type 5 with a path only records whether "r" is present and returns null without building
		// a form.
		if ((p2 = getPath()) != null && commandType == 5) {
			boolean remember = hasQueryParam(p2, "r");
			Browser.rememberOption = remember;
			return null;
		}

		if (commandType == 1) {

			writeTitle(Browser.getText(344));
			writeLabeledSection(Browser.getText(15) + ' '
					+ Browser.getText(345), null);

		} else if (commandType == 2 || commandType == 3) {

			writeTitle(Browser.getText(344));
			writeLabeledSection(Browser.getText(15) + "?" + ' ',
					null);
			// Types 2, 3, 4, 6 and 10 need a non-null path holding a '\0'. The text before it
			// becomes the first label and the text after it the second. Without a '\0',
			// substring(0, -1) throws.
			writeLabel(p2.substring(0, p2.indexOf('\0')), 1);
			writeLabel(p2.substring(p2.indexOf('\0') + 1), 1);

		} else if (commandType == 4) {

			writeTitle(Browser.getText(59));
			writeLabeledSection(
					Browser.getText(369), null);
			writeLabel(p2.substring(0, p2.indexOf('\0')), 1);
			writeByte(66);
			writeLabel(p2.substring(p2.indexOf('\0') + 1), 8);

		} else if (commandType == 5) {

			writeTitle(Browser.getText(59));
			writeLabeledSection(Browser.getText(60),
					null);
			writeCheckbox("r", 67, false);

		} else if (commandType == 6 || commandType == 10) {
			writeTitle(Browser.getText(28));
			writeLabeledSection(Browser.getText(28), null);
			writeLabel(p2.substring(0, p2.indexOf('\0')), 1);
			writeByte(66);
			writeLabel(p2.substring(p2.indexOf('\0') + 1), 8);

		} else if (commandType == 7) {

			writeTitle(Browser.getText(344));
			writeLabeledSection(Browser.getText(15) + "?" + ' ',
					null);
			writeLabel(p2, 1);

		} else if (commandType == 8) {

			writeTitle(Browser.getText(344));
			writeLabeledSection(
					Browser.getText(533),
					null);

		} else if (commandType == 9) {

			writeTitle(Browser.getText(344));
			writeLabeledSection(
					Browser.getText(537),
					null);

		} else if (commandType == 11 || commandType == 12) {

			writeTitle(Browser.getText(344));
			writeLabeledSection(Browser.getText(15) + "?" + ' ',
					null);

		}

		return buildForm();

	}

	/**
	 * Render a page based on a link form; stores the submitted entry when a
	 * path is present.
	 */
	private Form2 submitForm(Command2 cmd, Object[] fields, int i) {

		cmd.editing = cmd.checked = false;
		cmd.editTitle = "";
		boolean appl = cmd == Browser.bookmarks;

		if (appl) {
			secure = true;
		} else if (cmd == Browser.notes) {
			connected2 = true;
		}

		phase = 2;

		currentPanel = Browser.formPanel;
		commandRight = Browser.formMenu;

		String p2;

		if ((p2 = getPath()) != null) {

			String i_ = getQueryParam(p2, "i"); // id
			String t_ = getQueryParam(p2, "t"); // title
			String u_ = getQueryParam(p2, "u"); // url
			boolean f_ = hasQueryParam(p2, "f");

			String url, title;
			// An empty URL stores nothing and shows a 2500 ms notice, but the list is still saved
			// below.
			if (u_ == null || u_.length() == 0) {
				session.show(false, session2);
				session.showMessage("notice", Browser.getText(92),
						"info", 2500);
			} else {
				url = Browser.decode(u_, appl, false);
				if (appl)
					url = Browser.completeUrl(url);
				// With no title, the title becomes the first 32 URL characters in quotes, with
				// characters below 32 dropped. A 40-character URL gives quote, 32 characters,
				// "...", quote.
				if (t_ == null || t_.length() == 0) {
					// no title given: use the quoted start of the URL
					int l = Browser.min(32, url.length());
					StringBuffer sb = new StringBuffer(l + 2);
					sb.append('"');
					for (int j = 0; j < l; j++) {
						if (url.charAt(j) > 31)
							sb.append(url.charAt(j));
					}
					if (url.length() > 32)
						sb.append("...");
					sb.append('"');
					title = sb.toString();
				} else {
					title = Browser.decode(t_, true, false);
				}
				Object[] set;
				// Entry layout: url, title, icon, flag byte, prefix. The flag is 1 only for a
				// bookmark submitted with "f".
				set = new Object[5];
				set[0] = url;
				set[1] = title;
				set[2] = appl ? Browser.pendingIcon : null;
				set[3] = new Byte((byte) (appl && f_ ? 1 : 0));
				set[4] = cmd.prefix;
				// The pending icon is used by one stored entry only.
				Browser.pendingIcon = null;

				if (i_ == null) {
					cmd.items.addElement(set);
				} else {
					// A non-numeric "i" makes parseInt throw NumberFormatException.
					cmd.insert(cmd.items, set, Integer.parseInt(i_));
				}
			}

			if (appl) {
				Browser.saveBookmarks();
			} else {
				Browser.saveNotes();
			}
			cmd.selection = -1;
			session2.refresh(false);
			return null;

		} else {

			String url, title;
			byte[] value;
			boolean checkbox;

			if (fields != null && fields[1] != null) {
				title = (String) fields[1];
			} else {
				title = "";
			}
			if (appl) {
				url = (fields != null && fields[0] != null) ? Browser.expandUrl((String) fields[0],
						false) : "www.";
			} else {
				url = (fields != null ? Browser.localPath((String) fields[0])
						: "");
			}
			value = appl && fields != null
					&& fields[2] != null ? (byte[]) fields[2]
					: null;
			// The icon checkbox starts checked only when an existing entry is edited.
			checkbox = appl && fields != null
					&& fields[3] != null && i != -1 ? Browser.hasIcon(fields)
					: false;

			if (appl) {
				shouldWrap(93, 101);
			} else {
				shouldWrap(414,
						53266);
			}

			writeLabeledSection(Browser.getText(94), null);
			// The "i" pair is written only when an existing entry is edited. A later submit then
			// inserts at that index instead of appending.
			if (i != -1) {
				writeByte(104);
				writeUtf("i");
				writeUtf(String.valueOf(i));
			}
			writeOp(4, "t", title);
			if (!appl) {
				writeLabeledSection(Browser.getText(414), null);
				writeByte(120);
				writeByte(0);
			} else if (!Browser.isValidUrl(url)) {
				writeLabeledSection(Browser.getText(87), null);
				writeByte(120);
				writeByte(3);
			} else {
				writeByte(104);
			}
			writeUtf("u");
			writeUtf(url);
			if (!Browser.lite && appl) {
				writeByte(66);
				writeByte(86);
				writeLabel(Browser.getText(96) + ":" + ' ',
						1);
				writeByte(99);
				writeUtf("f");
				writeUtf("1");
				writeByte(checkbox ? 1 : 0);
				writeByte(102);
				writeByte(66);
				writeByte(86);
				writeLabel(Browser.getText(25), 4);
				writeByte(66);
				writeByte(86);
			}

			// The icon is held until the submit stores it in set[2].
			Browser.pendingIcon = value;

			return buildForm();
		}

	}

	/**
	 * Render a page based on an input form; stores the submitted entry when a
	 * path is present.
	 */
	private Form2 submitText(Command2 cmd, Object[] fields, int i) {

		boolean appl = cmd == Browser.bookmarks;

		if (appl) {
			secure = true;
		} else if (cmd == Browser.notes) {
			connected2 = true;
		}

		phase = 2;

		currentPanel = Browser.formPanel;
		commandRight = Browser.formMenu;

		String i_, t_;
		String p2;

		if ((p2 = getPath()) != null) {

			i_ = getQueryParam(p2, "i"); // id
			t_ = getQueryParam(p2, "t"); // title

			// A title that decodes to null or to an empty string falls back to text 116.
			if ((t_ = Browser.decode(t_, true, false)) == null
					|| t_.length() == 0) {
				t_ = Browser.getText(116);
			}

			// Slashes become '-' before the title is used as a file name.
			final String name = Browser.toFileName(t_.replace('/', '-'));
			Object[] set;

			set = new Object[5];
			set[0] = Browser.getUrl(26210);
			set[1] = name;
			set[2] = null;
			set[3] = new Byte((byte) 4);
			set[4] = cmd.prefix;

			if (appl) {
				if (Browser.bookmarks == null) {
					Browser.loadBookmarks();
				} else {
					Browser.loadNotes();
				}
			} else {
				Browser.loadNotes();
			}

			if (i_ == null) {
				cmd.items.addElement(set);
			} else {
				cmd.insert(cmd.items, set, Integer.parseInt(i_));
				// The rename uses the old editTitle, so editTitle must only be reset after this
				// call.
				cmd.rename(cmd.prefix + cmd.editTitle, cmd.prefix
						+ name);
			}

			if (appl) {
				Browser.saveBookmarks();
			} else {
				Browser.saveNotes();
			}
			cmd.editing = false;
			cmd.selection = -1;
			cmd.editTitle = "";
			session2.refresh(false);

			return null;
		} else {

			writeKeyValue(cmd.getTitle(), Browser.getUrl(appl ? 153
					: 53267));
			t_ = fields != null && fields[1] != null ? (String) fields[1] : "";
			writeLabeledSection(Browser.getText(94), null);

			if (i != -1) {
				writeByte(104);
				writeUtf("i");
				writeUtf(String.valueOf(i));
			}

			writeOp(4, "t", Browser.escape(t_));

		}

		// This is reached only without a path. The title is kept so that a later submit can rename
		// the entry.
		cmd.editTitle = t_;
		cmd.editing = true;

		return buildForm();
	}

	/**
	 * Render the list page of a command
	 */
	private Form2 showPage(Command2 currentMenuCmd,
			boolean useCommandBackPath) {

		if (useCommandBackPath) {
			if (!Browser.keepPosition) {
				phase = 2;
			}
		} else {
			phase = 2;
		}

		// A null command is treated as the bookmarks command.
		if (currentMenuCmd != null && currentMenuCmd != Browser.bookmarks) {

			if (currentMenuCmd == Browser.notes) {
				Browser.loadNotes();
				connected2 = true;
			}
		} else {
			Browser.loadBookmarks();
			currentMenuCmd = Browser.bookmarks;
		}

		if (!initialized2) {
			secure = (currentMenuCmd == Browser.bookmarks);
			hasError = true;
			clientLevel = Browser.settings[10];
			fontSize = Browser.settings[12];

			if (currentMenuCmd.newSession && currentMenuCmd == Browser.bookmarks) {
				currentMenuCmd.newSession = false;
				// A missing or closed store leaves storeSpace null.
				if (session2.store == null || session2.store.isClosed()) {
					session2.storeSpace = null;
				} else {
					session2.storeSpace = session2.store
							.freeSpace;
				}
			}

			currentPanel = Browser.mainPanel;
			commandRight = BrowserCanvas.defaultMenu;
		}

		writeHeader(0);

		final String title = currentMenuCmd.getTitle();

		writeTitle(title);

		// Rows are rebuilt on every render.
		currentMenuCmd.rows = new Vector<>(0);
		currentMenuCmd.refreshed = true;

		if (currentMenuCmd == Browser.bookmarks) {
			writeItemList(false);
		} else if (currentMenuCmd == Browser.notes) {
			writeHistory();
		}

		if (!currentMenuCmd.items.isEmpty()) {
			this.dirty = true;
		}

		return buildForm();
	}


	/**
	 * Render the file list, either of the file system or of the local store
	 */
	private Form2 showFileList(boolean bReq) {

		Vector fl;
		String[] flist;
		String l_;
		String ss_;
		int marked_count;

		hasError = true;
		cancelled = bReq;

		// When files are requested and no list exists yet, the screen is opened and no form is
		// returned.
		if (bReq) {
			if (Browser.fileList == null) {
				Browser.openScreen(session2.screenId);
				return null;
			}
		}

		// This assignment makes cancelled2 always the inverse of bReq, and here cancelled equals
		// bReq.
		if (cancelled2 = !bReq) {
			Browser.refreshStore(false, false);
			ss_ = Browser.store.markedDir;
			l_ = Browser.store.getPath();
			Browser.currentPath = l_;
			flist = Browser.store.names;
			fl = Browser.store.marked;
			marked_count = StoreList.listOffset;
		} else {
			if (!Browser.keepPosition || session2.screenId == 1
					|| session2.screenId == 15 || session2.screenId == 20) {
				phase = 2;
			}
			flist = Browser.fileList.names;
			fl = Browser.fileList.marked;
			ss_ = Browser.fileList.markedDir;
			marked_count = FileUtil.listOffset;
			l_ = Browser.fileList.getPath();
		}

		clientLevel = Browser.settings[10];
		fontSize = Browser.settings[12];
		commandRight = BrowserCanvas.defaultMenu;

		int count;

		if (flist != null && (count = flist.length) > 0) {

			// A stale list offset past the end restarts at 0.
			if (marked_count > count) {
				marked_count = 0;
			}

			int show_count = Browser.paging ? Browser.pageSize : count;

			// Under paging, the header is sized for a full page even when fewer names remain.
			writeHeader(show_count + 10);

			if (Browser.paging
					&& (marked_count + Browser.pageSize) < count) {

				writeEntry(Browser.getUrl(0xF020),
						">>"); // move down
				endLine();
			}

			writeTitle(l_);

			// an empty path lists the drives
			final boolean drives = l_.length() == 0;

			this.dirty = true;

			writeByte(66);

			final int low = Browser.paging ? marked_count : 0;
			final int high = Browser.paging ? (marked_count + Browser.pageSize)
					: count;

			int result;
			String name;

			for (int j = low; j < high && j < count; j++) {

				name = flist[j];

				// A name gets marker 23 and flag 8 only if it is in the marked set and the marked
				// directory is the current path. Otherwise it gets flag 7.
				result = fl != null && ss_ != null && fl.contains(name)
						&& ss_.equals(l_) ? 23 : -1;

				writeRequest(name, name,
						FileUtil.iconFor(name, drives),
						null,
						result, false,
						result != -1 ? 8
								: 7, false);

				writeByte(66);
			}

			if (Browser.paging
					&& marked_count > 0) {

				endLine();
				writeEntry(Browser.getUrl(0xF021),
						"<<"); // move up
			}

			// The drives panel is used only for the file system's drive list.
			if (bReq && drives) {
				currentPanel = BrowserCanvas.drivesPanel;
			} else {
				currentPanel = Browser.mainPanel;
			}

		} else {
			writeHeader(0);
			writeTitle(l_);
			if (cancelled) {
				currentPanel = BrowserCanvas.drivesPanel;
			} else {
				currentPanel = Browser.mainPanel;
			}
		}

		// Busy is cleared before the form is built.
		Browser.menu.busy = false;

		return buildForm();

	}

}
