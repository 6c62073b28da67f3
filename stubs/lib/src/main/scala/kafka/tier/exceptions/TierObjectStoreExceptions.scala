/*
 * Stand-ins for the tiered-storage broker fork's object store exceptions: a retriable failure (the
 * call may succeed later) and a fatal one (the store cannot be used again).
 */
package kafka.tier.exceptions

class TierObjectStoreRetriableException(message: String, cause: Throwable) extends RuntimeException(message, cause)

class TierObjectStoreFatalException(message: String, cause: Throwable) extends RuntimeException(message, cause)
