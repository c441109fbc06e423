/*
 * Keeps one library's cloud-side state and the user's view settings. It is built either from a
 * pulled model or, through create(), as a new local library. Setters only change the object in
 * memory, and persist() must be called afterwards to store it under its UUID and commit.
 * updateDescriptor() copies the current title, icon, custom icon and encryption flag into a copy
 * of a cloud descriptor. The sort and group getters fill in defaults on first use, so they never
 * return null.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryOptions3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.TextUtils;

import java.io.Serializable;
import java.util.Collections;

import javafx.util.Pair;

/**
 * The local copy of a cloud library: its model state (title, icon, options, versions, the user's
 * right and key) and the user's view settings (filter, sort, grouping). Stored in
 * Database.libraries(); persist() writes it back.
 */
public class LocalLibrary implements ITitledObject, Serializable, Comparable<LocalLibrary> {
    private static final long serialVersionUID = 1L;

    private String uuid;
    private String title;
    private String iconId;
    private String owner;
    private LibraryOptions3 options;
    private long modelVersion;
    private long dataVersion;
    private long workplaceVersion;
    private LibraryRightModel3 right;
    private LibraryKeyItem libKey;
    private String filterUUID;
    private SortOptions sortOptions;
    private GroupOptions groupOptions;

    /**
     * A library downloaded from the cloud, from its pulled model.
     */
    public LocalLibrary(String uuid, MementoPullModelCommand3.PullModelResult model, String owner) {
        this.uuid = uuid;
        this.owner = owner;
        this.title = model.getTitle();
        this.iconId = model.getIcon();
        // A pulled model may carry no options; an empty LibraryOptions3 keeps options non-null for
        // code that reads its fields, such as updateDescriptor.
        this.options = model.getLibraryOptions() != null ? model.getLibraryOptions() : new LibraryOptions3();
        // The data and workplace versions start at 0, and right and libKey stay null, so
        // isEncrypted() is false until setLibKey is called.
        this.modelVersion = model.getModelVersion();
    }

    /**
     * A new library, not yet uploaded (model version 0).
     */
    public LocalLibrary(String uuid, String owner, String iconId) {
        this.uuid = uuid;
        this.owner = owner;
        this.iconId = iconId;
        // The title stays null and all three versions stay 0 until the setters change them.
        this.options = new LibraryOptions3();
    }

    /**
     * A new empty library of the current user with one empty default page.
     */
    public static LocalLibrary create() {
        // The owner is MementoAPI.GET.getUserName() at creation time, the same value isOwner()
        // later compares against.
        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(), MementoAPI.GET.getUserName(), LibraryIconLoader.DEFAULT_ICON_ID);
        EntryPages pages = new EntryPages();
        // Entry pages live in the options as a JSON string, so the page list is built here and
        // then serialized into mEntryPages.
        pages.addPage(EntryPages.createDefaultPage(Collections.emptyList()));
        library.options.mEntryPages = pages.toJsonString();
        return library;
    }

    public void persist() {
        // The object is stored under its own UUID, and commit() follows each put.
        Database.DB.libraries().put(uuid, this);
        Database.DB.commit();
    }

    /**
     * A copy of the cloud descriptor with this library's title and icon.
     */
    public LibraryDescriptor3 updateDescriptor(LibraryDescriptor3 descriptor) {
        // Serializing to JSON and reading it back with Gson gives a deep copy, so setting
        // copy.mModel below leaves the caller's descriptor unchanged.
        LibraryDescriptor3 copy = ModelUtils.gson.fromJson(ModelUtils.gson.toJson(descriptor), LibraryDescriptor3.class);
        copy.mModel.mTitle = title;
        copy.mModel.mIcon = iconId;
        copy.mCustomIcon = options.mCustomIcon;
        // Encryption comes from whether a key is held here, not from the incoming descriptor.
        copy.mEncrypted = isEncrypted();
        return copy;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isOwner() {
        // A null owner gives false; otherwise the name must equal the current user name exactly,
        // including letter case.
        return owner != null && owner.equals(MementoAPI.GET.getUserName());
    }

    public LibraryOptions3 getOptions() {
        return options;
    }

    public void setOptions(LibraryOptions3 options) {
        this.options = options;
    }

    public long getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(long modelVersion) {
        this.modelVersion = modelVersion;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(long dataVersion) {
        this.dataVersion = dataVersion;
    }

    public long getWorkplaceVersion() {
        return workplaceVersion;
    }

    public void setWorkplaceVersion(long workplaceVersion) {
        this.workplaceVersion = workplaceVersion;
    }

    public LibraryRightModel3 getRight() {
        return right;
    }

    public void setRight(LibraryRightModel3 right) {
        this.right = right;
    }

    public LibraryKeyItem getLibKey() {
        return libKey;
    }

    public void setLibKey(LibraryKeyItem libKey) {
        this.libKey = libKey;
    }

    public boolean isEncrypted() {
        // Any key counts as encrypted; its contents are not inspected.
        return libKey != null;
    }

    public String getFilterUUID() {
        return filterUUID;
    }

    public void setFilterUUID(String filterUUID) {
        this.filterUUID = filterUUID;
    }

    /**
     * By creation time until the user picks a sort.
     */
    public SortOptions getSortOptions() {
        // A library with no chosen sort gets one pair, SORT_BY_DATE with ASC. That object is then
        // kept, so later edits made through getSort() change it, and persist() is needed to store
        // them.
        if (sortOptions == null) {
            sortOptions = new SortOptions();
            sortOptions.getSort().add(new Pair<>(SortOptions.SORT_BY_DATE, SortOptions.ASC));
        }
        return sortOptions;
    }

    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public GroupOptions getGroupOptions() {
        // An empty GroupOptions means no grouping, and it is created on first access.
        if (groupOptions == null)
            groupOptions = new GroupOptions();
        return groupOptions;
    }

    public void setGroupOptions(GroupOptions groupOptions) {
        this.groupOptions = groupOptions;
    }

    /**
     * Libraries sort by title (pickers list them this way).
     */
    @Override
    public int compareTo(LocalLibrary other) {
        // Title order uses a collator; a library made by the second constructor has a null title
        // until setTitle.
        return TextUtils.compareWithCollator(title, other.title);
    }

    @Override
    public String toString() {
        // Pickers and lists show the title, which is null for a new library until it is set.
        return title;
    }
}
