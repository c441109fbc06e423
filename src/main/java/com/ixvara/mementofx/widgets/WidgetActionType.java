/*
 * Enumerates the shortcut actions, each with a string key for its title and the id of its default
 * icon. The title is looked up through CommonStrings every time getTitle runs, so it follows
 * whatever provider is set there.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * What a shortcut button does. Types the widget can't do itself are posted to the library screen.
 */
public enum WidgetActionType implements ITitledObject {
    CREATE_ENTRY("widget.action.create_entry", "field_material:ic_add_128.png"),
    ACTION_SCRIPT("widget.action.script", "field_material:ic_play_arrow_128.png"),
    OPEN_FAVORITES("widget.action.favorites", "field_material:ic_star_128.png"),
    COMMENTS("widget.action.comments", "field_material:ic_comment_128.png"),
    OPEN_HISTORY("widget.action.history", "field_material:ic_history_128.png"),
    OPEN_CHART("widget.action.chart", "field_material:ic_insert_chart_128.png"),
    SCAN_BARCODE("widget.action.barcode", "field_material:ic_barcode_128.png"),
    PHOTO("widget.action.photo", "field_material:ic_photo_camera_128.png");

    /**
     * A key into CommonStrings, not the displayed text.
     */
    private final String titleId;
    private final String defaultIconId;

    WidgetActionType(String titleId, String defaultIconId) {
        this.titleId = titleId;
        this.defaultIconId = defaultIconId;
    }

    @Override
    public String getTitle() {
        // Throws NullPointerException until CommonStrings has been given a provider.
        return CommonStrings.getString(titleId);
    }

    public String getDefaultIconId() {
        return defaultIconId;
    }
}
