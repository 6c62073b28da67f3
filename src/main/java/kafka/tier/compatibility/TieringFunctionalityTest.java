/*
 * Runs one end-to-end round trip against a live cluster. It creates a uniquely named tiered topic,
 * produces random string records, optionally waits for tiering to finish, reads everything back
 * from the earliest offset, then checks broker JMX metrics and per-partition timestamp/offset
 * agreement. Settings live in static fields that init fills from a TierTestConfig, so init has to
 * run before the JUnit test method. A ProducerConsumerTracker built during production is the
 * shared state: send callbacks record acknowledged messages, the consumer loop passes it every
 * batch, and the offset check compares both sides. The topic is deleted in a finally block, or by
 * a shutdown hook if the JVM exits first.
 */
package kafka.tier.compatibility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.tools.ThroughputThrottler;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Stopwatch;

/**
 * Tests Tiering functionality by comparing data produced to a Tiering topic, with data consumed back out of the Tiering topic.
 *
 * If a Tiering completion timeout is provided, this test waits for tiering to complete and asserts that the bytes
 * fetched from the local log stay within a threshold derived from tierSegmentHotsetRollMinBytes.
 *
 * If no Tiering completion timeout is provided, then this test simply tests correctness of data being produced and consumed.
 *
 */
public class TieringFunctionalityTest {
    /**
     * The load-time suffix in milliseconds gives each run its own topic, so this run never reads
     * records left by an earlier one.
     */
    private static final String TEST_TOPIC_NAME = "confluent-tier-object-store-test-topic-" + System.currentTimeMillis();
    /**
     * Alphabet for getSaltString: 26 uppercase letters and 10 digits, 36 characters in all.
     */
    private static final String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    /**
     * Every field below is written only by init and its helpers; before init they hold Java
     * defaults (0, false, null), e.g. numRecords 0 ends production before the first send.
     */
    private static int backoffSec;
    private static String bootstrapServers;
    private static String bucketName;
    private static int consumerPollTimeoutMs;
    private static int consumerTimeoutSec;
    private static int consumerMaxPartitionFetchBytes;
    private static boolean debug;
    private static String jmxAuth;
    private static int jmxPort;
    private static boolean jmxSsl;
    private static int lengthOfKeyOrValue;
    private static int numRecords;
    private static int numPartitions;
    private static Properties objectStoreProps;
    private static int producerThroughput;
    private static int producerTimeoutSec;
    private static int replicationFactor;
    private static String testMetricsOutputDirPath;
    private static int tieringCompletedTimeoutSec;
    private static int tierDeletionTimeoutSec;
    private static int tierSegmentHotsetRollMinBytes;
    private static long tierLocalHotsetBytes;
    private static long tierLocalHotsetMs;
    private static Logger logger;

    /**
     * Copies each setting the test reads; logger is built only after debug is read because its
     * constructor takes that flag, and getProps is kept as objectStoreProps for the
     * remote-deletion check.
     */
    public static void init(TierTestConfig config) {
        backoffSec = config.getInt(TierTestConfig.BackoffSecProp());
        bucketName = config.getString(TierTestConfig.TierS3BucketProp());
        debug = config.getBoolean(TierTestConfig.DebugProp());
        logger = new Logger(debug);
        lengthOfKeyOrValue = config.getInt(TierTestConfig.LengthKeyValueProp());
        numRecords = config.getInt(TierTestConfig.NumRecordsProp());
        numPartitions = config.getInt(TierTestConfig.NumPartitionsProp());
        objectStoreProps = (Properties) config.getProps();
        producerThroughput = config.getInt(TierTestConfig.ProducerThroughputProp());
        replicationFactor = config.getInt(TierTestConfig.ReplicationFactorProp());
        tierSegmentHotsetRollMinBytes = config.getInt(TierTestConfig.TierSegmentHotsetRollMinBytesProp());
        tierLocalHotsetBytes = config.getLong(TierTestConfig.TierLocalHotsetBytesProp());
        tierLocalHotsetMs = config.getLong(TierTestConfig.TierLocalHotsetMsProp());
        testMetricsOutputDirPath = config.getString(TierTestConfig.TestMetricsOutputDirProp());
        bootstrapServers = config.getString(TierTestConfig.BootstrapServerProp());
        initJmxProperties(config);
        initTimeouts(config);
        consumerMaxPartitionFetchBytes = config.getInt(TierTestConfig.ConsumerMaxPartitionFetchBytesProp());
    }

    private static void initJmxProperties(TierTestConfig config) {
        jmxAuth = config.getString(TierTestConfig.JmxAuthProp());
        jmxPort = config.getInt(TierTestConfig.JmxPortProp());
        jmxSsl = config.getBoolean(TierTestConfig.JmxSslProp());
    }

    private static void initTimeouts(TierTestConfig config) {
        consumerPollTimeoutMs = config.getInt(TierTestConfig.ConsumerPollTimeoutMsProp());
        consumerTimeoutSec = config.getInt(TierTestConfig.ConsumerTimeoutSecProp());
        producerTimeoutSec = config.getInt(TierTestConfig.ProducerTimeoutSecProp());
        tieringCompletedTimeoutSec = config.getInt(TierTestConfig.TieringCompletedTimeoutSecProp());
        tierDeletionTimeoutSec = config.getInt(TierTestConfig.TierDeletionTimeoutSecProp());
    }

    /**
     * Times the test method and logs whether it succeeded, failed or was skipped.
     */
    @Rule
    public final Stopwatch stopwatch = new TimeLoggingStopwatch();

    /**
     * Builds a string of exactly length characters from SALTCHARS, using a new Random per call, so
     * keys and values differ between runs; a length of 0 or less yields an empty string.
     */
    private String getSaltString(int length) {
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < length) { // length of the random string.
            // nextFloat lies in [0, 1), so scaling it by the 36-character length picks an index
            // from 0 to 35.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }

    /**
     * Sends random key/value records until numRecords sends are acknowledged or timeoutSec passes,
     * and returns the tracker. Since sends are asynchronous, more than numRecords records can be
     * queued before enough acknowledgements arrive, so the produced count may exceed numRecords.
     */
    private ProducerConsumerTracker produceData(int timeoutSec) throws Exception {
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", bootstrapServers);
        producerProps.put("key.serializer", StringSerializer.class);
        producerProps.put("value.serializer", StringSerializer.class);
        producerProps.put("request.timeout.ms", 60000);
        // With acks=all a send is acknowledged only after all in-sync replicas have the record.
        producerProps.put("acks", "all");
        // Closing the producer when this block ends waits for in-flight sends, so callbacks can
        // still raise the tracker's count after the info log below but before the caller checks
        // it.
        try (final KafkaProducer<String, String> producer = new KafkaProducer<>(producerProps)) {
            final long startMs = System.currentTimeMillis();
            // Paces enqueueing to producerThroughput messages per second, measured from startMs.
            final ThroughputThrottler enqueueThrottler = new ThroughputThrottler(producerThroughput, startMs);
            final ProducerConsumerTracker producerConsumerTracker = new ProducerConsumerTracker();
            final long startProduceTimeMs = System.currentTimeMillis();
            long msgIdx = 0;
            // The produced count in this condition advances only from acknowledgement callbacks,
            // which run on the producer's I/O thread.
            while (msgIdx < Long.MAX_VALUE &&
                   producerConsumerTracker.getNumberOfProducedMessages() < numRecords &&
                   System.currentTimeMillis() - startProduceTimeMs < timeoutSec * 1000) {

                String key = getSaltString(lengthOfKeyOrValue);
                String value = getSaltString(lengthOfKeyOrValue);

                ProducerRecord<String, String> record = new ProducerRecord<>(TEST_TOPIC_NAME, key, value);

                // This "Key=...,Value=..." text is the identity under which the tracker records
                // the message.
                String msg = String.format("Key=%s,Value=%s", record.key(), record.value());
                final long sendStartMs = System.currentTimeMillis();
                // The callback runs later, so it captures a final copy of the index instead of the
                // changing msgIdx.
                final long thisMsgIdx = msgIdx;
                try {
                    // Registered before send so the entry exists before any callback for it runs;
                    // both failure paths below remove it, leaving only acknowledged or
                    // still-pending messages.
                    producerConsumerTracker.recordOutstandingMessage(msg);

                    producer.send(record, (recordMetadata, e) -> {
                        if (e == null) {
                            final long numProducedMessages = producerConsumerTracker.recordProducedMessage(msg, recordMetadata);
                            // Progress is logged only for send indexes 0, 10000, 20000 and so on,
                            // and only when that particular send succeeds.
                            if (thisMsgIdx % 10000 == 0) {
                                DecimalFormat df = new DecimalFormat("##.##");
                                df.setRoundingMode(RoundingMode.DOWN);
                                // Example: 2500 of 10000 gives "25"; 1 of 3 gives 33.333... shown
                                // as "33.33" since rounding is DOWN. Math.min caps it at 100
                                // because acknowledgements can overshoot numRecords.
                                String percentProduced = df.format(Math.min(100.0, ((numProducedMessages + 0.0) / numRecords) * 100.0));
                                logger.debug(String.format("Produced %d messages, remaining: %d, %s%% produced.",
                                        numProducedMessages, Math.max(0, numRecords - numProducedMessages), percentProduced));
                            }
                        } else {
                            logger.debug(String.format("Could not produce message %s due to error : %s", msg, e));
                            producerConsumerTracker.removeOutstandingMessage(msg);
                        }
                    });
                } catch (Exception e) {
                    // A synchronous failure from send is handled like a failed callback, dropping
                    // the message from the outstanding set.
                    logger.warn(String.format("Could not send message %s due to error : %s", msg, e));
                    producerConsumerTracker.removeOutstandingMessage(msg);
                }

                // When sends are ahead of the target rate, throttle blocks this thread before the
                // next record.
                if (enqueueThrottler.shouldThrottle(msgIdx, sendStartMs)) {
                    enqueueThrottler.throttle();
                }
                msgIdx++;
            }
            logger.info(String.format("Produced %d messages", producerConsumerTracker.getNumberOfProducedMessages()));
            return producerConsumerTracker;
        }
    }

    /**
     * Reads the topic with a new consumer group and hands each polled batch to the tracker until
     * no produced message is left unread or timeoutSec is exceeded; returns true only if none is
     * left.
     */
    private boolean consumeData(ProducerConsumerTracker producerConsumerTracker,
                                int timeoutSec) {
        // A random group id has no committed offsets, so auto.offset.reset=earliest applies and
        // reading starts at each partition's first offset.
        String groupId = "tier-test-" + UUID.randomUUID();
        Properties consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", bootstrapServers);
        consumerProps.put("key.deserializer", StringDeserializer.class);
        consumerProps.put("value.deserializer", StringDeserializer.class);
        consumerProps.put("group.id", groupId);
        consumerProps.put("auto.offset.reset", "earliest");
        consumerProps.put("session.timeout.ms", 60000);
        consumerProps.put("max.partition.fetch.bytes", consumerMaxPartitionFetchBytes);
        try (Consumer<String, String> consumer = new KafkaConsumer<>(consumerProps)) {
            consumer.subscribe(Collections.singleton(TEST_TOPIC_NAME));

            // startTimeSec is truncated to whole seconds while the loop condition keeps the
            // fraction of the current time, so elapsed time can read up to one second high; a
            // start at 100.9 s counts from 100.
            long startTimeSec = System.currentTimeMillis() / 1000;
            long lastLogTimeMs = System.currentTimeMillis();
            long yetToBeConsumed = 0;
            long consumedMessages = 0;
            // The do-while polls at least once, even with a timeoutSec of 0.
            do {
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(consumerPollTimeoutMs));
                producerConsumerTracker.recordConsumedMessageBatch(records);

                long currentTimeMs = System.currentTimeMillis();
                // Detailed status goes to the debug log at most once per 10 seconds.
                if (currentTimeMs - lastLogTimeMs >= 10000) {
                    logger.debug(producerConsumerTracker.status(true));
                    lastLogTimeMs = currentTimeMs;
                }
            } while (producerConsumerTracker.getNumberOfMessagesToBeConsumed() != 0
                      && (System.currentTimeMillis() / 1000.0) - startTimeSec <= timeoutSec);

            logger.debug(producerConsumerTracker.status(true));
            logger.info(producerConsumerTracker.status(false));
            // Any message still unread at the deadline makes this false.
            return producerConsumerTracker.getNumberOfMessagesToBeConsumed() == 0;
        }
    }

    /**
     * For each partition the consumer read, asserts that the producer wrote to it and that each
     * consumed timestamp maps to the offset the producer recorded for that timestamp. Only
     * consumed entries are checked, so produced timestamps that were never read back are not
     * compared here.
     */
    private void verifyOffsetsForTimesData(ProducerConsumerTracker producerConsumerTracker) {
        Map<TopicPartition, Map<Long, Long>> producerData = producerConsumerTracker.getProducerTimestampOffsetMap();
        Map<TopicPartition, ProducerConsumerTracker.PerPartitionConsumptionInfo> consumerData = producerConsumerTracker.getConsumptionInfo();

        for (TopicPartition tp : consumerData.keySet()) {
            Assert.assertTrue(String.format("Consumer read from partition: %s but producer did not write to it", tp), producerData.containsKey(tp));
            ProducerConsumerTracker.PerPartitionConsumptionInfo consumptionInfo = consumerData.get(tp);
            for (Map.Entry<Long, Long> consumerDataEntry : consumptionInfo.timestampToOffsetMap().entrySet()) {
                long consumerTimestamp = consumerDataEntry.getKey();
                long consumerOffset = consumerDataEntry.getValue();
                Assert.assertTrue(String.format("Producer did not produce any record at timestamp: %s for partition: %s", consumerTimestamp, tp),
                                  producerData.get(tp).containsKey(consumerTimestamp));
                Assert.assertEquals(String.format("Consumer offset does not match with producer offset for Partition %s :: " +
                                                  "Producer(timestamp: %d, offset: %d) " +
                                                  "Consumer(timestamp: %d, offset: %d)",
                                                  tp, consumerTimestamp, producerData.get(tp).get(consumerTimestamp), consumerTimestamp, consumerOffset),
                                    (long) producerData.get(tp).get(consumerTimestamp), consumerOffset);
            }
        }
    }

    /**
     * Passes the topic, partition count, JMX settings and metrics output location to
     * TierTestUtils, with durationSec as the wait limit.
     */
    private boolean checkTieringCompleted(AdminClient adminClient,
                                          String metricsOutputFilenamePrefix,
                                          int durationSec) throws Exception {
        return TierTestUtils.checkTieringCompleted(adminClient, TEST_TOPIC_NAME, numPartitions, jmxAuth, jmxSsl, jmxPort, debug,
                testMetricsOutputDirPath, metricsOutputFilenamePrefix, durationSec);
    }

    /**
     * Prints a timestamped DEBUG line to standard error only when debug is on; used here for the
     * topic-creation message.
     */
    private void debug(String msg) {
        if (debug) {
            String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
            System.err.printf("[%s] DEBUG: %s\n", currentTime, msg);
        }
    }

    /**
     * Steps run in order: create, produce, optional tiering wait, consume, local-fetch check,
     * offset check, error-partition check; a failing assertion skips the remaining steps but still
     * reaches the finally cleanup.
     */
    @Test
    public void tierRoundtripTest() throws Exception {
        AdminClient adminClient = TierTestUtils.createAdminClient(bootstrapServers);
        // Shared by the shutdown hook and the finally block so their topic deletions never run at
        // the same time.
        final Object deletionLock = new Object();
        // The hook opens its own admin client because the test's client may already be closed by
        // then; it is never removed, so deletion is attempted again at JVM exit even after a
        // normal finish.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            AdminClient deletionClient = TierTestUtils.createAdminClient(bootstrapServers);
            synchronized (deletionLock) {
                try {
                    logger.call(() -> TierTestUtils.deleteTopic(deletionClient, TEST_TOPIC_NAME), "deleteTopicDuringShutdown");
                } catch (Exception e) {
                    System.err.printf("Failed to delete topic: %s during shutdown due to error: %s", TEST_TOPIC_NAME, e);
                } finally {
                    deletionClient.close();
                }
            }
        }));
        try {
            logger.call(() -> {
                debug(String.format("Creating topic: %s", TEST_TOPIC_NAME));
                TierTestUtils.createTopic(adminClient, TEST_TOPIC_NAME, tierSegmentHotsetRollMinBytes, tierLocalHotsetBytes, tierLocalHotsetMs,
                        numPartitions, replicationFactor);
                return null;
            }, String.format("createTopic-%s", TEST_TOPIC_NAME));

            logger.debug(String.format("Producing messages to topic: %s", TEST_TOPIC_NAME));
            ProducerConsumerTracker producerConsumerTracker = logger.call(() -> produceData(producerTimeoutSec), "produceMetrics");
            // At least, not exactly, numRecords, because acknowledgements can overshoot.
            Assert.assertTrue(String.format("Producer produced %d messages, but expected it to produce at least %d messages within %d sec",
                              producerConsumerTracker.getNumberOfProducedMessages(), numRecords, producerTimeoutSec),
                              producerConsumerTracker.getNumberOfProducedMessages() >= numRecords);

            // A zero or negative tieringCompletedTimeoutSec skips both this wait and the local-log
            // threshold check below.
            if (tieringCompletedTimeoutSec > 0) {
                logger.debug(String.format("Waiting a maximum of %d seconds for tiering to complete for topic: %s",
                        tieringCompletedTimeoutSec, TEST_TOPIC_NAME));
                Assert.assertTrue(String.format("Tiered storage archiving did not complete within timeout of %d sec", tieringCompletedTimeoutSec),
                        logger.call(() -> checkTieringCompleted(adminClient, String.format("%s_%s", "tierRoundtripTest", "tieringCompletedMetrics"),
                                tieringCompletedTimeoutSec), "checkTieringCompleted"));
            }

            logger.debug(String.format("Consuming produced events from topic: %s", TEST_TOPIC_NAME));
            Assert.assertTrue(String.format("Did not consume expected number of messages within %d sec", consumerTimeoutSec),
                              logger.call(() -> consumeData(producerConsumerTracker, consumerTimeoutSec), "consumeData"));

            // Metrics collected right after consumption feed the local-fetch check; a second
            // collection below feeds the error-partition check.
            Map<Integer, String> consumeMetricFilenames = logger.call(() -> TierTestUtils.collectJmxMetrics(adminClient, TEST_TOPIC_NAME,
                    testMetricsOutputDirPath, String.format("%s_%s", "tierRoundtripTest", "consumeData"), jmxAuth, jmxSsl, jmxPort, numPartitions,
                    60, debug), "collectJmxMetrics");
            JmxMetricsAnalyzer consumeMetricsAnalyzer = new JmxMetricsAnalyzer(consumeMetricFilenames, adminClient, TEST_TOPIC_NAME,
                                                                               numPartitions, debug);
            if (tieringCompletedTimeoutSec > 0) {
                // Example: a tierSegmentHotsetRollMinBytes of 1048576 gives a threshold of 5242880
                // bytes, computed in int arithmetic.
                Assert.assertTrue("Bytes fetched from local log not within the threshold",
                        logger.call(() -> consumeMetricsAnalyzer.checkBytesFetchedFromLocalLog(tierSegmentHotsetRollMinBytes * 5), "checkBytesFetchedFromLocalLog"));
            }

            logger.debug(String.format("Verifying offset-timestamp data from consumed events in topic: %s", TEST_TOPIC_NAME));
            logger.call(() -> {
                verifyOffsetsForTimesData(producerConsumerTracker);
                return null;
            }, "verifyOffsetsForTimesData");

            logger.debug("Checking for no error partitions in cluster");
            Map<Integer, String> clusterStateMetricFilenames = logger.call(() -> TierTestUtils.collectJmxMetrics(adminClient, TEST_TOPIC_NAME,
                    testMetricsOutputDirPath, String.format("%s_%s", "tierRoundtripTest", "checkClusterState"), jmxAuth, jmxSsl, jmxPort,
                    numPartitions, 60, debug), "collectJmxMetrics");
            JmxMetricsAnalyzer clusterStateMetricsAnalyzer = new JmxMetricsAnalyzer(clusterStateMetricFilenames, adminClient, TEST_TOPIC_NAME,
                    numPartitions, debug);
            Assert.assertTrue("Found partitions in error state, while expected none",
                    logger.call(() -> clusterStateMetricsAnalyzer.checkZeroErrorPartitions(), "checkZeroErrorPartitions"));
        } finally {
            // Runs even when an assertion above fails. The remote deletion check runs only if the
            // topic was deleted here and tierDeletionTimeoutSec is positive.
            // The admin client is closed even when the deletion or its check throws.
            boolean wasTopicDeleted = false;
            try {
                synchronized (deletionLock) {
                    // Holding deletionLock keeps this deletion from overlapping the shutdown
                    // hook's deletion.
                    wasTopicDeleted = logger.call(() -> TierTestUtils.deleteTopic(adminClient, TEST_TOPIC_NAME), "deleteTopic");
                }

                if (wasTopicDeleted && tierDeletionTimeoutSec > 0) {
                    Assert.assertTrue(String.format("Deletions of test topic data in remote storage did not complete within the " +
                            "expected timeout of: %d sec", tierDeletionTimeoutSec),
                            logger.call(() -> TierTestUtils.objectDeletionsCompleted(objectStoreProps,
                                    bucketName, backoffSec, tierDeletionTimeoutSec), "objectDeletionsCompleted"));
                }
            } finally {
                adminClient.close();
            }
        }
    }
}
