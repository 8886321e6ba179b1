/*
 * Stores string pairs under lowercased keys, so lookups ignore case: put("Content-Type", v)
 * followed by get("CONTENT-TYPE") returns v.
 */
package app.ads.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CaseInsensitiveMap {
    
    private final Map<String, String> entries = new HashMap<String, String>();
    
    private String normalizeKey(String key) {
        // Locale.ENGLISH keeps the lowercasing the same whatever the device locale is.
        return key.toLowerCase(Locale.ENGLISH);
    }
    
    public Iterable<? extends String> keys() {
        return this.entries.keySet();
    }
    
    public String get(String key) {
        if (key != null) {
            String normalized = this.normalizeKey(key);
            return this.entries.get(normalized);
        }
        return null;
    }
    
    public void put(String key, String value) {
        // Null keys or values are dropped silently, so get returns null only for absent or null
        // keys.
        if (key == null || value == null) {
            return;
        }
        String normalized = this.normalizeKey(key);
        this.entries.put(normalized, value);
    }
}
