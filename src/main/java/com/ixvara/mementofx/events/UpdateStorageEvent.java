/*
 * An immutable event value carrying one UserStorageModel3, set once at construction and read back
 * through its getter.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.UserStorageModel3;

public class UpdateStorageEvent {
    private final UserStorageModel3 storage;

    public UpdateStorageEvent(UserStorageModel3 storage) {
        this.storage = storage;
    }

    public UserStorageModel3 getStorage() {
        return storage;
    }
}
