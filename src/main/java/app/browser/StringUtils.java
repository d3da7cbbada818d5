package app.browser;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static helpers for file names, paths, file types and Base64.
 * Names are lowercased by the callers before the type tests, except for isVideo.
 */
public final class StringUtils {

    /** The pick of a folder or file going on in the file manager; null while there is none. */
    public static s.b.BookmarkFilePick current;

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static final String[] IMAGE_TYPES = {".png", ".jpg", ".jpeg", ".gif", ".bmp"};
    // The types the media player knows a content type for (MediaScreen.run).
    private static final String[] MEDIA_TYPES = {".wav", ".wave", ".mp3", ".mid", ".midi", ".kar", ".amr", ".mmf",
            ".imy", ".bas", ".m4a", ".aac", ".3gp", ".mpg", ".mp4"};
    private static final String[] VIDEO_TYPES = {".3gp", ".mpg", ".mp4"};
    // The archives the stores open: gzip alone (SizedInputStream).
    private static final String[] ARCHIVE_TYPES = {".gz"};
    private static final String[] PAGE_TYPES = {".oms", ".omc"};

    public static void $initclass() {
    }

    /**
     * True for a file path, false for a folder path: list() and listRoots() names of folders end
     * with '/'.
     */
    public static boolean isFilePath(String path) {
        return !path.endsWith("/");
    }

    /** The elements of e as strings, each with prefix in front. */
    public static String[] withPrefix(Enumeration e, String prefix) {
        Vector names = new Vector();
        while (e.hasMoreElements()) {
            names.addElement(prefix + e.nextElement());
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * Decides what a copy or move does with a target that exists already: 1 replaces it, 2 skips
     * this entry, anything else stops the operation. The user is asked (on the worker thread).
     */
    public static int askOverwrite(String source, long sourceSize, String target, long targetSize) {
        Globals.$initclass();
        return Globals.ui.confirm(Globals.getText(260) + '\n' + target, false) == 1 ? 1 : 2;
    }

    /** The text after the last '/'; null stays null. */
    public static String baseName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A name made of the hash of name and its extension, for names that lose too much when the
     * characters not allowed in file names are removed.
     */
    public static String shortName(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        for (int i = 1; i < extension.length(); i++) {
            char c = extension.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) {
                extension = "";
                break;
            }
        }
        return Integer.toHexString(name.hashCode()) + extension;
    }

    public static byte[] base64Encode(byte[] data, int offset, int length) {
        byte[] result = new byte[(length + 2) / 3 * 4];
        int out = 0;
        for (int i = 0; i < length; i += 3) {
            int left = length - i;
            int bits = (data[offset + i] & 0xFF) << 16;
            if (left > 1) {
                bits |= (data[offset + i + 1] & 0xFF) << 8;
            }
            if (left > 2) {
                bits |= data[offset + i + 2] & 0xFF;
            }
            result[out++] = (byte) BASE64.charAt(bits >> 18 & 63);
            result[out++] = (byte) BASE64.charAt(bits >> 12 & 63);
            result[out++] = (byte) (left > 1 ? BASE64.charAt(bits >> 6 & 63) : '=');
            result[out++] = (byte) (left > 2 ? BASE64.charAt(bits & 63) : '=');
        }
        return result;
    }

    /** Characters outside the Base64 alphabet are skipped; '=' ends the data. */
    public static byte[] base64Decode(byte[] data, int offset, int length) {
        ByteArrayOutputStream result = new ByteArrayOutputStream(length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = offset; i < offset + length && data[i] != '='; i++) {
            int value = BASE64.indexOf(data[i]);
            if (value < 0) {
                continue;
            }
            bits = bits << 6 | value;
            if (++count == 4) {
                result.write(bits >> 16);
                result.write(bits >> 8);
                result.write(bits);
                bits = 0;
                count = 0;
            }
        }
        if (count == 3) {
            result.write(bits >> 10);
            result.write(bits >> 2);
        } else if (count == 2) {
            result.write(bits >> 4);
        }
        return result.toByteArray();
    }

    private static boolean endsWithAny(String name, String[] types) {
        for (int i = 0; i < types.length; i++) {
            if (name.endsWith(types[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isImageFile(String name) {
        return endsWithAny(name, IMAGE_TYPES);
    }

    public static boolean isMediaFile(String name) {
        return endsWithAny(name, MEDIA_TYPES);
    }

    public static boolean isArchive(String name) {
        return endsWithAny(name, ARCHIVE_TYPES);
    }

    /** Takes the name in any case. */
    public static boolean isVideo(String name) {
        return endsWithAny(name.toLowerCase(), VIDEO_TYPES);
    }

    /** A type the program opens itself: saved pages, images, media and archives. */
    public static boolean isKnownExtension(String name) {
        return endsWithAny(name, PAGE_TYPES) || isImageFile(name) || isMediaFile(name) || isArchive(name);
    }

    /**
     * Built-in icon of a file-list entry: 7 for a drive, 1 for "..", 2 for a folder, 11 for a
     * file.
     */
    public static int iconFor(String name, boolean drives) {
        if (drives) {
            return 7;
        }
        if (name.equals("..")) {
            return 1;
        }
        return isFilePath(name) ? 11 : 2;
    }

    /**
     * Size of the file or folder at path; Globals.fileStore must be open on that path.
     */
    public static long fileSize(String path) {
        Globals.$initclass();
        return isFilePath(path) ? Globals.fileStore.getFileSize() : Globals.fileStore.getDirectorySize(true);
    }

    /** The media player thread has ended. Nothing in the program needs to react to it. */
    public static void onPlaybackEnd() {
    }
}
