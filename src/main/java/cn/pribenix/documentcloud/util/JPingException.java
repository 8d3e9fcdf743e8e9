/*
 * Checked exception that getWebRoot uses to wrap a URISyntaxException, passing a message or cause
 * to Exception.
 */
package cn.pribenix.documentcloud.util;

public class JPingException extends Exception {
    private static final long serialVersionUID = 1L;

    public JPingException() {
        super();
    }

    public JPingException(Throwable cause) {
        super(cause);
    }

    public JPingException(String message) {
        super(message);
    }
}
