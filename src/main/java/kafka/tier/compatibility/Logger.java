/*
 * Writes each message with a millisecond timestamp and a level prefix to standard error, except
 * infoOut, which writes to standard output. Debug messages are dropped unless the instance was
 * built with debug on. The call method runs a Callable, times it, and reports the elapsed seconds
 * through debug.
 */
package kafka.tier.compatibility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class Logger {

    private final boolean debug;

    public Logger(boolean debug) {
        this.debug = debug;
    }

    /**
     * Without an argument, debug output is on.
     */
    public Logger() {
        this.debug = true;
    }

    private String format(String msg) {
        String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        return String.format("[%s] %s\n", currentTime, msg);
    }

    private void log(String msg) {
        System.err.print(format(msg));
        // Flushing after every message makes each line appear at once instead of waiting in a
        // buffer.
        System.err.flush();
    }

    public void infoOut(String msg) {
        System.out.print(format(msg));
        System.out.flush();
    }
    public void debug(String msg) {
        if (debug)
            log("DEBUG: " + msg);
    }

    public void error(String msg) {
        log("ERROR: " + msg);
    }

    public void warn(String msg) {
        log("WARNING: " + msg);
    }

    public void info(String msg) {
        log("INFO: " + msg);
    }

    /*
    Call callable and time it. Log the time in debug output. Return the original return value and/or exception as is.
     */
    public <T> T call(Callable<T> method, String operationName) throws Exception {
        long before = System.nanoTime();
        // The finally block logs the duration whether the call returns or throws, and the result
        // or exception passes through unchanged; for example, 1,500,000,000 ns prints as "1.500s".
        try {
            return method.call();
        } finally {
            long after = System.nanoTime();
            debug(String.format("%s took %.3fs", operationName, (double) (after - before) / TimeUnit.SECONDS.toNanos(1)));
        }
    }
}
