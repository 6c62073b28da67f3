/*
 * Defines, parses and checks the settings for a test run that produces records to a Kafka cluster,
 * waits for them to be tiered to S3, consumes them back and collects JMX metrics. Defaults holds
 * fallback values, the TierTestConfig object holds the key names, doc strings, the ConfigDef
 * schema and a printable help text, and the TierTestConfig class parses a property map against
 * that schema through AbstractConfig and then range-checks the result. Both steps run in the
 * constructor, so an instance exists only if its settings passed. A bad value fails as a
 * ConfigException from parsing or an IllegalArgumentException from a require check.
 */
package kafka.tier.compatibility

import java.util

import kafka.server.KafkaConfig
import kafka.tier.store.TierObjectStore
import org.apache.kafka.common.config.{AbstractConfig, ConfigDef}
import org.apache.kafka.common.config.ConfigDef.{Importance, Type}

import scala.jdk.CollectionConverters._

/**
 * Fallback values that configDef uses for optional entries and that configDocString prints after
 * each description. Each value's Scala type matches the ConfigDef type it is defined with (Integer
 * for INT, Long for LONG, String for STRING and PASSWORD), so changing a default's type here also
 * means changing its define call.
 */
object Defaults {
  val Debug: Boolean = false
  /**
   * A null default leaves the entry optional: getString returns null when the key is absent, and
   * configDocString prints the word null.
   */
  val TierS3CredFilePath: String = null
  val TierS3EndpointOverride: String = null
  val TierS3ForcePathStyleAccess: Boolean = false
  val TierS3SignerOverride: String = null
  val TierS3SseAlgorithm: String = "AES256"
  /**
   * Defined with Type.PASSWORD, so the parsed value is a Password object rather than a String, and
   * toString prints it in hidden form instead of the key itself.
   */
  val TierS3SseCustomerEncryptionKey: String = null
  /**
   * Checked by no range rule in validateConfigs. Any integer that ConfigDef can parse is accepted.
   */
  val TierS3AutoAbortThresholdBytes: Integer = 500000
  val TierS3AssumeRoleArn: String = null

  val BackoffSec: Integer = 2
  val JmxPort: Integer = 7203
  val JmxAuth: String = ""
  val JmxSsl: Boolean = false
  val LengthKeyValue: Integer = 512
  val NumPartitions: Integer = 10
  val NumRecords: Integer = 1000000
  val ProducerThroughput: Integer = 100000
  val ReplicationFactor: Integer = 3
  val TestMetricsOutputDir: String = "/tmp"
  /**
   * Must stay at or above the 15728640-byte floor (15 * 1024 * 1024) that validateConfigs
   * enforces. Otherwise the run fails whenever the key is left unset.
   */
  val TierSegmentHotsetRollMinBytes: Integer = 104857600
  /**
   * Both hotset defaults are Long values because their keys are defined as Type.LONG and are read
   * back as java.lang.Long.
   */
  val TierLocalHotsetBytes: Long = 0L
  val TierLocalHotsetMs: Long = 0L

  val ConsumerPollTimeoutMs: Integer = 100
  val ConsumerTimeoutSec: Integer = 1800
  val ConsumerMaxPartitionFetchBytes: Integer = 1048576

  val ProducerTimeoutSec: Integer = 1800
  /**
   * validateConfigs does not range-check this value, so zero or a negative number is accepted; its
   * doc string says such a value means the test skips waiting for tiering.
   */
  val TieringCompletedTimeoutSec: Integer = 1800
  /**
   * Zero is the lowest value validateConfigs accepts, and the help text describes it as disabling
   * the wait for remote deletions. Negative values are rejected.
   */
  val TierDeletionTimeoutSec: Integer = 0
}

/**
 * Key names, descriptions and the parsing schema shared by every TierTestConfig instance. Tier and
 * hotset entries reuse the broker's KafkaConfig key names and docs, so the same property names
 * work for both. The rest are names local to this test.
 */
object TierTestConfig {
  val DebugProp: String = "debug"
  /**
   * Because these keys alias KafkaConfig's, renaming a broker property also renames the key this
   * test expects.
   */
  val TierBackendProp: String = KafkaConfig.TierBackendProp
  val TierS3BucketProp: String = KafkaConfig.TierS3BucketProp
  val TierS3RegionProp: String = KafkaConfig.TierS3RegionProp
  val TierS3CredFilePathProp: String = KafkaConfig.TierS3CredFilePathProp
  val TierS3EndpointOverrideProp: String = KafkaConfig.TierS3EndpointOverrideProp
  val TierS3ForcePathStyleAccessProp: String = KafkaConfig.TierS3ForcePathStyleAccessProp
  val TierS3SignerOverrideProp: String = KafkaConfig.TierS3SignerOverrideProp
  val TierS3SseAlgorithmProp: String = KafkaConfig.TierS3SseAlgorithmProp
  val TierS3SseCustomerEncryptionKeyProp: String = KafkaConfig.TierS3SseCustomerEncryptionKeyProp
  val TierS3AutoAbortThresholdBytesProp: String = KafkaConfig.TierS3AutoAbortThresholdBytesProp
  val TierS3AssumeRoleArnProp: String = KafkaConfig.TierS3AssumeRoleArnProp

  /**
   * Test-specific keys with no broker counterpart. Their values are read through the typed getters
   * in the class below.
   */
  val BackoffSecProp: String = "backoff.sec"
  val BootstrapServerProp: String = "bootstrap.server"
  val JmxPortProp: String = "jmx.port"
  val JmxAuthProp: String = "jmx.auth"
  val JmxSslProp: String = "jmx.ssl"
  val LengthKeyValueProp: String = "length.key.value"
  val NumPartitionsProp: String = "num.partitions"
  val NumRecordsProp: String = "num.records"
  val ProducerThroughputProp: String = "producer.throughput"
  val ReplicationFactorProp: String = "replication.factor"
  val TestMetricsOutputDirProp: String = "test.metrics.output.dir"
  val TierSegmentHotsetRollMinBytesProp: String = KafkaConfig.TierSegmentHotsetRollMinBytesProp
  val TierLocalHotsetBytesProp: String = KafkaConfig.TierLocalHotsetBytesProp
  val TierLocalHotsetMsProp: String = KafkaConfig.TierLocalHotsetMsProp

  val ConsumerPollTimeoutMsProp: String = "consumer.poll.timeout.ms"
  /**
   * This matches the standard Kafka consumer property name, unlike the other consumer keys here,
   * which use a test-specific naming scheme.
   */
  val ConsumerMaxPartitionFetchBytesProp: String = "max.partition.fetch.bytes"
  val ConsumerTimeoutSecProp: String = "consumer.timeout.sec"

  val ProducerTimeoutSecProp: String = "producer.timeout.sec"
  val TieringCompletedTimeoutSecProp: String = "tiering.completed.timeout.sec"
  val TierDeletionTimeoutSecProp: String = "tier.deletion.timeout.sec"

  val DebugDoc: String = "When this is set to true, the selected test suite is run in debug mode."
  /**
   * Extends the broker's description with a note matching validateConfigs, which rejects any
   * backend other than S3.
   */
  val TierBackendDoc: String = s"${KafkaConfig.TierBackendDoc}. As of now only S3 is supported."
  val TierS3BucketDoc: String = KafkaConfig.TierS3BucketDoc
  val TierS3RegionDoc: String = KafkaConfig.TierS3RegionDoc
  val TierS3CredFilePathDoc: String = KafkaConfig.TierS3CredFilePathDoc
  val TierS3EndpointOverrideDoc: String = KafkaConfig.TierS3EndpointOverrideDoc
  val TierS3ForcePathStyleAccessDoc: String = KafkaConfig.TierS3ForcePathStyleAccessDoc
  val TierS3SignerOverrideDoc: String = KafkaConfig.TierS3SignerOverrideDoc
  val TierS3SseAlgorithmDoc: String = KafkaConfig.TierS3SseAlgorithmDoc
  val TierS3SseCustomerEncryptionKeyDoc: String = KafkaConfig.TierS3SseCustomerEncryptionKeyDoc
  val TierS3AutoAbortThresholdBytesDoc: String = KafkaConfig.TierS3AutoAbortThresholdBytesDoc
  val TierS3AssumeRoleArnDoc: String = KafkaConfig.TierS3AssumeRoleArnDoc

  val BackoffSecDoc: String = "The number of seconds to sleep in between activities."
  val BootstrapServerDoc: String = "A comma separated hostname:port of bootstrap Kafka brokers to be used to connect to the test Kafka cluster."
  val JmxPortDoc: String = "The exposed JMX port on every Kafka broker in the Kafka cluster."
  val JmxAuthDoc: String = "The JMX Authentication required to access the metrics."
  val JmxSslDoc: String = "When set to true, JMX is enabled with SSL."
  val LengthKeyValueDoc: String = "The length of the key/value for a producer record."
  val NumPartitionsDoc: String = "The number of partitions in the newly created topic."
  val NumRecordsDoc: String = "The number of records produced for exactly one producer."
  val ProducerThroughputDoc: String = "The throughput at which the producer produces records."
  val ReplicationFactorDoc: String = "The replication factor for the topic that is created."
  val TestMetricsOutputDirDoc: String = "The output directory for the parsed JMX metrics."
  val TierSegmentHotsetRollMinBytesDoc: String = KafkaConfig.TierSegmentHotsetRollMinBytesDoc
  val TierLocalHotsetBytesDoc: String = KafkaConfig.TierLocalHotsetBytesDoc
  val TierLocalHotsetMsDoc: String = KafkaConfig.TierLocalHotsetMsDoc

  val ConsumerPollTimeoutMsDoc: String = "The timeout (milliseconds) for the consumer poll operation."
  val ConsumerMaxPartitionFetchBytesDoc: String = "The maximum amount of data per-partition the server " +
    "will return. Records are fetched in batches by the consumer. If the first record " +
    "batch in the first non-empty partition of the fetch is larger than this limit, the " +
    "batch will still be returned to ensure that the consumer can make progress."
  val ConsumerTimeoutSecDoc: String = "The timeout (seconds) for consumption of the produced event stream."

  val ProducerTimeoutSecDoc: String = "The timeout (seconds) to produce the given number of records."
  /**
   * Tells users that a value at or below zero skips the wait. No code here enforces that;
   * validateConfigs leaves this key unchecked.
   */
  val TieringCompletedTimeoutSecDoc: String = "The timeout (seconds) needed to finish tiering the " +
    "produced data. A value <= 0 means the test won't wait for tiering to complete."
  val TierDeletionTimeoutSecDoc: String = "The timeout (seconds) needed to successfully finish " +
    "deleting the objects from the remote object store."

  /**
   * Entries defined without a default are required: backend, S3 bucket, S3 region and bootstrap
   * server. AbstractConfig rejects a missing one with a ConfigException before validateConfigs
   * runs. Entries whose default is null are optional and read back as null when unset.
   */
  private val configDef = new ConfigDef()
    .define(DebugProp, Type.BOOLEAN, Defaults.Debug, Importance.LOW, DebugDoc)
    .define(TierBackendProp, Type.STRING, Importance.HIGH, TierBackendDoc)
    .define(TierS3BucketProp, Type.STRING, Importance.HIGH, TierS3BucketDoc)
    .define(TierS3RegionProp, Type.STRING, Importance.HIGH, TierS3RegionDoc)
    .define(TierS3CredFilePathProp, Type.STRING, Defaults.TierS3CredFilePath, Importance.MEDIUM, TierS3CredFilePathDoc)
    .define(TierS3EndpointOverrideProp, Type.STRING, Defaults.TierS3EndpointOverride, Importance.LOW, TierS3EndpointOverrideDoc)
    .define(TierS3ForcePathStyleAccessProp, Type.BOOLEAN, Defaults.TierS3ForcePathStyleAccess, Importance.LOW, TierS3ForcePathStyleAccessDoc)
    .define(TierS3SignerOverrideProp, Type.STRING, Defaults.TierS3SignerOverride, Importance.LOW, TierS3SignerOverrideDoc)
    .define(TierS3SseAlgorithmProp, Type.STRING, Defaults.TierS3SseAlgorithm, Importance.LOW, TierS3SseAlgorithmDoc)
    .define(TierS3SseCustomerEncryptionKeyProp, Type.PASSWORD, Defaults.TierS3SseCustomerEncryptionKey, Importance.LOW, TierS3SseCustomerEncryptionKeyDoc)
    .define(TierS3AutoAbortThresholdBytesProp, Type.INT, Defaults.TierS3AutoAbortThresholdBytes, Importance.LOW, TierS3AutoAbortThresholdBytesDoc)
    .define(TierS3AssumeRoleArnProp, Type.STRING, Defaults.TierS3AssumeRoleArn, Importance.MEDIUM, TierS3AssumeRoleArnDoc)
    .define(BackoffSecProp, Type.INT, Defaults.BackoffSec, Importance.LOW, BackoffSecDoc)
    .define(BootstrapServerProp, Type.STRING, Importance.HIGH, BootstrapServerDoc)
    .define(JmxPortProp, Type.INT, Defaults.JmxPort, Importance.HIGH, JmxPortDoc)
    .define(JmxAuthProp, Type.STRING, Defaults.JmxAuth, Importance.LOW, JmxAuthDoc)
    .define(JmxSslProp, Type.BOOLEAN, Defaults.JmxSsl, Importance.LOW, JmxSslDoc)
    .define(LengthKeyValueProp, Type.INT, Defaults.LengthKeyValue, Importance.MEDIUM, LengthKeyValueDoc)
    .define(NumPartitionsProp, Type.INT, Defaults.NumPartitions, Importance.HIGH, NumPartitionsDoc)
    .define(NumRecordsProp, Type.INT, Defaults.NumRecords, Importance.HIGH, NumRecordsDoc)
    .define(ProducerThroughputProp, Type.INT, Defaults.ProducerThroughput, Importance.MEDIUM, ProducerThroughputDoc)
    .define(ReplicationFactorProp, Type.INT, Defaults.ReplicationFactor, Importance.MEDIUM, ReplicationFactorDoc)
    .define(TestMetricsOutputDirProp, Type.STRING, Defaults.TestMetricsOutputDir, Importance.LOW, TestMetricsOutputDirDoc)
    .define(TierSegmentHotsetRollMinBytesProp, Type.INT, Defaults.TierSegmentHotsetRollMinBytes, Importance.LOW, TierSegmentHotsetRollMinBytesDoc)
    .define(TierLocalHotsetBytesProp, Type.LONG, Defaults.TierLocalHotsetBytes, Importance.LOW, TierLocalHotsetBytesDoc)
    .define(TierLocalHotsetMsProp, Type.LONG, Defaults.TierLocalHotsetMs, Importance.LOW, TierLocalHotsetMsDoc)
    .define(ConsumerPollTimeoutMsProp, Type.INT, Defaults.ConsumerPollTimeoutMs, Importance.LOW, ConsumerPollTimeoutMsDoc)
    .define(ConsumerTimeoutSecProp, Type.INT, Defaults.ConsumerTimeoutSec, Importance.LOW, ConsumerTimeoutSecDoc)
    .define(ConsumerMaxPartitionFetchBytesProp, Type.INT, Defaults.ConsumerMaxPartitionFetchBytes, Importance.LOW, ConsumerMaxPartitionFetchBytesDoc)
    .define(ProducerTimeoutSecProp, Type.INT, Defaults.ProducerTimeoutSec, Importance.LOW, ProducerTimeoutSecDoc)
    .define(TieringCompletedTimeoutSecProp, Type.INT, Defaults.TieringCompletedTimeoutSec, Importance.LOW, TieringCompletedTimeoutSecDoc)
    .define(TierDeletionTimeoutSecProp, Type.INT, Defaults.TierDeletionTimeoutSec, Importance.LOW, TierDeletionTimeoutSecDoc)

  /**
   * Hand-built help text that lists the four required keys first and then numbers the optional
   * ones from 1 to 28. It is not generated from configDef, so adding or removing an entry means
   * editing both the define chain and this list. Defaults that are null are interpolated as the
   * literal text null.
   */
  val configDocString: String = "Test configurations:\n" +
    "\tRequired Configs:\n" +
    s"\t\t1. $TierBackendProp: $TierBackendDoc\n" +
    s"\t\t2. $TierS3BucketProp: $TierS3BucketDoc\n" +
    s"\t\t3. $TierS3RegionProp: $TierS3RegionDoc\n" +
    s"\t\t4. $BootstrapServerProp: $BootstrapServerDoc\n" +
    "\tOptional Configs:\n" +
    s"\t\t1. $DebugProp: $DebugDoc (DEFAULT: ${Defaults.Debug})\n" +
    s"\t\t2. $TierS3CredFilePathProp: $TierS3CredFilePathDoc\n" +
    s"\t\t3. $TierS3EndpointOverrideProp: $TierS3EndpointOverrideDoc (DEFAULT: ${Defaults.TierS3EndpointOverride})\n" +
    s"\t\t4. $TierS3ForcePathStyleAccessProp: $TierS3ForcePathStyleAccessDoc (DEFAULT: ${Defaults.TierS3ForcePathStyleAccess})\n" +
    s"\t\t5. $TierS3SignerOverrideProp: $TierS3SignerOverrideDoc (DEFAULT: ${Defaults.TierS3SignerOverride})\n" +
    s"\t\t6. $TierS3SseAlgorithmProp: $TierS3SseAlgorithmDoc (DEFAULT: ${Defaults.TierS3SseAlgorithm})\n" +
    s"\t\t7. $TierS3SseCustomerEncryptionKeyProp: $TierS3SseCustomerEncryptionKeyDoc (DEFAULT: ${Defaults.TierS3SseCustomerEncryptionKey})\n" +
    s"\t\t8. $TierS3AutoAbortThresholdBytesProp: $TierS3AutoAbortThresholdBytesDoc (DEFAULT: ${Defaults.TierS3AutoAbortThresholdBytes})\n" +
    s"\t\t9. $TierS3AssumeRoleArnProp: $TierS3AssumeRoleArnDoc (DEFAULT: ${Defaults.TierS3AssumeRoleArn})\n" +
    s"\t\t10. $BackoffSecProp: $BackoffSecDoc (DEFAULT: ${Defaults.BackoffSec})\n" +
    s"\t\t11. $JmxPortProp: $JmxPortDoc (DEFAULT: ${Defaults.JmxPort})\n" +
    s"\t\t12. $JmxAuthProp: $JmxAuthDoc (DEFAULT: ${Defaults.JmxAuth})\n" +
    s"\t\t13. $JmxSslProp: $JmxSslDoc (DEFAULT: ${Defaults.JmxSsl})\n" +
    s"\t\t14. $LengthKeyValueProp: $LengthKeyValueDoc (DEFAULT: ${Defaults.LengthKeyValue})\n" +
    s"\t\t15. $NumPartitionsProp: $NumPartitionsDoc (DEFAULT: ${Defaults.NumPartitions})\n" +
    s"\t\t16. $NumRecordsProp: $NumRecordsDoc (DEFAULT: ${Defaults.NumRecords})\n" +
    s"\t\t17. $ProducerThroughputProp: $ProducerThroughputDoc (DEFAULT: ${Defaults.ProducerThroughput})\n" +
    s"\t\t18. $ReplicationFactorProp: $ReplicationFactorDoc (DEFAULT: ${Defaults.ReplicationFactor})\n" +
    s"\t\t19. $TestMetricsOutputDirProp: $TestMetricsOutputDirDoc (DEFAULT: ${Defaults.TestMetricsOutputDir})\n" +
    s"\t\t20. $TierSegmentHotsetRollMinBytesProp: $TierSegmentHotsetRollMinBytesDoc (DEFAULT: ${Defaults.TierSegmentHotsetRollMinBytes})\n\n" +
    s"\t\t21. $TierLocalHotsetBytesProp: $TierLocalHotsetBytesDoc (DEFAULT: ${Defaults.TierLocalHotsetBytes})\n\n" +
    s"\t\t22. $TierLocalHotsetMsProp: $TierLocalHotsetMsDoc (DEFAULT: ${Defaults.TierLocalHotsetMs})\n\n" +
    s"\t\t23. $ConsumerPollTimeoutMsProp: $ConsumerPollTimeoutMsDoc (DEFAULT: ${Defaults.ConsumerPollTimeoutMs})\n" +
    s"\t\t24. $ConsumerTimeoutSecProp: $ConsumerTimeoutSecDoc (DEFAULT: ${Defaults.ConsumerTimeoutSec})\n" +
    s"\t\t25. $ConsumerMaxPartitionFetchBytesProp: $ConsumerMaxPartitionFetchBytesDoc (DEFAULT: ${Defaults.ConsumerMaxPartitionFetchBytes})\n" +
    s"\t\t26. $ProducerTimeoutSecProp: $ProducerTimeoutSecDoc (DEFAULT: ${Defaults.ProducerTimeoutSec})\n" +
    s"\t\t27. $TieringCompletedTimeoutSecProp: $TieringCompletedTimeoutSecDoc (DEFAULT: ${Defaults.TieringCompletedTimeoutSec})\n" +
    s"\t\t28. $TierDeletionTimeoutSecProp: $TierDeletionTimeoutSecDoc (DEFAULT: ${Defaults.TierDeletionTimeoutSec}) (disabled by default, meaning that the test" +
    " suite does not wait for object deletions to complete in the remote object store after the test topic is deleted)\n\n"
}

/**
 * Parsed view of one property map. AbstractConfig converts each entry to its declared type and
 * fills in defaults, then validateConfigs enforces the ranges. props keeps the caller's unparsed
 * map alongside the parsed values.
 */
class TierTestConfig(val props: util.Map[_, _], doLog: Boolean) extends AbstractConfig(TierTestConfig.configDef, props, doLog) {

  /**
   * With doLog set to true, AbstractConfig logs the parsed values at construction time. The
   * two-argument form lets callers suppress that.
   */
  def this(props: util.Map[_, _]) = {
    this(props, true)
  }

  // Accessors delegate to this reference whenever it is not the instance itself
  private val currentConfig = this
  // Runs after currentConfig is assigned, since getString and getInt go through the overridden get
  // below. Called earlier, that override would see a currentConfig that is still unassigned.
  validateConfigs()

  /**
   * This accessor and the five that follow share one pattern: when currentConfig is this instance,
   * which holds once the field above is set, the AbstractConfig result is returned; otherwise the
   * call is forwarded to currentConfig.
   */
  override def originals(): util.Map[String, AnyRef] = {
    if (this eq currentConfig)
      super.originals()
    else
      currentConfig.originals()
  }

  /**
   * Parsed values keyed by name, including defaults for keys the caller left out. toString formats
   * its output from this map.
   */
  override def values(): util.Map[String, _] = {
    if (this eq currentConfig)
      super.values()
    else
      currentConfig.values()
  }

  override def originalsStrings(): util.Map[String, String] = {
    if (this eq currentConfig)
      super.originalsStrings()
    else
      currentConfig.originalsStrings()
  }

  override def originalsWithPrefix(prefix: String): util.Map[String, AnyRef] = {
    if (this eq currentConfig)
      super.originalsWithPrefix(prefix)
    else
      currentConfig.originalsWithPrefix(prefix)
  }

  override def valuesWithPrefixOverride(prefix: String): util.Map[String, AnyRef] = {
    if (this eq currentConfig)
      super.valuesWithPrefixOverride(prefix)
    else
      currentConfig.valuesWithPrefixOverride(prefix)
  }

  /**
   * The typed getters used in validateConfigs (getString, getInt) read through this override, so
   * it decides which instance's parsed values they see.
   */
  override def get(key: String): AnyRef = {
    if (this eq currentConfig)
      super.get(key)
    else
      currentConfig.get(key)
  }

  /**
   * Returns the map exactly as passed to the constructor, with keys absent from it still absent
   * and values still in their raw form, unlike values(), which holds parsed and defaulted entries.
   */
  def getProps(): util.Map[_, _] = props

  /**
   * The value is split on commas, and each piece must contain something other than whitespace.
   * "a:9092,b:9092" passes. "a:9092, " fails on its blank second piece. "" fails because the split
   * yields one empty piece. "," fails because Java's split drops trailing empties and returns
   * nothing. "a:9092," passes for the same reason. Host and port syntax is not checked.
   */
  private def validateBootstrapServers(): Boolean = {
    val servers = getString(TierTestConfig.BootstrapServerProp).split(",")
    servers.nonEmpty && servers.forall(server => !server.trim.isEmpty)
  }

  /**
   * Each require throws IllegalArgumentException with its own message, and checks run top to
   * bottom, so only the first failing rule is reported. The backend comparison is an exact,
   * case-sensitive match against the S3 backend's name. Counts and sizes must be positive, the
   * consumer poll timeout at least 50 ms, and the deletion timeout may be zero. Backoff, JMX and
   * tiering-completed settings are not checked here.
   */
  private def validateConfigs(): Unit = {
    require(getString(TierTestConfig.TierBackendProp).equals(TierObjectStore.Backend.S3.getName),
      s"Unsupported TierObjectStore backend: ${getString(TierTestConfig.TierBackendProp)}")
    require(validateBootstrapServers(), "Invalid bootstrap servers provided.")
    require(getInt(TierTestConfig.LengthKeyValueProp) > 0, "Length of key/value must be > 0.")
    require(getInt(TierTestConfig.NumPartitionsProp) > 0, "Number of partitions must be > 0.")
    require(getInt(TierTestConfig.NumRecordsProp) > 0, "Number of records must be > 0.")
    require(getInt(TierTestConfig.ProducerThroughputProp) > 0, "Producer throughput must be > 0.")
    require(getInt(TierTestConfig.ReplicationFactorProp) > 0, "Replication factor must be > 0.")
    require(getInt(TierTestConfig.TierSegmentHotsetRollMinBytesProp) >= 1024 * 1024 * 15, "The tier segment hotset roll " +
      "min bytes should not be less than 15 MB for best performance.")
    require(getInt(TierTestConfig.ConsumerPollTimeoutMsProp) >= 50, "The consumer poll timeout must be >= 50ms.")
    require(getInt(TierTestConfig.ConsumerTimeoutSecProp) > 0, "The consumer duration timeout must be > 0s.")
    require(getInt(TierTestConfig.ConsumerMaxPartitionFetchBytesProp) > 0, "The consumer max partition fetch " +
      "bytes value must be > 0.")
    require(getInt(TierTestConfig.ProducerTimeoutSecProp) > 0, "The producer duration timeout must be > 0s.")
    require(getInt(TierTestConfig.TierDeletionTimeoutSecProp) >= 0, "The tier deletion timeout must be >= 0s.")
  }

  // One "key=value" per line, ordered by the entry text with dots ignored
  override def toString(): String = {
    // Sorting compares strings with dots removed. For example, "num.partitions=10" becomes
    // "numpartitions=10" and sorts before "numrecords=1000000" because p comes before r. Defaulted
    // entries appear too, since values() includes them, and a null value prints as null.
    values().asScala
      .map { case (k, v) => s"$k=$v" }
      .toList
      .sortWith((s, t) => s.filterNot(c => c == '.') < t.filterNot(c => c == '.'))
      .mkString("\n")
  }
}
