package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.List;

// Список выбора
public final class ChoiceList extends List {

    public String editorTitle;
    // Поле формы, из которого берутся элементы списка
    public FormField model;
    public Vector items;
    public PagedTextBox editor;

    /**
     * Конструктор
     * @title заголовок
     */
    public ChoiceList(String title, int  listType, FormField field) {
        super(title, listType);
        model=field;
    }

    /**
     * Перезагрузить данные из поля формы
     */
    public final void refill() {
        if (model!=null && model.optionLabels!=null &&
            model.selected!=null && model.selected.length>model.currentPage)
        {
            // Удалить все итемы
            int i=size();
            while (--i>=0) delete(i);

            // Загрузить новые итемы
            i=0;
            for (int count=model.selected[model.currentPage].length;i<count;i++) {
                if (model.optionLabels[model.currentPage][i]==null) continue;
                int index=append(model.optionLabels[model.currentPage][i], null);
                if (model.multiple || model.selected[model.currentPage][i])
                setSelectedIndex(index, model.selected[model.currentPage][i]);
            }

            // В список одиночного выбора с числом элементов больше 50
            // добавить пункт с многоточием
            i=model.itemCount;
            if (!model.multiple && i>50) append(Globals.getText(98)+
            "...", null);
        }
    }

    public ChoiceList(String title, Vector items, PagedTextBox editor, String editorTitle) {
        super(title, List.IMPLICIT);
        this.items=items;
        this.editor=editor;
        this.editorTitle=editorTitle;
    }
}
