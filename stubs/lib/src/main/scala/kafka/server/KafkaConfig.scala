/*
 * Stand-in for the tiered-storage broker fork's kafka.server.KafkaConfig, which no registry serves:
 * only the tier keys, their docs and fromProps that this tool calls. Not the broker's full config.
 */
package kafka.server

import java.util

import org.apache.kafka.common.config.{AbstractConfig, ConfigDef}
import org.apache.kafka.common.config.ConfigDef.{Importance, Type}

object KafkaConfig {
  val ZkConnectProp = "zookeeper.connect"

  val TierBackendProp = "confluent.tier.backend"
  val TierS3BucketProp = "confluent.tier.s3.bucket"
  val TierS3RegionProp = "confluent.tier.s3.region"
  val TierS3PrefixProp = "confluent.tier.s3.prefix"
  val TierS3CredFilePathProp = "confluent.tier.s3.cred.file.path"
  val TierS3EndpointOverrideProp = "confluent.tier.s3.aws.endpoint.override"
  val TierS3ForcePathStyleAccessProp = "confluent.tier.s3.force.path.style.access"
  val TierS3SignerOverrideProp = "confluent.tier.s3.aws.signer.override"
  val TierS3SseAlgorithmProp = "confluent.tier.s3.sse.algorithm"
  val TierS3SseCustomerEncryptionKeyProp = "confluent.tier.s3.ssec.key"
  val TierS3AutoAbortThresholdBytesProp = "confluent.tier.s3.auto.abort.threshold.bytes"
  val TierS3AssumeRoleArnProp = "confluent.tier.s3.assumerole.arn"
  val TierSegmentHotsetRollMinBytesProp = "confluent.tier.segment.hotset.roll.min.bytes"
  val TierLocalHotsetBytesProp = "confluent.tier.local.hotset.bytes"
  val TierLocalHotsetMsProp = "confluent.tier.local.hotset.ms"

  val ZkConnectDoc = "The ZooKeeper connection string of the cluster."
  val TierBackendDoc = "The backend object store that tiered data is written to"
  val TierS3BucketDoc = "The S3 bucket that holds the tiered data."
  val TierS3RegionDoc = "The S3 region of the bucket."
  val TierS3PrefixDoc = "A prefix put before every object key in the bucket."
  val TierS3CredFilePathDoc = "The path of a properties file that holds the S3 credentials as accessKey and secretKey. " +
    "When unset, the AWS SDK's default credentials provider chain is used."
  val TierS3EndpointOverrideDoc = "An endpoint URL used in place of the region's AWS S3 endpoint."
  val TierS3ForcePathStyleAccessDoc = "When true, buckets are addressed in the URL path rather than in the host name."
  val TierS3SignerOverrideDoc = "The name of the AWS SDK signer used in place of the default one."
  val TierS3SseAlgorithmDoc = "The server-side encryption algorithm asked for on every upload."
  val TierS3SseCustomerEncryptionKeyDoc = "A base64 encoded customer key for server-side encryption (SSE-C) of every object."
  val TierS3AutoAbortThresholdBytesDoc = "When a fetched stream is closed with more than this many bytes unread, the " +
    "connection is aborted rather than drained."
  val TierS3AssumeRoleArnDoc = "The ARN of a role that is assumed through STS to access the bucket."
  val TierSegmentHotsetRollMinBytesDoc = "The minimum size in bytes a segment reaches before it is rolled so that it can be tiered."
  val TierLocalHotsetBytesDoc = "The bytes of tiered segments kept on local disk per partition."
  val TierLocalHotsetMsDoc = "The time in milliseconds tiered segments are kept on local disk."

  private val configDef = new ConfigDef()
    .define(ZkConnectProp, Type.STRING, Importance.HIGH, ZkConnectDoc)
    .define(TierBackendProp, Type.STRING, "", Importance.MEDIUM, TierBackendDoc)
    .define(TierS3BucketProp, Type.STRING, null, Importance.MEDIUM, TierS3BucketDoc)
    .define(TierS3RegionProp, Type.STRING, null, Importance.MEDIUM, TierS3RegionDoc)
    .define(TierS3PrefixProp, Type.STRING, "", Importance.LOW, TierS3PrefixDoc)
    .define(TierS3CredFilePathProp, Type.STRING, null, Importance.LOW, TierS3CredFilePathDoc)
    .define(TierS3EndpointOverrideProp, Type.STRING, null, Importance.LOW, TierS3EndpointOverrideDoc)
    .define(TierS3ForcePathStyleAccessProp, Type.BOOLEAN, false, Importance.LOW, TierS3ForcePathStyleAccessDoc)
    .define(TierS3SignerOverrideProp, Type.STRING, null, Importance.LOW, TierS3SignerOverrideDoc)
    .define(TierS3SseAlgorithmProp, Type.STRING, "AES256", Importance.LOW, TierS3SseAlgorithmDoc)
    .define(TierS3SseCustomerEncryptionKeyProp, Type.PASSWORD, null, Importance.LOW, TierS3SseCustomerEncryptionKeyDoc)
    .define(TierS3AutoAbortThresholdBytesProp, Type.INT, 500000, Importance.LOW, TierS3AutoAbortThresholdBytesDoc)
    .define(TierS3AssumeRoleArnProp, Type.STRING, null, Importance.LOW, TierS3AssumeRoleArnDoc)
    .define(TierSegmentHotsetRollMinBytesProp, Type.INT, 104857600, Importance.LOW, TierSegmentHotsetRollMinBytesDoc)
    .define(TierLocalHotsetBytesProp, Type.LONG, 0L, Importance.LOW, TierLocalHotsetBytesDoc)
    .define(TierLocalHotsetMsProp, Type.LONG, 0L, Importance.LOW, TierLocalHotsetMsDoc)

  def fromProps(props: util.Properties): KafkaConfig = new KafkaConfig(props)
}

/**
 * Unlike Apache Kafka's KafkaConfig, whose one-argument constructor and fromProps pass true as
 * doLog, this stub passes false to AbstractConfig. As a result, it never logs the resolved values
 * when a config is built.
 */
class KafkaConfig(props: util.Map[_, _]) extends AbstractConfig(KafkaConfig.configDef, props, false)
