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
  private def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  private def scraper(url: String, output: File) = new JmxMetricsScraper("scraper-test",
    Array("java.lang:type=Threading", "java.lang:type=Memory"), Array("ThreadCount", "PeakThreadCount"),
    200, url, "", false, false, output.getPath, false)

  @Test
  def writesHeaderAndRowsFromJmx(): Unit = {
    val port = freePort()
    val registry = LocateRegistry.createRegistry(port)
    val url = s"service:jmx:rmi:///jndi/rmi://localhost:$port/jmxrmi"
    val server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null, ManagementFactory.getPlatformMBeanServer)
    server.start()
    val output = File.createTempFile("scraper", ".csv")
    output.deleteOnExit()
    try {
      val thread = scraper(url, output)
      thread.start()
      Thread.sleep(1500)
      thread.shutdown()
    } finally {
      server.stop()
      java.rmi.server.UnicastRemoteObject.unexportObject(registry, true)
    }
    val lines = Files.readAllLines(output.toPath).asScala
    assertEquals("\"time\",\"java.lang:type=Threading:PeakThreadCount\",\"java.lang:type=Threading:ThreadCount\"", lines.head)
    assertTrue(lines.size > 1)
    assertTrue(lines.tail.forall(_.split(",").length == 3))
  }

  @Test
  def unreachableUrlFails(): Unit = {
    val output = File.createTempFile("scraper", ".csv")
    output.deleteOnExit()
    val e = assertThrows(classOf[IllegalArgumentException],
      () => scraper(s"service:jmx:rmi:///jndi/rmi://localhost:${freePort()}/jmxrmi", output).run())
    assertTrue(e.getMessage, e.getMessage.startsWith("Could not connect to JMX url"))
  }
}
