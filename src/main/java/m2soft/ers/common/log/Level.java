/*
 * Maps the server's three log levels onto java.util.logging levels.
 */
package m2soft.ers.common.log;

/**
 * Log levels, each mapped onto java.util.logging.
 */
public enum Level {
    /**
     * FINE is below the default java.util.logging threshold of INFO, so DEBUG output is hidden by
     * default.
     */
    DEBUG(java.util.logging.Level.FINE),
    INFO(java.util.logging.Level.INFO),
    ERROR(java.util.logging.Level.SEVERE);

    private java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }

    public java.util.logging.Level getJulLevel() {
        return julLevel;
    }
}
