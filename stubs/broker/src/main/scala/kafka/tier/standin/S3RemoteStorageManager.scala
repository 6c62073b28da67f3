/*
 * Part of the broker stand-in (stubs/broker): a RemoteStorageManager for Apache Kafka's tiered storage
 * that keeps each copied segment and its indexes in the tool's S3 bucket, under
 * 0/<topicId>/<partition>/<segmentId>/<kind>, as the fork's tier archiver keeps tiered data under 0/.
 * It also keeps, for the stand-in's JMX metrics, the bytes tiered per partition (since this broker
 * started) and the partitions whose last copy failed.
 */
package kafka.tier.standin

import java.io.{ByteArrayInputStream, FileInputStream, InputStream}
import java.nio.file.Path
import java.util
import java.util.{Optional, Properties}
import java.util.concurrent.ConcurrentHashMap

import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials, DefaultAWSCredentialsProviderChain}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import com.amazonaws.services.s3.model.{AmazonS3Exception, DeleteObjectsRequest, GetObjectRequest, ObjectMetadata}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.server.log.remote.storage.{LogSegmentData, RemoteLogSegmentMetadata, RemoteResourceNotFoundException, RemoteStorageException, RemoteStorageManager}
import org.apache.kafka.server.log.remote.storage.RemoteLogSegmentMetadata.CustomMetadata
import org.apache.kafka.server.log.remote.storage.RemoteStorageManager.IndexType

object S3RemoteStorageManager {
  // Bytes of remote segments per partition, and the partitions whose last copy failed.
  val tierSizes = new ConcurrentHashMap[TopicPartition, java.lang.Long]()
  val partitionsInError: util.Set[TopicPartition] = ConcurrentHashMap.newKeySet[TopicPartition]()

  val Segment = "segment"
  private val indexKinds = Map(IndexType.OFFSET -> "offset-index", IndexType.TIMESTAMP -> "time-index",
    IndexType.TRANSACTION -> "transaction-index", IndexType.PRODUCER_SNAPSHOT -> "producer-snapshot",
    IndexType.LEADER_EPOCH -> "leader-epoch-checkpoint")
}

class S3RemoteStorageManager extends RemoteStorageManager {
  import S3RemoteStorageManager._

  private var s3: AmazonS3 = _
  private var bucket: String = _

  // Takes the tool's own confluent.tier.s3.* keys, handed on by the stand-in under rsm.config.
  override def configure(configs: util.Map[String, _]): Unit = {
    def get(key: String): Option[String] = Option(configs.get(s"confluent.tier.s3.$key")).map(_.toString)
    bucket = get("bucket").get
    val credentials = get("cred.file.path") match {
      case Some(path) =>
        val props = new Properties()
        val in = new FileInputStream(path)
        try props.load(in) finally in.close()
        new AWSStaticCredentialsProvider(new BasicAWSCredentials(props.getProperty("accessKey"), props.getProperty("secretKey")))
      case None => DefaultAWSCredentialsProviderChain.getInstance()
    }
    val builder = AmazonS3ClientBuilder.standard().withCredentials(credentials)
      .withPathStyleAccessEnabled(get("force.path.style.access").exists(_.toBoolean))
    get("aws.endpoint.override") match {
      case Some(endpoint) => builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, get("region").orNull))
      case None => builder.withRegion(get("region").orNull)
    }
    s3 = builder.build()
  }

  private def key(metadata: RemoteLogSegmentMetadata, kind: String): String = {
    val id = metadata.remoteLogSegmentId
    val tp = id.topicIdPartition
    s"0/${tp.topicId}/${tp.topicPartition.partition}/${id.id}/$kind"
  }

  private def storage[T](fn: => T): T =
    try fn catch {
      // Kafka's RemoteResourceNotFoundException is a subclass of RemoteStorageException, so the
      // catch in copyLogSegmentData also marks a partition in error when an upload gets a 404.
      case e: AmazonS3Exception if e.getStatusCode == 404 => throw new RemoteResourceNotFoundException(e)
      case e: Exception => throw new RemoteStorageException(e)
    }

  private def put(metadata: RemoteLogSegmentMetadata, kind: String, file: Path): Unit =
    s3.putObject(bucket, key(metadata, kind), file.toFile)

  override def copyLogSegmentData(metadata: RemoteLogSegmentMetadata, data: LogSegmentData): Optional[CustomMetadata] = {
    val tp = metadata.remoteLogSegmentId.topicIdPartition.topicPartition
    try storage {
      put(metadata, Segment, data.logSegment)
      put(metadata, indexKinds(IndexType.OFFSET), data.offsetIndex)
      put(metadata, indexKinds(IndexType.TIMESTAMP), data.timeIndex)
      data.transactionIndex.ifPresent(put(metadata, indexKinds(IndexType.TRANSACTION), _))
      put(metadata, indexKinds(IndexType.PRODUCER_SNAPSHOT), data.producerSnapshotIndex)
      // duplicate reads the same bytes through its own position, so the caller's leader-epoch
      // buffer keeps its position after the bytes are copied out.
      val epochs = data.leaderEpochIndex.duplicate
      val bytes = new Array[Byte](epochs.remaining)
      epochs.get(bytes)
      val objectMetadata = new ObjectMetadata()
      objectMetadata.setContentLength(bytes.length)
      s3.putObject(bucket, key(metadata, indexKinds(IndexType.LEADER_EPOCH)), new ByteArrayInputStream(bytes), objectMetadata)
    } catch {
      case e: RemoteStorageException =>
        partitionsInError.add(tp)
        throw e
    }
    partitionsInError.remove(tp)
    tierSizes.merge(tp, metadata.segmentSizeInBytes.toLong, (a, b) => a + b)
    Optional.empty()
  }

  private def fetch(metadata: RemoteLogSegmentMetadata, kind: String)(range: GetObjectRequest => Unit): InputStream = storage {
    val request = new GetObjectRequest(bucket, key(metadata, kind))
    range(request)
    s3.getObject(request).getObjectContent
  }

  override def fetchLogSegment(metadata: RemoteLogSegmentMetadata, startPosition: Int): InputStream =
    fetch(metadata, Segment)(_.setRange(startPosition.toLong))

  override def fetchLogSegment(metadata: RemoteLogSegmentMetadata, startPosition: Int, endPosition: Int): InputStream =
    fetch(metadata, Segment)(_.setRange(startPosition.toLong, endPosition.toLong))

  override def fetchIndex(metadata: RemoteLogSegmentMetadata, indexType: IndexType): InputStream =
    fetch(metadata, indexKinds(indexType))(_ => ())

  override def deleteLogSegmentData(metadata: RemoteLogSegmentMetadata): Unit = {
    val keys = (indexKinds.values.toSeq :+ Segment).map(key(metadata, _))
    storage(s3.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(keys: _*).withQuiet(true)))
    val tp = metadata.remoteLogSegmentId.topicIdPartition.topicPartition
    // The size never drops below zero, and a partition missing from the map gets no entry, so
    // deleting a segment copied before this broker started leaves the sizes unchanged.
    tierSizes.computeIfPresent(tp, (_, size) => math.max(0L, size - metadata.segmentSizeInBytes))
  }

  override def close(): Unit = if (s3 != null) s3.shutdown()
}
