/*
 * Reuses the single-choice filter's editor and save logic, but matches an entry whose selected
 * codes intersect the rule's codes.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

import java.util.Set;

public class MultiChoiceFieldFilter extends SingleChoiceFieldFilter {
    @Override
    public SingleChoiceFieldFilterRule createDefaultRules() {
        return new MultiChoiceFieldFilterRule();
    }

    public static class MultiChoiceFieldFilterRule extends SingleChoiceFieldFilterRule {
        @Override
        public boolean test(EntryField field) {
            // Matches when any selected code is in the rule's codes; no selections or an empty
            // rule never match.
            Set<Integer> instCodes = ((MultiChoiceFieldController) field.getTemplate().getController()).getSelectedItemCodes(field);
            for (Integer code : instCodes) {
                if (codes.contains(code)) {
                    return true;
                }
            }

            return false;
        }
    }
}
