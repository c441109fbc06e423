package com.ixvara.mementofx.events;

/**
 * The open library must be loaded again.
 */
public class ReloadCurrentLibraryEvent {
}
