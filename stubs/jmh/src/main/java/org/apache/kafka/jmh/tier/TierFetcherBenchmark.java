/*
 * Stand-in for the tiered-storage broker fork's TierFetcherBenchmark, which no registry serves: it
 * uploads one segment to the configured object store, then measures ranged fetches of it, read
 * through to the end, as the tier fetcher serves consumers from tiered data.
 */
package org.apache.kafka.jmh.tier;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kafka.server.KafkaConfig;
import kafka.tier.TopicIdPartition;
import kafka.tier.store.S3TierObjectStore;
import kafka.tier.store.S3TierObjectStoreConfig;
import kafka.tier.store.TierObjectStore;
import kafka.utils.TestUtils;
import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.BenchmarkMode;
import org.openjdk.jmh.annotations.Fork;
import org.openjdk.jmh.annotations.Level;
import org.openjdk.jmh.annotations.Measurement;
import org.openjdk.jmh.annotations.Mode;
import org.openjdk.jmh.annotations.OutputTimeUnit;
import org.openjdk.jmh.annotations.Param;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;
import org.openjdk.jmh.annotations.TearDown;
import org.openjdk.jmh.annotations.Warmup;
import org.openjdk.jmh.infra.Blackhole;

@State(Scope.Benchmark)
@BenchmarkMode(Mode.AverageTime)
@OutputTimeUnit(TimeUnit.MILLISECONDS)
@Fork(1)
@Warmup(iterations = 1, time = 5)
@Measurement(iterations = 3, time = 5)
public class TierFetcherBenchmark {
    private static final int SEGMENT_BYTES = 16 * 1024 * 1024;
    private static final int FETCH_BYTES = 1024 * 1024;

    @Param({"S3"})
    public String backend;
    @Param({""})
    public String s3Bucket;
    @Param({""})
    public String s3Region;
    // An empty value means 'not set' for the optional parameters below.
    @Param({""})
    public String s3CredentialsFilePath;
    @Param({""})
    public String s3AssumeRoleArn;
    @Param({""})
    public String s3EndpointOverride;
    @Param({""})
    public String s3AutoAbortSize;

    private TierObjectStore objectStore;
    private TierObjectStore.ObjectMetadata metadata;
    private File segmentDir;
    private final Random random = new Random();
    private final byte[] buffer = new byte[64 * 1024];

    @Setup(Level.Trial)
    public void setup() throws Exception {
        if (!TierObjectStore.Backend.S3.getName().equals(backend))
            throw new IllegalArgumentException("Unsupported TierObjectStore backend: " + backend);
        Properties props = new Properties();
        props.put(KafkaConfig.ZkConnectProp(), TestUtils.MockZkConnect());
        props.put(KafkaConfig.TierBackendProp(), backend);
        props.put(KafkaConfig.TierS3BucketProp(), s3Bucket);
        props.put(KafkaConfig.TierS3RegionProp(), s3Region);
        props.put(KafkaConfig.TierS3PrefixProp(), "TierFetcherBenchmark-" + UUID.randomUUID() + "/");
        putIfSet(props, KafkaConfig.TierS3CredFilePathProp(), s3CredentialsFilePath);
        putIfSet(props, KafkaConfig.TierS3AssumeRoleArnProp(), s3AssumeRoleArn);
        putIfSet(props, KafkaConfig.TierS3AutoAbortThresholdBytesProp(), s3AutoAbortSize);
        putIfSet(props, KafkaConfig.TierS3EndpointOverrideProp(), s3EndpointOverride);
        objectStore = new S3TierObjectStore(new S3TierObjectStoreConfig(Optional.empty(), KafkaConfig.fromProps(props)));

        segmentDir = TestUtils.tempDir();
        File segment = new File(segmentDir, "00000000000000000000.log");
        File offsetIndex = new File(segmentDir, "00000000000000000000.index");
        File timeIndex = new File(segmentDir, "00000000000000000000.timeindex");
        byte[] content = new byte[SEGMENT_BYTES];
        random.nextBytes(content);
        Files.write(segment.toPath(), content);
        offsetIndex.createNewFile();
        timeIndex.createNewFile();
        metadata = new TierObjectStore.ObjectMetadata(new TopicIdPartition("TierFetcherBenchmark", UUID.randomUUID(), 0),
                UUID.randomUUID(), 0, 0L, false, false, false);
        objectStore.putSegment(metadata, segment, offsetIndex, timeIndex, Optional.empty(), Optional.empty(), Optional.empty());
    }

    private static void putIfSet(Properties props, String key, String value) {
        if (!value.isEmpty())
            props.put(key, value);
    }

    @Benchmark
    public void fetchSegmentRange(Blackhole blackhole) throws Exception {
        long start = random.nextInt(SEGMENT_BYTES - FETCH_BYTES);
        try (TierObjectStore.Response response =
                     objectStore.getObject(metadata, TierObjectStore.FileType.SEGMENT, start, start + FETCH_BYTES - 1)) {
            InputStream in = response.getInputStream();
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                blackhole.consume(buffer);
            }
            if (total != FETCH_BYTES)
                throw new IllegalStateException("Fetched " + total + " bytes, expected " + FETCH_BYTES);
        }
    }

    @TearDown(Level.Trial)
    public void tearDown() {
        try {
            objectStore.deleteSegment(metadata);
        } finally {
            objectStore.close();
            for (File file : segmentDir.listFiles())
                file.delete();
            segmentDir.delete();
        }
    }
}
