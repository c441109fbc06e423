package com.ixvara.mementofx.db.models;

/**
 * One row of an SQL query over libraries, as an entry.
 */
public record SQLEntry(Entry item) {
}
