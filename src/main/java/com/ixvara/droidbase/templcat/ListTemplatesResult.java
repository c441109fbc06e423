/*
 * Parses the template catalog listing: a 200 response's "templates" array becomes
 * TemplatesListItem objects through Gson, keyed by the SerializedName annotations.
 * MementoCommandBase.execute calls setBody only for code 200 when haveResponseBody also agrees, so
 * on any error reply templates keeps its initial empty list.
 */
package com.ixvara.droidbase.templcat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client.results.MementoResultBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListTemplatesResult extends MementoResultBase {

    /**
     * Keys absent from an item keep Gson defaults: createTime null since it is boxed, used 0,
     * featured false.
     */
    public static class TemplatesListItem {
        @SerializedName("id") private long id;
        @SerializedName("title") private String title;
        @SerializedName("desc") private String description;
        @SerializedName("icon") private String icon;
        @SerializedName("create_time") private Long createTime;
        @SerializedName("used") private long used;
        @SerializedName("featured") private boolean featured;

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return icon;
        }

        public Long getCreateTime() {
            return createTime;
        }

        public long getUsed() {
            return used;
        }

        public boolean isFeatured() {
            return featured;
        }

        /**
         * Changes only this in-memory item.
         */
        public void setFeatured(boolean featured) {
            this.featured = featured;
        }
    }

    private List<TemplatesListItem> templates = new ArrayList<TemplatesListItem>();

    @Override
    public boolean haveResponseBody(int responseCode) {
        return responseCode == 200;
    }

    @Override
    public void setBody(JSONObject body) throws JSONException {
        // A missing "templates" key throws JSONException, which execute rethrows as IOException;
        // Arrays.asList returns a fixed-size list, so adding to or removing from it throws.
        templates = Arrays.asList(new Gson().fromJson(body.getJSONArray("templates").toString(), TemplatesListItem[].class));
    }

    public List<TemplatesListItem> getTemplates() {
        return templates;
    }
}
