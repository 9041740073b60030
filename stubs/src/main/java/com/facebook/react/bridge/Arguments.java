// Stand-in for React Native's bridge API (React Native itself cannot run on a JVM): only the
// members that the wallet module, its package and the example host call.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Maps and arrays backed by Java collections; a missing key reads as null for objects. */
public final class Arguments {
    private Arguments() {
    }

    /**
     * The map is backed by Java collections here, whereas React Native's createMap gives a
     * WritableNativeMap, which needs the native library.
     */
    public static WritableMap createMap() {
        return new JavaMap();
    }

    public static WritableArray createArray() {
        return new JavaArray();
    }

    private static final class JavaMap implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override public boolean hasKey(String name) { return values.containsKey(name); }
        @Override public boolean isNull(String name) { return values.get(name) == null; }
        @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
        @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
        @Override public String getString(String name) { return (String) values.get(name); }
        @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }
        @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
        @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
        @Override public void putDouble(String key, double value) { values.put(key, value); }
        @Override public void putInt(String key, int value) { values.put(key, value); }
        @Override public void putString(String key, String value) { values.put(key, value); }
        @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
        @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
        @Override public String toString() { return values.toString(); }
    }

    private static final class JavaArray implements WritableArray {
        private final List<Object> values = new ArrayList<>();

        @Override public int size() { return values.size(); }
        @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
        @Override public String getString(int index) { return (String) values.get(index); }
        @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
        @Override public void pushDouble(double value) { values.add(value); }
        @Override public void pushString(String value) { values.add(value); }
        @Override public void pushMap(ReadableMap value) { values.add(value); }
        @Override public String toString() { return values.toString(); }
    }
}
