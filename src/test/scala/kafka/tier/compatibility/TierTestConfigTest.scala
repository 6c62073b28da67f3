/*
 * Builds TierTestConfig from six valid properties plus per-test overrides, and checks which values
 * it accepts, parses or rejects, and with what error message.
 */
package kafka.tier.compatibility

import java.util.Properties

import org.apache.kafka.common.config.ConfigException
import org.junit.Assert._
import org.junit.Test

class TierTestConfigTest {
  private def config(overrides: (String, String)*): TierTestConfig = {
    val props = new Properties()
    props.put(TierTestConfig.TierBackendProp, "S3")
    props.put(TierTestConfig.TierS3BucketProp, "bucket")
    props.put(TierTestConfig.TierS3RegionProp, "region")
    props.put(TierTestConfig.BootstrapServerProp, "a:9092")
    props.put(TierTestConfig.JmxPortProp, "7203")
    props.put(TierTestConfig.NumPartitionsProp, "1")
    // A null value removes the key, so a test can leave out a required property.
    overrides.foreach { case (k, v) => if (v == null) props.remove(k) else props.put(k, v) }
    new TierTestConfig(props, false)
  }

  private def assertRejected(message: String, overrides: (String, String)*): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException], () => config(overrides: _*))
    assertTrue(e.getMessage, e.getMessage.contains(message))
  }

  @Test
  def missingRequiredKeyIsRejected(): Unit =
    // A missing required key is expected to raise ConfigException, unlike the range and form
    // checks, which raise IllegalArgumentException.
    assertThrows(classOf[ConfigException], () => config(TierTestConfig.BootstrapServerProp -> null))

  @Test
  def sseCustomerKeyIsParsed(): Unit =
    // The SSE customer key is expected to be read back as a password holding exactly the given
    // text.
    assertEquals("a2V5", config(TierTestConfig.TierS3SseCustomerEncryptionKeyProp -> "a2V5")
      .getPassword(TierTestConfig.TierS3SseCustomerEncryptionKeyProp).value)

  @Test
  def rangeChecks(): Unit = {
    // Both bounds are inclusive: a timeout of 49 is rejected and 50 accepted; a deletion timeout
    // of -1 is rejected and 0 accepted.
    assertRejected("The consumer poll timeout must be >= 50ms.", TierTestConfig.ConsumerPollTimeoutMsProp -> "49")
    config(TierTestConfig.ConsumerPollTimeoutMsProp -> "50")
    assertRejected("The tier deletion timeout must be >= 0s.", TierTestConfig.TierDeletionTimeoutSecProp -> "-1")
    config(TierTestConfig.TierDeletionTimeoutSecProp -> "0")
  }

  @Test
  def bootstrapServerForms(): Unit = {
    // An empty leading entry and a blank middle entry are expected to be rejected, while a
    // trailing comma is accepted.
    assertRejected("Invalid bootstrap servers provided.", TierTestConfig.BootstrapServerProp -> ",a:9092")
    assertRejected("Invalid bootstrap servers provided.", TierTestConfig.BootstrapServerProp -> "a:9092, ,b:9092")
    config(TierTestConfig.BootstrapServerProp -> "a:9092,b:9092,")
  }

  @Test
  def backendIsCaseSensitive(): Unit =
    // The backend name must match in case, so lower-case s3 is expected to be rejected while S3 is
    // accepted.
    assertRejected("Unsupported TierObjectStore backend: s3", TierTestConfig.TierBackendProp -> "s3")
}
