/*
 * The broker stand-in (stubs/broker): one Apache Kafka node, KRaft broker and controller combined,
 * that tiers to the tool's S3 bucket through S3RemoteStorageManager and shows the fork's topic configs
 * and JMX metrics that the tool uses. Not the fork: its tier archiver, fetcher, tier topic and
 * deletion coordinator are Apache Kafka's own tiered storage here.
 * Usage: BrokerStandIn <broker properties> <the tool's config file>, run from the project folder (see start.sh).
 */
package kafka.tier.standin

import java.io.File

import kafka.server.{KafkaConfig, KafkaRaftServer}
import kafka.tools.StorageTool
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.common.config.ConfigDef.{Importance, Type}
import org.apache.kafka.common.utils.{Time, Utils}

import scala.jdk.CollectionConverters._

object BrokerStandIn {
  // Apache Kafka refuses topic configs it does not know, so the fork's are defined on its LogConfig.
  private def defineTierTopicConfigs(): Unit = {
    val field = classOf[org.apache.kafka.storage.internals.log.LogConfig].getDeclaredField("CONFIG")
    field.setAccessible(true)
    field.get(null).asInstanceOf[ConfigDef]
      .define("confluent.tier.enable", Type.BOOLEAN, false, Importance.MEDIUM, "Tiers the topic's data when true.")
      .define("confluent.tier.segment.hotset.roll.min.bytes", Type.INT, 104857600, Importance.LOW, "Becomes segment.bytes.")
      .define("confluent.tier.local.hotset.bytes", Type.LONG, -2L, Importance.LOW, "Becomes local.retention.bytes.")
      .define("confluent.tier.local.hotset.ms", Type.LONG, -2L, Importance.LOW, "Becomes local.retention.ms.")
  }

  def main(args: Array[String]): Unit = {
    val Array(brokerProperties, toolConfigFile) = args
    val toolConfig = Utils.loadProps(toolConfigFile)
    val props = Utils.loadProps(brokerProperties)
    for (key <- toolConfig.stringPropertyNames.asScala if key.startsWith("confluent.tier.s3."))
      props.put(s"rsm.config.$key", toolConfig.getProperty(key))
    props.put("remote.log.storage.manager.class.name", classOf[S3RemoteStorageManager].getName)

    defineTierTopicConfigs()
    if (!new File(props.getProperty("log.dirs"), "meta.properties").exists)
      StorageTool.execute(Array("format", "-t", Uuid.randomUuid.toString, "-c", brokerProperties), System.out)

    val server = new KafkaRaftServer(KafkaConfig.fromProps(props, false), Time.SYSTEM)
    Runtime.getRuntime.addShutdownHook(new Thread(() => server.shutdown()))
    server.startup()
    TierMetrics.registerBrokerBeans()
    new TieredTopics(toolConfig.getProperty("bootstrap.server")).start()
    server.awaitShutdown()
  }
}
