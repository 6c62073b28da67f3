/*
 * Drives ProducerConsumerTracker through its bookkeeping: each message is registered as
 * outstanding, acknowledged with RecordMetadata, then seen in consumed batches. The tests check
 * the counts, per-partition timestamp-to-offset maps and maximum consumed offsets, the
 * out-of-order calls that throw IllegalStateException, and the status text.
 */
package kafka.tier.compatibility

import org.apache.kafka.clients.consumer.{ConsumerRecord, ConsumerRecords}
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.junit.Assert._
import org.junit.Test

import scala.jdk.CollectionConverters._

class ProducerConsumerTrackerTest {
  private val p0 = new TopicPartition("t", 0)
  private val p1 = new TopicPartition("t", 1)

  /**
   * For key a this gives "Key=a,Value=va", the same pair consume builds as a ConsumerRecord, so
   * produced and consumed messages can be matched.
   */
  private def msg(key: String): String = s"Key=$key,Value=v$key"

  private def produce(tracker: ProducerConsumerTracker, tp: TopicPartition, offset: Long, key: String): Long = {
    tracker.recordOutstandingMessage(msg(key))
    // The timestamp is 1000 plus the offset, so offset 1 maps from timestamp 1001. The first call
    // on a new tracker is expected to return 1.
    tracker.recordProducedMessage(msg(key), new RecordMetadata(tp, offset, 0, 1000L + offset, 1, 1))
  }

  private def consume(tracker: ProducerConsumerTracker, records: (TopicPartition, Long, String)*): Long = {
    // Records are grouped per partition in their given order; duplicates are kept, so redelivery
    // can be tested.
    val byPartition = records.groupBy(_._1).map { case (tp, rs) =>
      tp -> rs.map { case (_, offset, key) => new ConsumerRecord[String, String](tp.topic, tp.partition, offset, key, s"v$key") }.asJava
    }
    tracker.recordConsumedMessageBatch(new ConsumerRecords(byPartition.asJava))
  }

  @Test
  def produceThenConsumeBookkeeping(): Unit = {
    val tracker = new ProducerConsumerTracker
    assertEquals(1L, produce(tracker, p0, 0, "a"))
    produce(tracker, p0, 1, "b")
    produce(tracker, p1, 0, "c")
    // Three messages have been produced and none consumed, so all three are still expected to be
    // pending.
    assertEquals(3L, tracker.getNumberOfMessagesToBeConsumed)
    // "a" is redelivered and counted once
    assertEquals(1L, consume(tracker, (p0, 0, "a"), (p0, 0, "a"), (p1, 0, "c")))
    assertEquals(2L, tracker.getNumberOfConsumedMessages)
    assertEquals(3L, tracker.getNumberOfProducedMessages)
    assertEquals(Map(1000L -> 0L, 1001L -> 1L), tracker.getProducerTimestampOffsetMap.get(p0).asScala.map { case (k, v) => (k.toLong, v.toLong) })
    assertEquals(0L, tracker.getConsumptionInfo.get(p1).maxOffset)
  }

  @Test
  def errorPaths(): Unit = {
    val tracker = new ProducerConsumerTracker
    produce(tracker, p0, 0, "a")
    val metadata = new RecordMetadata(p0, 0, 0, 1000L, 1, 1)
    // Each call below breaks the expected order. Acknowledging "a" a second time throws, as do
    // acknowledging a message never registered, consuming a record never produced, and registering
    // "a" again after it was produced. Registering "b" twice throws too.
    assertThrows(classOf[IllegalStateException], () => tracker.recordProducedMessage(msg("a"), metadata))
    assertThrows(classOf[IllegalStateException], () => tracker.recordProducedMessage(msg("never"), metadata))
    assertThrows(classOf[IllegalStateException], () => consume(tracker, (p0, 5, "unknown")))
    assertThrows(classOf[IllegalStateException], () => tracker.recordOutstandingMessage(msg("a")))
    tracker.recordOutstandingMessage(msg("b"))
    assertThrows(classOf[IllegalStateException], () => tracker.recordOutstandingMessage(msg("b")))
  }

  @Test
  def statusRoundsDownAndOrdersPartitionsByRemaining(): Unit = {
    val tracker = new ProducerConsumerTracker
    produce(tracker, p0, 0, "a")
    produce(tracker, p1, 0, "b")
    produce(tracker, p1, 1, "c")
    consume(tracker, (p0, 0, "a"), (p1, 0, "b"))
    // 2 of 3 consumed is 66.666...%, shown as 66.66, so the figure is cut, not rounded to 66.67.
    // t-1, with one message remaining, is listed before t-0, with none.
    assertEquals("Consumed 2 messages, remaining: 1, 66.66% consumed. " +
      "Breakdown of partition -> {remainingMessages, maxOffset} sorted by # of remaining messages (descending):\n" +
      "t-1: {remainingMessages: 1, maxConsumedOffset: 0}\nt-0: {remainingMessages: 0, maxConsumedOffset: 0}", tracker.status(true))
    // With false, only the summary sentence is returned, without the per-partition breakdown.
    assertEquals("Consumed 2 messages, remaining: 1, 66.66% consumed. ", tracker.status(false))
  }
}
