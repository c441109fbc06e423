package com.ixvara.droidbase.autofill;

import com.ixvara.droidbase.utils.ITitledObject;

import java.util.Set;

/**
 * A value a source offers, with the field controller classes it may fill. A field made from a
 * typed key only (no types) may fill any field.
 */
public class AutoFillSourceField implements ITitledObject {
    private final String title;
    private final Set<String> types;

    public AutoFillSourceField(String title, Class<?>... types) {
        this.title = title;
        this.types = AutoFillSourceBase.createTypesClassList(types);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public boolean isAllowed(Object controller) {
        return types.isEmpty() || types.contains(controller.getClass().getName());
    }

    public Object getValue(SourceProduct product) {
        return product.getValues().get(title);
    }
}
