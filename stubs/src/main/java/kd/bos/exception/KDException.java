// Stand-in for the host platform's runtime exception (kd.bos.exception.KDException): an error code whose
// message pattern is filled with the arguments (String.format "%s" or MessageFormat "{0}" patterns).
package kd.bos.exception;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Collectors;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this(lastThrowable(args), errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(buildMessage(errorCode, args), cause);
    }

    protected KDException(String message) {
        super(message);
    }

    private static Throwable lastThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String buildMessage(ErrorCode errorCode, Object[] args) {
        String pattern = errorCode == null ? null : errorCode.getMessage();
        String code = errorCode == null ? null : errorCode.getCode();
        if (args == null || args.length == 0) {
            return pattern == null ? code : pattern;
        }
        if (pattern == null) {
            return code + ": " + joinArgs(args);
        }
        try {
            if (pattern.contains("%")) {
                return String.format(pattern, args);
            }
            if (pattern.contains("{0")) {
                return MessageFormat.format(pattern, args);
            }
        } catch (IllegalArgumentException ignore) {
            // A pattern that does not fit the arguments falls back to the plain form below.
        }
        return pattern + ": " + joinArgs(args);
    }

    private static String joinArgs(Object[] args) {
        return Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
