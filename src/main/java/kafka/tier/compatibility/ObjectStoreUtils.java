/*
 * Builds an S3 tier object store configuration from user-supplied properties. It copies only
 * S3-related keys into a fresh Properties set, forces the tier backend to S3, and adds a mock
 * ZooKeeper connect string when none is set. KafkaConfig.fromProps then parses the result, and
 * S3TierObjectStoreConfig is built from it.
 */
package kafka.tier.compatibility;

import java.util.Optional;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.tier.store.S3TierObjectStoreConfig;
import kafka.tier.store.TierObjectStore;
import kafka.utils.TestUtils;

public class ObjectStoreUtils {

    public static S3TierObjectStoreConfig createS3ObjectStoreConfig(Properties objectStoreProps) {
        Properties props = initS3ObjectStoreProperties(objectStoreProps);
        if (props.getProperty(KafkaConfig.ZkConnectProp()) == null) {
            props.put(KafkaConfig.ZkConnectProp(), TestUtils.MockZkConnect());
        }

        return new S3TierObjectStoreConfig(Optional.empty(), KafkaConfig.fromProps(props));
    }

    /**
     * Properties is a Hashtable, which throws NullPointerException on a null value. This helper
     * therefore copies a key only when the source holds it, so absent optional keys keep their
     * KafkaConfig defaults.
     */
    private static void put(Properties source, Properties target, String property) {
        String value = source.getProperty(property);
        if (value != null)
            target.put(property, value);
    }

    private static Properties initS3ObjectStoreProperties(Properties objectStoreProps) {
        Properties props = new Properties();

        props.put(KafkaConfig.TierBackendProp(), TierObjectStore.Backend.S3.getName());
        // Bucket and region are copied without a null check. Because a Hashtable rejects null
        // values, objectStoreProps must contain both keys.
        props.put(KafkaConfig.TierS3BucketProp(), objectStoreProps.getProperty(KafkaConfig.TierS3BucketProp()));
        props.put(KafkaConfig.TierS3RegionProp(), objectStoreProps.getProperty(KafkaConfig.TierS3RegionProp()));

        // Prefix, credentials path, signer and endpoint overrides, encryption, auto-abort
        // threshold, assumed role and path-style access are all optional.
        put(objectStoreProps, props, KafkaConfig.TierS3PrefixProp());
        put(objectStoreProps, props, KafkaConfig.TierS3CredFilePathProp());
        put(objectStoreProps, props, KafkaConfig.TierS3SignerOverrideProp());
        put(objectStoreProps, props, KafkaConfig.TierS3EndpointOverrideProp());
        put(objectStoreProps, props, KafkaConfig.TierS3SseAlgorithmProp());
        put(objectStoreProps, props, KafkaConfig.TierS3SseCustomerEncryptionKeyProp());
        put(objectStoreProps, props, KafkaConfig.TierS3AutoAbortThresholdBytesProp());
        put(objectStoreProps, props, KafkaConfig.TierS3AssumeRoleArnProp());
        put(objectStoreProps, props, KafkaConfig.TierS3ForcePathStyleAccessProp());

        return props;
    }
}
