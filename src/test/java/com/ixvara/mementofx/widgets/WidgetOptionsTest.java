package com.ixvara.mementofx.widgets;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;

import java.util.List;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;

class WidgetOptionsTest {

    @Test
    void widgetOptionsAreStoredAndRead() {
        Widget widget = new Widget();
        ListWidgetBuilder.ListWidgetOptions defaults = ListWidgetBuilder.ListWidgetOptions.get(widget);
        assertEquals(ListWidgetBuilder.ListWidgetType.COMPACT, defaults.type);
        assertEquals("sort_by_date", defaults.getSortOptions().getSort().get(0).getKey());

        ListWidgetBuilder.ListWidgetOptions options = new ListWidgetBuilder.ListWidgetOptions();
        options.type = ListWidgetBuilder.ListWidgetType.GALLERY;
        options.limit = 5;
        SortOptions sort = new SortOptions();
        sort.getSort().add(new Pair<>("field-1", 0));
        options.saveSortOptions(sort);
        widget.setOptions(new Gson().toJson(options));

        ListWidgetBuilder.ListWidgetOptions read = ListWidgetBuilder.ListWidgetOptions.get(widget);
        assertEquals(ListWidgetBuilder.ListWidgetType.GALLERY, read.type);
        assertEquals(5, read.limit);
        assertEquals(List.of(new Pair<>("field-1", 0)), read.getSortOptions().getSort());

        ShortcutsWidgetBuilder.ShortcutsWidgetItem item = new ShortcutsWidgetBuilder.ShortcutsWidgetItem();
        item.setType(WidgetActionType.OPEN_FAVORITES);
        item.setButtonTitle("Favorites");
        ShortcutsWidgetBuilder.ShortcutsWidgetOptions shortcuts = new ShortcutsWidgetBuilder.ShortcutsWidgetOptions();
        shortcuts.shortcuts.add(item);
        widget.setOptions(new Gson().toJson(shortcuts));

        ShortcutsWidgetBuilder.ShortcutsWidgetItem readItem = ShortcutsWidgetBuilder.ShortcutsWidgetOptions.get(widget).shortcuts.get(0);
        assertEquals(WidgetActionType.OPEN_FAVORITES, readItem.getType());
        assertEquals("Favorites", readItem.getButtonTitle());
        assertEquals(WidgetActionType.OPEN_FAVORITES.getDefaultIconId(), readItem.getIcon());
    }
}
