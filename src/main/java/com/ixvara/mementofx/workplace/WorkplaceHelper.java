package com.ixvara.mementofx.workplace;

import java.util.Map;

public class WorkplaceHelper {
    /**
     * Node classes by the type part of a workplace key.
     */
    public static final Map<String, Class<? extends WorkplaceLibraryNodeBase>> nodes = Map.of(WorkplaceWidget.TYPE, WorkplaceWidget.class);
}
