package com.ixvara.droidbase.lib;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The pages an entry card is split into, each holding field numbers; stored as JSON in the library
 * options. No pages means one page with every field.
 */
public class EntryPages {
    private static final Gson gson = new Gson();

    private List<EntryPage> _pages = new ArrayList<>();
    private String _entryDecorator;
    /** Lines of the entry name and description shown in list cells and cards. */
    private int _nameMaxLines = 1;
    private int _descMaxLines = 2;

    public static class EntryPage implements ITitledObject {
        public String _title;
        public boolean _default;
        public Set<Integer> _fieldIndexes = new LinkedHashSet<>();
        /** Master libraries whose linked entries this page shows. */
        public Set<String> _masterLibraries = new LinkedHashSet<>();
        /** Master libraries whose linked entries are not shown at all. */
        public Set<String> _invisibleMasterLibraries = new LinkedHashSet<>();
        public String _entryDecorator;

        @Override
        public String getTitle() {
            return _title;
        }

        public boolean isDefault() {
            return _default;
        }

        public String getEntryDecorator() {
            return _entryDecorator;
        }
    }

    public static EntryPages fromJson(String json) {
        EntryPages pages = json == null || json.isEmpty() ? null : gson.fromJson(json, EntryPages.class);
        return pages != null ? pages : new EntryPages();
    }

    public String toJsonString() {
        return gson.toJson(this);
    }

    public static EntryPage createDefaultPage(Collection<Integer> fieldIndexes) {
        EntryPage page = new EntryPage();
        page._title = CommonStrings.getString("page.title.default");
        page._default = true;
        page._fieldIndexes.addAll(fieldIndexes);
        return page;
    }

    public void addPage(EntryPage page) {
        _pages.add(page);
    }

    public List<EntryPage> getPages() {
        return _pages;
    }

    public boolean isSinglePage() {
        return _pages.size() <= 1;
    }

    /**
     * The page marked default, else the first; null without pages.
     */
    public EntryPage getDefaultPage() {
        return _pages.stream().filter(EntryPage::isDefault).findFirst().orElse(_pages.isEmpty() ? null : _pages.get(0));
    }

    public void setDefaultPage(EntryPage page) {
        _pages.forEach(p -> p._default = p == page);
    }

    /**
     * The page that lists the master library, else the default page.
     */
    public EntryPage getPageForMasterLibrary(String libUUID) {
        return _pages.stream().filter(p -> p._masterLibraries.contains(libUUID)).findFirst().orElse(getDefaultPage());
    }

    public String getEntryDecorator() {
        return _entryDecorator;
    }

    public int getNameMaxLines() {
        return _nameMaxLines;
    }

    public int getDescMaxLines() {
        return _descMaxLines;
    }
}
