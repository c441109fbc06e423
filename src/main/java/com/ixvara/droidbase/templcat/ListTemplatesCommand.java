/*
 * Fetches one catalog listing without a session. The category text is sent unchanged as the "cat"
 * parameter of a "templ_list" GET. The reply is read into ListTemplatesResult like the user's own
 * listing.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.commands.MementoCommandBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the catalog templates of a category: "features", "popular", "latest" or a category number.
 */
public class ListTemplatesCommand extends MementoCommandBase<ListTemplatesResult> {
    private String category;

    public ListTemplatesCommand(String category) {
        this.category = category;
    }

    @Override
    protected ListTemplatesResult createResultInstance() {
        return new ListTemplatesResult();
    }

    @Override
    public String getCommandName() {
        return "templ_list";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        // No validation: a null category is stored as-is, since HashMap accepts null values.
        params.put("cat", category);
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
