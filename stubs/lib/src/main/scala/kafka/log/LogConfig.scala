/*
 * Stand-in for the tiered-storage broker fork's kafka.log.LogConfig, which no registry serves: the
 * tier-enable topic key and a config built from topic properties, as this tool calls them.
 */
package kafka.log

import java.util

object LogConfig {
  val TierEnableProp = "confluent.tier.enable"
}

case class LogConfig(props: util.Map[_, _], overriddenConfigs: Set[String] = Set.empty)
