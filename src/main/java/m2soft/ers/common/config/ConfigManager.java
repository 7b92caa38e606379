/*
 * Loads named settings from class-path properties files and keeps each one in a static map, so
 * every later getConfig call with that name returns the same mutable object. A missing file gives
 * an empty config, which is cached like a loaded one. A read error throws and caches nothing, so
 * the next call tries again. PropertiesConfig reads values through Properties and converts them to
 * the types that IRDConfig asks for.
 */
package m2soft.ers.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads each config once from <name>.properties on the class path.
 */
public class ConfigManager {
    private static Map<String, IRDConfig> configs = new HashMap<String, IRDConfig>();

    public static synchronized IRDConfig getConfig(String name) {
        IRDConfig config = configs.get(name);
        if (config == null) {
            PropertiesConfig properties = new PropertiesConfig();
            InputStream in = ConfigManager.class.getClassLoader().getResourceAsStream(name + ".properties");
            if (in != null) {
                try {
                    properties.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("fail to load config: " + name, e);
                } finally {
                    try {
                        // A failure to close is ignored, since the values are already loaded.
                        in.close();
                    } catch (IOException e) {

                    }
                }
            }
            config = properties;
            configs.put(name, config);
        }
        return config;
    }

    private static class PropertiesConfig extends Properties implements IRDConfig {
        public String getString(String key) {
            return getString(key, "");
        }

        public String getString(String key, String defaultValue) {
            return getProperty(key, defaultValue);
        }

        public int getInt(String key, int defaultValue) {
            // getString never gives null here, so trim is safe. Both an unset key and a blank
            // value take defaultValue, and a non-numeric value such as "abc" throws
            // NumberFormatException.
            String value = getString(key).trim();
            if (value.equals("")) {
                return defaultValue;
            }
            return Integer.parseInt(value);
        }

        public boolean getBoolean(String key) {
            // Only "true", in any case and with spaces around it allowed, gives true; "yes" or "1"
            // give false.
            return "true".equalsIgnoreCase(getString(key).trim());
        }
    }
}
