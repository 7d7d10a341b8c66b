/*
 * Unchecked exception that the utilities throw in place of checked library and I/O exceptions,
 * with or without the original cause.
 */
package cn.com.synonor.pki.core.common;

/**
 * PKI核心运行时异常
 */
public class SYNONORException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SYNONORException(String message) {
        super(message);
    }

    public SYNONORException(String message, Throwable cause) {
        super(message, cause);
    }
}
