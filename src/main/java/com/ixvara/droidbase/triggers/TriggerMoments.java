package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * When a trigger runs relative to its event, or where an action is offered.
 */
public enum TriggerMoments implements ITitledObject {
    OPEN_FORM,
    BEFORE_SAVE,
    AFTER_SAVE,
    BEFORE_DELETE,
    AFTER_DELETE,
    BEFORE_SHOW,
    AFTER_SHOW,
    LIBRARY_CONTEXT,
    VIEW_ENTRY_CONTEXT,
    LIST_ITEM_ENTRY_CONTEXT,
    DATA_SOURCE;

    @Override
    public String getTitle() {
        return CommonStrings.getString("trigger.moment." + name().toLowerCase());
    }

    /**
     * The trigger's moment, or the first moment of its event when the stored name is unknown.
     */
    public static TriggerMoments getSafe(Trigger trigger) {
        try {
            return valueOf(trigger.getMoment());
        } catch (IllegalArgumentException | NullPointerException e) {
            return TriggerEvents.getSafe(trigger).getMoments().get(0);
        }
    }
}
