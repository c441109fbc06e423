/*
 * Lists the script events, each fixed to an ordered list of the moments it allows, and maps names
 * to titles and stored strings to constants. TriggerMoments.getSafe falls back to
 * getMoments().get(0), so every constant needs at least one moment, and the first one acts as its
 * default.
 */
package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;

import static com.ixvara.droidbase.triggers.TriggerMoments.*;

/**
 * Events a script can react to, each with the moments it offers.
 */
public enum TriggerEvents implements ITitledObject {
    CREATE_ENTRY(OPEN_FORM, BEFORE_SAVE, AFTER_SAVE),
    MODIFY_ENTRY(OPEN_FORM, BEFORE_SAVE, AFTER_SAVE),
    DELETE_ENTRY(BEFORE_DELETE, AFTER_DELETE),
    OPEN_ENTRY_CARD(BEFORE_SHOW, AFTER_SHOW),
    ADD_FAVORITES(BEFORE_SAVE, AFTER_SAVE),
    REMOVE_FAVORITES(BEFORE_SAVE, AFTER_SAVE),
    LINK_ENTRY(BEFORE_SAVE, AFTER_SAVE),
    UNLINK_ENTRY(BEFORE_SAVE, AFTER_SAVE),
    ACTION(LIBRARY_CONTEXT, VIEW_ENTRY_CONTEXT, LIST_ITEM_ENTRY_CONTEXT),
    /**
     * Qualified because the bare name here resolves to this enum's own DATA_SOURCE constant, not
     * the imported moment.
     */
    DATA_SOURCE(TriggerMoments.DATA_SOURCE);

    private final List<TriggerMoments> moments;

    TriggerEvents(TriggerMoments... moments) {
        this.moments = Arrays.asList(moments);
    }

    public List<TriggerMoments> getMoments() {
        return moments;
    }

    @Override
    public String getTitle() {
        // For example ADD_FAVORITES looks up the key trigger.event.add_favorites.
        return CommonStrings.getString("trigger.event." + name().toLowerCase());
    }

    /**
     * The trigger's event; an unknown or missing name gives CREATE_ENTRY.
     */
    public static TriggerEvents getSafe(Trigger trigger) {
        try {
            return valueOf(trigger.getEvent());
        } catch (IllegalArgumentException | NullPointerException e) {
            return CREATE_ENTRY;
        }
    }
}
