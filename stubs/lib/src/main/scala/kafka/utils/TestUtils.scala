/*
 * Stand-in for the broker's kafka.utils.TestUtils: the temporary files and the never-connected
 * ZooKeeper address that this tool calls.
 */
package kafka.utils

import java.io.File
import java.nio.file.Files

import org.apache.kafka.common.utils.{Exit, Utils}

object TestUtils {
  // Only fills the required zookeeper.connect key; nothing connects to it.
  val MockZkConnect = "127.0.0.1:0"

  def tempDir(): File = {
    val dir = Files.createTempDirectory("kafka-").toFile
    // deleteOnExit leaves a directory that still holds files, so the whole tree goes at exit.
    Exit.addShutdownHook("delete-temp-dir", () => Utils.delete(dir))
    dir
  }

  def tempFile(): File = {
    val file = File.createTempFile("kafka", ".tmp")
    file.deleteOnExit()
    file
  }
}
