/*
 * Command shown as a soft key on the bottom bar: its pixel width is fixed at construction from the
 * label's width in AppController.font plus padding on both sides, and contains hit-tests a point
 * against the key's rectangle at the left edge or, for position 2, the right edge.
 */
package app.browser;

import javax.microedition.lcdui.Command;

// 屏幕底部的软键命令，可左对齐或右对齐，并可判断触点是否落在按键内。
public final class SoftButton extends Command {
    private int position;           // 按键位置：2=右对齐，其他值为左对齐
    public int width;           // 按键绘制宽度（像素）
    private int padding;        // 标签左右内边距（像素）
    public boolean selected;    // 是否被选中

    // 命令类型为 Command.SCREEN 的构造方法
    public SoftButton(String label, int pos) {
        this(label, Command.SCREEN, pos, 1);
    }

    // commandType 为 Command 的命令类型，pos 为按键位置（2=右对齐）。
    public SoftButton(String label, int commandType, int pos) {
        this(label, commandType, pos, 1);
    }

    private SoftButton(String label, int commandType, int pos, int priority) {
        super(label, commandType, 1);
        padding = 2;
        selected = false;
        this.position = pos;
        AppController.$initclass();
        // A label 30 pixels wide gives width 30 + (2 << 1) = 34.
        width = Globals.stringWidth(AppController.font, label, true) + (padding << 1);
        AppController.$initclass();
        Globals.applyFont(AppController.font, true);
    }

    // 判断给定点是否在此按键的边界内
    public final boolean contains(int px, int py) {
        boolean ret = false;

        int bottom = AppController.getBottom();
        Globals.$initclass();
        int y = bottom - Globals.softKeyBar.height;

        int x = 0;
        Globals.$initclass();
        // No hit when the bar has no content or this command is AppController.excludedCommand.
        if (Globals.softKeyBar.content != null) {
            AppController.$initclass();
            if (this != AppController.excludedCommand) {
                // Any position other than 2 keeps x at 0, the left edge.
                if (position == 2) {
                    x = AppController.canvasWidth() - width;
                }

                // Bounds are strict on every side: with canvas width 240 and width 34 a right key
                // starts at x 206, so px 207 to 239 hits while 206 and 240 miss.
                if (px > x && px < x + width
                        && py > y) {
                    Globals.$initclass();
                    if (py < y + Globals.softKeyBar.height) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }
}
