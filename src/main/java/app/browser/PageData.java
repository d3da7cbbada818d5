/*
 * Plain holder with package-level fields and no methods: FormField items, extra arguments, text
 * fields, two images, four int fields, an owner page and a byte buffer created with each instance.
 */
package app.browser;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

// 页面数据容器，保存表单字段、图标、文本属性与缓冲区。
public final class PageData 
{
    FormField[] items;      // 表单字段列表
    Object[] args;          // 附加参数
    String hint;
    Image altIcon;
    Image icon;
    String storeKey;
    String summary;
    String title;
    int state;
    int flags;
    int rows;
    int columns;
    BrowserPage owner;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(); // 数据缓冲区
}
