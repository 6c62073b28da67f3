package kafka.tier.compatibility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartitionInfo;

/** Read JMX CSV file(s) and populate data to assist testing. */
public class JmxMetricsAnalyzer {
    /**
     * Absent metrics are read from the maps below with a default of -1.0, so a negative value
     * always means the metric was never seen.
     */
    private final Logger logger;
    private final Map<Integer, String> metricsFilenames;
    private final String topic;
    private final AdminClient adminClient;
    private final int numPartitions;  // Partition count in the topic

    // Metric attributes like kafka.server.TierFetcher.BytesFetchedTotal:Value, etc. from the header
    private Set<String> attributes = new HashSet<>();

    // Map of node ID to attribute and List of values at timestamps
    private Map<Integer, Map<String, List<Double>>> metricsCsv = new HashMap<>();

    // Map of node -> map of time -> attributes -> values
    private Map<Integer, Map<Integer, Map<String, Double>>> jmxStats = new HashMap<>();

    // Map of attribute name -> Value
    private Map<String, Double> averageJmxValue = new HashMap<>();  // Aggregate by time first, then avg
    /**
     * Per second, values are summed across nodes. This holds the largest of those per-second sums.
     */
    private Map<String, Double> maximumJmxValue = new HashMap<>();   // Aggregate by time first, then max
    /**
     * Largest single value seen on any node at any second, with no summing across nodes.
     */
    private Map<String, Double> trueMaximumJmxValue = new HashMap<>();  // No agg by time, only max

    public JmxMetricsAnalyzer(Map<Integer, String> metricsFilenames, AdminClient adminClient, String topic,
                              int numPartitions, boolean debug) throws IOException {
        this.metricsFilenames = metricsFilenames;
        this.adminClient = adminClient;
        this.topic = topic;
        this.numPartitions = numPartitions;
        this.logger = new Logger(debug);

        // Each node ID is a key here, and every other method looks up node data by these keys.
        for (Map.Entry<Integer, String> entry : metricsFilenames.entrySet()) {
            int nodeIdx = entry.getKey();
            String fileName = entry.getValue();

            Map<String, List<Double>> contents = readCsvAndPopulateAttributes(fileName);
            // A file holding only a header gives no data columns and is rejected here.
            if (contents.isEmpty())
                throw new IllegalArgumentException(String.format("Empty CSV file %s provided by user.", fileName));
            metricsCsv.put(nodeIdx, contents);
        }

        // Runs only after every file is read, because the aggregates walk the union of attributes
        // across all nodes and the combined time range of all nodes.
        populateJmxOutputAllNodes();
    }

    /**
     * Get the size of tiered data for all partitions of this topic.
     * If the metric for tier size is absent, then return empty map.
     * @return Map of partition ID to tier size in bytes, or empty map if the tier size metric is absent
     */
    public Map<Integer, Long> checkTierSize() {
        Map<Integer, Long> partitionToTierSize = new HashMap<>();

        for (int partition = 0; partition < numPartitions; partition++) {
            String tierSizeMetric =
                    String.format("kafka.log:type=Log,name=TierSize,topic=%s,partition=%d:Value", topic, partition);
            // Every replica reports the partition's tier size, so the largest value seen on any one
            // node is taken, not the sum across nodes.
            long tierSize = trueMaximumJmxValue.getOrDefault(tierSizeMetric, -1.0).longValue();
            if (tierSize < 0) {
                logger.debug("Tier size metric is absent for partition " + partition);
                // One missing partition makes the whole result empty, never a partial map.
                return new HashMap<>();  // Return contract enforced
            }
            partitionToTierSize.put(partition, tierSize);
        }

        return partitionToTierSize;
    }

    /**
     * Check whether metrics point to zero error partitions in archiver and in the tier topic consumer.
     * @return True if there are 0 error partitions
     */
    public boolean checkZeroErrorPartitions() {
        for (Integer nodeIdx : metricsFilenames.keySet()) {
            Map<String, Double> lastJmxEntry = lastJmxItem(nodeIdx);
            // A node with no such metric gets -1, which is not 0, so an absent metric fails the
            // check.
            long partitionsInError = lastJmxEntry.getOrDefault(
                    "kafka.tier.tasks:type=TierTasks,name=NumPartitionsInError:Value", -1.0).longValue();
            if (partitionsInError != 0) {
                logger.debug(String.format("Archiver at node %d has %d partitions in error, but expected 0.",
                        nodeIdx, partitionsInError));
                return false;
            }
        }

        // Fenced partitions are checked only once every node reports zero archiver error
        // partitions.
        return checkZeroFencedPartitions();
    }

    private boolean checkZeroFencedPartitions() {
        for (Integer nodeIdx : metricsFilenames.keySet()) {
            Map<String, Double> lastJmxEntry = lastJmxItem(nodeIdx);
            long numFencedPartitions = lastJmxEntry.getOrDefault(
                    "kafka.server:type=TierTopicConsumer:ErrorPartitions", -1.0).longValue();
            if (numFencedPartitions != 0) {
                logger.debug(String.format(
                        "Found %d fenced partitions in node %d, but expected 0.", numFencedPartitions, nodeIdx));
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether no more than expected bytes were fetched from tiered storage to read from local log.
     * Expected bytes from local log must be: thresholdBytes * numPartitions
     * @param thresholdBytes Number of bytes expected to be read from local log in each partition
     * @return True if bytes fetched from local log is no more than thresholdBytes * numPartitions
     */
    public boolean checkBytesFetchedFromLocalLog(int thresholdBytes) {
        // The tier fetcher metric must be present
        long tierBytesFetched = maximumJmxValue.getOrDefault("kafka.server:type=TierFetcher:BytesFetchedTotal", -1.0).longValue();
        if (tierBytesFetched < 0) {
            throw new IllegalStateException(String.format("Tier Bytes Fetched: %d is negative.", tierBytesFetched));
        }

        long totalLogSize = 0;
        for (int partition = 0; partition < numPartitions; partition++) {
            String logSizeMetric = String.format("kafka.log:type=Log,name=TotalSize,topic=%s,partition=%d:Value", topic, partition);

            // Assume log size is same on all hosts. So using the max value over all time.
            long logSize = trueMaximumJmxValue.getOrDefault(logSizeMetric, -1.0).longValue();
            if (logSize < 0) {
                throw new IllegalStateException(String.format("Log size metric cannot be absent for partition: %d", partition));
            }

            totalLogSize += logSize;
            logger.debug(String.format("Partition: %d, Max Log Size: %d", partition, logSize));
        }

        // For example, 1000 bytes of log and 1200 tier bytes fetched gives 0, not -200.
        long totalBytesFetchedFromLocalLog = Math.max(totalLogSize - tierBytesFetched, 0);  // Difference can be negative in case of segment compression in storage
        // The cast to long before multiplying keeps a large threshold times partition count from
        // overflowing int.
        long totalThresholdBytes = (long) thresholdBytes * numPartitions;
        boolean thresholdCheckPassed = totalBytesFetchedFromLocalLog <= totalThresholdBytes;
        logger.debug(String.format("Total bytes fetched from local log %d is %s threshold bytes: %d. Total log size: %d, tier bytes fetched: %d.",
                totalBytesFetchedFromLocalLog, thresholdCheckPassed ? "within" : "larger than", totalThresholdBytes, totalLogSize, tierBytesFetched));
        return thresholdCheckPassed;
    }

    public boolean tieringCompleted() throws ExecutionException, InterruptedException {
        if (!tieringStarted())
            return false;

        // Consider tiering to be completed only when exactly one local log segment remains on the
        // partition leader, and the archiver total lag is zero on all nodes.
        Map<Integer, Integer> leaders = getLeaders();
        for (int partition = 0; partition < numPartitions; partition++) {
            String numLogSegmentsMetric = String.format("kafka.log:type=Log,name=NumLogSegments,topic=%s,partition=%d:Value",
                    topic, partition);
            // The leader's ID must also be a key of metricsFilenames, because lastJmxItem needs
            // stats for that node.
            Integer leaderIdx = leaders.get(partition);
            if (leaderIdx == null)
                throw new IllegalStateException(String.format("Leader is absent for topic %s and partition %d", topic, partition));
            // A missing metric gives -1, which is not 1, so archiving counts as incomplete.
            int leaderNumLogSegments = lastJmxItem(leaderIdx).getOrDefault(numLogSegmentsMetric, -1.0).intValue();
            if (leaderNumLogSegments != 1) {  // We expect only one local log segment left (the current active segment)
                logger.debug(String.format("Archiving not complete as leader %d has %d local log segments for partition %d",
                        leaderIdx, leaderNumLogSegments, partition));
                return false;
            }

            for (Integer nodeIdx : metricsFilenames.keySet()) {
                Map<String, Double> lastJmxEntry = lastJmxItem(nodeIdx);
                long archiverLag = lastJmxEntry.getOrDefault(
                        "kafka.tier.tasks.archive:type=TierArchiver,name=TotalLag:Value", -1.0).longValue();
                // A node that does not host this partition has no segment metric and gets -1. That
                // passes the "> 2" test, so for such a node only the lag decides.
                int numLogSegments = lastJmxEntry.getOrDefault(numLogSegmentsMetric, -1.0).intValue();
                // End of archiver log can take upto 2 segments
                if (archiverLag != 0 || numLogSegments > 2) {
                    logger.debug(String.format("Archiving not complete for partition %d. lag: %d numLogSegments: %d",
                            partition, archiverLag, numLogSegments));
                    return false;
                }
            }
        }

        return true;
    }

    public boolean tieringStarted() {
        for (int partition = 0; partition < numPartitions; partition++) {
            String metric = String.format("kafka.log:type=Log,name=TierSize,topic=%s,partition=%d:Value", topic, partition);
            Double tierSize = maximumJmxValue.getOrDefault(metric, -1.0);
            // A tier size of 0 counts as not started, the same as an absent metric.
            if (tierSize <= 0) {
                logger.debug(String.format("Tiering has not started since partition %d has TierSize: %f", partition, tierSize));
                return false;
            }
        }
        return true;
    }

    /**
     * Get the map of partition to respective leader.
     * @return Map partition to leader.
     */
    private Map<Integer, Integer> getLeaders() throws ExecutionException, InterruptedException {
        DescribeTopicsResult res = adminClient.describeTopics(Collections.singletonList(topic));
        KafkaFuture<TopicDescription> topicDescription = res.values().get(topic);
        List<TopicPartitionInfo> topicPartitionInfos = topicDescription.get().partitions();
        // toMap throws on duplicate keys. Partition IDs within one topic description are distinct.
        return topicPartitionInfos.stream().collect(Collectors.toMap(
                        TopicPartitionInfo::partition,
                        topicPartitionInfo -> {
                            if (topicPartitionInfo.leader() == null) {
                                throw new IllegalStateException(
                                        String.format("No leader for topic %s at partition %d",
                                                topic, topicPartitionInfo.partition()));
                            }

                            return topicPartitionInfo.leader().id();
                        }));
    }

    /**
     * Populate jmxStats for all nodes. jmxStats is a map of node -> map of time -> attributes -> values
     */
    private void populateJmxOutputAllNodes() {
        for (Integer nodeIdx : metricsFilenames.keySet()) {
            populatePerNodeJmxOutput(nodeIdx);
        }

        populateAggregates();
    }

    /**
     * Get JMX output per node as a HashMap from time -> attributes -> values and put it in jmxStats.
     * @param nodeIdx Node ID
     */
    private void populatePerNodeJmxOutput(int nodeIdx) {
        Map<String, List<Double>> nodeMetricsCsv = metricsCsv.get(nodeIdx);

        List<Double> times = nodeMetricsCsv.get("time");
        for (int timeIdx = 0; timeIdx < times.size(); timeIdx++) {
            // Millisecond timestamps are truncated to whole seconds. Samples at 1500 ms and 1999
            // ms both map to second 1, and the later one replaces the earlier.
            int timeSec = (int) (times.get(timeIdx)/1000);
            Map<String, Double> attributesAndValues = new HashMap<>();
            // Every column list is indexed by the time column's position, so each column needs at
            // least as many values as "time".
            for (String attribute: nodeMetricsCsv.keySet()) {
                if (attribute.equals("time")) continue;
                attributesAndValues.put(attribute, nodeMetricsCsv.get(attribute).get(timeIdx));
            }
            jmxStats.computeIfAbsent(nodeIdx, k -> new HashMap<>()).put(timeSec, attributesAndValues);
        }
    }

    /**
     * For each key (node ID) and sub-key (JMX attribute) of jmxStats, populate aggregates avg (JMX attr. sum, then avg)
     * maximum (JMX attr. sum, then max) for that attribute over all the nodes. Also calculate the respective 'true'
     * max for the attribute over all time and nodes. The reason we need the true max is that aggregating
     * by time makes sense only for those JMX attributes that are a rate.
     */
    private void populateAggregates() {
        // Each CSV must have a "time" column. Times from all nodes are pooled so the aggregation
        // below covers the earliest to the latest second of any node.
        List<Double> allTimes = metricsCsv.keySet().stream()
                .map(k -> metricsCsv.get(k).get("time")).flatMap(Collection::stream).collect(Collectors.toList());
        int startTimeSec = (int) (Collections.min(allTimes)/1000);
        int endTimeSec = (int) (Collections.max(allTimes)/1000);

        for (String attribute : attributes) {
            List<Double> aggregatesPerTime = new ArrayList<>();
            List<Double> maxPerTime = new ArrayList<>();
            // Every second in the range is visited, including seconds with no sample on any node.
            for (int timeSec = startTimeSec; timeSec <= endTimeSec; timeSec++) {
                // Skip nodes whose stats are missing at that time. This happens when one or more nodes
                // get restarted for quite a time. So in that case, simply take the sum across nodes
                // for which jmxStats info provided, rather than taking sum across all nodes.
                // summarizingDouble doesn't ignore nulls it seems
                List<Double> valuesPerNode = new ArrayList<>();
                for (Integer nodeIdx : metricsFilenames.keySet()) {
                    if (jmxStats.get(nodeIdx).get(timeSec) != null) {
                        Double value = jmxStats.get(nodeIdx).get(timeSec).get(attribute);
                        if (value != null) {
                            valuesPerNode.add(value);
                        }
                    }
                }

                // With no values this second, the sum is 0 and the max is -Infinity. The 0 lowers
                // the average, for example samples at seconds 10 and 12 only make second 11 add 0.
                // The -Infinity never wins a later max unless every second is empty.
                DoubleSummaryStatistics stats = valuesPerNode.stream().collect(Collectors.summarizingDouble(Double::doubleValue));
                aggregatesPerTime.add(stats.getSum());
                maxPerTime.add(stats.getMax());
            }

            DoubleSummaryStatistics aggregateStats = aggregatesPerTime.stream().collect(Collectors.summarizingDouble(Double::doubleValue));
            averageJmxValue.put(attribute, aggregateStats.getAverage());
            maximumJmxValue.put(attribute, aggregateStats.getMax());

            DoubleSummaryStatistics maxStats = maxPerTime.stream().collect(Collectors.summarizingDouble(Double::doubleValue));
            trueMaximumJmxValue.put(attribute, maxStats.getMax());
        }
    }

    /**
     * Returns the sample at the node's latest second. idx must be a key of metricsFilenames.
     */
    private Map<String, Double> lastJmxItem(int idx) {
        return jmxStats.get(idx).get(Collections.max(jmxStats.get(idx).keySet()));
    }

    /**
     * Read a CSV metrics file of one node and populate the attributes field
     * @param filename CSV file
     * @return HashMap with one entry per metric attribute that maps to a list of attribute values across sample times.
     */
    private Map<String, List<Double>> readCsvAndPopulateAttributes(String filename) throws IOException {
        try(BufferedReader csvReader = new BufferedReader(new FileReader(filename))) {
            Map<String, List<Double>> csv = new HashMap<>();
            String row;
            int lineNum = 0;
            Map<Integer, String> header = null;

            while ((row = csvReader.readLine()) != null) {
                // split drops trailing empty fields, so only a row made of nothing but commas
                // gives an empty list.
                List<String> line = Arrays.asList(row.split(","));
                lineNum++;
                if (line.isEmpty())
                    logger.warn(String.format("JMX metrics output is empty at line # %d in file: %s", lineNum, filename));

                // The first line is always treated as the header.
                if (header == null) {
                    // Create the hashtable of column number -> column header
                    line = Arrays.stream(row.split("\",\"")).map(word -> word.replaceAll("\"", "")).collect(Collectors.toList());
                    attributes.addAll(line);
                    header = IntStream.range(0, line.size()).boxed().collect(Collectors.toMap(i -> i, line::get));
                } else {
                    // Add the column values to the respective column header HashMap
                    for (int colIdx = 0; colIdx < line.size(); colIdx++) {
                        // Values are matched to header names by column position.
                        String column = header.get(colIdx);
                        csv.computeIfAbsent(column, k -> new ArrayList<>()).add(Double.parseDouble(line.get(colIdx)));
                    }
                }
            }
            return csv;
        } catch (Exception e) {
            logger.error("Could not populate attributes from CSV file: " + filename);
            // Rethrowing the caught Exception compiles with only IOException declared, because the
            // try body throws no other checked exception.
            throw e;
        }
    }
}
