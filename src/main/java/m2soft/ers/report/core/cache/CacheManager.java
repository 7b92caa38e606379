/*
 * Keeps one process-wide in-memory map from cache keys to cached objects; nothing in this class
 * removes entries.
 */
package m2soft.ers.report.core.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import m2soft.ers.common.config.ConfigManager;
import m2soft.ers.report.core.RequestInfo;

/**
 * The server's report cache, held in memory.
 */
public class CacheManager {
    private static CacheManager instance = new CacheManager();

    private Map<String, Object> cache = Collections.synchronizedMap(new HashMap<String, Object>());

    public static CacheManager getInstance() {
        return instance;
    }

    public boolean useCache(RequestInfo info) {
        // cache.use is read on each call and info is not used, so changing the shared config
        // switches caching at once.
        return ConfigManager.getConfig("server").getBoolean("cache.use");
    }

    public boolean isCached(RequestInfo info, String key) {
        // With caching off this gives false without looking at the map.
        return useCache(info) && hitTest(key);
    }

    public boolean hitTest(String key) {
        return cache.containsKey(key);
    }

    public Object get(String key) {
        return cache.get(key);
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }
}
