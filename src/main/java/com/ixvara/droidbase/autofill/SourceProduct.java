package com.ixvara.droidbase.autofill;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One search result of an autofill source: an id for its extra request and the values keyed by
 * source field title. Title, hint and image fall back to the "Title" value and nothing.
 */
public class SourceProduct {
    private String id;
    private String title;
    private String hint;
    private String imageURL;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        if (title != null) {
            return title;
        }
        Object value = values.get("Title");
        return value != null ? value.toString() : null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void addValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
