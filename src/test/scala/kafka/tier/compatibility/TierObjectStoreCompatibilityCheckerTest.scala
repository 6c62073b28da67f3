/*
 * Runs TierObjectStoreCompatibilityChecker.main with the same arguments a user would give, mostly
 * with config/example.properties, and checks its output, its exit status and the files it writes.
 * Several tests need the object store named in that config and a Kafka broker at localhost:9092 to
 * be running already. Exit calls are routed through Kafka's Exit class, so they record a status
 * instead of ending the JVM.
 */
package kafka.tier.compatibility

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files

import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.utils.Exit
import org.junit.Assert._
import org.junit.{After, Before, Test}

/**
 * Runs each subcommand through main as users run it, with the example config and the stand-ins
 * that the README's test command starts.
 */
class TierObjectStoreCompatibilityCheckerTest {
  private val exampleConfig = "config/example.properties"
  /**
   * Stays None unless main calls Exit; JUnit makes a new instance for each test, so no status
   * carries over between tests.
   */
  private var exitStatus: Option[Int] = None

  /**
   * Each test swaps in this exit procedure, and the After method puts the default back, so later
   * code in the JVM exits normally.
   */
  @Before
  def captureExit(): Unit = Exit.setExitProcedure((status, _) => exitStatus = Some(status))

  @After
  def resetExit(): Unit = Exit.resetExitProcedure()

  /** Runs main, returning what it wrote to standard out and standard error. */
  private def run(args: String*): (String, String) = {
    val (out, err) = (new ByteArrayOutputStream, new ByteArrayOutputStream)
    val (oldOut, oldErr) = (System.out, System.err)
    // Auto-flush is on, so everything printed is in the buffers by the time they are read. The
    // finally block restores the real streams even when main throws.
    System.setOut(new PrintStream(out, true))
    System.setErr(new PrintStream(err, true))
    try TierObjectStoreCompatibilityChecker.main(args.toArray)
    finally {
      System.setOut(oldOut)
      System.setErr(oldErr)
    }
    (out.toString, err.toString)
  }

  private def configWith(overrides: String*): String = {
    val file = File.createTempFile("tier-test", ".properties")
    file.deleteOnExit()
    // Each override goes on its own line after all of the example file's lines.
    val lines = new String(Files.readAllBytes(new File(exampleConfig).toPath)) + overrides.mkString("\n", "\n", "\n")
    Files.write(file.toPath, lines.getBytes)
    file.getPath
  }

  @Test
  def helpPrintsUsageAndConfigDocs(): Unit = {
    val (out, _) = run("--help")
    assertTrue(out.contains("usage: This CLI tool provides a test suite"))
    // 104857600 bytes is 100 MiB. The help text is expected to number each config entry and show
    // its default.
    assertTrue(out.contains(s"20. ${TierTestConfig.TierSegmentHotsetRollMinBytesProp}: ${TierTestConfig.TierSegmentHotsetRollMinBytesDoc} (DEFAULT: 104857600)"))
    assertTrue(out.contains(s"22. ${TierTestConfig.TierLocalHotsetMsProp}: ${TierTestConfig.TierLocalHotsetMsDoc} (DEFAULT: 0)"))
    assertTrue(out.contains("(DEFAULT: 100)\n"))
  }

  @Test
  def validateConfigurationPrintsValuesWithDefaults(): Unit = {
    val (out, _) = run("--config-file", exampleConfig, "validate-configuration")
    val lines = out.trim.split("\n").toList
    assertTrue(lines.contains("backoff.sec=2"))
    assertTrue(lines.contains("confluent.tier.backend=S3"))
    // Sorting by each line with its dots removed must leave the order unchanged, so the tool is
    // expected to print the keys already in that order.
    assertEquals(lines.sortBy(_.filterNot(_ == '.')), lines)
  }

  @Test
  def validateConfigurationRejectsBadValue(): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException],
      () => run("--config-file", configWith("num.partitions=0"), "validate-configuration"))
    assertTrue(e.getMessage.contains("Number of partitions must be > 0."))
  }

  @Test
  def testObjectStorePassesAgainstS3StandIn(): Unit = {
    val (_, err) = run("--config-file", exampleConfig, "test-object-store")
    assertEquals(None, exitStatus)
    // The JUnit run summary is expected on standard error: 8 tests with no failures.
    assertTrue(err, err.contains("Tests run: 8, Failed: 0"))
  }

  @Test
  def testTieredStorageFetchWritesBenchmarkResult(): Unit = {
    val output = File.createTempFile("fetch", ".txt")
    output.deleteOnExit()
    run("--config-file", exampleConfig, "test-tiered-storage-fetch", "--output_file", output.getPath)
    val result = new String(Files.readAllBytes(output.toPath))
    // Looks for a JMH result line for fetchSegmentRange in average-time mode (avgt), followed by a
    // count and a score.
    assertTrue(result, "TierFetcherBenchmark.fetchSegmentRange\\s.*avgt\\s+\\d+\\s+[0-9.]+".r.findFirstIn(result).isDefined)
  }

  @Test
  def testTieredStorageCorrectnessPassesAgainstBrokerStandIn(): Unit = {
    val (_, err) = run("--config-file", exampleConfig, "test-tiered-storage-correctness")
    assertEquals(None, exitStatus)
    assertTrue(err, err.contains("Tests run: 1, Failed: 0"))
  }

  @Test
  def waitTieringCompletionEndsWhenTopicIsTiered(): Unit = {
    // The time suffix gives a new topic name on each run, so topics left over from earlier runs do
    // not clash.
    val topic = s"wait-tiering-${System.currentTimeMillis}"
    val admin = TierTestUtils.createAdminClient("localhost:9092")
    try {
      // 15728640 bytes is 15 MiB, the segment size that the producer's 40000 records of 1000 bytes
      // go past.
      TierTestUtils.createTopic(admin, topic, 15728640, 0L, 0L, 1, 1)
      val producer = new KafkaProducer[String, String](java.util.Map.of[String, AnyRef]("bootstrap.servers", "localhost:9092"),
        new StringSerializer, new StringSerializer)
      // 40 MB: past two segments of 15 MB
      try (1 to 40000).foreach(i => producer.send(new ProducerRecord(topic, i.toString, "x" * 1000)))
      finally producer.close()
      val (_, err) = run("--config-file", exampleConfig, "wait-tiering-completion", "--topic", topic)
      assertTrue(err, err.contains(s"Tiering has completed for topic: $topic"))
    } finally {
      // The topic is deleted even if the producer or the wait fails.
      TierTestUtils.deleteTopic(admin, topic)
      admin.close()
    }
  }
}
