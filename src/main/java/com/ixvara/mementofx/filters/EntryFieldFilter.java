package com.ixvara.mementofx.filters;

/**
 * Filter for link-to-entry fields: the rule tests the titles of the linked entries.
 */
public class EntryFieldFilter extends StringFieldFilter {
}
