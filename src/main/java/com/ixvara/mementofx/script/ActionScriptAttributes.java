/*
 * Reads from and writes to the trigger's attribute string: get parses it with a new Gson and save
 * writes the whole object back, so args is the only stored state. Each element of args is one
 * field template's JSON. getArgumentsTemplates parses and orders these templates, and
 * setArgumentsTemplates replaces them.
 */
package com.ixvara.mementofx.script;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Extra settings of an action, kept as JSON in the trigger: the arguments the user is asked for
 * before the action runs, each described by a field template.
 */
public class ActionScriptAttributes {
    private List<String> args = new ArrayList<>();

    public static ActionScriptAttributes get(Trigger action) {
        // Absent attributes, or JSON that Gson reads as null, give a new instance with an empty
        // argument list.
        ActionScriptAttributes attributes = action.getAttributes() != null ?
                new Gson().fromJson(action.getAttributes(), ActionScriptAttributes.class) : null;
        return attributes != null ? attributes : new ActionScriptAttributes();
    }

    public void save(Trigger action) {
        action.setAttributes(new Gson().toJson(this));
    }

    public boolean isHaveArguments() {
        // The null check covers JSON where args is set to null.
        return args != null && !args.isEmpty();
    }

    public List<FieldTemplate> getArgumentsTemplates() {
        if (args == null) {
            return new ArrayList<>();
        }
        // Parsed templates are sorted by getOrder, so orders 2, 0, 1 come out as 0, 1, 2; the
        // stored list keeps its own order.
        return args.stream().map(json -> FieldTemplate.create(ModelUtils.gson, json))
                .sorted(Comparator.comparingInt(FieldTemplate::getOrder))
                .collect(Collectors.toList());
    }

    public ActionScriptAttributes setArgumentsTemplates(List<FieldTemplate> templates) {
        // Replaces the whole list, storing the templates' JSON in the order given.
        args = templates.stream().map(FieldTemplate::toJson).collect(Collectors.toList());
        return this;
    }
}
