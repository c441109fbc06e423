/*
 * Stateless static helpers for null-safe checks, joining, duration text, int and BitSet
 * conversion, a map stored as a JSON array of key/value objects, and a HEAD probe of a URL.
 */
package com.ixvara.droidbase.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class CommonUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static String join(String delimiter, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // The check is on the text built so far, so items that render empty add no delimiter:
            // join(",", ["", "a"]) gives "a"; a null item is written as "null".
            if (sb.length() > 0)
                sb.append(delimiter);
            sb.append(item);
        }
        return sb.toString();
    }

    public static String join(String delimiter, Object[] items) {
        return join(delimiter, Arrays.asList(items));
    }

    /**
     * Seconds as h:mm:ss, or m:ss under an hour.
     */
    public static String getDurationString(long seconds) {
        // For example 3725 gives 1, 2 and 5, so "1:02:05"; 125 gives "2:05".
        long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    public static BitSet integerToBitSet(int value) {
        // The unsigned mask keeps a negative int to bits 0 to 31: -1 sets 32 bits, not 64.
        return BitSet.valueOf(new long[]{value & 0xffffffffL});
    }

    public static int bitSetToInt(BitSet bitSet) {
        long[] words = bitSet.toLongArray();
        // Only bits 0 to 31 of the lowest word survive the cast; an empty BitSet gives 0, and
        // integerToBitSet(-1) comes back as -1.
        return words.length == 0 ? 0 : (int) words[0];
    }

    /**
     * The map as an array of {"k": key, "v": value} objects, in the map's order.
     */
    public static JSONArray mapToJSON(Map<String, String> map) {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // org.json drops a null value, leaving {"k": key}; JSONToMap's optString default of
            // null restores it.
            array.put(new JSONObject().put("k", e.getKey()).put("v", e.getValue()));
        }
        return array;
    }

    public static Map<String, String> JSONToMap(JSONArray array) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A repeated key keeps its first position but takes the later value; a missing "k"
            // throws JSONException.
            map.put(item.getString("k"), item.optString("v", null));
        }
        return map;
    }

    /**
     * True when a HEAD request to the URL answers 2xx.
     */
    public static boolean isResourceByURLExists(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            connection.disconnect();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            return false;
        }
    }
}
