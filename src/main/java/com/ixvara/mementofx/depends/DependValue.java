package com.ixvara.mementofx.depends;

import com.ixvara.droidbase.utils.ITitledObject;

/**
 * One value a master field can take (or one state a slave field can be put in): a title for the
 * user and the code stored in the depend options.
 */
public class DependValue implements ITitledObject {
    private final String title;
    private final String code;

    public DependValue(String title, String code) {
        this.title = title;
        this.code = code;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return title;
    }
}
