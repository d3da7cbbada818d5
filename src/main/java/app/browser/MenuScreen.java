/*
 * Builds the browser's secondary screens and handles their commands: a paged text form filled from
 * the current page, a list of key codes with an option list for reassigning each one, a list of
 * the page's images as small icons, and a list of color swatches. showForm hands its form's
 * commands to the controller, while the three lists use commandAction here. The code list and
 * option list share selectedSlot and hasHashPrefix, so an option choice is stored for the code
 * entry picked just before. selectedColor links the color list to the MediaScreen it opens and
 * sets the selection when the list is shown again.
 */
package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import runtime.CommandRouter;

public final class MenuScreen implements CommandListener {
   Command okCommand = new Command(Globals.getText(18), Command.OK, 1);
   Command backCommand = new Command(Globals.getText(1), Command.BACK, 0);
   private Command applyColorCommand = new Command(Globals.getText(188), Command.ITEM, 1);
   private List codeList;
   private List optionList;
   /**
    * Starts at -1, and is set to the digit 0 to 9 of the code entry last chosen. It indexes
    * hashSlots or digitSlots when an option is picked.
    */
   private int selectedSlot = -1;
   /**
    * True when the chosen code entry came from the '#' rows, so the option is written to hashSlots
    * instead of digitSlots.
    */
   private boolean hasHashPrefix = false;
   public List imageList;
   public TextBox inputBox;
   public List colorList;
   /**
    * Points at Globals.colors and is set each time the color list is built. It supplies both the
    * swatches and the color handed to MediaScreen.
    */
   int[] colors;
   /**
    * Index into colors of the last chosen swatch, or -1 for none.
    */
   int selectedColor = -1;
   AppController controller;
   public PagedTextBox form;

   public MenuScreen(AppController controller) {
      this.controller = controller;
   }

   public final void showForm(BrowserPage page, boolean wholePage, boolean useBuffer, boolean fromAnchor) {
      // Nothing is built or shown unless the page has a writer.
      if(page != null && page.writer != null) {
         Globals.prepareCurrentFile();
         page.textTitle = page.writer.getTitleWithProgress(false);
         Globals.$initclass();
         int maxChars = Globals.maxInputChars;
         int flags = 0;
         Globals.$initclass();
         // upperCase turns on sentence caps, and autoCapitalize being off turns on non-predictive
         // input. Both flags can be set together.
         if(Globals.upperCase) {
            flags = 0 | TextField.INITIAL_CAPS_SENTENCE;
         }

         Globals.$initclass();
         if(!Globals.autoCapitalize) {
            flags |= TextField.NON_PREDICTIVE;
         }

         Globals.$initclass();
         this.form = new PagedTextBox(page.textTitle, null, maxChars, Globals.pageSize, flags, null);
         Vector lines;
         StringBuffer text;
         if(!useBuffer) {
            // A whole page reads from offset 0 with no length limit. Otherwise reading starts at
            // viewStart, raised to 0 if negative, and stops at maxInputChars.
            int start = wholePage?0:Globals.max(page.writer.viewStart, 0);
            lines = Globals.collectText(start, page.writer, true, wholePage?Integer.MAX_VALUE:maxChars, null, false, false, false);
            int count;
            if((count = lines.size()) < 0) {
               return;
            }

            text = new StringBuffer(0);
            for(int index = 0; index < count; ++index) {
               text.append((String)lines.elementAt(index));
            }

            // The cut to maxChars is skipped only for a whole page that is a subpage. Every other
            // text longer than maxChars is cut to that length.
            truncate: {
               if(wholePage) {
                  Globals.$initclass();
                  if(Globals.isSubpage) {
                     break truncate;
                  }
               }

               if(text.length() > maxChars) {
                  text.setLength(maxChars);
               }
            }

            try {
               this.form.setText(text.toString());
            } catch (Throwable e) {
               // Text did not fit: halve the limits and start over
               // For example, a maxSize of 4000 sets both limits to 2000. The form is not shown on
               // this call.
               int reduced = PagedTextBox.maxSize >> 1;
               Globals.$initclass();
               Globals.maxInputChars = reduced;
               Globals.$initclass();
               Globals.pageSize = reduced;
               Globals.saveInputSettings();
               return;
            }
         } else {
            // The buffered path reads from page.textBuffer. A single line from the anchor lookup
            // is parsed as an offset into that buffer, and up to pageSize characters from there
            // are shown.
            if(fromAnchor) {
               lines = Globals.collectText(Globals.max(page.writer.viewStart, 0), page.writer, false, Integer.MAX_VALUE, null, false, false, true);
            } else {
               lines = null;
            }

            if(fromAnchor && lines != null && lines.size() == 1) {
               int offset;
               page.offset = offset = Integer.valueOf((String)lines.elementAt(0)).intValue();
               Globals.$initclass();
               int span;
               // For example, with a buffer of 5000 chars, offset 4500 and pageSize 2000, 5000 is
               // not greater than 6500, so span is 500.
               if(page.textBuffer.length > offset + Globals.pageSize) {
                  Globals.$initclass();
                  span = Globals.pageSize;
               } else {
                  span = page.textBuffer.length - offset;
               }

               this.form.setText(new String(page.textBuffer, offset, span));
            } else if(page.textBuffer != null) {
               // An offset of -1 records that the whole buffer is shown rather than a window. If
               // textBuffer is null the form keeps no text.
               page.offset = -1;
               this.form.setText(new String(page.textBuffer));
            }
         }

         Globals.$initclass();
         if(Globals.hasExtraMenus) {
            // Save and Apply are offered only when PagedTextBox.lastText is not empty. Otherwise
            // Select Text is offered in their place.
            if(PagedTextBox.lastText.length() != 0) {
               AppController.$initclass();
               this.form.addCommand(AppController.saveCommand);
               AppController.$initclass();
               this.form.addCommand(AppController.applyCommand);
            } else {
               AppController.$initclass();
               this.form.addCommand(AppController.selectTextCommand);
            }

            Globals.$initclass();
            if(Globals.hasOpenMenu) {
               AppController.$initclass();
               this.form.addCommand(AppController.translitCommand);
            }
         }

         // A buffered form gets Exit, and a form read from the writer gets Next.
         if(useBuffer) {
            Globals.$initclass();
            this.form.addCommand(Globals.exitCommand);
         } else {
            AppController.$initclass();
            this.form.addCommand(AppController.nextCommand);
         }

         if(wholePage) {
            Globals.$initclass();
            if(Globals.isSubpage) {
               AppController.$initclass();
               this.form.addCommand(AppController.copyCommand);
               AppController.$initclass();
               this.form.addCommand(AppController.pasteCommand);
               AppController.$initclass();
               this.form.addCommand(AppController.clearCommand);
            }
         }

         Globals.$initclass();
         if(Globals.hasCopyMenu) {
            AppController.$initclass();
            this.form.addCommand(AppController.clipboardCommand);
         }

         Globals.$initclass();
         if(Globals.hasNavMenus) {
            AppController.$initclass();
            this.form.addCommand(AppController.upCommand);
            AppController.$initclass();
            this.form.addCommand(AppController.downCommand);
         }

         AppController.$initclass();
         this.form.addCommand(AppController.homeCommand);
         Globals.$initclass();
         this.form.addCommand(Globals.infoCommand);
         Globals.$initclass();
         this.form.addCommand(Globals.quitCommand);
         // The controller, not this screen, receives the form's commands. It is passed the form
         // through showInput before the form is displayed.
         this.form.setCommandListener(this.controller);
         this.controller.showInput(this.form);
         Globals.showScreen(this.form);
      }

   }

   public final void showCodeList() {
      this.codeList = new List(Globals.getText(30), List.IMPLICIT);
      StringBuffer buffer = new StringBuffer();

      // Walks key codes 48 to 57, the characters '0' to '9'. Entries are written as "d: label",
      // and commandAction parses the digit back from the first character.
      for(int key = 48; key < 58; ++key) {
         Globals.$initclass();
         if(Globals.restrictDigits) {
            Globals.$initclass();
            // The outer test already requires restrictDigits, so this skips the keys '2', '4',
            // '5', '6' and '8'. With the restriction on, only 0, 1, 3, 7 and 9 are listed.
            if(!Globals.restrictDigits || "24568".indexOf(key) != -1) {
               continue;
            }
         }

         String label;
         // Plain digits need only a non-null label. The '#' rows below also need it to be
         // non-empty.
         if((label = AppController.slotLabel(this.controller.findSlot(key, false))) != null) {
            buffer.setLength(0);
            this.codeList.append(buffer.append((char)key).append(": ").append(label).toString(), null);
         }
      }

      int key;
      for(key = 48; key < 58; ++key) {
         String label;
         if((label = AppController.slotLabel(this.controller.findSlot(key, true))) != null && label.length() != 0) {
            buffer.setLength(0);
            this.codeList.append(buffer.append('#').append((char)key).append(": ").append(label).toString(), null);
         }
      }

      this.codeList.addCommand(this.okCommand);
      this.codeList.addCommand(this.backCommand);
      this.codeList.setCommandListener(this);
      Globals.showScreen(this.codeList);
   }

   public final void showImageList() {
      if(this.controller.currentPage != null && this.controller.currentPage.writer != null) {
         try {
            int count;
            // icons and labels are filled from index 0 up to found, so images that are missing or
            // fail are skipped without leaving gaps.
            Image[] icons = new Image[count = this.controller.currentPage.writer.imagesWritten];
            String[] labels = new String[count];
            int found = 0;
            StringBuffer buffer = new StringBuffer(0);

            for(int item = 0; item < count; ++item) {
               try {
                  Globals.$initclass();
                  Image image;
                  if((image = Globals.useCachedImages?this.controller.currentPage.writer.images[item]:this.controller.currentPage.writer.getImage(item)) != null) {
                     int width = image.getWidth();
                     int height = image.getHeight();
                     Image scaled;
                     // Portrait images get 16 as the last scaleImage argument. Others get
                     // height*16/width, so 64x32 gives (32<<4)/64 = 8. A 0x0 image divides by
                     // zero, and the inner catch skips it.
                     if(height > width) {
                        scaled = Globals.scaleImage(image, 0, 16);
                     } else {
                        scaled = Globals.scaleImage(image, 0, (height << 4) / width);
                     }

                     icons[found] = scaled;
                     buffer.setLength(0);
                     // Labels take the form "n_WxH", with n counted from 1. The select handler
                     // reads n back from the text before '_'.
                     labels[found] = buffer.append(item + 1).append('_').append(width).append('x').append(height).toString();
                     ++found;
                  }
               } catch (Exception e) {
                  ;
               }
            }

            // When no image could be read, no list is shown and the current screen stays.
            if(found > 0) {
               this.imageList = new List(Globals.getText(253), List.IMPLICIT);

               for(int index = 0; index < found; ++index) {
                  this.imageList.append(labels[index], icons[index]);
               }

               this.imageList.setSelectCommand(List.SELECT_COMMAND);
               this.imageList.addCommand(this.controller.closeCommand);
               this.imageList.setCommandListener(this);
               Globals.showScreen(this.imageList);
            }
         } catch (Throwable e) {
            ;
         }

      }
   }

   public final void showColorList() {
      this.colorList = new List(Globals.getText(122), List.IMPLICIT);
      Globals.$initclass();
      this.colors = Globals.colors;
      int length = this.colors.length;
      StringBuffer buffer = new StringBuffer(0);

      for(int index = 0; index < length; ++index) {
         // Each entry gets an 8x16 swatch filled with its color. The name text id is 199 plus the
         // index, the same id that is passed to MediaScreen.
         Image swatch = Image.createImage(8, 16);
         Graphics graphics;
         (graphics = swatch.getGraphics()).setColor(this.colors[index]);
         graphics.fillRect(0, 0, 8, 16);
         buffer.setLength(0);
         this.colorList.append(buffer.append(index + 1).append('.').append(Globals.getText(index + 199)).toString(), swatch);
      }

      this.colorList.addCommand(this.okCommand);
      this.colorList.addCommand(this.backCommand);
      AppController.$initclass();
      this.colorList.addCommand(AppController.nextCommand);
      AppController.$initclass();
      this.colorList.addCommand(AppController.prevCommand);
      this.colorList.addCommand(this.applyColorCommand);
      this.colorList.setCommandListener(this);
      // Reselects the last chosen swatch when the list is rebuilt after an apply or a save.
      if(this.selectedColor != -1) {
         this.colorList.setSelectedIndex(this.selectedColor, true);
      }

      Globals.showScreen(this.colorList);
   }

   /** Next and Prev on the color list: the selection moves a page of list entries on or back. */
   final void pageColorList(boolean forward) {
      // The result is clamped to the list. For example, index 3 paged back by 5 gives -2, which
      // becomes 0.
      int index = this.colorList.getSelectedIndex() + (forward ? Globals.listPageSize : -Globals.listPageSize);
      this.colorList.setSelectedIndex(Globals.max(0, Globals.min(index, this.colorList.size() - 1)), true);
   }

   /**
    * Sets whether the controller reloads the page on a rebuild, and rebuilds. reopen also shows
    * the color list again.
    */
   private void refresh(boolean reload, boolean reopen) {
      // The reload flag is set before rebuild so that it applies to this rebuild.
      this.controller.setReloadOnRebuild(reload);
      this.controller.rebuild();
      if(reopen) {
         this.showColorList();
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      // The router gets the first look at every command. If it handles one, nothing below runs.
      if(CommandRouter.intercept(this, command, displayable)) {
         return;
      } else {
         if(command == this.okCommand) {
            if(displayable == this.inputBox) {
               String input;
               // Empty input clears all three parts and saves them. Otherwise the text is split at
               // its first two '.' characters.
               if((input = this.inputBox.getString()).length() == 0) {
                  Globals.$initclass();
                  Globals.firstPart = "";
                  Globals.$initclass();
                  Globals.secondPart = "";
                  Globals.$initclass();
                  Globals.thirdPart = "";
                  Globals.saveFields();
               } else {
                  int firstDot;
                  if((firstDot = input.indexOf(46, 0)) != -1) {
                     Globals.$initclass();
                     // For "a.b.c.d" the parts are "a", "b" and "c.d". saveFields runs only when a
                     // second dot is found.
                     Globals.firstPart = input.substring(0, firstDot++);
                     int secondDot;
                     if((secondDot = input.indexOf(46, firstDot)) != -1) {
                        Globals.$initclass();
                        Globals.secondPart = input.substring(firstDot, secondDot++);
                        Globals.$initclass();
                        Globals.thirdPart = input.substring(secondDot);
                        Globals.saveFields();
                     }
                  }
               }
            } else if(displayable == this.codeList) {
               Globals.saveInputSettings();
               this.controller.codeMode = false;
            } else if(displayable == this.colorList) {
               // OK on colors saves them, rebuilds with reload, reopens the list and then shows
               // screen 290. The return skips the switch back to the controller.
               Globals.saveColors();
               this.refresh(true, true);
               this.controller.showScreen(290);
               return;
            }

            Globals.showScreen(this.controller);
         } else {
            AppController.$initclass();
            // Next and Prev send different navigate codes for the color list than for other
            // screens. They do not return, and the checks below do nothing for them.
            if(command == AppController.nextCommand) {
               if(displayable == this.colorList) {
                  Globals.navigate(11);
               } else {
                  Globals.navigate(7);
               }
            } else {
               AppController.$initclass();
               if(command == AppController.prevCommand) {
                  if(displayable == this.colorList) {
                     Globals.navigate(10);
                  } else {
                     Globals.navigate(8);
                  }
               } else {
                  // Apply rebuilds without reload and reopens the color list. The colors are not
                  // saved, unlike OK.
                  if(command == this.applyColorCommand) {
                     this.refresh(false, true);
                     return;
                  }

                  if(command == this.backCommand) {
                     if(displayable == this.codeList) {
                        this.controller.codeMode = false;
                        Globals.leaveInput();
                     } else if(displayable == this.colorList) {
                        // Back on colors rebuilds with reload but does not save, then shows screen
                        // 290.
                        this.refresh(true, false);
                        this.controller.showScreen(290);
                        return;
                     }

                     Globals.showScreen(this.controller);
                     return;
                  }
               }
            }
         }

         List list = null;
         if(displayable instanceof List) {
            // selected is -1 when nothing is chosen, and then entry stays "".
            short selected = (short)(list = (List)displayable).getSelectedIndex();
            String entry = "";
            if(selected != -1) {
               entry = list.getString(selected);
            }

            if(command == List.SELECT_COMMAND || command == this.controller.selectCommand) {
               if(list == this.codeList) {
                  this.selectedSlot = selected;
                  this.hasHashPrefix = Globals.startsWithChar(entry, '#');
                  // Replaces the list index with the digit in the text. "#3: name" gives
                  // hasHashPrefix true and slot 3, and "7: name" gives slot 7.
                  this.selectedSlot = (this.hasHashPrefix?entry.charAt(1):entry.charAt(0)) - 48;
                  this.optionList = new List(Globals.getText(167), List.EXCLUSIVE);

                  String label;
                  for(int option = 0; ; ++option) {
                     AppController.$initclass();
                     if(option >= AppController.slotKeys.length) {
                        break;
                     }

                     // Options 35 and 42 are never listed. The shift to list positions that
                     // follows is correct only when every other option has a non-empty label.
                     if(option != '#' && option != '*' && (label = AppController.slotLabel(option)) != null && label.length() != 0) {
                        this.optionList.append(label, null);
                     }
                  }

                  this.optionList.addCommand(this.controller.closeCommand);
                  this.optionList.addCommand(this.controller.selectCommand);
                  // The option list leaves out entries 35 and 42, so shift the index down
                  int current;
                  // For example, slot 44 becomes 43 here and then 42, its row in the list. Slot 36
                  // becomes 35. A findSlot result of -1 is left as is, and no row is preselected.
                  if((current = this.controller.findSlot(this.selectedSlot + 48, this.hasHashPrefix)) > 35) {
                     --current;
                  }

                  if(current >= 42) {
                     --current;
                  }

                  if(current != -1) {
                     this.optionList.setSelectedIndex(current, true);
                  }

                  this.optionList.setCommandListener(this);
                  Globals.showScreen(this.optionList);
                  return;
               }

               if(list == this.optionList) {
                  // Reverses the shift on a list position. Position 41 becomes 42 and then 43,
                  // while position 40 stays 40. With no selection, -1 is stored.
                  if(this.selectedSlot >= 0 && selected >= 35) {
                     ++selected;
                  }

                  if(selected >= 42) {
                     ++selected;
                  }

                  if(this.hasHashPrefix) {
                     AppController.$initclass();
                     AppController.hashSlots[this.selectedSlot] = selected;
                  } else {
                     AppController.$initclass();
                     AppController.digitSlots[this.selectedSlot] = selected;
                  }

                  // The code list is rebuilt so it shows the new label for the slot.
                  this.showCodeList();
                  return;
               }

               if(list == this.imageList) {
                  Globals.$initclass();
                  // Parses the 1-based number from an "n_WxH" label, so "3_64x32" selects image
                  // index 2.
                  Globals.selectedImageIndex = (short)(Globals.parseInt(entry.substring(0, entry.indexOf(95)), 1) - 1);
                  if(this.controller.currentPage != null) {
                     // The page's writer becomes the image source and the page is marked for
                     // reload before navigating. The method returns even when there is no current
                     // page.
                     this.controller.imageDocument = this.controller.currentPage.writer;
                     this.controller.currentPage.needsReload = true;
                     Globals.navigate(12);
                  }

                  return;
               }

               if(list == this.colorList) {
                  // The index is kept so the list reselects it when reopened. MediaScreen gets the
                  // color value and the same name text as the list row.
                  this.selectedColor = selected;
                  if(this.selectedColor != -1) {
                     Globals.showScreen(new MediaScreen(this, this.colors[this.selectedColor], Globals.getText(199 + this.selectedColor)));
                  }

                  return;
               }
            }
         }

         if(command == this.controller.closeCommand) {
            // Close drops the image list. From the option list it returns to the code list without
            // storing a choice, and from other lists it returns to the controller.
            this.imageList = null;
            if(list != null && list == this.optionList) {
               this.showCodeList();
               return;
            }

            Globals.showScreen(this.controller);
         }

      }
   }
}
