package kafka.tier.compatibility

import java.io.PrintStream

import org.junit.runner.{Description, Result}
import org.junit.runner.notification.{Failure, RunListener}

/**
 * Writes each test's start and failure, with its trace, and the run's summary to the given stream.
 */
class CustomTextListener(out: PrintStream) extends RunListener {
  override def testStarted(description: Description): Unit =
    out.println(s"Started ${description.getDisplayName}")

  override def testFailure(failure: Failure): Unit =
    out.println(s"Failed ${failure.getTestHeader}\n${failure.getTrace}")

  override def testRunFinished(result: Result): Unit =
    out.println(s"Tests run: ${result.getRunCount}, Failed: ${result.getFailureCount}, " +
      s"Ignored: ${result.getIgnoreCount}, Time: ${result.getRunTime / 1000.0}s")
}
