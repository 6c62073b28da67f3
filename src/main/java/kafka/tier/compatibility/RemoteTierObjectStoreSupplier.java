/*
 * Supplies S3 tier object stores built from a copy of the test configuration, each with its own
 * key prefix so separate stores don't share objects.
 */
package kafka.tier.compatibility;

import java.util.Properties;
import java.util.UUID;
import java.util.function.Supplier;

import kafka.server.KafkaConfig;
import kafka.tier.store.S3TierObjectStore;
import kafka.tier.store.TierObjectStore;

// for S3
public class RemoteTierObjectStoreSupplier implements Supplier<TierObjectStore> {
    private TierTestConfig objectStoreConfig;

    public RemoteTierObjectStoreSupplier(TierTestConfig config) {
        this.objectStoreConfig = config;
    }

    @Override
    public TierObjectStore get() {
        // Class name, current milliseconds times 1000 and a random UUID, so two calls in the same
        // millisecond still differ.
        String tierPrefix = RemoteTierObjectStoreTest.class.getSimpleName() + "-test-run-" + StrictMath.round(System.currentTimeMillis() * 1000.0) + "-" + UUID.randomUUID() + "/";
        Properties newObjectStoreProps = new Properties();
        newObjectStoreProps.putAll(objectStoreConfig.getProps());
        newObjectStoreProps.put(KafkaConfig.TierS3PrefixProp(), tierPrefix);
        return new S3TierObjectStore(ObjectStoreUtils.createS3ObjectStoreConfig(newObjectStoreProps));
    }
}
