/*
 * Compares two JSONObjects by the value each holds under key.
 */
package core;

import app.util.CommonUtils;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders JSON objects by the value under one key; objects without it come first.
 */
public final class JsonComparator implements Comparator {
    public final String key;

    public JsonComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(Object a, Object b) {
        // opt yields null for a missing key, and compareNullable receives that null. The values
        // under key must share one Comparable type across everything being sorted.
        return CommonUtils.compareNullable((Comparable) ((JSONObject) a).opt(key), (Comparable) ((JSONObject) b).opt(key));
    }
}
