/*
 * Stand-in for the broker's kafka.utils.ShutdownableThread: a thread that calls doWork until it is
 * shut down. A FatalExitError from doWork ends the process with its status through Exit.
 */
package kafka.utils

import java.util.concurrent.CountDownLatch

import org.apache.kafka.common.internals.FatalExitError
import org.apache.kafka.common.utils.Exit

abstract class ShutdownableThread(val name: String, val isInterruptible: Boolean = true) extends Thread(name) {
  private val shutdownInitiated = new CountDownLatch(1)
  private val shutdownComplete = new CountDownLatch(1)
  @volatile private var isStarted = false

  def doWork(): Unit

  def isRunning: Boolean = shutdownInitiated.getCount != 0

  def shutdown(): Unit = {
    initiateShutdown()
    awaitShutdown()
  }

  def initiateShutdown(): Boolean = synchronized {
    if (isRunning) {
      shutdownInitiated.countDown()
      if (isInterruptible) interrupt()
      true
    } else false
  }

  // Returns at once when the work loop never started.
  def awaitShutdown(): Unit = if (isStarted) shutdownComplete.await()

  override def run(): Unit = {
    isStarted = true
    try {
      while (isRunning) doWork()
    } catch {
      case e: FatalExitError =>
        shutdownInitiated.countDown()
        shutdownComplete.countDown()
        Exit.exit(e.statusCode)
      case e: Throwable =>
        if (isRunning) System.err.println(s"$name: stopped by error: $e")
    } finally {
      shutdownComplete.countDown()
    }
  }
}
