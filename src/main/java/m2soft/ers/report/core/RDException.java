/*
 * An exception that carries an error code string alongside the usual message and cause.
 */
package m2soft.ers.report.core;

/**
 * A failed request, with the server's error code.
 */
public class RDException extends Exception {
    private String code;

    public RDException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The message becomes cause.toString(), as Exception(Throwable) does.
     */
    public RDException(String code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public RDException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
