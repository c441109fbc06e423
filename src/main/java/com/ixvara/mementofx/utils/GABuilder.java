/*
 * Builds analytics hits: a page view uses the title as the page title and, after a slash, as the
 * path, and an event passes a null value.
 */
package com.ixvara.mementofx.utils;

import com.brsanthu.googleanalytics.EventHit;
import com.brsanthu.googleanalytics.PageViewHit;

/**
 * Analytics hits for screens and feature use.
 */
public class GABuilder {

    public PageViewHit page(String title) {
        return new PageViewHit("/" + title, title);
    }

    public EventHit event(String category, String action, String label) {
        return new EventHit(category, action, label, null);
    }
}
