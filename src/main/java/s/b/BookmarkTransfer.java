/*
 * Reads and writes bookmarks as Netscape-style HTML bookmark files, and offers a paged
 * multi-select list for adding links to the bookmark store in Globals.bookmarks. start hands a
 * task number to a worker thread running run. Task 27 gathers the selected records (or all of
 * them) and exports them through buildHtml and writeFile. Task 28 reads an .htm file, turns it
 * into records with parseBookmarks, and merges them through mergeBookmarks and addFolders. Each
 * record is an Object[5] of url, title, icon bytes, type Byte and path, with type 4 marking a
 * folder; the cancel command sets a flag that the parse, build and icon loops poll.
 */
package s.b;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import app.browser.Globals;
import runtime.CommandRouter;

/**
 * One instance is both the worker's Runnable and the listener for the progress form and the page
 * list, so all state of one transfer sits in these fields.
 */
public final class BookmarkTransfer implements Runnable, CommandListener {

   private final Command importCommand;
   /**
    * cancelCommand has the same label as backCommand but is added only to the progress form, where
    * it raises the cancel flag instead of just leaving the list.
    */
   private final Command backCommand, nextCommand, previousCommand,
                         cancelCommand;
   /**
    * exportBookmarks and run create this anew before showing the progress form; parseBookmarks and
    * writeFile write into it, so they need it to be set first.
    */
   private StringItem statusItem;
   /**
    * Source entries for the page list; showList and commandAction read them by index, so this must
    * be set before showList.
    */
   Vector links;
   private List pageList;
   private final BookmarkFilePick host;
   /**
    * Index of the first link on the shown page; Next and Previous move it in steps of 25.
    */
   int pageOffset;
   /**
    * Exclusive end of the shown page, at most pageOffset + 25 and never past totalCount.
    */
   private int pageEnd;
   int totalCount;
   /**
    * Check state for every link across all pages, indexed like links; commandAction sets it to
    * null after an import, so a fresh array is needed before showList runs again.
    */
   boolean[] selected;
   /**
    * Reset by showProgressForm at the start of each transfer, so a cancel from an earlier run does
    * not stop a new one.
    */
   private boolean cancelled;
   /**
    * When false, buildHtml writes empty img sources and leaves every iconNumbers entry at 0, so no
    * .png files are written.
    */
   public boolean exportIcons;
   /**
    * File number of each exported bookmark's icon, indexed like the export list; 0 means no icon
    * file is written.
    */
   private int[] iconNumbers;
   /**
    * Static, so it outlives the instance; run's finally block and $cleanup reset it, so it covers
    * one import at most.
    */
   public static boolean appendMode;
   /**
    * 27 means export and 28 means import; start sets it before the worker starts.
    */
   private int task;
   /**
    * Number of retries after OutOfMemoryError
    */
   private byte retries;
   /**
    * Non-null while a transfer runs, which makes start ignore further calls; cancel and the end of
    * run clear it.
    */
   private Thread worker;

   /**
    * Builds only the commands; links, selected and statusItem are set later by the caller or by
    * the transfer methods.
    */
   public BookmarkTransfer(BookmarkFilePick host) {
      $initclass();
      importCommand = new Command(Globals.getText(18), Command.OK, 1);
      backCommand = new Command(Globals.getText(1), Command.BACK, 0);
      nextCommand = new Command(Globals.getText(308), Command.SCREEN, 0);
      previousCommand = new Command(Globals.getText(309), Command.SCREEN, 0);
      cancelCommand = new Command(Globals.getText(1), Command.SCREEN, 0);
      this.host = host;
   }

   /**
    * Scans the characters once and keeps a current Object[5] record; tags starting with A, IMG or
    * PARAM fill its url and title, icon, and type and path. A record is stored at the first line
    * break seen once both url and title are non-empty. The inner scans move i forward themselves,
    * so the outer i++ resumes after the last consumed character. Returns null for null or empty
    * input, or on cancel.
    */
   private Vector parseBookmarks(char[] file) {
      if (file == null || file.length == 0) return null;

      Vector parsedBookmarks;
      String url, icon;
      StringBuffer titleBuf, urlBuf, iconBuf, pathBuf, strBuf;
      urlBuf = new StringBuffer(0);
      titleBuf = new StringBuffer(0);
      iconBuf = new StringBuffer(0);
      pathBuf = new StringBuffer(0);
      strBuf = new StringBuffer(0);
      // 0 - url, 1 - title,
      // 2 - icon, 3 - type, 4 - path
      parsedBookmarks = new Vector(0);
      // A fresh record starts as type 0 with an empty path; the empty path becomes "/" when the
      // record is stored.
      Object[] bookmark = new Object[5];
      bookmark[0] = urlBuf.toString();
      bookmark[1] = titleBuf.toString();
      bookmark[2] = null;
      bookmark[3] = new Byte((byte) 0);
      bookmark[4] = pathBuf.toString();
      // Parse file
      int len;
      int i = 0;

      for (len = file.length; i < len; i++) {
         if (cancelled) return null;

         // A bookmark is complete at the first line break after url and title
         if (file[i] == '\n' && urlBuf.length() != 0
                 && titleBuf.length() != 0) {
            // Bookmarks without a path go to the root
            if (((String) bookmark[4]).length() == 0) bookmark[4] = "/";
            parsedBookmarks.addElement(bookmark);
            // The strings already placed in the record are separate from the buffers, so clearing
            // the buffers for the next bookmark leaves them intact.
            titleBuf.setLength(0);
            urlBuf.setLength(0);
            iconBuf.setLength(0);
            pathBuf.setLength(0);
            bookmark = new Object[5];
            bookmark[0] = urlBuf.toString();
            bookmark[1] = titleBuf.toString();
            bookmark[2] = null;
            bookmark[3] = new Byte((byte) 0);
            bookmark[4] = pathBuf.toString();
         }

         switch (file[i]) {
         case '<':
            switch (file[i + 1]) {
            case 'A':
            case 'a':
               // Needs a space after "<A" and more text on the same line, so a bare "<A" at a line
               // end is passed over.
               if (file[i + 2] == ' ' && file[i + 3] != '\n') {
                  // We can allow non-closed tag at the end of line
                  while (file[i] != '"' && file[i] != '\n') {
                     i++;
                  }

                  while ((file[++i]) != '"' && file[i] != '\n') {
                     urlBuf.append(file[i]);
                  }

                  url = urlBuf.toString();
                  // Check if it's a folder
                  bookmark[0] = "op:bkmfolder".equals(url) ? Globals.internalUrl(0x6662)
                          : url;

                  // Title

                  while (file[i] != '>') {
                     i++;
                  }

                  while ((file[++i]) != '<') {
                     titleBuf.append(file[i]);
                  }

                  bookmark[1] = titleBuf.toString();
               }

               break;
            case 'I':
            case 'i':
               // <img tag
               if (matchTag(file, "mg", i + 2)) {
                  // Get icon path
                  while (!matchTag(file, "src", i) && file[i + 3] != '\n') {
                     i++;
                  }

                  while (file[i] != '"' && file[i] != '\n') {
                     i++;
                  }

                  while ((file[++i]) != '"' && file[i] != '\n') {
                     iconBuf.append(file[i]);
                  }

                  icon = iconBuf.toString();

                  // Skip paths too short to be valid or leading out of the directory
                  if (icon == null || icon.length() < 5 || !isInsideDirectory(icon)) {
                     bookmark[2] = null;
                  } else {
                     statusItem.setText(
                             strBuf.append(Globals.getText(454)).append(icon).toString());
                     strBuf.setLength(0);
                     // The icon is read as raw bytes (mode 2), relative to the host's directory;
                     // strBuf is cleared after each use so it can be reused.
                     bookmark[2] = readFile(
                             strBuf.append(this.host.getDirectory()).append(icon)
                                     .toString(), 2);
                     strBuf.setLength(0);
                     statusItem.setText(Globals.getText(311));
                  }
               }

               break;
            case 'P':
            case 'p':
               if (matchTag(file, "ar", i + 2)) {
                  i += 15;

                  // Bookmark type
                  while (!matchTag(file, "val", i) && file[i + 3] != '\n') {
                     i++;
                  }

                  i += 4;

                  while (file[i] != '"' && file[i] != '\n') {
                     i++;
                  }

                  i++;
                  // Only the one character after the quote is parsed as the type. VALUE="4:/Work/"
                  // gives type 4 and path "/Work/", the same layout buildHtml writes.
                  bookmark[3] = new Byte((byte) Globals.parseInt(
                          String.valueOf(file[i]), 0));

                  // Path
                  if (file[i + 1] == ':') {
                     i += 2;

                     while ((file[i]) != '"' && file[i] != '\n') {
                        pathBuf.append(file[i]);
                        i++;
                     }

                     bookmark[4] = pathBuf.toString();
                  } else {
                     bookmark[4] = "/";
                  }

                  // Type 3 is stored as a normal link
                  if (((Byte) bookmark[3]).byteValue() == 3) {
                     bookmark[3] = new Byte((byte) 0);
                  }
               }

               break;
            default:
               break;
            }
         }
      }

      return parsedBookmarks;
   }

   // Checks that a relative name has no ".." segment
   private static boolean isInsideDirectory(String name) {
      String s = name.toLowerCase();
      StringBuffer seg = new StringBuffer();

      for (int i = 0, len = s.length(); i <= len; i++) {
         char c = i < len ? s.charAt(i) : '/';

         // Decoding needs two characters after the '%', so a '%' in the last two positions stays a
         // literal character of the segment.
         if (c == '%' && i + 2 < len) {
            String hex = s.substring(i + 1, i + 3);

            if (hex.equals("2e")) {
               c = '.';
               i += 2;
            } else if (hex.equals("2f") || hex.equals("5c")) {
               c = '/';
               i += 2;
            }
         }

         if (c == '/' || c == '\\') {
            if ("..".equals(seg.toString())) return false;
            seg.setLength(0);
         } else {
            seg.append(c);
         }
      }

      return true;
   }

   // Compares the first two characters of the tag in either case
   private static boolean matchTag(char[] chars, String tag, int i) {
      return !((chars[i] != tag.charAt(0) && chars[i] != Globals.toUpperChar(tag.charAt(0)))
              || (chars[i + 1] != tag.charAt(1)
              && chars[i + 1] != Globals.toUpperChar(tag.charAt(1))));

   }

   /**
    * Returns null for a null or empty list, on cancel or on an error. Otherwise element i holds
    * bookmark i's icon bytes or null, and the last element is the StringBuffer[] page: header, one
    * line per bookmark, then "</DL>", count + 2 entries.
    */
   private Vector buildHtml(Vector bookmarks) {
      if (bookmarks == null || bookmarks.isEmpty()) return null;

      Vector files;
      Object[] bookmark;
      String title, hyperlink, path;
      Byte type;
      byte[] icon;
      StringBuffer[] html;
      int count;
      count = bookmarks.size();
      files = new Vector(0);
      // Two extra slots hold the header and the closing "</DL>"; three bookmarks give five
      // entries.
      html = new StringBuffer[count + 2];
      html[0] = new StringBuffer("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
              + "<TITLE>Bookmarks</TITLE>\n" + "<H1>Bookmarks</H1>\n"
              + "<DL><p>\n");
      html[html.length - 1] = new StringBuffer("</DL>");
      // Icons are numbered from 1 by their position among non-folder bookmarks
      int iconNumber = 0;
      // Rebuilt on each call and all zero at first, so entries for folders and for bookmarks
      // without icons stay 0.
      this.iconNumbers = new int[count];

      // Create html file
      try {
         for (int i = 0; i < count; i++) {
            if (cancelled) return null;

            bookmark = (Object[]) bookmarks.elementAt(i);
            hyperlink = Globals.canonical((String) bookmark[0], false);
            title = (String) bookmark[1];
            icon = (byte[]) bookmark[2];

            // A zero-length icon counts as no icon, so it gets no file number.
            if (icon == null || icon.length <= 0) {
               icon = null;
            }

            type = (Byte) bookmark[3];

            // Folders get the folder marker as URL
            if (type.byteValue() == 4) hyperlink = "op:bkmfolder";
            path = (String) bookmark[4];
            // Element i of files is bookmark i's icon, null allowed; the page goes last, which
            // lets exportBookmarks pair each icon with iconNumbers[i].
            files.addElement(icon);
            html[i + 1] = new StringBuffer("<DT><img src=\"");

            if (type.byteValue() != 4) {
               // iconNumber counts every non-folder bookmark, with or without an icon, so file
               // numbers can skip. For a link without icon, a folder and a link with icon, the
               // third gets "2.png" and iconNumbers is {0, 0, 2}.
               iconNumber++;

               // With exportIcons off, src stays empty and iconNumbers keeps 0, so no icon file is
               // written for this bookmark.
               if (this.exportIcons) {
                  if (icon != null) {
                     html[i + 1].append(iconNumber).append(".png");
                     this.iconNumbers[i] = iconNumber;
                  }
               }
            } else {
               this.iconNumbers[i] = 0;
            }

            html[i + 1].append('"')
                    .append(" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"")
                    .append(hyperlink).append("\" a>").append(title)
                    .append("</A>")
                    .append("<PARAM NAME=\"fav\" VALUE=\"")
                    .append(type).append(':').append(path).append("\">")
                    .append('\n');
         }

         files.addElement(html);
      } catch (Exception e) {
         // Without its page the vector is no export; a memory error goes on to run's retry.
         return null;
      }

      return files;
   }

   /**
    * Shows the progress form, which resets the cancel flag, then builds the page. It writes
    * bookmark.htm into the host directory in text mode, then each numbered icon as N.png in byte
    * mode. An empty build, a failed page write or a cancel leads to host.abort; otherwise it ends
    * the page, calls host.complete and changes the screen.
    */
   private void exportBookmarks(Vector bookmarks) {
      Globals.collectGarbage();
      this.statusItem = new StringItem(Globals.getText(310), Globals.getText(311));
      showProgressForm();

      Vector files = buildHtml(bookmarks);

      // A null build result covers an empty list, a cancel and a build error alike.
      if (files == null || files.isEmpty()
              || this.iconNumbers == null || this.iconNumbers.length == 0) {
         host.abort();

         return;
      }

      int fileCount = files.size();
      statusItem.setText(Globals.getText(312));

      StringBuffer strBuf = new StringBuffer(0);

      // Write html to file
      if (!writeFile(files.elementAt(fileCount - 1),
              strBuf.append(this.host.getDirectory()).append("bookmark").append(".htm")
                      .toString(), 1)) {
         Globals.$initclass();
         Globals.ui.endPage(false, Globals.ui.currentPage);
         host.abort();

         return;
      }

      // Export icons
      // Icons use sequence numbers
      if (this.exportIcons) {
         // fileCount - 1 leaves out the page, so i runs over the bookmarks only.
         for (int i = 0; i < fileCount - 1; i++) {
            if (cancelled) {
               host.abort();

               return;
            }

            int iconNumber = this.iconNumbers[i];

            // A number of 0 stands for a folder, a missing icon or icons turned off.
            if (iconNumber != 0) {
               strBuf.setLength(0);
               // The counter shows the bookmark's position, not its file number; with four
               // elements it reads 1/3 to 3/3.
               statusItem.setText(
                       strBuf.append(Globals.getText(313)).append(Integer.toString(i + 1))
                               .append('/').append(Integer.toString(fileCount
                       - 1)).toString());
               strBuf.setLength(0);
               writeFile(files.elementAt(i),
                       strBuf.append(this.host.getDirectory()).append(iconNumber)
                               .append(".png").toString(), 2);
            }
         }
      }

      Globals.$initclass();
      Globals.ui.endPage(false, Globals.ui.currentPage);
      host.complete();
      Globals.ui.showScreen(0x664d);
   }

   /**
    * Sets the file store path first. In mode 1 it encodes each StringBuffer line through
    * Globals.encodeChars into one in-memory stream and writes the whole stream once. Any other
    * mode writes the byte array as given. It returns false only when writing to the in-memory
    * stream throws.
    */
   private boolean writeFile(Object data, String path, int mode) {
      Globals.$initclass();
      Globals.fileStore.setPath(path);

      int i, max;
      StringBuffer statusBuf, countBuf;
      statusBuf = new StringBuffer(0);
      countBuf = new StringBuffer(0);

      if (mode == 1) {
         StringBuffer[] lines = (StringBuffer[]) data;
         byte[] bytes;
         char[] chars;
         max = lines.length;
         ByteArrayOutputStream bos;
         DataOutputStream dos;
         bos = new ByteArrayOutputStream();
         dos = new DataOutputStream(bos);

         for (i = 0; i < max; i++) {
            statusBuf.setLength(0);
            countBuf.setLength(0);
            // The counter appears only for bookmark lines; the header (i = 0) and the footer (i =
            // max - 1) show the plain text. With max = 5 it reads 1/3 to 3/3.
            statusItem.setText(statusBuf.append(Globals.getText(312)).append(
                    i == 0 || i == max - 1 ? ""
                            :
                            countBuf.append(Integer.toString(i))
                                    .append('/').append(max - 2)
                                    .toString()).toString());
            chars = lines[i].toString().toCharArray();
            // The first call, with a null target, gives the size of the byte array; the second
            // call fills that array.
            bytes = new byte[Globals.encodeChars(chars, 0, chars.length, null, 0, true)];
            Globals.encodeChars(chars, 0, chars.length, bytes, 0, false);

            try {
               dos.write(bytes);
            } catch (IOException e) {
               return false;
            }
         }

         Globals.$initclass();
         Globals.fileStore.writeBytes(bos.toByteArray());
      } else {
         byte[] rawData = (byte[]) data;

         // A null or empty icon writes nothing but still returns true.
         if (rawData != null && rawData.length > 0) {
            Globals.$initclass();
            Globals.fileStore.writeBytes(rawData);
         }
      }

      return true;
   }

   /**
    * Shows up to 25 links from pageOffset as a multiple-choice list and restores their checks from
    * selected. With pageOffset 25 and 60 links the title reads "26-50/60"; Next is added because
    * 50 differs from 60, and Previous because the offset is not 0.
    */
   final void showList() {
      this.totalCount = links.size();
      this.pageEnd = Globals.min(pageOffset + 25, totalCount);
      pageList = new List("", List.MULTIPLE);

      StringBuffer buffer;
      String hyperlink, title;
      buffer = new StringBuffer();
      Object[] bookmark;

      for (int i = pageOffset; i < pageEnd; i++) {
         bookmark = (Object[]) links.elementAt(i);
         hyperlink = Globals.canonical(((String) bookmark[0]), false);
         title = (String) bookmark[1];
         buffer.setLength(0);
         pageList.append(buffer.append(title).append(' ').append(hyperlink)
                 .toString(), null);
         // List indexes count from the start of the page, while selected counts from the start of
         // links.
         pageList.setSelectedIndex(i - pageOffset, selected[i]);
      }

      buffer.setLength(0);
      pageList.setTitle(buffer.append(pageOffset + 1).append('-').append(pageEnd)
              .append('/').append(totalCount).toString());
      pageList.addCommand(importCommand);
      pageList.addCommand(backCommand);

      if (pageEnd != totalCount) pageList.addCommand(nextCommand);
      if (pageOffset != 0) pageList.addCommand(previousCommand);

      pageList.setCommandListener(this);
      Globals.showScreen(pageList);
   }

   /**
    * Copies the page's check boxes into selected using the current pageOffset and pageEnd, so it
    * must run before either changes.
    */
   private void saveSelection() {
      for (int i = pageOffset; i < pageEnd; i++) {
         selected[i] = pageList.isSelected(i - pageOffset);
      }
   }

   /**
    * Returns null for a path shorter than 4 characters or a file that does not exist. Mode 1
    * decodes the bytes into a char array sized by the file size; any other mode returns the raw
    * bytes.
    */
   private static Object readFile(String path, int mode) {
      if (path == null || path.length() < 4) return null;

      Globals.$initclass();
      Globals.fileStore.setPath(path);

      if (!Globals.fileStore.exists()) return null;

      int fileSize = (int) Globals.fileStore.getFileSize();
      byte[] rawFile = Globals.fileStore.readAll();

      if (mode == 1) {
         char[] charFile = new char[fileSize];
         Globals.decodeChars(rawFile, 0, rawFile.length, charFile, 0);
         return charFile;
      }

      return rawFile;
   }

   /**
    * With fromLinkList, items are appended as they are. Otherwise, unless appendMode is set, the
    * given vector itself becomes the store and the view goes to the root; with appendMode it is
    * appended with paths moved under the current folder. The message is skipped only for a file
    * import in background mode.
    */
   private static void mergeBookmarks(Vector bookmarks, boolean fromLinkList) {
      if (bookmarks == null || bookmarks.isEmpty()) return;

      int i, count;
      Object[] bookmark;
      Globals.$initclass();
      // The store is marked modified and its selection cleared before any record changes.
      Globals.bookmarks.modified = true;
      Globals.bookmarks.clearSelection();
      StringBuffer strBuf;
      strBuf = new StringBuffer(0);

      if (!fromLinkList && !BookmarkTransfer.appendMode) {
         // Replace current bookmarks
         Globals.bookmarks.records = bookmarks;
         Globals.bookmarks.currentPath = "/";
      } else {
         // Append; with appendMode, paths are moved under the current path.
         // Missing folders are added afterwards.
         count = bookmarks.size();

         for (i = 0; i < count; i++) {
            if (BookmarkTransfer.appendMode && !fromLinkList) {
               // Change path only
               bookmark = (Object[]) bookmarks.elementAt(i);
               strBuf.setLength(0);
               // With currentPath "/Work/", path "/News/" becomes "/Work/News/", and a root path
               // "/" becomes "/Work/".
               bookmark[4] = strBuf.append(Globals.bookmarks.currentPath)
                       .append(bookmark[4] != null
                               && ((String) bookmark[4]).length() > 1 ? ((
                               String) bookmark[4]).substring(1) : "").toString();
            }

            Globals.bookmarks.records.addElement(bookmarks.elementAt(i));
         }
      }

      // Runs on both the replace and the append branch, so each path in the store gets its folder
      // records.
      addFolders();

      Globals.$initclass();
      if (fromLinkList || !Globals.backgroundMode) {
         Globals.ui.showScreen(97);
      }
   }

   /**
    * For each record whose path is longer than one character, it builds the path prefix by prefix
    * and adds a type-4 record for each folder that folderExists does not find. The loop re-reads
    * the store size, so records added here are visited too.
    */
   private static void addFolders() {
      String path;
      Object[] bookmark;
      StringBuffer strBuf = new StringBuffer(0);

      int i = 0;
      Globals.$initclass();

      while (i < Globals.bookmarks.records.size()) {
         bookmark = (Object[]) Globals.bookmarks.records.elementAt(i);
         path = (String) bookmark[4];

         if (path.length() != 1) {
            String[] directories;
            String[] pathStrings;
            pathStrings = Globals.split(path, 0, '/');
            strBuf.setLength(0);
            strBuf.ensureCapacity(path.length());

            // Add all folders
            for (int j = 0; j < pathStrings.length; j++) {
               strBuf.append(pathStrings[j]).append('/');

               // A prefix of just "/" comes from an empty first piece; it is the root and needs no
               // record.
               if (strBuf.length() == 1) {
                  continue;
               }

               String folderPath = strBuf.toString();
               String folderName;
               String parentFolder;
               // Each prefix ends with '/', so the search starts before that slash. For
               // "/Work/News/" it finds index 5, which gives parent "/Work/" and name "News/".
               int slashPosition =
                       folderPath.lastIndexOf('/', folderPath.length() - (Globals.endsWith(
                               folderPath, '/') ? 2 : 1));

               // Root folder
               if (slashPosition == -1) {
                  slashPosition = folderPath.length() - 1;
               }

               parentFolder = folderPath.substring(0, slashPosition + 1);
               folderName = folderPath.substring(slashPosition + 1);
               directories = new String[]{parentFolder,
                                          folderName};

               // Skipping empty names and folders already in the store adds each folder once,
               // however many bookmarks share it.
               if (directories[1].length() <= 0
                       || folderExists(directories[1], directories[0])) {
                  continue;
               }

               // Same layout as a parsed folder: marker URL, name as title, no icon, type 4,
               // parent path.
               bookmark = new Object[] {Globals.internalUrl(0x6662),
                                        // Fake URL
               directories[1], null, new Byte((byte) 4), directories[0]};
               Globals.bookmarks.records.addElement(bookmark);
            }
         }

         i++;
      }
   }

   /**
    * @param folder       =The name of folder,
    * @param parentFolder =the path where it resides
    * @return =true if one exists
    */
   private static boolean folderExists(String folder, String parentFolder) {
      Byte type;
      int i = 0;
      Object[] bookmark;
      Globals.$initclass();

      while (i < Globals.bookmarks.records.size()) {
         bookmark = (Object[]) Globals.bookmarks.records.elementAt(i);
         type = (Byte) bookmark[3];

         // Found folder
         if (type.byteValue() == 4 && bookmark[1].equals(folder)
                 && bookmark[4].equals(parentFolder)) {
            return true;
         }

         i++;
      }

      return false;
   }

   /**
    * Needs statusItem to be set before it is called. It resets the cancel flag, so a cancel from
    * an earlier transfer does not stop this one.
    */
   private void showProgressForm() {
      Form progressForm = new Form(
              (new StringBuffer()).append(Globals.getText(315)).append("...").toString());
      progressForm.append(statusItem);
      progressForm.addCommand(cancelCommand);
      progressForm.setCommandListener(this);
      cancelled = false;
      Globals.showScreen(progressForm);
   }

   public final void commandAction(Command cmd, Displayable d) {
      // When CommandRouter.intercept returns true, none of the handling below runs.
      if (CommandRouter.intercept(this, cmd, d)) return;

      if (cmd == importCommand) {
         // Import the selected bookmarks into the current folder
         saveSelection();

         int j;
         Vector newBookmarks;
         Object[] bookmark;
         newBookmarks = new Vector(totalCount);
         Globals.$initclass();

         // Checks across all pages are read, and each checked link becomes a fresh record: type 0,
         // no icon, in the current folder.
         for (j = 0; j < totalCount; j++) {
            if (selected[j]) {
               bookmark = new Object[5];
               bookmark[0] = ((String[]) links.elementAt(j))[0];
               bookmark[1] = ((String[]) links.elementAt(j))[1];
               bookmark[2] = null;
               bookmark[3] = new Byte((byte) 0);
               bookmark[4] = Globals.bookmarks.currentPath;
               newBookmarks.addElement(bookmark);
            }
         }

         selected = null;
         Globals.showScreen(Globals.ui);
         // mergeBookmarks with fromLinkList appends the records unchanged and shows its own screen
         // afterwards.
         mergeBookmarks(newBookmarks, true);
      } else if (cmd == backCommand) {
         Globals.$initclass();
         Globals.showScreen(Globals.ui);
      } else if (cmd == nextCommand) {
         saveSelection();
         // saveSelection must run before the offset moves, because it reads the page bounds that
         // showList is about to replace.
         pageOffset += 25;
         showList();
      } else if (cmd == previousCommand) {
         saveSelection();
         pageOffset -= 25;
         showList();
      } else if (cmd == cancelCommand) {
         // The running thread is not stopped. The flag is polled by the parse, build and icon
         // loops, the thread's priority is lowered, and the reference is dropped, so start accepts
         // a new task at once.
         cancelled = true;

         if (worker != null) {
            worker.setPriority(Thread.MIN_PRIORITY);
            worker = null;
         }

         Globals.$initclass();
         Globals.showScreen(Globals.ui);
      }
   }

   /**
    * Task 27 exports either the selected records or the whole store, then clears the selection.
    * Task 28 reads a .htm file from the host directory, parses it and merges the result, saving it
    * in background mode. A SecurityException shows an error screen. An OutOfMemoryError leads to
    * garbage collection and a retry in some cases. The finally block ends the page and clears
    * appendMode on every path.
    */
   public final void run() {
      try {
         if (task == 27) {
            Globals.$initclass();

            if (Globals.bookmarks.hasSelection) {
               Vector toExport;
               int i;
               toExport = new Vector(Globals.bookmarks.records.size());
               Object[] item;
               i = 0;

               while (i < Globals.bookmarks.records.size()) {
                  item = (Object[]) Globals.bookmarks.records.elementAt(i);

                  if (item != null && Globals.bookmarks.selected.contains(item)) {
                     // The contains checks keep a record from being added twice, for example when
                     // it is selected and also inside a selected folder.
                     if (!toExport.contains(item)) {
                        toExport.addElement(item);
                     }

                     // Add folder items
                     if (Globals.entryFlags(item)
                             == 4) {
                        String folderPath;
                        folderPath = (new StringBuffer())
                                .append(Globals.bookmarks.currentPath)
                                .append(item[1]).toString();
                        int j = 0;
                        Object[] other;

                        while (j < Globals.bookmarks.records.size()) {
                           // In which folder
                           other = (Object[]) Globals.bookmarks.records
                                   .elementAt(j);

                           if (((String) other[4]).startsWith(folderPath)
                                   && !toExport.contains(other)) {
                              toExport.addElement(other);
                           }

                           j++;
                        }
                     }
                  }

                  i++;
               }

               exportBookmarks(toExport);
            } else {
               exportBookmarks(Globals.bookmarks.records);
            }

            Globals.$initclass();
            Globals.bookmarks.clearSelection();
         } else if (task == 28) {
            String fileName = host.fileName;

            // Only names ending in .htm, in any case, are read; other names end the task without a
            // progress form.
            if (fileName.toLowerCase().endsWith(".htm")) {
               Globals.$initclass();
               Globals.bookmarks.modified = true;
               Globals.collectGarbage();
               statusItem = new StringItem(Globals.getText(310),
                                                        Globals.getText(314));
               showProgressForm();

               char[] htmlChars = (char[]) readFile(
                       new StringBuffer().append(host.getDirectory())
                               .append(fileName).toString(), 1);

               // A null read, from a short path or a missing file, ends the task without aborting
               // the host; a cancel during the read aborts it.
               if (htmlChars != null) {
                  if (cancelled) {
                     host.abort();
                  } else {
                     statusItem.setText(Globals.getText(311));

                     Vector parsedData = parseBookmarks(htmlChars);

                     if (parsedData == null) {
                        host.abort();
                     } else {
                        mergeBookmarks(parsedData, false);

                        Globals.$initclass();
                        // In background mode mergeBookmarks shows no screen, and the merged store
                        // is saved here.
                        if (Globals.backgroundMode) {
                           // Save the merged bookmarks
                           Globals.saveBookmarks();
                        }
                     }
                  }
               }

            }
         }
      } catch (SecurityException e) {
         Globals.$initclass();
         Globals.ui.showError(Globals.getText(267));
      } catch (Exception e) {
      } catch (OutOfMemoryError e) {
         Globals.collectGarbage();

         // Retries happen only for an export or a replacing import, at most twice, since retries
         // counts to 3. The nested run goes through its own finally block, and then this call's
         // finally block runs as well.
         if (++retries < 3 && (task == 27
                 || (task == 28 && !BookmarkTransfer.appendMode))) {
            run();
         } else {
            Globals.$initclass();

            if (Globals.ui.currentPage != null) {
               if (Globals.ui.currentPage.writer != null) {
                  Globals.ui.currentPage.writer.setStatus(9);
               }
            }

            return;
         }
      } finally {
         // Runs on every path, so appendMode applies to one import only.
         Globals.$initclass();
         Globals.ui.endPage(true, Globals.ui.currentPage);
         BookmarkTransfer.appendMode = false;
      }

      // Clearing worker lets start accept the next task.
      worker = null;
      Globals.$initclass();
      Globals.showScreen(Globals.ui);
   }

   /**
    * Ignored while a worker is set; task is stored before the thread starts, so run sees the right
    * task.
    */
   public final void start(int task) {
      if (worker == null) {
         this.task = task;
         worker = Globals.startThread(this);
      }
   }

   /**
    * 0 means not started, 1 means running, 2 means done; 3 makes $initclass throw.
    */
   public static int $state;
   public static Thread $thread;

   /**
    * Returns at once when the state is done, or when the calling thread is the one that set the
    * state to running. Otherwise it waits on the class monitor while another thread holds state 1,
    * then sets 1, then 2 with notifyAll, and reports through CommandRouter.classInitialized. Any
    * Throwable is rethrown unchanged through rethrow$.
    */
   public static void $initclass() {
      try {
         if ($state == 2) return;

         if ($thread == Thread.currentThread()) return;

         Class _rootClass = Class.forName("s.b.BookmarkTransfer");

         synchronized (_rootClass) {
            while ($state == 1) {
               try {
                  _rootClass.wait();
               } catch (InterruptedException e) {
               }
            }
         }

         if ($state == 2) return;

         if ($state == 3) throw new Exception();

         $state = 1;
         $thread = Thread.currentThread();

         // Checked again right after the state is set to 1: if it has become 3 meanwhile, waiters
         // are released and the call fails.
         if ($state == 3) {
            synchronized (_rootClass) {
               $thread = null;

               _rootClass.notifyAll();
            }

            throw new RuntimeException();
         }

         synchronized (_rootClass) {
            $state = 2;

            _rootClass.notifyAll();
         }

         CommandRouter.classInitialized(46, 18, 1);
         $thread = null;
      } catch (Throwable e) {
         throw rethrow$(e);
      }
   }

   /**
    * Resetting $state to 0 makes the next $initclass call run the full sequence again.
    */
   public static void $cleanup() {
      BookmarkTransfer.appendMode = false;
      $state = 0;
      $thread = null;
   }

   /**
    * The cast to T is erased at run time, so any Throwable, checked ones included, is thrown
    * without wrapping; the RuntimeException return type lets callers write throw rethrow$(e).
    */
   private static <T extends Throwable> RuntimeException rethrow$(Throwable t)
           throws T {
      throw (T) t;
   }
}
