/*
 * Stand-in for the tiered-storage broker fork's kafka.tier.store.S3TierObjectStore: keeps tiered
 * segments and their files in an S3 bucket through the AWS SDK. Keys are
 * <prefix>0/<objectId>/<topicId>/<partition>/<tierEpoch>_<baseOffset>.<file type>.
 */
package kafka.tier.store

import java.io.{File, FileInputStream, FilterInputStream, InputStream}
import java.util.{Optional, Properties}

import com.amazonaws.{AmazonClientException, ClientConfiguration}
import com.amazonaws.auth.{AWSCredentialsProvider, AWSStaticCredentialsProvider, BasicAWSCredentials, DefaultAWSCredentialsProviderChain, STSAssumeRoleSessionCredentialsProvider}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import com.amazonaws.services.s3.model.{AmazonS3Exception, DeleteObjectsRequest, GetObjectRequest, ObjectMetadata => S3ObjectMetadata, PutObjectRequest, S3ObjectInputStream, SSECustomerKey}
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder
import com.amazonaws.util.IOUtils
import kafka.tier.exceptions.{TierObjectStoreFatalException, TierObjectStoreRetriableException}
import kafka.tier.store.TierObjectStore.{FileType, ObjectMetadata}

object S3TierObjectStore {
  def client(config: S3TierObjectStoreConfig): AmazonS3 = {
    val clientConfig = new ClientConfiguration()
    config.signerOverride.foreach(clientConfig.setSignerOverride)
    val builder = AmazonS3ClientBuilder.standard()
      .withClientConfiguration(clientConfig)
      .withPathStyleAccessEnabled(config.forcePathStyleAccess)
      .withCredentials(credentialsProvider(config))
    config.endpointOverride match {
      case Some(endpoint) => builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, config.region))
      case None => builder.withRegion(config.region)
    }
    builder.build()
  }

  private def credentialsProvider(config: S3TierObjectStoreConfig): AWSCredentialsProvider = {
    val base = config.credFilePath match {
      case Some(path) =>
        val props = new Properties()
        val in = new FileInputStream(path)
        try props.load(in) finally in.close()
        new AWSStaticCredentialsProvider(new BasicAWSCredentials(props.getProperty("accessKey"), props.getProperty("secretKey")))
      case None => DefaultAWSCredentialsProviderChain.getInstance()
    }
    config.assumeRoleArn match {
      case Some(arn) =>
        val sts = AWSSecurityTokenServiceClientBuilder.standard().withCredentials(base).withRegion(config.region).build()
        new STSAssumeRoleSessionCredentialsProvider.Builder(arn, "tier-object-store").withStsClient(sts).build()
      case None => base
    }
  }
}

class S3TierObjectStore(config: S3TierObjectStoreConfig) extends TierObjectStore {
  private val s3 = S3TierObjectStore.client(config)
  @volatile private var closed = false

  private def key(metadata: ObjectMetadata, fileType: FileType): String = {
    val tp = metadata.topicIdPartition
    s"${config.prefix}0/${metadata.objectId}/${tp.topicId}/${tp.partition}/${metadata.tierEpoch}_${metadata.baseOffset}.${fileType.suffix}"
  }

  private def sseCustomerKey: Option[SSECustomerKey] = config.sseCustomerKey.map(new SSECustomerKey(_))

  // Every call goes through here: a closed store is fatal, a missing object or a failed request may
  // succeed later.
  private def call[T](operation: String, metadata: ObjectMetadata)(fn: => T): T = {
    if (closed)
      throw new TierObjectStoreFatalException(s"$operation on a closed object store", null)
    try fn catch {
      case e: IllegalStateException => throw new TierObjectStoreFatalException(s"$operation failed for ${metadata.objectId}: $e", e)
      // A 404 gives a retriable exception, not a fatal one. The check comes before the
      // AmazonClientException case because AmazonS3Exception is a subclass of it and would
      // otherwise be caught there.
      case e: AmazonS3Exception if e.getStatusCode == 404 =>
        throw new TierObjectStoreRetriableException(s"$operation found no object for ${metadata.objectId}: $e", e)
      case e: AmazonClientException => throw new TierObjectStoreRetriableException(s"$operation failed for ${metadata.objectId}: $e", e)
    }
  }

  override def putObject(metadata: ObjectMetadata, file: File, fileType: FileType): Unit = call("putObject", metadata) {
    val request = new PutObjectRequest(config.bucket, key(metadata, fileType), file)
    sseCustomerKey match {
      case Some(customerKey) => request.setSSECustomerKey(customerKey)
      case None => config.sseAlgorithm.foreach { algorithm =>
        val objectMetadata = new S3ObjectMetadata()
        objectMetadata.setSSEAlgorithm(algorithm)
        request.setMetadata(objectMetadata)
      }
    }
    s3.putObject(request)
  }

  override def putSegment(metadata: ObjectMetadata, segment: File, offsetIndex: File, timestampIndex: File,
                          producerState: Optional[File], transactionIndex: Optional[File], epochState: Optional[File]): Unit = {
    putObject(metadata, segment, FileType.SEGMENT)
    putObject(metadata, offsetIndex, FileType.OFFSET_INDEX)
    putObject(metadata, timestampIndex, FileType.TIMESTAMP_INDEX)
    producerState.ifPresent(putObject(metadata, _, FileType.PRODUCER_STATE))
    transactionIndex.ifPresent(putObject(metadata, _, FileType.TRANSACTION_INDEX))
    epochState.ifPresent(putObject(metadata, _, FileType.EPOCH_STATE))
  }

  override def getObject(metadata: ObjectMetadata, fileType: FileType): TierObjectStore.Response =
    get(metadata, new GetObjectRequest(config.bucket, key(metadata, fileType)))

  override def getObject(metadata: ObjectMetadata, fileType: FileType, startByte: Long, endByteInclusive: Long): TierObjectStore.Response =
    get(metadata, new GetObjectRequest(config.bucket, key(metadata, fileType)).withRange(startByte, endByteInclusive))

  private def get(metadata: ObjectMetadata, request: GetObjectRequest): TierObjectStore.Response = call("getObject", metadata) {
    sseCustomerKey.foreach(request.setSSECustomerKey)
    val obj = s3.getObject(request)
    new S3Response(obj.getObjectContent, obj.getObjectMetadata.getContentLength)
  }

  // S3 reports no error for keys that do not exist, so deleting twice is silent.
  override def deleteSegment(metadata: ObjectMetadata): Unit = call("deleteSegment", metadata) {
    val keys = FileType.values.map(key(metadata, _))
    s3.deleteObjects(new DeleteObjectsRequest(config.bucket).withKeys(keys.toIndexedSeq: _*).withQuiet(true))
    ()
  }

  override def close(): Unit = {
    closed = true
    s3.shutdown()
  }

  /**
   * Closing drains the connection for reuse, unless more than the auto-abort threshold is left
   * unread: then the connection is aborted.
   */
  private class S3Response(content: S3ObjectInputStream, length: Long) extends TierObjectStore.Response {
    private var bytesRead = 0L
    private val stream = new FilterInputStream(content) {
      override def read(): Int = {
        val b = super.read()
        if (b >= 0) bytesRead += 1
        b
      }

      override def read(buffer: Array[Byte], offset: Int, len: Int): Int = {
        val n = super.read(buffer, offset, len)
        if (n > 0) bytesRead += n
        n
      }

      override def close(): Unit = S3Response.this.close()
    }

    override def getInputStream: InputStream = stream

    override def close(): Unit = {
      // With length 1000, 200 bytes read and a threshold of 500, 800 bytes are left unread, which
      // is over the threshold, so the connection is aborted; with 600 read, the 400 left are
      // drained.
      if (length - bytesRead > config.autoAbortThresholdBytes) content.abort()
      else IOUtils.drainInputStream(content)
      content.close()
    }
  }
}
