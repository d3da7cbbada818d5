package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Виртуальный поддерживающий ввод на много страниц расширенный редактор текста
public final class PagedTextBox extends TextBox  {

    // Последний выделенный в тексте кусок. Используется для вставки
    public static String lastText = "";

    // Текст в поле редактирования
    private StringBuffer text;

    // Максимальный размер поля, число символов на странице и количество
    // страниц
    private int maxChars, pageSize, pageCount;

    // Текущая отображаемая страница, начало и конец выделения
    private int currentPage, selStart, selEnd;

    // Если поле в данный момент находится в состоянии регулировки выделения
    // этот флаг будет содержать true.
    private static boolean selecting;

    // Длина текста при последней отрисовке страницы и при начале выделения.
    // По ним определяется, менялся ли текст на экране.
    private static int lastLength, prevLength;

    // Иногда система не даёт установить размер больше определённого лимита,
    // и он переустанавливается. Поэтому приходится фиксировать текущий размер
    // поля
    public static int maxSize;

    /**
     * Конструктор
     * @title заголовок
     * @maxchars максимальное количество символов
     * @dispChars отображаемое количество символов на странице
    */
    public PagedTextBox(String title, String text, int maxchars,
      int dispChars, int constraints, FormField field) {
        super(title, "", maxchars, constraints);
        pageCount=currentPage=1;
        this.maxSize=setMaxSize(maxchars);
        pageSize=dispChars;
        if (text!=null) setText(text);
        model=field;
    }

    // Получить текст итема в режиме PHONENUMBER, т. е. удалить все символы
    // кроме цифр, скобок, пробелов, + и -
    public final String getFilteredText() {
        syncFromDisplay();
        String result=getText();
        if (result==null || result.length()==0) return result;
        if (getConstraints()==TextField.PHONENUMBER) {
            StringBuffer sb=new StringBuffer(result);
            for (int i=0;i<sb.length();) {
                char c=sb.charAt(i);
                if (!Character.isDigit(c) && c!='(' && c!=')' && c!='-' &&
                c!='+' && c!=' ') sb.deleteCharAt(i);
                else  i++;
            }
            return new String(sb);
        }
        return result;
    }

    // Установить текст
    public final void setText(String t) {
        text=new StringBuffer(t);
        lastLength=text.length();
        renderPage();
    }

    public FormField model;

    public int pageBase;

    // Очистить отображение
    public final void clearDisplay() { super.setString(""); }

    /// Получить строку
    public final String getText() { return new String(text); }

    // Получить количество страниц
    public final int getPageCount() { return pageCount; }

    // Получить текущую страницу
    public final int getPage() { return currentPage; }

    /**
    * Установить условный размер поля (если система не принимает такой
    * размер, он уменьшается вдвое)
    * @chars размер
    * @return размер
    */
    public final int setMaxSize(int chars) {
        try { return maxChars=super.setMaxSize(chars);  } catch (Exception e) {}
        return maxChars=setMaxSize(chars>>1);
    }

    // Получить размер
    public final int getMaxSize() {  return maxChars; }

    // Возвращать, находится ли поле в состоянии отмечания границ выделения
    public static boolean isSelecting() { return selecting; }

    public final void nextPage() {
        // Перекопировать все, что было на странице, в буфер
        syncFromDisplay();

        // Отрегенировать, сколько будет всего страниц
        updatePageCount();

        // Прабавить всего страниц, если нужно
        if (currentPage==pageCount) ++pageCount;

        // Увеличить номер текущей страницы
        ++currentPage;

        // Отобразить новую страницу
        renderPage();
    }

    /// Перейти на предыдущую страницу текста
    public final void previousPage() {
        // Подстраховка (переход на некорретную страницу)
        if (currentPage==1) return;

        // Аналогично методу выше
        syncFromDisplay();
        updatePageCount();
        --currentPage;
        renderPage();
    }

    // Перейти на ту или иную страницу
    public final void setPage(int p) {
        syncFromDisplay();
        updatePageCount();
        if (p<1) p=1;
        if (p>pageCount) p=pageCount;
        currentPage=p;
        renderPage();
    }

    // Пересчитать количество страниц и вернуть его результат
    private int updatePageCount() {
        if (pageSize>0) pageCount=text.length()/pageSize+1;
        return pageCount;
    }

    // Пересинхронизирует видимую часть текстового поля с буфером. Это нужно,
    // например, для того, чтобы при переходе на предыдущую страницу не
    // потерялись изменения на текущей, и тому подобное
    private void syncFromDisplay() {
        int length=text.length();
        int start=Globals.min(pageStart(true), length);
        int end=Globals.min(start+pageSize, length);
        try {
            text.delete(start, end).insert(start, super.getString());
        } catch (Exception ex) {}
    }

    // Отображает страницу на экране. Все изменения в тексте эта страница
    // при этом теряет, и само поле теряет своё состояние, поэтому перед вызовом
    // этого метода обычно делают синхронизацию с буфером и вычисляют количество
    // страниц
    private void renderPage() {
        int length=text.length();
        int start=Globals.min(pageStart(true), length);
        int end=Globals.min(start+pageSize, length);
        super.setString("");
        try {
            super.setString(text.toString().substring(start, end));
        } catch (Exception e) {
            super.setString("");
        }
        lastLength=text.length();
    }

    // Обновление вьюхи
    public final void refresh() {
        syncFromDisplay();
        updatePageCount();
        renderPage();
    }

    // Начать выделение текста
    public final void startSelection() {
        // Сбросить параметры
        clearSelection();

        // Если ли изменения, то повторно отрендерить страницу
        if (lastLength!=lengthWithDisplay()) {
            refresh();
            return;
        }

        // Иначе начать выделение
        selStart=getCaretPosition()+pageStart(true);
        selecting=true;
        prevLength=lastLength;
    }

    // Получить длину текста, которая была бы после синхронизации с дисплеем
    private int lengthWithDisplay() {
        StringBuffer synced=new StringBuffer(text.toString());
        int start=Globals.min(pageStart(true), synced.length());
        int end=Globals.min(start+pageSize, synced.length());
        try {
            synced.delete(start, end).insert(start, super.getString());
        } catch (Exception ex) {}
        return synced.length();
    }

    // Сбросить результаты выбора
    public final void clearSelection() {
        selEnd=selStart=0;
        selecting=false;
    }

    // Закончить режим разметки выделения
    public final void commitSelection(boolean put) {
        // Если там на странице всё не поменялось, то отметить текущую позицию
        // как закрепление границы
        if (prevLength==lengthWithDisplay()) {
            selEnd=getCaretPosition()+pageStart(true);
            selecting=false;

            String all=getFilteredText();

            // Если по тем или иным причинам невозможно взять маркер, то выйти,
            // просто сбросив выделение
            if (all==null || all.length()<=0) {
                clearSelection();
                return;
            }

            lastText=all.substring(Globals.max(Globals.min(selStart, selEnd), 0),
            Globals.min(Globals.max(selStart, selEnd), all.length()));
            addToHistory(lastText, put);
            clearSelection();
            return;
        }

        // Если изменения действительно случились, то отрендерить
        // страницу по новой
        refresh();
        clearSelection();
    }


    // История выделенных фрагментов
    public static Vector history;

    // Добавить кусок в историю
    public static void addToHistory(String s, boolean keep) {
        if (!keep || s==null || s.length()<=0) return;
        if (history==null) history=new Vector(1);
        history.addElement(s);
    }

    // Вставить последний кусок на текущее место очередной страницы
    public final void insertLast(boolean atCaret) {
        insertText(lastText, atCaret);
    }

    // Вставить какой-то кусок на текущее место очередной страницы (обычно так
    // вставляют последний фрагмент, или фрагмент из истории)
    public final void insertText(String s, boolean atCaret) {
        int pos=(atCaret ? getCaretPosition():0)+pageStart(atCaret);
        syncFromDisplay();
        if (pos<0 || text.length()<=0 || pos>=text.length()) text.append(s);
        else text.insert(pos, s);
        updatePageCount();
        renderPage();
        clearSelection();
    }

    // Установить последним фрагментом пустую строку
    public static void clearLastText() {
        lastText="";
    }

    // Узнать стартовое смещение строк в тексте на текущей странице
    private int pageStart(boolean toStart) {
        int shown=(!toStart ? super.size() : 0);
        return ((currentPage-1)*pageSize)+shown;
    }

    private static String cyrillic="\u0430\u0431\u0432\u0433\u0434\u0435\u0437\u0438\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0446\u044b\u044c\u0451\u0436\u0439\u0445\u0447\u0448\u0449\u044a\u044d\u044e\u044f";

    // Замена букв кириллицы на строки таблицы (cyr) или строк таблицы
    // обратно на буквы кириллицы
    public final void transliterate(boolean cyr) {

        String[] table=Globals.makeTable("", 33, '\0');

        syncFromDisplay();

        if (text==null || text.length()==0) return;

        if (cyr)
        for (int i=0;i<text.length();) {
            char c=text.charAt(i);
            boolean up=(Globals.toLowerChar(c)!=c);
            c=Globals.toLowerChar(c);


            int k=cyrillic.indexOf(c);
            if (k!=-1)
            {
                text.deleteCharAt(i);
                String s=table[k];
                text.insert(i, (up ? s.toUpperCase():s));
                i+=s.length();
                continue;
            }
            i++;
        }
        else {
            StringBuffer pair=new StringBuffer(0);

            for (int i=0;i<text.length();i++) {
                int found=-1;
                boolean up=false, two=false;
                pair.setLength(0);
                pair.append(Globals.toLowerChar(text.charAt(i)));
                if (i<text.length()-1) pair.append(Globals.toLowerChar(text.charAt(i+1)));

                for (int t=0;t<table.length;t++) {
                    if (pair.toString().startsWith(table[t])) {
                        found=t;
                        two=table[t].length()==2;
                        up=Globals.toLowerChar(text.charAt(i))!=text.charAt(i);
                    }
                }

                if (found!=-1) {
                    text.deleteCharAt(i);
                    if (two) text.deleteCharAt(i);
                    text.insert(i, up ? Globals.toUpperChar(cyrillic.charAt(found)):cyrillic.charAt(found));
                }
            }
        }

        renderPage();
        return;

    }
}
