package com.ixvara.mementofx.script;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Recomputes the calculated fields (calc and JavaScript) of entries, in field order so a later
 * field can use an earlier result. One evaluator per field template is kept for this helper.
 */
public class ScriptHelper {
    private final Map<String, IScriptEvaluator> evaluators = new ConcurrentHashMap<>();

    public void calc(Entry entry) {
        calc(Collections.singletonList(entry));
    }

    public void calc(Collection<Entry> entries) {
        for (Entry entry : entries) {
            for (FieldTemplate template : scriptTemplates(entry)) {
                evaluators.computeIfAbsent(template.getUuid(),
                        uuid -> ((ScriptFieldControllerBase) template.getController()).createEvaluator(template))
                        .evaluate(entry);
            }
        }
    }

    private List<FieldTemplate> scriptTemplates(Entry entry) {
        return entry.getSortedFields().stream()
                .map(EntryField::getTemplate)
                .filter(t -> t.getController() instanceof ScriptFieldControllerBase)
                .collect(Collectors.toList());
    }
}
