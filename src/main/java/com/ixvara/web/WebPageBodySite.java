package com.ixvara.web;

import java.util.ArrayList;
import java.util.List;

/**
 * A site: the ids of its pages, in menu order.
 */
public class WebPageBodySite extends WebPageBodyBase {
    public List<String> pages = new ArrayList<>();

    public WebPageBodySite setPages(List<String> pages) {
        this.pages = pages;
        return this;
    }
}
