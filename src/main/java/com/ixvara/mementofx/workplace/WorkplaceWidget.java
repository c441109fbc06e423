/*
 * Wraps a Widget as a workplace node of type "widget", keyed by the widget's UUID and serialized
 * with ModelUtils.gson. The no-argument constructor leaves the widget null, so getKey, toJson and
 * save need parse or the other constructor to have set it first.
 */
package com.ixvara.mementofx.workplace;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;

public class WorkplaceWidget extends WorkplaceLibraryNodeBase {
    static final String TYPE = "widget";

    private Widget widget;

    public WorkplaceWidget() {
    }

    public WorkplaceWidget(Widget widget) {
        this.widget = widget;
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String getKey() {
        return widget.getUuid();
    }

    @Override
    protected String toJson() {
        return ModelUtils.gson.toJson(widget);
    }

    @Override
    public void parse(String json, String key, String libUUID, boolean shared) {
        widget = ModelUtils.gson.fromJson(json, Widget.class);
        // The UUID and library come from the pulled key and library, replacing whatever the JSON
        // held.
        widget.setUuid(key);
        widget.setLibraryUUID(libUUID);
    }

    @Override
    public void save() {
        widget.persist();
    }

    /**
     * Widget UUIDs are unique, so the widget is removed from whichever library holds it.
     */
    @Override
    public void delete(String key) {
        Database.DB.libraries().keySet().forEach(libUUID -> Database.DB.widgets(libUUID).remove(key));
        Database.DB.commit();
    }
}
