/*
 * Lists the widget kinds, each pairing a title key with the one builder instance that every widget
 * of that kind shares.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;

public enum WidgetType implements ITitledObject {
    LIST("widget.type.list", new ListWidgetBuilder()),
    SHORTCUTS("widget.type.shortcuts", new ShortcutsWidgetBuilder());

    private final String titleId;
    private final IWidgetBuilder builder;

    WidgetType(String titleId, IWidgetBuilder builder) {
        this.titleId = titleId;
        this.builder = builder;
    }

    /**
     * A fixed-size list over a fresh values() array in declaration order; adding or removing
     * throws UnsupportedOperationException.
     */
    public static List<WidgetType> list() {
        return Arrays.asList(values());
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleId);
    }

    public IWidgetBuilder builder() {
        return builder;
    }
}
