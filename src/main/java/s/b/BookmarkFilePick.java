package s.b;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.browser.Globals;
import app.browser.PageWriter;
import runtime.CommandRouter;

/**
 * Starts BookmarkTransfer. As its host it is the folder or file picked in the file manager for a bookmark export
 * (task 27) or import (task 28): while the pick goes on it is app.browser.StringUtils.current, and
 * the menus start with item 24889, which hands it the folder shown and the entry focused there.
 */
public final class BookmarkFilePick implements CommandListener {

   /** The entry focused when the pick was made: the file an import reads. */
   public String fileName;
   private String directory;
   private final int task;
   private List modes;

   public BookmarkFilePick(int task) {
      this.task = task;
   }

   /** The picked folder, ending with '/'. */
   public String getDirectory() {
      return directory;
   }

   /**
    * The pick is made and ends. An export starts at once; an import first asks whether the file
    * replaces the bookmarks or is added to them.
    */
   public void pick(String folder, String entry) {
      app.browser.StringUtils.current = null;
      directory = folder;
      fileName = entry;
      if (task == 27) {
         start();
         return;
      }
      modes = new List(Globals.getText(186), List.IMPLICIT);
      modes.append(Globals.getText(531), null);
      modes.append(Globals.getText(175), null);
      modes.addCommand(Globals.backCommand);
      modes.setCommandListener(this);
      Globals.showScreen(modes);
   }

   public void commandAction(Command command, Displayable d) {
      if (CommandRouter.intercept(this, command, d)) return;

      if (command == List.SELECT_COMMAND) {
         // Added to the bookmarks: BookmarkTransfer appends under the folder the bookmark list shows.
         BookmarkTransfer.appendMode = modes.getSelectedIndex() == 1;
         start();
      } else {
         Globals.showScreen(Globals.ui);
      }
   }

   private void start() {
      BookmarkTransfer worker = new BookmarkTransfer(this);
      worker.exportIcons = true;
      worker.start(task);
   }

   /** The task ended without writing or reading anything. */
   public void abort() {
   }

   /** The export wrote its files: the file manager lists the folder again, with them. */
   public void complete() {
      Globals.refreshList(directory);
   }

   /** The links of page in BookmarkTransfer's list, to pick bookmarks from. */
   public static void showLinks(PageWriter page) {
      BookmarkTransfer list = new BookmarkTransfer(null);
      list.links = new Vector();
      for (int p = page.nextAnchor(-1, false, false); p != -1; p = page.nextAnchor(p, false, false)) {
         Object link = Globals.collectText(p, page, false, 64, null, false, false, false).elementAt(0);
         // Section headings (byte 160 before them) are left out.
         if (link != null && page.getByte(p - 1) != (byte) 0xA0) {
            list.links.addElement(link);
         }
      }
      list.selected = new boolean[list.links.size()];
      list.showList();
   }
}
