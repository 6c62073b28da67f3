/*
 * Part of the broker stand-in (stubs/broker): applies the fork's topic configs as Apache Kafka's own.
 * Once a second it looks for topics whose confluent.tier.enable is true, sets remote.storage.enable,
 * segment.bytes, local.retention.bytes and local.retention.ms from the confluent.tier.* values, and
 * registers the topic's per-partition tier beans; it drops them when the topic is deleted.
 */
package kafka.tier.standin

import java.util.{Collections, Properties}

import org.apache.kafka.clients.admin.{Admin, AdminClientConfig, AlterConfigOp, ConfigEntry}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.config.ConfigResource

import scala.jdk.CollectionConverters._

class TieredTopics(bootstrapServers: String) extends Thread("tiered-topics") {
  setDaemon(true)
  private val tierToKafkaConfigs = Map(
    "confluent.tier.segment.hotset.roll.min.bytes" -> "segment.bytes",
    "confluent.tier.local.hotset.bytes" -> "local.retention.bytes",
    "confluent.tier.local.hotset.ms" -> "local.retention.ms")
  private var tiered = Map.empty[String, Int]

  override def run(): Unit = {
    val props = new Properties()
    props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
    val admin = Admin.create(props)
    while (true) {
      try update(admin)
      catch { case e: Exception => System.err.println(s"tiered-topics: $e") }
      Thread.sleep(1000)
    }
  }

  private def update(admin: Admin): Unit = {
    val topics = admin.listTopics().names().get().asScala
    for ((topic, partitions) <- tiered if !topics.contains(topic)) {
      (0 until partitions).foreach(p => TierMetrics.unregisterPartitionBeans(new TopicPartition(topic, p)))
      tiered -= topic
    }
    val resources = topics.filterNot(tiered.contains).map(new ConfigResource(ConfigResource.Type.TOPIC, _))
    if (resources.isEmpty) return
    for ((resource, config) <- admin.describeConfigs(resources.asJavaCollection).all().get().asScala
         if Option(config.get("confluent.tier.enable")).exists(_.value == "true")) {
      val wanted = tierToKafkaConfigs.map { case (tierKey, kafkaKey) => kafkaKey -> config.get(tierKey).value } +
        ("remote.storage.enable" -> "true")
      val ops = wanted.map { case (k, v) => new AlterConfigOp(new ConfigEntry(k, v), AlterConfigOp.OpType.SET) }
      admin.incrementalAlterConfigs(Collections.singletonMap(resource, ops.asJavaCollection)).all().get()
      val topic = resource.name
      val partitions = admin.describeTopics(Collections.singleton(topic)).allTopicNames().get().get(topic).partitions.size
      (0 until partitions).foreach(p => TierMetrics.registerPartitionBeans(new TopicPartition(topic, p)))
      tiered += topic -> partitions
    }
  }
}
