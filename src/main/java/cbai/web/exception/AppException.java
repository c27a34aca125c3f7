/*
 * Unchecked exception that carries only a message, so call sites need no throws clause.
 */
package cbai.web.exception;

/**
 * 业务异常（消息直接显示给用户）
 */
public class AppException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AppException(String message) {
        super(message);
    }
}
