package com.ixvara.droidbase.utils;

/**
 * An object shown to the user by its title (choice boxes, lists, trees).
 */
public interface ITitledObject {
    String getTitle();
}
