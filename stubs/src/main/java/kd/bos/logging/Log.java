// Stand-in for the host platform's logger (kd.bos.logging.Log): slf4j-style messages with {} placeholders.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String format, Object... args);

    void error(String msg, Throwable t);
}
