/*
 * Sends messages to java.util.logging loggers named ers.<category>, so each category can be
 * configured on its own.
 */
package m2soft.ers.common.log.logger;

import java.util.logging.Logger;

import m2soft.ers.common.log.Level;

/**
 * Writes the server's log through java.util.logging, one logger per category.
 */
public class Log {
    public static void log(String category, String message, Level level) {
        Logger.getLogger("ers." + category).log(level.getJulLevel(), message);
    }

    public static void log(String category, String message, Throwable e, Level level) {
        Logger.getLogger("ers." + category).log(level.getJulLevel(), message, e);
    }

    /**
     * Goes to the ers.debug logger at whatever level is passed, not always DEBUG.
     */
    public static void debug(String message, Level level) {
        log("debug", message, level);
    }
}
