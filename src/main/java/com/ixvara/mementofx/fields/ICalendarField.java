package com.ixvara.mementofx.fields;

/**
 * A date field type that can place entries on a calendar.
 */
public interface ICalendarField {
}
