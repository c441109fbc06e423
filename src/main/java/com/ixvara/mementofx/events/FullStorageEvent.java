package com.ixvara.mementofx.events;

/**
 * The cloud refused a push because the user's storage is full.
 */
public class FullStorageEvent {
}
