package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the link and unlink triggers of a "Link to entry" field. The triggers belong to the
 * field's library: entry() is the entry holding the link, linkedEntry() the entry linked or
 * unlinked. A cancelled BEFORE_SAVE trigger marks the helper canceled.
 */
public class RelationTriggersHelper {
    private final FieldTemplate masterField;
    private final List<Entry> added = new ArrayList<>();
    private final List<Entry> removed = new ArrayList<>();
    private boolean canceled;

    public RelationTriggersHelper(FieldTemplate masterField) {
        this.masterField = masterField;
    }

    public void add(List<? extends Entry> entries) {
        removed.removeAll(entries);
        added.addAll(entries);
    }

    public void deleted(List<? extends Entry> entries, LinkToEntryFieldController.AttributeSource attributeSource) {
        added.removeAll(entries);
        removed.addAll(entries);
    }

    /**
     * Fires LINK_ENTRY for every entry added and UNLINK_ENTRY for every entry removed since the
     * helper was made.
     */
    public void trigger(Entry masterEntry, TriggerMoments moment, LinkToEntryFieldController.AttributeSource attributeSource) {
        for (Entry e : added) {
            triggerOne(e, masterEntry, masterField, TriggerEvents.LINK_ENTRY, moment);
        }
        for (Entry e : removed) {
            triggerOne(e, masterEntry, masterField, TriggerEvents.UNLINK_ENTRY, moment);
        }
    }

    public void triggerOne(Entry linkedEntry, Entry masterEntry, FieldTemplate masterField, TriggerEvents event, TriggerMoments moment) {
        TriggerScriptScope scope = new TriggerScriptScope(Database.DB.libraries().get(masterField.getLibUUID()))
                .setEntry(masterEntry, moment != TriggerMoments.BEFORE_SAVE)
                .setLinkedEntry(linkedEntry);
        if (moment == TriggerMoments.BEFORE_SAVE) {
            if (!TriggersManager.INSTANCE.event(event, moment, scope)) {
                canceled = true;
            }
        } else {
            TriggersManager.INSTANCE.eventAsync(event, moment, scope);
        }
    }

    public boolean isCanceled() {
        return canceled;
    }
}
