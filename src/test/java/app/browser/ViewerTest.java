/*
 * Drives the program's viewers inside MicroEmulator through BrowserTest's helpers (key, choose,
 * command, waitForScreen, settle), pressing keys and waiting for screens as a user would. Tests
 * run in name order and share one emulator and the program's static state, Globals.ui and
 * PagedTextBox's history and lastText among it, so a test can depend on where the one before left
 * the screens. Private fields and methods are reached by reflection to check positions, volume and
 * state that the screens do not expose.
 */
package app.browser;

import static app.browser.BrowserTest.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The image viewer, the media player, the text editor box and the text view of a file, in
 * MicroEmulator as BrowserTest drives it. Files lie in the emulator's JSR-75 root c/.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewerTest {

    @BeforeClass
    public static void start() throws Exception {
        BrowserTest.start("target/viewer-home");
    }

    /** The strip of the volume bars, at the player's left, after it paints over image (on the event thread). */
    static int[] bars(final MediaScreen player, final Image image) throws InterruptedException {
        // Only the leftmost 25 columns are read, one int per pixel over the full height; the array
        // is filled when the event thread runs the queued paint, after callSerially has returned,
        // so it is handed back only after settle().
        final int[] rgb = new int[25 * image.getHeight()];
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                player.paint(image.getGraphics());
                image.getRGB(rgb, 0, 25, 0, 0, 25, image.getHeight());
            }
        });
        settle();
        return rgb;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found; setAccessible lets private fields be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }




    /** Moves the caret of a text box, as the arrow keys of the phone do. */
    static void caret(TextBox box, int position) throws Exception {
        // Found among TextBox's own declared methods and made accessible, so it can be invoked
        // whatever its access.
        Method set = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
        set.setAccessible(true);
        set.invoke(box, position);
    }


    @Test
    public void a_anImageFileIsPannedCentredFittedAndClosed() throws Exception {
        ImageIO.write(new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pic.png"));
        Globals.prepareCurrentFile();
        Globals.currentFile.setPath("c/pic.png");
        Globals.showScreen(new MediaScreen());
        MediaScreen viewer = (MediaScreen) waitForScreen(MediaScreen.class);
        Thread.sleep(300);
        int centre = ((Integer) field(viewer, "imageCenterX")).intValue();
        key(-4);
        assertTrue(((Integer) field(viewer, "imageCenterX")).intValue() < centre);
        key(-5);
        assertEquals(centre, field(viewer, "imageCenterX"));
        // A drag moves the picture with the finger.
        viewer.pointerPressed(100, 100);
        viewer.pointerDragged(60, 100);
        viewer.pointerReleased(60, 100);
        // Worked number: pressed at x 100 and released at 60, the finger went 40 pixels left, so
        // the centre moves from centre to centre - 40.
        assertEquals(centre - 40, ((Integer) field(viewer, "imageCenterX")).intValue());
        key('*');
        // Waits up to 3 s until img is no longer 600 wide; the fitted width must then equal the
        // screen width within one pixel of rounding.
        for (int i = 0; i < 30 && viewer.img.getWidth() == 600; i++) {
            Thread.sleep(100);
        }
        assertEquals(viewer.getWidth(), viewer.img.getWidth(), 1);
        key('#');
        waitForScreen(AppController.class);
        assertNull(viewer.img);
    }

    @Test
    public void aa_anImageOfThePageIsChosenFromTheImageListAndShown() throws Exception {
        // The About page shows the program's picture; "*,*" opens the menu over it.
        Globals.ui.showScreen(89);
        key('*');
        key('*');
        choose(3);
        choose(1);
        choose(2);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) waitForScreen(javax.microedition.lcdui.List.class);
        // The About page carries a single image, so the list holds one entry.
        assertEquals(1, list.size());
        command(javax.microedition.lcdui.List.SELECT_COMMAND);
        MediaScreen viewer = (MediaScreen) waitForScreen(MediaScreen.class);
        // assertSame: the viewer shows the page's own Image object for index 0, not a copy of it.
        assertSame(Globals.ui.currentPage.writer.getImage(0), viewer.img);
        key(-7);
        waitForScreen(AppController.class);
        assertEquals(Globals.internalUrl(89), url());
    }

    @Test
    public void b_aMidiFilePlaysWithVolumeMuteAndTimeUntilItsEnd() throws Exception {
        // Six notes at 24 ticks per beat, one per beat and each held 20 ticks; the last ends at
        // tick 5 * 24 + 20 = 140, under six beats, about 2.9 s at the default MIDI tempo of 120
        // beats a minute.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        for (int i = 0; i < 6; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i, 90), i * 24));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i, 0), i * 24 + 20));
        }
        MidiSystem.write(sequence, 0, new File(root, "tune.mid"));
        Globals.prepareCurrentFile();
        Globals.currentFile.setPath("c/tune.mid");
        MediaScreen player = new MediaScreen(false, "file:///c/tune.mid");
        waitForScreen(MediaScreen.class);
        // Waits up to 5 s until the private player field is set and the player reports STARTED;
        // the volume checks below start from the level read after that.
        for (int i = 0; i < 50 && (field(player, "player") == null || ((Player) field(player, "player")).getState() != Player.STARTED); i++) {
            Thread.sleep(100);
        }
        int level = ((Integer) field(player, "volumeLevel")).intValue();
        key(-1);
        // Volume moves in steps of 20: one key adds 20 and the other takes the same 20 away, back
        // to level.
        assertEquals(level + 20, ((Integer) field(player, "volumeLevel")).intValue());
        key(-2);
        assertEquals(level, ((Integer) field(player, "volumeLevel")).intValue());
        // over gets one paint now, before muting, and is painted again after it; the comparison
        // below then needs the second paint to cover every pixel of the first inside the bar
        // strip.
        Image over = Image.createImage(player.getWidth(), player.getHeight());
        bars(player, over);
        key(-5);
        assertEquals(Boolean.TRUE, field(player, "muted"));
        // The panel painted over its last paint shows the bars as a paint on a blank screen does.
        assertArrayEquals(bars(player, Image.createImage(player.getWidth(), player.getHeight())), bars(player, over));
        key(-1);
        assertEquals(Boolean.FALSE, field(player, "muted"));
        assertTrue(((Player) field(player, "player")).getMediaTime() > 0);
        // At the end of the tune the player closes and the browser comes back.
        waitForScreen(AppController.class);
        assertNull(field(player, "player"));
    }

    @Test
    public void c_pageTextIsCopiedIntoTheEditorBoxAndPasted() throws Exception {
        Globals.ui.showScreen(65);
        key(-6);
        choose(3);
        choose(1);
        assertEquals(Globals.internalUrl(289), url());
        choose(0);
        PagedTextBox box = (PagedTextBox) waitForScreen(PagedTextBox.class);
        String text = box.getString();
        int at = text.indexOf(Globals.getText(572));
        assertTrue(text, at >= 0);
        caret(box, at);
        // Two copy commands mark a range: the first, at the caret, fixes its start and the second,
        // six characters on, its end, so lastText becomes the first six characters of text 572.
        command(AppController.copyCommand);
        caret(box, at + 6);
        command(AppController.copyCommand);
        assertEquals(Globals.getText(572).substring(0, 6), PagedTextBox.lastText);
        caret(box, 0);
        command(AppController.pasteCommand);
        // Pasting at position 0 puts lastText in front of the old text, so the box starts with
        // those six characters and then the old first ones.
        assertTrue(box.getString().startsWith(PagedTextBox.lastText + text.substring(0, 3)));
        command(Globals.quitCommand);
        assertSame(Globals.ui, waitForScreen(AppController.class));
    }

    @Test
    public void d_theEditorPastesFromItsHistoryClearsAndTransliterates() throws Exception {
        // history is reset so the clipboard list holds exactly the two entries added here,
        // whatever earlier tests copied.
        PagedTextBox.history = null;
        PagedTextBox.addToHistory("first ", true);
        PagedTextBox.addToHistory("second ", true);
        Globals.ui.showScreen(65);
        key(-6);
        choose(3);
        choose(1);
        choose(0);
        PagedTextBox box = (PagedTextBox) waitForScreen(PagedTextBox.class);
        box.setString("\u0416\u0443\u043a \u0438 \u0447\u0430\u0439");
        caret(box, 0);
        command(AppController.clipboardCommand);
        ChoiceList list = (ChoiceList) waitForScreen(ChoiceList.class);
        assertEquals(2, list.size());
        // Index 1 is the entry added second; pasting it at caret 0 puts it before the text set in
        // the box.
        list.setSelectedIndex(1, true);
        command(javax.microedition.lcdui.List.SELECT_COMMAND);
        waitForScreen(PagedTextBox.class);
        assertEquals("second \u0416\u0443\u043a \u0438 \u0447\u0430\u0439", box.getString());
        command(AppController.translitCommand);
        // Transliteration acts on the whole box in both directions: the Latin letter groups it
        // produces turn back into the same Cyrillic text.
        assertEquals("second ZHuk i chaj", box.getString());
        box.setString("ZHuk i chaj");
        command(AppController.translitCommand);
        assertEquals("\u0416\u0443\u043a \u0438 \u0447\u0430\u0439", box.getString());
        command(AppController.clearCommand);
        assertEquals("", PagedTextBox.lastText);
        command(Globals.quitCommand);
    }

    @Test
    public void e_aTextFileIsReadInPagesFoundReplacedEditedAndSaved() throws Exception {
        StringBuffer content = new StringBuffer();
        for (int i = 0; i < 400; i++) {
            content.append(i).append(" \u041a\u043e\u0442 and CatCat\n");
        }
        // Spaces in front put the end of the first page inside a "Cat", after its "Ca".
        String raw = new String(content.toString().getBytes("UTF-8"), "ISO-8859-1");
        // raw holds one char per UTF-8 byte, so its indexes are byte offsets. Worked number: if
        // the last "Cat" starting at or before maxInputChars - 2 starts at p, then maxInputChars -
        // 2 - p spaces push it to start exactly there, its "Ca" taking the page's last two bytes;
        // when p is already there none are added. Spaces are one byte each, so bytes and chars
        // shift alike.
        for (int i = Globals.maxInputChars - 2 - raw.lastIndexOf("Cat", Globals.maxInputChars - 2); i > 0; i--) {
            content.insert(0, ' ');
        }
        File file = new File(root, "notes.txt");
        Files.write(file.toPath(), content.toString().getBytes("UTF-8"));
        BrowserPage page = Globals.ui.currentPage;
        Globals.ui.openText(page, "c/notes.txt");
        for (int i = 0; i < 50 && !url().equals(Globals.internalUrl(30323)); i++) {
            Thread.sleep(100);
        }
        assertEquals(Globals.internalUrl(30323), url());
        String first = new String(page.textBuffer);
        assertTrue(first.length() < content.length());
        assertTrue(first.endsWith("Ca"));
        // cats counts whole "cat" matches in the first page, in any case; the limit -1 keeps empty
        // pieces so a match at either end still counts, and the trailing "Ca" is no match.
        int cats = first.toLowerCase().split("cat", -1).length - 1;
        // Menu, Replace: "cat" with "dog", any case, from the beginning.
        key(-6);
        assertEquals(Globals.internalUrl(262), url());
        choose(3);
        assertEquals(Globals.internalUrl(53251), url());
        key(-5);
        type("cat");
        key(-2);
        key(-5);
        key(-2);
        key(-5);
        type("dog");
        key(-2);
        key(-2);
        choose(1);
        key(-6);
        Alert notice = (Alert) waitForScreen(Alert.class);
        // The notice is text 532 followed by the number of replacements, which must equal the
        // matches counted in the page.
        assertEquals(Globals.getText(532) + cats, notice.getString());
        command(Alert.DISMISS_COMMAND);
        assertEquals(Globals.internalUrl(30323), url());
        assertEquals(first.replaceAll("(?i)cat", "dog"), new String(page.textBuffer));
        // Menu, Save: the page replaces its part of the file.
        key(-6);
        choose(0);
        waitForScreen(Alert.class);
        command(Alert.DISMISS_COMMAND);
        first = first.replaceAll("(?i)cat", "dog");
        // "cat" and "dog" have the same length, so the saved page covers the same span of the file
        // and the rest follows unchanged from first.length() on.
        assertEquals(first + content.substring(first.length()), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // ">>" at the top shows the next page of the file, "<<" the one before.
        follow(">>");
        assertEquals(content.substring(first.length()), new String(page.textBuffer));
        follow("<<");
        assertEquals(first, new String(page.textBuffer));
        // Menu, Edit, Copy text: the page in the editor box; the box's first page replaced.
        key(-6);
        choose(2);
        choose(0);
        PagedTextBox box = (PagedTextBox) waitForScreen(PagedTextBox.class);
        // The box gets the page's first pageSize chars; on exit its text replaces just that span,
        // so the buffer becomes "Edited\n" followed by the page from pageSize on.
        assertEquals(first.substring(0, Globals.pageSize), box.getString());
        box.setString("Edited\n");
        command(Globals.exitCommand);
        waitForScreen(AppController.class);
        assertEquals("Edited\n" + first.substring(Globals.pageSize), new String(page.textBuffer));
        // Edit from here, a few lines down: the part from the first line in view, put back in its place.
        for (int i = 0; i < 6; i++) {
            key(-2);
        }
        key(-6);
        choose(2);
        choose(1);
        box = (PagedTextBox) waitForScreen(PagedTextBox.class);
        String edited = new String(page.textBuffer);
        // After six moves down, offset, the start of the first line in view, is past 0 and the box
        // gets pageSize chars from there; leaving it unchanged puts the same text back.
        assertTrue(page.offset > 0);
        assertEquals(edited.substring(page.offset, page.offset + Globals.pageSize), box.getString());
        command(Globals.exitCommand);
        waitForScreen(AppController.class);
        assertEquals(edited, new String(page.textBuffer));
        key(-6);
        choose(0);
        waitForScreen(Alert.class);
        command(Alert.DISMISS_COMMAND);
        assertEquals("Edited\n" + first.substring(Globals.pageSize) + content.substring(first.length()),
                new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** Moves the focus up to the link that ends with label and follows it. */
    static void follow(String label) throws Exception {
        BrowserPage page = Globals.ui.currentPage;
        // At most nine presses; String.valueOf turns a null item text into "null", so an item
        // without text fails the match instead of throwing.
        for (int i = 0; i < 9 && !String.valueOf(page.writer.getString(page.focusedItemIndex)).endsWith(label); i++) {
            key(-1);
        }
        key(-5);
    }
}
