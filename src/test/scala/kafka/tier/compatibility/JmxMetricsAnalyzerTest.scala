/*
 * Checks the verdicts JmxMetricsAnalyzer draws from per-node CSV files of JMX samples: whether
 * tiering started and completed, whether any partition is in error, how many bytes were read
 * locally, and each partition's tier size. Each test writes temporary CSVs in the scraper's format
 * with csv, keyed by node id, and passes them to analyzer, which also supplies a MockAdminClient
 * that knows the topic's partitions. The assertions fix which column values pass and which fail.
 * Each metric name is a full bean name plus attribute, as it appears in a CSV header.
 */
package kafka.tier.compatibility

import java.io.File
import java.nio.file.Files
import java.util.Collections

import org.apache.kafka.clients.admin.MockAdminClient
import org.apache.kafka.common.{Node, TopicPartitionInfo}
import org.junit.Assert._
import org.junit.Test

import scala.jdk.CollectionConverters._

class JmxMetricsAnalyzerTest {
  private val topic = "t"
  private val nodes = List(new Node(1, "localhost", 9092), new Node(2, "localhost", 9093))
  private val Lag = "kafka.tier.tasks.archive:type=TierArchiver,name=TotalLag:Value"
  private val Fetched = "kafka.server:type=TierFetcher:BytesFetchedTotal"
  private val InError = "kafka.tier.tasks:type=TierTasks,name=NumPartitionsInError:Value"
  private val Fenced = "kafka.server:type=TierTopicConsumer:ErrorPartitions"
  /**
   * Builds a per-partition Log column for topic t; log("TierSize") gives
   * "kafka.log:type=Log,name=TierSize,topic=t,partition=0:Value".
   */
  private def log(name: String, partition: Int = 0) = s"kafka.log:type=Log,name=$name,topic=$topic,partition=$partition:Value"

  /** One CSV in the scraper's format: a quoted header with time first, then a row per sample. */
  private def csv(columns: Seq[String], rows: Seq[Double]*): String = {
    val file = File.createTempFile("jmx", ".csv")
    file.deleteOnExit()
    // Row i gets time 1000 * (i + 1), so samples run 1000, 2000, and so on; with no rows only the
    // header is written, which emptyCsvIsRejected relies on.
    val lines = ("time" +: columns).map("\"" + _ + "\"").mkString(",") +:
      rows.zipWithIndex.map { case (row, i) => ((1000.0 * (i + 1)) +: row).mkString(",") }
    Files.write(file.toPath, lines.asJava)
    file.getPath
  }

  /** Partition 0 (and 1 when there are two) led by node 1. */
  private def analyzer(files: Map[Int, String], numPartitions: Int = 1): JmxMetricsAnalyzer = {
    val admin = new MockAdminClient(nodes.asJava, nodes.head)
    // Node 1 (nodes.head) leads every partition, and both nodes are replicas and in sync.
    val partitions = (0 until numPartitions).map(p => new TopicPartitionInfo(p, nodes.head, nodes.asJava, nodes.asJava))
    admin.addTopic(false, topic, partitions.asJava, Collections.emptyMap())
    // The Java map needs boxed Integer keys, hence Int.box.
    new JmxMetricsAnalyzer(files.map { case (k, v) => (Int.box(k), v) }.asJava, admin, topic, numPartitions, false)
  }

  private val tiering = Seq(log("TierSize"), log("NumLogSegments"), Lag)

  @Test
  def tieringStartedAndCompleted(): Unit = {
    // Only node 1's last row has tiering done (TierSize 100, one segment, lag 0), and its first
    // row (0, 3, 10) does not; both checks are still expected to pass.
    val done = analyzer(Map(1 -> csv(tiering, Seq(0, 3, 10), Seq(100, 1, 0)), 2 -> csv(tiering, Seq(100, 2, 0))))
    assertTrue(done.tieringStarted())
    assertTrue(done.tieringCompleted())
    // A TierSize of 0 is expected to mean tiering has not started, and so cannot be complete.
    val notStarted = analyzer(Map(1 -> csv(tiering, Seq(0, 1, 0))))
    assertFalse(notStarted.tieringStarted())
    assertFalse(notStarted.tieringCompleted())
    assertFalse(analyzer(Map(1 -> csv(tiering, Seq(100, 2, 0)))).tieringCompleted())
    // The leader's values are done, but node 2 still reports a lag of 5, which is expected to keep
    // tiering incomplete.
    assertFalse(analyzer(Map(1 -> csv(tiering, Seq(100, 1, 0)), 2 -> csv(tiering, Seq(100, 1, 5)))).tieringCompleted())
  }

  @Test
  def checkZeroErrorPartitions(): Unit = {
    assertTrue(analyzer(Map(1 -> csv(Seq(InError, Fenced), Seq(0, 0)))).checkZeroErrorPartitions())
    assertFalse(analyzer(Map(1 -> csv(Seq(InError, Fenced), Seq(1, 0)))).checkZeroErrorPartitions())
    // A missing Fenced column is expected to fail the check rather than count as zero.
    assertFalse(analyzer(Map(1 -> csv(Seq(InError), Seq(0)))).checkZeroErrorPartitions())
  }

  @Test
  def checkBytesFetchedFromLocalLog(): Unit = {
    // TotalSize stays at 1000 while BytesFetchedTotal climbs from 0 to 400. A threshold of 600
    // passes and 599 fails, which fits 1000 - 400 = 600 bytes.
    val metrics = analyzer(Map(1 -> csv(Seq(log("TotalSize"), Fetched), Seq(1000, 0), Seq(1000, 400))))
    assertTrue(metrics.checkBytesFetchedFromLocalLog(600))
    assertFalse(metrics.checkBytesFetchedFromLocalLog(599))
    // Without the BytesFetchedTotal column the check is expected to throw rather than return
    // false.
    assertThrows(classOf[IllegalStateException],
      () => analyzer(Map(1 -> csv(Seq(log("TotalSize")), Seq(1000)))).checkBytesFetchedFromLocalLog(600))
  }

  @Test
  def checkTierSize(): Unit = {
    assertEquals(Map(0 -> 7L, 1 -> 9L), analyzer(Map(1 -> csv(Seq(log("TierSize", 0), log("TierSize", 1)), Seq(7, 9))), 2)
      .checkTierSize().asScala.map { case (k, v) => (k.toInt, v.toLong) })
    // With two partitions and only partition 0 reported, the result is expected to be empty rather
    // than a partial map.
    assertTrue(analyzer(Map(1 -> csv(Seq(log("TierSize", 0)), Seq(7))), 2).checkTierSize().isEmpty)
    // Both replicas report the partition's size; it is not counted twice.
    assertEquals(7L, analyzer(Map(1 -> csv(Seq(log("TierSize")), Seq(7)), 2 -> csv(Seq(log("TierSize")), Seq(7))))
      .checkTierSize().get(0).longValue)
  }

  @Test
  def emptyCsvIsRejected(): Unit =
    // A CSV holding only its header is expected to fail when the analyzer is built, before any
    // check runs.
    assertThrows(classOf[IllegalArgumentException], () => analyzer(Map(1 -> csv(Seq(Lag)))))
}
