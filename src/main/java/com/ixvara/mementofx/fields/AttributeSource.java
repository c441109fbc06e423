package com.ixvara.mementofx.fields;

/**
 * Attributes are fields that belong to a relation rather than to an entry (see
 * LinkToEntryFieldController.AttributeSource, which gives the attribute fields of each linked
 * entry). Scripts ask for them through a Callback from the host object to its attribute fields.
 */
public final class AttributeSource {
    private AttributeSource() {
    }

    /**
     * An object (a linked entry as seen by a script) that attribute fields belong to.
     */
    public interface IAttributesHostObject {
    }
}
