/*
 * Holds the settings of an entries page as public fields with defaults. Each setter stores its
 * value and returns the same object, so settings can be chained, e.g. new
 * WebPageViewBody().setViewType(t).setSortField(2).setFilter(json).
 */
package com.ixvara.web;

import java.util.ArrayList;
import java.util.List;

/**
 * A page that shows entries: the numbers of its fields, the layout, sort, a filter and categories
 * (JSON of filters), and how entries open.
 */
public class WebPageViewBody extends WebPageBodyBase {
    /**
     * Starts as an empty, mutable list; setFields stores the caller's list itself, so later
     * changes the caller makes to that list show here.
     */
    public List<Integer> fields = new ArrayList<>();
    public String viewType = "list";
    public String detailMode = "sidebar";
    /**
     * -1 until setSortField is called. sortDirection stays 0, and updateMode, filter and
     * categories stay null, until their setters run.
     */
    public int sortField = -1;
    public int sortDirection;
    public String updateMode;
    public String pageWidth = "centered";
    public String viewListSize = "standard";
    public int viewCardsColumns = 3;
    public String filter;
    public String categories;

    public WebPageViewBody setFields(List<Integer> fields) {
        this.fields = fields;
        return this;
    }

    public WebPageViewBody setViewType(String viewType) {
        this.viewType = viewType;
        return this;
    }

    public WebPageViewBody setDetailMode(String detailMode) {
        this.detailMode = detailMode;
        return this;
    }

    public WebPageViewBody setSortField(int sortField) {
        this.sortField = sortField;
        return this;
    }

    public WebPageViewBody setSortDirection(int sortDirection) {
        this.sortDirection = sortDirection;
        return this;
    }

    public WebPageViewBody setUpdateMode(String updateMode) {
        this.updateMode = updateMode;
        return this;
    }

    public WebPageViewBody setPageWidth(String pageWidth) {
        this.pageWidth = pageWidth;
        return this;
    }

    public WebPageViewBody setViewListSize(String viewListSize) {
        this.viewListSize = viewListSize;
        return this;
    }

    public WebPageViewBody setViewCardsColumns(int viewCardsColumns) {
        this.viewCardsColumns = viewCardsColumns;
        return this;
    }

    /**
     * Only filter and categories have getters; the other settings are read through their public
     * fields.
     */
    public String getFilter() {
        return filter;
    }

    public WebPageViewBody setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public String getCategories() {
        return categories;
    }

    public WebPageViewBody setCategories(String categories) {
        this.categories = categories;
        return this;
    }
}
