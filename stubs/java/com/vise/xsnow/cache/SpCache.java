// Stand-in for XSnow's SpCache: small key/value store over SharedPreferences (file "SpCache").
package com.vise.xsnow.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class SpCache {
    private final SharedPreferences sp;

    public SpCache(Context context) {
        sp = context.getSharedPreferences("SpCache", Context.MODE_PRIVATE);
    }

    // apply() updates the in-memory map at once, so a get right after a put sees the value.
    public void put(String key, String value) { sp.edit().putString(key, value).apply(); }
    public void put(String key, boolean value) { sp.edit().putBoolean(key, value).apply(); }
    public void putInt(String key, int value) { sp.edit().putInt(key, value).apply(); }
    public String get(String key, String defValue) { return sp.getString(key, defValue); }
    public boolean get(String key, boolean defValue) { return sp.getBoolean(key, defValue); }
    public int getInt(String key, int defValue) { return sp.getInt(key, defValue); }
    public void remove(String key) { sp.edit().remove(key).apply(); }
    public void clear() { sp.edit().clear().apply(); }
}
