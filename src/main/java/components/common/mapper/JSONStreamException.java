package components.common.mapper;

/**
 * General JSON stream exception.
 * Thrown/extended for erroneous JSONStream processing.
 */
public class JSONStreamException extends Exception {

    public JSONStreamException() {
    }

    public JSONStreamException(String arg0, Throwable arg1, boolean arg2, boolean arg3) {
        super(arg0, arg1, arg2, arg3);
    }

    public JSONStreamException(String arg0, Throwable arg1) {
        super(arg0, arg1);
    }

    public JSONStreamException(String arg0) {
        super(arg0);
    }

    public JSONStreamException(Throwable arg0) {
        super(arg0);
    }

}
