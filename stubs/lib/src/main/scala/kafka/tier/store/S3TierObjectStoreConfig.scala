/*
 * Stand-in for the tiered-storage broker fork's kafka.tier.store.S3TierObjectStoreConfig: the S3
 * settings of a KafkaConfig, as S3TierObjectStore reads them.
 */
package kafka.tier.store

import java.util.Optional

import kafka.server.KafkaConfig

class S3TierObjectStoreConfig(val clusterIdOpt: Optional[String], config: KafkaConfig) {
  val bucket: String = config.getString(KafkaConfig.TierS3BucketProp)
  val region: String = config.getString(KafkaConfig.TierS3RegionProp)
  val prefix: String = config.getString(KafkaConfig.TierS3PrefixProp)
  val credFilePath: Option[String] = Option(config.getString(KafkaConfig.TierS3CredFilePathProp))
  val endpointOverride: Option[String] = Option(config.getString(KafkaConfig.TierS3EndpointOverrideProp))
  val forcePathStyleAccess: Boolean = config.getBoolean(KafkaConfig.TierS3ForcePathStyleAccessProp)
  val signerOverride: Option[String] = Option(config.getString(KafkaConfig.TierS3SignerOverrideProp))
  /**
   * An empty algorithm counts as unset, so putObject then adds no server-side encryption metadata.
   */
  val sseAlgorithm: Option[String] = Option(config.getString(KafkaConfig.TierS3SseAlgorithmProp)).filter(_.nonEmpty)
  val sseCustomerKey: Option[String] = Option(config.getPassword(KafkaConfig.TierS3SseCustomerEncryptionKeyProp)).map(_.value)
  val autoAbortThresholdBytes: Int = config.getInt(KafkaConfig.TierS3AutoAbortThresholdBytesProp)
  val assumeRoleArn: Option[String] = Option(config.getString(KafkaConfig.TierS3AssumeRoleArnProp))
}
