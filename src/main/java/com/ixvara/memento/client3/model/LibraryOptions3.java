/*
 * Gson-mapped library options: entry pages, a unique-names flag, triggers, a custom icon and
 * scripts permissions, set through constructors or a chained setter.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LibraryOptions3 implements Serializable {

    @SerializedName("pages")
    public String mEntryPages;

    @SerializedName("unique_names")
    public boolean mUniqueNames;

    @SerializedName("triggers")
    public String mTriggers;

    @SerializedName("custom_icon")
    public String mCustomIcon;

    @SerializedName("scripts_permissions")
    public String mScriptsPermissions;

    public LibraryOptions3() {
    }

    /**
     * uniqueNames is unboxed into a primitive field, so it must not be null.
     */
    public LibraryOptions3(String entryPages, Boolean uniqueNames, String triggers) {
        mEntryPages = entryPages;
        mUniqueNames = uniqueNames;
        mTriggers = triggers;
    }

    /**
     * Goes through the three-argument constructor, then copies the custom icon.
     */
    public LibraryOptions3(LibraryOptions3 options) {
        this(options.mEntryPages, options.mUniqueNames, options.mTriggers);
        this.mCustomIcon = options.mCustomIcon;
    }

    /**
     * Returns this so the call can be chained onto a constructor.
     */
    public LibraryOptions3 setScriptsPermissions(String scriptsPermissions) {
        mScriptsPermissions = scriptsPermissions;
        return this;
    }
}
