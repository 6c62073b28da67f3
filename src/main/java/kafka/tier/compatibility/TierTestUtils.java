package kafka.tier.compatibility;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kafka.log.LogConfig;
import kafka.tier.store.S3TierObjectStore;
import kafka.utils.ShutdownableThread;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteTopicsOptions;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.admin.KafkaAdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Node;

public class TierTestUtils {

    private static final Integer DELETE_TOPIC_TIMEOUT_MS = 10000;
    private static final Integer DESCRIBE_CLUSTER_TIMEOUT_MS = 30000;

    /**
     * Static helpers only; not instantiable.
     */
    private TierTestUtils() {
    }

    /**
     * Create Kafka admin communication client
     * @param bootstrapServers: the comma separated Kafka bootstrap server string
     * @return AdminClient
     */
    public static AdminClient createAdminClient(String bootstrapServers) {
        // The caller owns the returned client and must close it.
        Properties properties = new Properties();
        properties.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        return KafkaAdminClient.create(properties);
    }

    /**
     * Create a new Kafka topic with tiering enabled.
     * @param adminClient: the Kafka admin client
     * @param topic: the topic name
     * @param tierSegmentHotsetRollMinBytes: the minimum segment size before a hotset roll
     * @param tierLocalHotsetBytes: the local hotset size for each partition
     * @param tierLocalHotsetMs: the local hotset window allowed
     * @param numPartitions: the number of partitions
     * @param replicationFactor: the replication factor
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static void createTopic(AdminClient adminClient,
                                   String topic,
                                   int tierSegmentHotsetRollMinBytes,
                                   long tierLocalHotsetBytes,
                                   long tierLocalHotsetMs,
                                   int numPartitions,
                                   int replicationFactor)
            throws ExecutionException, InterruptedException {

        Map<String, String> topicConfigs = new HashMap<>();
        // Tiering is turned on, and the three hotset settings are passed as strings because topic
        // configs are string-valued.
        topicConfigs.put(LogConfig.TierEnableProp(), "true");
        topicConfigs.put("confluent.tier.segment.hotset.roll.min.bytes", String.valueOf(tierSegmentHotsetRollMinBytes));
        topicConfigs.put("confluent.tier.local.hotset.bytes", String.valueOf(tierLocalHotsetBytes));
        topicConfigs.put("confluent.tier.local.hotset.ms", String.valueOf(tierLocalHotsetMs));

        // replicationFactor is narrowed to short as NewTopic requires.
        NewTopic topicObject = new NewTopic(topic, numPartitions, (short) replicationFactor);
        topicObject.configs(topicConfigs);

        CreateTopicsResult result = adminClient.createTopics(Collections.singletonList(topicObject));
        // Blocks until creation completes; errors such as an existing topic surface as
        // ExecutionException.
        result.all().get();
    }

    /**
     * Delete a Kafka topic.
     * @param adminClient: the Kafka admin client
     * @param topic: the topic name
     * @return: True if a topic is deleted, False if the topic does not exist already.
     */
    public static boolean deleteTopic(AdminClient adminClient, String topic) throws ExecutionException, InterruptedException {
        // Checking existence first lets a missing topic return false instead of failing in
        // deleteTopics.
        Set<String> existingTopics = adminClient.listTopics().names().get();
        if (!existingTopics.contains(topic)) {
            return false;
        }

        List<String> topics = Collections.singletonList(topic);
        DeleteTopicsResult result = adminClient.deleteTopics(topics,
                new DeleteTopicsOptions().timeoutMs(DELETE_TOPIC_TIMEOUT_MS));

        // Blocks until the deletion finishes; a broker-side failure surfaces as
        // ExecutionException.
        result.all().get();
        return true;
    }

    /**
     * Polls the "0/" prefix until a listing comes back empty or the timeout passes, and returns
     * true only if the last successful listing was empty. Only the first page of results is read,
     * which is enough to tell empty from non-empty.
     */
    public static boolean objectDeletionsCompleted(Properties objectStoreProps, String bucketName, int backoffSec, int timeoutSec) {
        AmazonS3 s3Client = S3TierObjectStore.client(ObjectStoreUtils.createS3ObjectStoreConfig(objectStoreProps));
        // A failed listing keeps the previous result, so the loop keeps going until a successful
        // call sees no objects.
        ObjectListing objectListing = null;
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName).withPrefix("0/");
        double startTimeSec = System.currentTimeMillis() / 1000.0;
        try {
            do {
                try {
                    objectListing = s3Client.listObjects(listObjectsRequest);
                } catch (Exception e) {
                    new Logger().warn("Could not list S3 objects, ignoring exception and retrying: " + e);
                }
                // The sleep runs even after an empty listing, so every call waits at least one
                // backoff. The deadline is checked only after sleeping, so the wait can run past
                // timeoutSec by up to one backoff plus one listing call.
                Thread.sleep(backoffSec * 1000);
            } while((objectListing == null || !objectListing.getObjectSummaries().isEmpty()) &&
                    (System.currentTimeMillis() / 1000.0 - startTimeSec <= timeoutSec));
        } catch (Throwable e) {
            s3Client.shutdown();
            return (objectListing != null && objectListing.getObjectSummaries().isEmpty());
        }

        s3Client.shutdown();
        return (objectListing != null && objectListing.getObjectSummaries().isEmpty());
    }

    private static Map<Integer, String> getJmxUrls(AdminClient adminClient, int jmxPort)
            throws ExecutionException, InterruptedException {

        Collection<Node> nodes = adminClient.describeCluster(
                new DescribeClusterOptions().timeoutMs(DESCRIBE_CLUSTER_TIMEOUT_MS)).nodes().get();

        return nodes.stream().collect(Collectors.toMap(
                        node -> node.id(),
                        node -> String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", node.host(), jmxPort)));
    }

    /**
     * Collect JMX metrics from each broker in the Kafka cluster for the given duration
     * and write them to one CSV file per broker.
     * @param adminClient: the Kafka admin client
     * @param testMetricsOutputDirPath: the metrics files output local path
     * @param metricsOutputFilenamePrefix: the metrics files output name prefix
     * @param debug: more logs
     * @return: a Map of {broker Id --> metrics file name}
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static Map<Integer, String> collectJmxMetrics(AdminClient adminClient,
                                                                          String topic,
                                                                          String testMetricsOutputDirPath,
                                                                          String metricsOutputFilenamePrefix,
                                                                          String jmxAuth,
                                                                          boolean jmxSsl,
                                                                          int jmxPort,
                                                                          int numPartitions,
                                                                          int durationSec,
                                                                          boolean debug)
            throws ExecutionException, InterruptedException {

        // objectNames and attributes are parallel lists: entry i of one is read with entry i of
        // the other. Any addition or removal must keep both in the same order and of equal length.
        List<String> objectNames = new ArrayList<>(Arrays.asList(
                "kafka.tier.tasks.archive:type=TierArchiver,name=TotalLag",
                "kafka.tier.tasks.archive:type=TierArchiver,name=TotalLagWithoutErrorPartitions",
                "kafka.server:type=TierFetcher",
                "kafka.tier.tasks:type=TierTasks,name=NumPartitionsInError",
                "kafka.tier.tasks:type=TierTasks,name=HeartbeatMs",
                "kafka.server:type=TierTopicConsumer",
                "kafka.server:type=TierTopicConsumer",
                "kafka.tier:type=TierDeletedPartitionsCoordinator,name=HeartbeatMs",
                "kafka.tier:type=TierDeletedPartitionsCoordinator,name=TierNumInProgressPartitionDeletions",
                "kafka.tier:type=TierDeletedPartitionsCoordinator,name=TierNumQueuedPartitionDeletions"
        ));
        List<String> attributes = new ArrayList<>(Arrays.asList(
                "Value",
                "Value",
                "BytesFetchedTotal",
                "Value",
                "Value",
                "HeartbeatMs",
                "ErrorPartitions",
                "Value",
                "Value",
                "Value"
        ));
        // Adds four log metrics per partition to the ten fixed entries. With numPartitions 3, each
        // list holds 10 + 12 = 22 entries.
        for (int partition=0; partition < numPartitions; partition++) {
            objectNames.addAll(Arrays.asList(
                    String.format("kafka.log:type=Log,name=Size,topic=%s,partition=%d", topic, partition),
                    String.format("kafka.log:type=Log,name=TotalSize,topic=%s,partition=%d", topic, partition),
                    String.format("kafka.log:type=Log,name=TierSize,topic=%s,partition=%d", topic, partition),
                    String.format("kafka.log:type=Log,name=NumLogSegments,topic=%s,partition=%d", topic, partition)
            ));
            attributes.addAll(Arrays.asList(
                    "Value",
                    "Value",
                    "Value",
                    "Value"
            ));
        }

        // One scraper thread and one CSV file are created per broker returned by the cluster
        // description.
        Map<Integer, String> jmxUrlsMap = getJmxUrls(adminClient, jmxPort);
        List<ShutdownableThread> threads = new ArrayList<>();
        Map<Integer, String> metricsFilenames = new HashMap<>();
        File testMetricsOutputBaseDir = new File(testMetricsOutputDirPath);

        // A directory that already exists is reused; failure to create one aborts before any
        // thread starts.
        if (!testMetricsOutputBaseDir.exists()) {
            boolean created = testMetricsOutputBaseDir.mkdirs();
            if (!created) {
                throw new IllegalStateException("Could not create dir: " + testMetricsOutputBaseDir);
            }
        }

        try {
            jmxUrlsMap.entrySet().forEach(entry -> {
                int nodeId = entry.getKey();
                String jmxUrl = entry.getValue();
                // With prefix "run1" and node 2 this gives "<dir>/run1-node2-jmxMetrics.csv".
                File metricsFile = new File(
                        Paths.get(testMetricsOutputBaseDir.getAbsolutePath())
                                .resolve(String.format("%s-node%d-jmxMetrics.csv", metricsOutputFilenamePrefix, nodeId))
                                .toUri());
                // The path is recorded before the scraper is built, so a failed construction still
                // leaves an entry for that node.
                metricsFilenames.put(nodeId, metricsFile.getAbsolutePath());
                ShutdownableThread thread = new JmxMetricsScraper(
                        String.format("%s_%d", metricsOutputFilenamePrefix, nodeId),
                        objectNames.toArray(new String[0]),
                        attributes.toArray(new String[0]),
                        1000,
                        jmxUrl,
                        jmxAuth,
                        jmxSsl,
                        false,
                        metricsFile.getAbsolutePath(),
                        debug
                );
                threads.add(thread);
                thread.start();
            });

            // The calling thread only waits here; the scrapers do the collection.
            TimeUnit.SECONDS.sleep(durationSec);
        } catch(Exception e) {
            new Logger(debug).error("Can not initialize JmxMetricsScraper due to: " + e);
            throw e;
        } finally {
            // Stops every thread that was started, whether the wait finished or an exception was
            // thrown. Threads started before a failure are not left running.
            threads.forEach(ShutdownableThread::shutdown);
        }

        // Return [{nodeId --> fileName}]
        return metricsFilenames;
    }

    /**
     * Check if tiering is completed for all partitions of a topic end-to-end.
     * @param adminClient: the Kafka admin client
     * @param topicName: the topic name
     * @param numPartitions: number of partitions
     * @param jmxAuth: the JMX authentication setting
     * @param jmxSsl: if the cluster is JMX SSL-enabled
     * @param jmxPort: the port of JMX server
     * @param debug: want more logs?
     * @param testMetricsOutputDirPath: metrics files local path
     * @param metricsOutputFilenamePrefix: metrics files output name prefix
     * @param durationSec: time to wait for the tiering to happen before timeout
     * @return: True if tiering is completed, False otherwise
     * @throws Exception
     */
    public static boolean checkTieringCompleted(AdminClient adminClient,
                                                String topicName,
                                                int numPartitions,
                                                String jmxAuth,
                                                boolean jmxSsl,
                                                int jmxPort,
                                                boolean debug,
                                                String testMetricsOutputDirPath,
                                                String metricsOutputFilenamePrefix,
                                                int durationSec) throws Exception {

        long startTimeMs = System.currentTimeMillis();
        boolean tieringCompleted = false;
        int collectionDurationSec = 50;
        int backoffSec = 10;
        Logger logger = new Logger(debug);

        // Each round scrapes for 50 s, analyzes, then sleeps 10 s, so a round takes at least 60 s.
        // The body always runs once, even when durationSec is 0. With durationSec 100, the check
        // after round one (about 60 s) continues and the check after round two (about 120 s)
        // stops.
        do {
            Map<Integer, String> tieringCompletedMetricFilenames = logger.call(
                    () -> collectJmxMetrics(adminClient,
                            topicName,
                            testMetricsOutputDirPath,
                            metricsOutputFilenamePrefix,
                            jmxAuth, jmxSsl, jmxPort,
                            numPartitions, collectionDurationSec, debug),
                    "collectJmxMetrics");
            JmxMetricsAnalyzer metricsAnalyzer = new JmxMetricsAnalyzer(
                    tieringCompletedMetricFilenames, adminClient, topicName, numPartitions, debug);
            tieringCompleted = logger.call(() -> metricsAnalyzer.tieringCompleted(), "tieringCompleted");
            TimeUnit.SECONDS.sleep(backoffSec);
        } while (!tieringCompleted && (System.currentTimeMillis() - startTimeMs) / 1000.0 <= durationSec);

        return tieringCompleted;
    }
}
