/*
 * Models one library script and converts a list of them to and from one JSON string with Gson, the
 * field names serving as JSON keys, so renaming a field changes the stored format. Event and
 * moment are enum constant names held as strings; TriggerEvents.getSafe and TriggerMoments.getSafe
 * map them back with fallbacks.
 */
package com.ixvara.droidbase.triggers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * One library script: a trigger (event + moment) or an action (event ACTION + context moment).
 * A library keeps its scripts as one JSON array in its options.
 */
public class Trigger {
    private String name;
    /**
     * Gson fills objects made by the no-argument constructor, so JSON without "enabled" leaves
     * this true.
     */
    private boolean enabled = true;
    private String script;
    private String event;
    private String moment;
    private ArrayList<String> jsLibs = new ArrayList<>();
    /** Action attributes (argument templates) as JSON, see ActionScriptAttributes. */
    private String attributes;
    private String icon;
    /** Entry filter expression: an action shows only for entries it matches. */
    private String filter;

    public static List<Trigger> fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        List<Trigger> triggers = new Gson().fromJson(json, new TypeToken<ArrayList<Trigger>>(){}.getType());
        // Gson gives null for input such as the JSON literal null; an empty list is returned
        // instead, so callers never get null.
        return triggers != null ? triggers : new ArrayList<>();
    }

    public static String toJson(List<Trigger> triggers) {
        // Gson skips null fields by default, so an unset icon or filter is left out of the text.
        return new Gson().toJson(triggers);
    }

    public boolean isAction() {
        return TriggerEvents.ACTION.name().equals(event);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getMoment() {
        return moment;
    }

    public void setMoment(String moment) {
        this.moment = moment;
    }

    public ArrayList<String> getJsLibs() {
        // A null list, for example after setJsLibs(null), is replaced by an empty one stored in
        // the field, so items added to the returned list are kept.
        if (jsLibs == null) {
            jsLibs = new ArrayList<>();
        }
        return jsLibs;
    }

    public void setJsLibs(ArrayList<String> jsLibs) {
        this.jsLibs = jsLibs;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public String getIcon() {
        return icon;
    }

    public String getFilter() {
        return filter;
    }
}
