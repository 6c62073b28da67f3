/*
 * Stand-in for the tiered-storage broker fork's kafka.tier.store.TierObjectStore, which no registry
 * serves: the backends, file types, object metadata and calls that this tool makes.
 */
package kafka.tier.store;

import java.io.File;
import java.io.InputStream;
import java.util.Optional;
import java.util.UUID;

import kafka.tier.TopicIdPartition;

public interface TierObjectStore {

    enum Backend {
        S3("S3");

        private final String name;

        Backend(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    enum FileType {
        SEGMENT("segment"),
        OFFSET_INDEX("offset-index"),
        TIMESTAMP_INDEX("timestamp-index"),
        TRANSACTION_INDEX("transaction-index"),
        PRODUCER_STATE("producer-state"),
        EPOCH_STATE("epoch-state"),
        TIER_STATE_SNAPSHOT("tier-state-snapshot");

        private final String suffix;

        FileType(String suffix) {
            this.suffix = suffix;
        }

        public String suffix() {
            return suffix;
        }
    }

    /**
     * What identifies one tiered segment. The stand-in stores every file it is given, so it keeps
     * none of the flags that tell which optional files exist.
     */
    class ObjectMetadata {
        private final TopicIdPartition topicIdPartition;
        private final UUID objectId;
        private final int tierEpoch;
        private final long baseOffset;

        public ObjectMetadata(TopicIdPartition topicIdPartition, UUID objectId, int tierEpoch, long baseOffset,
                              boolean hasAbortedTxns, boolean hasProducerState, boolean hasEpochState) {
            this.topicIdPartition = topicIdPartition;
            this.objectId = objectId;
            this.tierEpoch = tierEpoch;
            this.baseOffset = baseOffset;
        }

        public TopicIdPartition topicIdPartition() {
            return topicIdPartition;
        }

        public UUID objectId() {
            return objectId;
        }

        public int tierEpoch() {
            return tierEpoch;
        }

        public long baseOffset() {
            return baseOffset;
        }
    }

    /** A fetched object; closing it releases the connection. */
    interface Response extends AutoCloseable {
        InputStream getInputStream();
    }

    void putSegment(ObjectMetadata metadata, File segment, File offsetIndex, File timestampIndex,
                    Optional<File> producerState, Optional<File> transactionIndex, Optional<File> epochState);

    void putObject(ObjectMetadata metadata, File file, FileType fileType);

    Response getObject(ObjectMetadata metadata, FileType fileType);

    Response getObject(ObjectMetadata metadata, FileType fileType, long startByte, long endByteInclusive);

    void deleteSegment(ObjectMetadata metadata);

    void close();
}
