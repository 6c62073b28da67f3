/*
 * Part of the broker stand-in (stubs/broker): the JMX beans of the tiered-storage fork that the tool
 * reads, with the names and attributes it reads, each computed from Apache Kafka's own metrics or from
 * S3RemoteStorageManager. The fork's tier topic consumer fences partitions; this stand-in fences none,
 * so its ErrorPartitions is always 0.
 */
package kafka.tier.standin

import java.lang.management.ManagementFactory
import javax.management._

import org.apache.kafka.common.TopicPartition

/** One read-only numeric attribute, read anew on every call. */
class Gauge(attribute: String, value: () => Long) extends DynamicMBean {
  override def getAttribute(name: String): AnyRef =
    if (name == attribute) java.lang.Long.valueOf(value()) else throw new AttributeNotFoundException(name)

  override def getAttributes(names: Array[String]): AttributeList = {
    val list = new AttributeList()
    names.filter(_ == attribute).foreach(name => list.add(new Attribute(name, getAttribute(name))))
    list
  }

  override def setAttribute(attr: Attribute): Unit = throw new AttributeNotFoundException(attr.getName)

  override def setAttributes(attrs: AttributeList): AttributeList = new AttributeList()

  override def invoke(action: String, params: Array[AnyRef], signature: Array[String]): AnyRef =
    throw new UnsupportedOperationException(action)

  override def getMBeanInfo: MBeanInfo = new MBeanInfo(getClass.getName, attribute,
    Array(new MBeanAttributeInfo(attribute, "java.lang.Long", attribute, true, false, false)), null, null, null)
}

object TierMetrics {
  private val server = ManagementFactory.getPlatformMBeanServer

  /** A numeric attribute of one of Kafka's own beans, 0 while the bean is absent. */
  private def kafkaMetric(name: String, attribute: String): Long =
    try server.getAttribute(new ObjectName(name), attribute).asInstanceOf[Number].longValue
    catch { case _: InstanceNotFoundException => 0L }

  private def register(name: String, attribute: String)(value: => Long): Unit = {
    val objectName = new ObjectName(name)
    if (!server.isRegistered(objectName)) server.registerMBean(new Gauge(attribute, () => value), objectName)
  }

  private def tierSize(tp: TopicPartition): Long = S3RemoteStorageManager.tierSizes.getOrDefault(tp, 0L)

  def registerBrokerBeans(): Unit = {
    register("kafka.tier.tasks.archive:type=TierArchiver,name=TotalLag", "Value")(
      kafkaMetric("kafka.server:type=BrokerTopicMetrics,name=RemoteCopyLagBytes", "Value"))
    register("kafka.server:type=TierFetcher", "BytesFetchedTotal")(
      kafkaMetric("kafka.server:type=BrokerTopicMetrics,name=RemoteFetchBytesPerSec", "Count"))
    register("kafka.tier.tasks:type=TierTasks,name=NumPartitionsInError", "Value")(
      S3RemoteStorageManager.partitionsInError.size.toLong)
    register("kafka.server:type=TierTopicConsumer", "ErrorPartitions")(0L)
  }

  private def logMetric(name: String, tp: TopicPartition): String =
    s"kafka.log:type=Log,name=$name,topic=${tp.topic},partition=${tp.partition}"

  def registerPartitionBeans(tp: TopicPartition): Unit = {
    register(logMetric("TierSize", tp), "Value")(tierSize(tp))
    register(logMetric("TotalSize", tp), "Value")(kafkaMetric(logMetric("Size", tp), "Value") + tierSize(tp))
  }

  def unregisterPartitionBeans(tp: TopicPartition): Unit = Seq("TierSize", "TotalSize").foreach { name =>
    val objectName = new ObjectName(logMetric(name, tp))
    if (server.isRegistered(objectName)) server.unregisterMBean(objectName)
  }
}
