package m2soft.ers.common.config;

/**
 * A named set of settings, read by key.
 */
public interface IRDConfig {
    // An unset key gives "".
    String getString(String key);

    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    // An unset key gives false.
    boolean getBoolean(String key);
}
