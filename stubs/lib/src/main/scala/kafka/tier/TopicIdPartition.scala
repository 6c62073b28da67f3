/*
 * Stand-in for the tiered-storage broker fork's kafka.tier.TopicIdPartition: a partition named by
 * its topic, topic id and number.
 */
package kafka.tier

import java.util.UUID

case class TopicIdPartition(topic: String, topicId: UUID, partition: Int)
