/*
 * Exercises a remote tiered object store through round trips: segment uploads at several sizes,
 * overwriting one key, deleting twice, ranged reads, reading a missing object and then writing it,
 * and use after close. The companion object holds a supplier and a debug flag that init sets; init
 * must run before any test, because getTierObjectStore calls get on the Option. Most tests build a
 * preallocated local log segment, upload it, read it back with getObject and compare the bytes
 * with compareInputStreams. A finally block then deletes the object and closes the store. Most
 * store calls go through call with an operation name.
 */
package kafka.tier.compatibility

import java.io._
import java.util
import java.util.concurrent.Callable
import java.util.{Optional, UUID}

import kafka.log.{LogConfig, LogSegment}
import kafka.tier.TopicIdPartition
import kafka.tier.exceptions.TierObjectStoreFatalException
import kafka.tier.exceptions.TierObjectStoreRetriableException
import kafka.tier.store.TierObjectStore
import kafka.tier.store.TierObjectStore.FileType
import kafka.utils.TestUtils
import org.apache.kafka.common.utils.Time
import org.junit.Assert._
import org.junit.rules.Stopwatch
import org.junit.{Rule, Test}

object RemoteTierObjectStoreTest {
  /**
   * Shared by every test instance; stays None until init runs, and each init call replaces it.
   */
  private var objectStoreSupplier : Option[RemoteTierObjectStoreSupplier] = None
  /**
   * Scala's default initializer leaves this false until init reads DebugProp.
   */
  private var debug: Boolean = _

  def init(config: TierTestConfig): Unit = {
    objectStoreSupplier = Some(new RemoteTierObjectStoreSupplier(config))
    debug = config.getBoolean(TierTestConfig.DebugProp)
  }
}

class RemoteTierObjectStoreTest {
  /**
   * JUnit reads the rule from this public method, and each read builds a new stopwatch.
   */
  @Rule
  def stopwatch: Stopwatch = new TimeLoggingStopwatch

  /**
   * A new Logger is built on each call with the shared debug flag, and the result of fn is
   * returned to the caller.
   */
  def call[T](fn: Callable[T], operationName: String): T = {
    new Logger(RemoteTierObjectStoreTest.debug).call(fn, operationName)
  }

  private def getTierObjectStore(): TierObjectStore = {
    // Throws NoSuchElementException if init has not run; otherwise it asks the supplier for a
    // store.
    RemoteTierObjectStoreTest.objectStoreSupplier.get.get()
  }

  private def createLogSegment(segmentSize: Int): LogSegment = {
    val logSegmentDir = TestUtils.tempDir()
    // tempDir has already created the directory, so mkdir just returns false here.
    logSegmentDir.mkdir()
    val logConfig = LogConfig(new util.Properties(), Set[String]())
    // segmentSize only sets the initial preallocated file size, and that is what sizes the file
    // the tests upload.
    LogSegment.open(logSegmentDir, baseOffset = 0, logConfig, Time.SYSTEM, fileAlreadyExists = false,
      initFileSize = segmentSize, preallocate = true, "")
  }

  /**
   * Reads one byte at a time from each stream until the bytes differ or either stream ends. Equal
   * streams both reach -1 together. For "ab" vs "ab" the reads give a/a, b/b, -1/-1 and the result
   * is true. For "ab" vs "abc" they give a/a, b/b, -1/c and the result is false.
   */
  private def compareInputStreams(inp1: InputStream, inp2: InputStream): Boolean = {
    val EOS = -1
    // Both start at 0, which is not EOS, so the loop makes at least one read.
    var ch1, ch2 = EOS + 1

    while (ch1 != EOS && ch2 != EOS && ch1 == ch2) {
      ch1 = inp1.read()
      ch2 = inp2.read()
    }
    ch1 == ch2
  }

  private def testSingleSegmentPut(objectStore: TierObjectStore, segmentSize: Int): Unit = {
    val metadata = new TierObjectStore.ObjectMetadata(new TopicIdPartition("foo", UUID.randomUUID, 0), UUID.randomUUID,
      0, 0, hasAbortedTxns = false, hasProducerState = false, hasEpochState = false)
    val logSegment = createLogSegment(segmentSize)
    val segmentFile = logSegment.log.file
    try {
      // The offset index file is passed for both index arguments, and the optional producer,
      // transaction and epoch inputs are empty.
      call(() => objectStore.putSegment(metadata, segmentFile, logSegment.offsetIndex.file,
        logSegment.offsetIndex.file, Optional.empty(), Optional.empty(), Optional.empty()), "putSegment")
      val inpStream = call(() => objectStore.getObject(metadata, FileType.SEGMENT), "getObject").getInputStream
      val segmentInpStream = new FileInputStream(segmentFile)
      try assertTrue("Original segment file is not equal to segment file retrieved from object store",
        call(() => compareInputStreams(inpStream, segmentInpStream), "compareInputStreams"))
      finally { inpStream.close(); segmentInpStream.close() }
    } catch {
      // This also catches the AssertionError from assertTrue, so a byte mismatch is reported as an
      // unexpected-exception failure that carries the original message.
      case e: Throwable => fail(s"Failed with unexpected exception $e")
    } finally {
      // Runs even when the upload or the comparison fails, so the remote object is removed and the
      // store closed on each path.
      call(() => objectStore.deleteSegment(metadata), "deleteSegment")
      call(() => objectStore.close(), "close")
    }
  }

  @Test
  def test100BSegmentPut(): Unit = {
    val objStore = call(() => getTierObjectStore(), "createTierObjectStore")
    testSingleSegmentPut(objStore, 100)
  }

  @Test
  def test20MBSegmentPut(): Unit = {
    val objStore = call(() => getTierObjectStore(), "createTierObjectStore")
    // Sizes are decimal: 20 * 1000 * 1000 = 20,000,000 bytes.
    testSingleSegmentPut(objStore, 20 * 1000 * 1000)
  }

  @Test
  def test100MBSegmentPut(): Unit = {
    val objStore = call(() => getTierObjectStore(), "createTierObjectStore")
    testSingleSegmentPut(objStore, 100 * 1000 * 1000)
  }

  @Test
  def testPutSegmentSameKey(): Unit = {
    val objectStore = call(() => getTierObjectStore(), "createTierObjectStore")
    val topicIdPartition = new TopicIdPartition("foo", UUID.randomUUID, 0)
    val metadata = new TierObjectStore.ObjectMetadata(topicIdPartition, UUID.randomUUID, 0, 0,
      hasAbortedTxns = false, hasProducerState = false, hasEpochState = false)
    // The 10-byte and 12-byte segments differ in length, so their contents can never compare
    // equal.
    val logSegment = createLogSegment(10)
    val segmentFile = logSegment.log.file
    try {
      call(() => objectStore.putSegment(metadata, segmentFile, logSegment.offsetIndex.file,
        logSegment.offsetIndex.file, Optional.empty(), Optional.empty(), Optional.empty()), "putSegment")
      val origInpStream = call(() => objectStore.getObject(metadata, FileType.SEGMENT), "getObject").getInputStream
      val newSegmentFile = createLogSegment(12).log.file
      // Same metadata, so this second upload targets the key of the first one.
      call(() => objectStore.putSegment(metadata, newSegmentFile, logSegment.offsetIndex.file,
        logSegment.offsetIndex.file, Optional.empty(), Optional.empty(), Optional.empty()), "putSegment")
      val newSegmentInpStream = new FileInputStream(newSegmentFile)
      val newGetObjRes = call(() => objectStore.getObject(metadata, FileType.SEGMENT), "getObject")

      // Buffered so the stream can be rewound with mark/reset and compared twice.
      val newInpStream = new BufferedInputStream(newGetObjRes.getInputStream)
      // A readlimit of 0 works only because the 12-byte object fits in the stream's internal
      // buffer, which keeps the mark from being dropped before reset.
      newInpStream.mark(0)
      try {
        assertFalse("New segment file retrieved from object store cannot be the same as original segment file",
          call(() => compareInputStreams(origInpStream, newInpStream), "compareInputStreams"))
        // Rewinds to the first byte so the same fetched content can be compared a second time.
        newInpStream.reset()
        assertTrue("New segment file retrieved from object store is not equal to newly created segment file",
          call(() => compareInputStreams(newInpStream, newSegmentInpStream), "compareInputStreams"))
      } finally { origInpStream.close(); newInpStream.close(); newSegmentInpStream.close() }
    } catch {
      case e: Throwable => fail(s"Failed with unexpected exception $e")
    } finally {
      call(() => objectStore.deleteSegment(metadata), "deleteSegment")
      call(() => objectStore.close(), "close")
    }
  }

  @Test
  def testDeleteSameSegment(): Unit = {
    val objectStore = call(()=> getTierObjectStore(), "createTierObjectStore")
    val metadata = new TierObjectStore.ObjectMetadata(new TopicIdPartition("foo", UUID.randomUUID, 0),
      UUID.randomUUID, 0, 0, hasAbortedTxns = false, hasProducerState = false, hasEpochState = false)
    val logSegment = createLogSegment(10)
    val segmentFile = logSegment.log.file
    call(() => objectStore.putSegment(metadata, segmentFile, logSegment.offsetIndex.file,
      logSegment.offsetIndex.file, Optional.empty(), Optional.empty(), Optional.empty()), "putSegment")
    call(() => objectStore.deleteSegment(metadata), "deleteSegment")
    try {
      // The object is already gone; this second delete must finish without any exception.
      call(() => objectStore.deleteSegment(metadata), "deleteSegment")
    } catch {
      case _: Throwable => fail("No exception should have been thrown for deleting a non existent object")
    } finally {
      call(() => objectStore.close(), "close")
    }
  }

  @Test
  def testGetObjectRange(): Unit = {
    val objectStore = call(()=> getTierObjectStore(), "createTierObjectStore")
    val metadata = new TierObjectStore.ObjectMetadata(new TopicIdPartition("foo", UUID.randomUUID, 0),
      UUID.randomUUID, 0, 0, hasAbortedTxns = false, hasProducerState = false, hasEpochState = false)

    val segmentSize: Int = 10000000
    val logSegment = createLogSegment(segmentSize)
    val segmentFile = logSegment.log.file
    val rangeLen: Int = 1000000
    val startOffset: Int = 3
    val endOffset: Int = startOffset + rangeLen
    // FileWriter truncates the preallocated file, and the ASCII letters are one byte each, so the
    // file ends up exactly segmentSize (10,000,000) bytes long.
    val fileWriter = new FileWriter(segmentFile)
    val randomGen = new util.Random
    (1 to segmentSize).foreach(_ => {
      val ch = 'a' + randomGen.nextInt(26)
      fileWriter.write(ch.toChar)
    })
    fileWriter.close()

    val segmentContent = new Array[Byte](segmentSize)
    val segmentInpStream = new FileInputStream(segmentFile)
    try segmentInpStream.read(segmentContent) finally segmentInpStream.close()
    // Expected bytes are positions 3 up to but not including 1,000,003, which is 1,000,000 bytes.
    val origContent = util.Arrays.copyOfRange(segmentContent, startOffset, endOffset)
    try {
      call(() => objectStore.putSegment(metadata, segmentFile, logSegment.offsetIndex.file,
        logSegment.offsetIndex.file, Optional.empty(), Optional.empty(), Optional.empty()), "putSegment")

      // The end offset is inclusive: 3 through 1,000,002 asks for exactly rangeLen bytes.
      val segment = call(() => objectStore.getObject(metadata, FileType.SEGMENT, startOffset, endOffset - 1), "getObject").getInputStream
      val content = new Array[Byte](rangeLen)
      var i = 0
      // One read may return fewer bytes than asked for, so the loop reads until the buffer is full
      // or the stream ends. For example, 600,000 bytes and then 400,000 give i + ret = 1,000,000
      // and the loop stops.
      var ret = segment.read(content, i, rangeLen - i)
      while (ret != -1 && i + ret < rangeLen) {
        i += ret
        ret = segment.read(content, i, rangeLen - i)
      }

      assertTrue("The fetched segment data is not the size of the given range.",  origContent.length == content.length)
      assertTrue("The fetched range of segment data is not the same as the original segment's range of data.",
        origContent.sameElements(content))
    } catch {
      case e: Throwable => fail(s"Failed with unexpected exception $e")
    } finally {
      call(() => objectStore.deleteSegment(metadata), "deleteSegment")
      call(() => objectStore.close(), "close")
    }
  }

  @Test
  def testGetFailPutObjectGetSuccess(): Unit = {
    val objectStore = call(() => getTierObjectStore(), "createTierObjectStore")
    val metadata = new TierObjectStore.ObjectMetadata(new TopicIdPartition("foo", UUID.randomUUID, 0),
      UUID.randomUUID, 0, 0, hasAbortedTxns = false, hasProducerState = false, hasEpochState = false)
    // Reading before anything was written must fail with the retriable exception, not the fatal
    // one.
    assertThrows("TierObjectStoreRetriableException is not thrown when trying to fetch a non-existent object",
      classOf[TierObjectStoreRetriableException],
      () => objectStore.getObject(metadata, FileType.TIER_STATE_SNAPSHOT))
    val file = TestUtils.tempFile()
    try {
      // The object is an empty file, so the comparison passes only if the fetched stream is empty
      // too.
      file.createNewFile()
      // Called directly, not through call, so a failure here reaches the catch below.
      objectStore.putObject(metadata, file, FileType.TIER_STATE_SNAPSHOT)
      val inpStream = call(() => objectStore.getObject(metadata, FileType.TIER_STATE_SNAPSHOT), "getObject").getInputStream
      val fileInpStream = new FileInputStream(file)
      try assertTrue("Segment file retrieved from object store is not equal to original segment file",
        call(() => compareInputStreams(inpStream, fileInpStream), "compareInputStreams"))
      finally { inpStream.close(); fileInpStream.close() }
    } catch {
      case e: Throwable => fail(s"Failed with unexpected exception $e")
    } finally {
      call(() => objectStore.deleteSegment(metadata), "deleteSegment")
      call(() => objectStore.close(), "close")
    }
  }

  @Test
  def testClientClose(): Unit = {
    val objectStore = call(() => getTierObjectStore(), "createTierObjectStore")
    // There is no finally here, because the store is already closed before the assertion.
    call(() => objectStore.close(), "close")
    assertThrows("TierObjectStoreFatalException is not thrown when trying to query a closed client.",
      classOf[TierObjectStoreFatalException],
      () => objectStore.getObject(new TierObjectStore.ObjectMetadata(new TopicIdPartition("foo", UUID.randomUUID, 0),
        UUID.randomUUID, 0, 0, hasAbortedTxns = false, hasProducerState = false, hasEpochState = false), FileType.SEGMENT))
  }
}
