/*
 * A checked exception declared on the JSONMapper methods, so callers must catch or declare it
 * along with IOException. Its constructors pass their arguments straight to Exception.
 */
package components.common.mapper;

/**
 * General JSON stream exception.
 * Thrown/extended for erroneous JSONStream processing.
 */
public class JSONStreamException extends Exception {

    public JSONStreamException() {
    }

    /**
     * Passing false for enableSuppression or writableStackTrace lets an instance skip recording
     * suppressed exceptions or capturing its stack trace.
     */
    public JSONStreamException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public JSONStreamException(String message, Throwable cause) {
        super(message, cause);
    }

    public JSONStreamException(String message) {
        super(message);
    }

    public JSONStreamException(Throwable cause) {
        super(cause);
    }

}
