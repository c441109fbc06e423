package com.ixvara.resources;

/**
 * Application-wide string lookup; init() must run before the first getString().
 */
public enum CommonStrings {
    GET;

    public interface ResourcesProvider {
        String getString(String key);
    }

    private ResourcesProvider provider;

    public void init(ResourcesProvider provider) {
        this.provider = provider;
    }

    public static String getString(String key) {
        return GET.provider.getString(key);
    }
}
