/*
 * JUnit Stopwatch rule that logs each test's outcome and its duration in whole seconds, truncated,
 * so 1.9e9 ns shows as 1s, through a new Logger for each event.
 */
package kafka.tier.compatibility;

import java.util.concurrent.TimeUnit;

import org.junit.AssumptionViolatedException;
import org.junit.rules.Stopwatch;
import org.junit.runner.Description;

class TimeLoggingStopwatch extends Stopwatch {
    @Override
    protected void succeeded(long nanos, Description description) {
        new Logger().info(description.getMethodName() + " succeeded in " +
                 TimeUnit.SECONDS.convert(nanos, TimeUnit.NANOSECONDS) + "s");
    }

    @Override
    protected void failed(long nanos, Throwable e, Description description) {
        // Failures log only the throwable's message, so one with no message shows as 'null'.
        new Logger().error(description.getMethodName() + " failed in " +
                  TimeUnit.SECONDS.convert(nanos, TimeUnit.NANOSECONDS) +
                  String.format("s. Cause: '%s'", e.getMessage()));
    }

    @Override
    protected void skipped(long nanos, AssumptionViolatedException e, Description description) {
        // Skips log the whole exception at error level.
        new Logger().error(description.getMethodName() + " skipped in " +
                 TimeUnit.SECONDS.convert(nanos, TimeUnit.NANOSECONDS) +
                 String.format("s. Cause: '%s'", e));
    }
}
