/*
 * Stand-in for the broker's kafka.log.LogSegment, which this tool may not take from the broker jar:
 * opens a segment's log file (through kafka-clients' FileRecords) and its offset index file in a
 * directory, named after the base offset as the broker names them.
 */
package kafka.log

import java.io.File

import org.apache.kafka.common.record.FileRecords
import org.apache.kafka.common.utils.Time

class OffsetIndex(val file: File)

class LogSegment(val log: FileRecords, val offsetIndex: OffsetIndex, val baseOffset: Long)

object LogSegment {
  private def fileName(dir: File, baseOffset: Long, extension: String): File =
    new File(dir, f"$baseOffset%020d$extension")

  def open(dir: File, baseOffset: Long, config: LogConfig, time: Time, fileAlreadyExists: Boolean = false,
           initFileSize: Int = 0, preallocate: Boolean = false, fileSuffix: String = ""): LogSegment = {
    val log = FileRecords.open(fileName(dir, baseOffset, ".log" + fileSuffix), fileAlreadyExists, initFileSize, preallocate)
    val indexFile = fileName(dir, baseOffset, ".index" + fileSuffix)
    indexFile.createNewFile()
    new LogSegment(log, new OffsetIndex(indexFile), baseOffset)
  }
}
