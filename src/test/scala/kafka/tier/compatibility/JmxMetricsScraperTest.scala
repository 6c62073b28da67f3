/*
 * Starts a JMX connector over RMI on a free local port, exporting this JVM's platform MBean
 * server, runs JmxMetricsScraper against it and checks the CSV it writes. A second test points the
 * scraper at a port with nothing listening and expects it to fail.
 */
package kafka.tier.compatibility

import java.io.File
import java.lang.management.ManagementFactory
import java.net.ServerSocket
import java.nio.file.Files
import java.rmi.registry.LocateRegistry
import javax.management.remote.{JMXConnectorServerFactory, JMXServiceURL}

import org.junit.Assert._
import org.junit.Test

import scala.jdk.CollectionConverters._

class JmxMetricsScraperTest {
  /**
   * Binding port 0 lets the OS choose a free port; the socket is closed at once, so only the
   * number is kept.
   */
  private def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  private def scraper(url: String, output: File, objectNames: Array[String]) =
    new JmxMetricsScraper("scraper-test", objectNames, Array("ThreadCount", "PeakThreadCount"),
      200, url, "", false, false, output.getPath, false)

  /** Exact names, and a pattern that matches one object. */
  @Test
  def writesHeaderAndRowsFromJmx(): Unit = {
    val port = freePort()
    val registry = LocateRegistry.createRegistry(port)
    val url = s"service:jmx:rmi:///jndi/rmi://localhost:$port/jmxrmi"
    val server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null, ManagementFactory.getPlatformMBeanServer)
    server.start()
    try {
      // Memory has neither ThreadCount nor PeakThreadCount, and the pattern matches only
      // Threading, so both runs are expected to give the same header.
      for (objectNames <- Seq(Array("java.lang:type=Threading", "java.lang:type=Memory"), Array("java.lang:type=Threading,*"))) {
        val output = File.createTempFile("scraper", ".csv")
        output.deleteOnExit()
        val thread = scraper(url, output, objectNames)
        thread.start()
        // Sleeping 1.5 s gives the scraper time to write at least one sample row before shutdown.
        Thread.sleep(1500)
        thread.shutdown()
        val lines = Files.readAllLines(output.toPath).asScala
        // The columns are expected in sorted order, PeakThreadCount before ThreadCount, whatever
        // order the attributes were given in.
        assertEquals("\"time\",\"java.lang:type=Threading:PeakThreadCount\",\"java.lang:type=Threading:ThreadCount\"", lines.head)
        assertTrue(lines.size > 1)
        // Each row is expected to hold the time plus the two values, so three fields.
        assertTrue(lines.tail.forall(_.split(",").length == 3))
      }
    } finally {
      server.stop()
      // Unexporting the registry frees its port, so a later test can create a registry there.
      java.rmi.server.UnicastRemoteObject.unexportObject(registry, true)
    }
  }

  @Test
  def unreachableUrlFails(): Unit = {
    val output = File.createTempFile("scraper", ".csv")
    output.deleteOnExit()
    val e = assertThrows(classOf[IllegalArgumentException],
      () => scraper(s"service:jmx:rmi:///jndi/rmi://localhost:${freePort()}/jmxrmi", output, Array("java.lang:type=Memory")).run())
    assertTrue(e.getMessage, e.getMessage.startsWith("Could not connect to JMX url"))
  }
}
