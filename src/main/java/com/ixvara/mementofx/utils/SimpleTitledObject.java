/*
 * Wraps a fixed title string as an ITitledObject, and getTitle returns it unchanged.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.ITitledObject;

public class SimpleTitledObject implements ITitledObject {
    private final String title;

    public SimpleTitledObject(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
