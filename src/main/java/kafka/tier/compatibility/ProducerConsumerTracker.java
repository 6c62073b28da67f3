/*
 * Tracks each message of a produce-and-consume test through three stages: registration, produce
 * acknowledgement and first consumption. A message is registered with recordOutstandingMessage. It
 * moves to the produced set when recordProducedMessage receives its broker metadata. It is marked
 * seen the first time recordConsumedMessageBatch meets the same key/value text. Unconsumed counts
 * are kept overall and per partition, next to per-partition timestamp-to-offset maps for both
 * sides, and status turns them into a progress line. All public methods synchronize on the
 * instance, so calls from separate producer and consumer threads are serialized.
 */
package kafka.tier.compatibility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.StreamSupport;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;

public class ProducerConsumerTracker {
    /**
     * Message text to consumption flag: absent means never produced, false means produced but not
     * yet consumed, true means consumed at least once, so its size is the produced count.
     */
    private Map<String, Boolean> tracker = new HashMap<>();
    /**
     * Messages registered for sending whose acknowledgement has not arrived; an entry leaves on
     * acknowledgement, on removeOutstandingMessage, or when a consumer reads it first.
     */
    private Set<String> outstandingMessages = new HashSet<>();
    private long numProducedMessagesYetToBeConsumed = 0;
    private long numConsumedMessages = 0;
    /**
     * Per partition, each acknowledged record's timestamp mapped to its offset; a repeated
     * timestamp keeps only the latest offset.
     */
    private Map<TopicPartition, Map<Long, Long>> producerTimestampOffsetMap = new HashMap<>();
    /**
     * Unconsumed messages per partition, ordered by topic name and then partition number, e.g.
     * ("t",2) before ("t",10) since 2 - 10 is negative; this order breaks ties in status.
     */
    private Map<TopicPartition, Long> perPartitionMsgCount =
            new TreeMap<>((TopicPartition o1, TopicPartition o2) -> {
                if (o1.equals(o2)) {
                    return 0;
                }
                int topicResult = o1.topic().compareTo(o2.topic());
                if (topicResult == 0) {
                    return o1.partition() - o2.partition();
                }
                return topicResult;
            });

    /**
     * Consumer-side view of one partition, created on the first newly consumed record for it and
     * updated on each later new one.
     */
    public static class PerPartitionConsumptionInfo {
        // Store timestamp to offset map to lookup offsets at time-based offsets
        private Map<Long, Long> timestampToOffsetMap = new HashMap<>();
        // Track the latest consumed offset.
        private long maxConsumedOffset = -1;

        public PerPartitionConsumptionInfo(long timestamp, long offset) {
            this();
            timestampToOffsetMap.put(timestamp, offset);
            // Starting from -1, Math.max keeps the highest offset seen, so consuming offset 7
            // after 9 leaves it at 9.
            maxConsumedOffset = Math.max(offset, maxConsumedOffset);
        }

        public PerPartitionConsumptionInfo() {}

        public void update(long timestamp, long offset) {
            timestampToOffsetMap.put(timestamp, offset);
            maxConsumedOffset = Math.max(offset, maxConsumedOffset);
        }

        public long maxOffset() {
            return maxConsumedOffset;
        }

        /**
         * Returns the live map rather than a copy, so callers see later updates.
         */
        public Map<Long, Long> timestampToOffsetMap() {
            return timestampToOffsetMap;
        }
    }
    private Map<TopicPartition, PerPartitionConsumptionInfo> consumptionInfo = new HashMap<>();

    /**
     * Moves an outstanding message into the produced set and returns the number of distinct
     * messages produced so far; it throws if the message was not outstanding or was already
     * produced.
     */
    public synchronized long recordProducedMessage(String msg, RecordMetadata metadata) {
        if (outstandingMessages.contains(msg)) {
            outstandingMessages.remove(msg);
            // The message has already left the outstanding set here, so even the throw below
            // leaves it no longer outstanding.
            if (tracker.get(msg) == null) {
                TopicPartition tp = new TopicPartition(metadata.topic(), metadata.partition());
                tracker.put(msg, false);
                numProducedMessagesYetToBeConsumed++;
                // Creates the partition's map on its first acknowledgement.
                if (producerTimestampOffsetMap.get(tp) == null) {
                    producerTimestampOffsetMap.put(tp, new HashMap<>());
                }
                producerTimestampOffsetMap.get(tp).put(metadata.timestamp(), metadata.offset());
                Long existingCount = perPartitionMsgCount.get(tp);
                if (existingCount == null) {
                    existingCount = 0L;
                }
                perPartitionMsgCount.put(tp, existingCount + 1);
                return tracker.size();
            }
            throw new IllegalStateException(String.format("Message %s already exists in topic %s, partition %d. RecordMetadata: %s",
                    msg, metadata.topic(), metadata.partition(), metadata));
        }
        throw new IllegalStateException(String.format("Message %s was never attempted to be sent in topic %s, partition %d. RecordMetadata: %s",
                msg, metadata.topic(), metadata.partition(), metadata));
    }

    /**
     * Matches each record by the text "Key=<key>,Value=<value>", so messages must be registered in
     * exactly that form, and returns how many produced messages remain unconsumed after the batch.
     */
    public synchronized long recordConsumedMessageBatch(ConsumerRecords<String, String> records) {
        StreamSupport.stream(records.spliterator(), false)
                .forEach(record -> {
                    String msg = String.format("Key=%s,Value=%s", record.key(), record.value());
                    Boolean seen = tracker.get(msg);
                    // A produced message seen for the first time is counted; a repeat (seen is
                    // true) is ignored, so redelivery never double-counts; an untracked message
                    // must still be outstanding, i.e. read before its acknowledgement arrived, or
                    // the batch fails.
                    if (seen != null) {
                        if (!seen) {
                            tracker.put(msg, true);
                            TopicPartition tp = new TopicPartition(record.topic(), record.partition());
                            // An exception here escapes forEach and stops the rest of the batch,
                            // while records handled earlier in it stay counted.
                            if (numProducedMessagesYetToBeConsumed == 0) {
                                throw new IllegalStateException(String.format("Messages yet to be consumed can not drop below zero for TopicPartition:%s " +
                                        "while processing ConsumerRecord:%s" + tp, record));
                            } else {
                                Long existingCount = perPartitionMsgCount.get(tp);
                                if (existingCount == 0) {
                                    throw new IllegalStateException(String.format("Messages yet to be consumed can not drop below zero for TopicPartition: %s " +
                                            "while processing ConsumerRecord: %s", tp, record));
                                }
                                // Overall and per-partition counts drop together just as they rise
                                // together on produce, so the per-partition values always sum to
                                // the overall count.
                                numProducedMessagesYetToBeConsumed--;
                                perPartitionMsgCount.put(tp, existingCount - 1);
                                PerPartitionConsumptionInfo consumptionInfo = this.consumptionInfo.get(tp);
                                if (consumptionInfo == null) {
                                    this.consumptionInfo.put(tp, new PerPartitionConsumptionInfo(record.timestamp(), record.offset()));
                                } else {
                                    consumptionInfo.update(record.timestamp(), record.offset());
                                }
                                numConsumedMessages++;
                            }
                        }
                    } else {
                        if (!outstandingMessages.contains(msg)) {
                            throw new IllegalStateException(String.format("Unknown message %s consumed, which was never produced. " +
                                    "ConsumerRecord: %s", msg, record));
                        }
                        // Afterwards this message is neither tracked nor outstanding.
                        outstandingMessages.remove(msg);
                    }
                });
        return numProducedMessagesYetToBeConsumed;
    }

    /**
     * Rejects a message that is already outstanding or already produced, so each produced message
     * text must be unique.
     */
    public synchronized void recordOutstandingMessage(String msg) {
        if (outstandingMessages.contains(msg) || tracker.get(msg) != null) {
            throw new IllegalStateException(String.format("Message %s already exists", msg));
        }
        outstandingMessages.add(msg);
    }

    /**
     * Removing a message that is not outstanding does nothing.
     */
    public synchronized void removeOutstandingMessage(String msg) {
        outstandingMessages.remove(msg);
    }

    public synchronized long getNumberOfProducedMessages() {
        return tracker.size();
    }

    public synchronized long getNumberOfMessagesToBeConsumed() {
        return numProducedMessagesYetToBeConsumed;
    }

    public synchronized long getNumberOfConsumedMessages() {
        return numConsumedMessages;
    }

    /**
     * Returns the live internal map rather than a snapshot.
     */
    public synchronized Map<TopicPartition, Map<Long, Long>> getProducerTimestampOffsetMap() {
        return producerTimestampOffsetMap;
    }

    public synchronized Map<TopicPartition, PerPartitionConsumptionInfo> getConsumptionInfo() {
        return consumptionInfo;
    }

    /**
     * Copies the entries and sorts them by remaining count, highest first; List.sort is stable, so
     * equal counts keep the TreeMap's topic-then-partition order, e.g. {t-0:3, t-1:5, t-2:3}
     * becomes t-1, t-0, t-2, and the LinkedHashMap preserves it.
     */
    private Map<TopicPartition, Long> getMapSortedByDescendingMsgCount() {
                List<Map.Entry<TopicPartition, Long>> list = new ArrayList<>(perPartitionMsgCount.entrySet());
                list.sort((e1, e2) -> {
                    long msgCount1 = e1.getValue();
                    long msgCount2 = e2.getValue();
                    if (msgCount1 == msgCount2) {
                        return 0;
                    }
                    return (msgCount1 > msgCount2) ? -1 : 1;
                });

                Map<TopicPartition, Long> result = new LinkedHashMap<>();
                for (Map.Entry<TopicPartition, Long> entry : list) {
                    result.put(entry.getKey(), entry.getValue());
                }
                return result;
    }

    /**
     * Builds a one-line summary of consumed and remaining counts with a percentage, optionally
     * followed by one line per partition.
     */
    public synchronized String status(boolean printPartitionCounts) {
        long yetToBeConsumed = getNumberOfMessagesToBeConsumed();
        long consumedMessages = getNumberOfConsumedMessages();
        DecimalFormat df = new DecimalFormat("##.##");
        // DOWN truncates instead of rounding, e.g. 2 consumed and 1 remaining give 66.666… shown
        // as 66.66, so 100 appears only when nothing remains; with nothing produced the division
        // is 0.0/0, which is NaN.
        df.setRoundingMode(RoundingMode.DOWN);
        String percentConsumed = df.format((consumedMessages + 0.0) / ((consumedMessages + yetToBeConsumed)) * 100);
        StringBuilder debugInfo = new StringBuilder();
        if (printPartitionCounts) {
            debugInfo.append("Breakdown of partition -> {remainingMessages, maxOffset} sorted by # of remaining messages (descending):\n");
            int processed = 0;

            // Partitions with the most remaining messages come first
            Map<TopicPartition, Long> sortedPartitionMsgCount = getMapSortedByDescendingMsgCount();
            for (Map.Entry<TopicPartition, Long> entry : sortedPartitionMsgCount.entrySet()) {
                TopicPartition partition = entry.getKey();
                long msgCount = entry.getValue();
                debugInfo.append(partition);
                debugInfo.append(": {remainingMessages: ");
                debugInfo.append(msgCount);
                debugInfo.append(", maxConsumedOffset: ");
                // A partition with produced but never consumed messages has no info entry, so -1
                // is printed, the same as the initial maxConsumedOffset.
                PerPartitionConsumptionInfo perPartitionConsumptionInfo = consumptionInfo.get(partition);
                if (perPartitionConsumptionInfo != null) {
                    debugInfo.append(perPartitionConsumptionInfo.maxConsumedOffset);
                } else {
                    debugInfo.append(-1);
                }
                debugInfo.append("}");
                processed++;
                // The sorted map has as many entries as perPartitionMsgCount, so newlines go
                // between entries but not after the last.
                if (processed < perPartitionMsgCount.size()) {
                    debugInfo.append("\n");
                }
            }
        }
        return String.format("Consumed %d messages, remaining: %d, %s%% consumed. %s", consumedMessages, yetToBeConsumed, percentConsumed, debugInfo);
    }
}
