// Stand-in for the host platform's log factory (kd.bos.logging.LogFactory): logs through java.util.logging,
// filling {} placeholders in order; a trailing Throwable argument that no placeholder takes is logged as the cause.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    static String format(String format, Object[] args, int argCount) {
        if (format == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(format.length() + 32);
        int argIndex = 0;
        int from = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0 && argIndex < argCount) {
            sb.append(format, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        return sb.toString();
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        private JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            int argCount = args == null ? 0 : args.length;
            // As in slf4j: a last Throwable argument beyond the placeholders is the exception to print.
            if (argCount > 0 && args[argCount - 1] instanceof Throwable
                    && countPlaceholders(format) < argCount) {
                thrown = (Throwable) args[argCount - 1];
                argCount--;
            }
            write(level, format(format, args, argCount), thrown);
        }

        private void write(Level level, String msg, Throwable thrown) {
            // The logger name (the class that logs) is given as the source, not this wrapper.
            logger.logp(level, logger.getName(), null, msg, thrown);
        }

        private static int countPlaceholders(String format) {
            int count = 0;
            int from = 0;
            while (format != null && (from = format.indexOf("{}", from)) >= 0) {
                count++;
                from += 2;
            }
            return count;
        }

        @Override
        public void info(String msg) {
            write(Level.INFO, msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        @Override
        public void warn(String msg, Throwable t) {
            write(Level.WARNING, msg, t);
        }

        @Override
        public void error(String msg) {
            write(Level.SEVERE, msg, null);
        }

        @Override
        public void error(Throwable t) {
            write(Level.SEVERE, String.valueOf(t), t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(Level.SEVERE, msg, t);
        }
    }
}
