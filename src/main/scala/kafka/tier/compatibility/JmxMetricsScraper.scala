/*
 * Polls attributes of JMX MBeans on a background thread and writes them as CSV rows, either to a
 * file or to standard output. The run method first calls setup, which connects with retries,
 * resolves the object-name queries, counts the attributes each object should report and prints a
 * header; the inherited thread loop then calls doWork repeatedly. Both setup and doWork read
 * values through queryAttributes, keyed "objectName:attribute". The connection, names and expected
 * counts set in setup are shared state that doWork relies on, so setup must finish first.
 */
package kafka.tier.compatibility

import java.io.{IOException, PrintStream, PrintWriter, StringWriter}

import java.util.HashMap
import javax.management.ObjectName
import javax.management.remote.{JMXConnector, JMXConnectorFactory, JMXServiceURL}
import javax.rmi.ssl.SslRMIClientSocketFactory
import org.apache.kafka.common.internals.FatalExitError
import kafka.utils.ShutdownableThread

import scala.jdk.CollectionConverters._

class JmxMetricsScraper(metricsContext: String,
                        objectNames: Array[String],
                        attributes: Array[String],
                        reportingInterval: Integer,
                        jmxServiceUrl: String,
                        jmxAuth: String,
                        jmxSslEnable: Boolean,
                        wait: Boolean,
                        outputFile: String,
                        debug: Boolean)
      extends ShutdownableThread(metricsContext, isInterruptible = true) {
  private var fileOutput: PrintStream = null
  private var keys: List[String] = null
  private var jmxc: JMXConnector = null
  private var mbsc: javax.management.MBeanServerConnection = null
  private var names: Iterable[ObjectName] = null
  /**
   * The sum of these counts plus one for the time column is the row width that setup and doWork
   * require before printing.
   */
  private var numExpectedAttributes: Map[ObjectName, Int] = null
  private var attributesWhitelist: Option[Array[String]] = None
  private val log = new Logger(debug)

  private def setup(): Unit = {
      attributesWhitelist = if (attributes != null) Some(attributes) else None
      val url = new JMXServiceURL(jmxServiceUrl)
      // An empty jmxAuth turns password authentication off; otherwise it is split at the first
      // "=", so "u=p=q" becomes Array("u", "p=q").
      val enablePasswordAuth = jmxAuth != ""
      fileOutput = if (outputFile != "") new PrintStream(outputFile) else System.out

      var connected = false
      val connectTestStarted = System.currentTimeMillis
      // Each failed attempt logs the stack trace and sleeps 100 ms, repeating until connected or
      // 10000 ms have elapsed.
      val connectTimeoutMs = 10000

      do {
        try {
          log.debug(s"Trying to connect to JMX url: $url")
          val env = new HashMap[String, AnyRef]
          if (jmxSslEnable) {
            val csf = new SslRMIClientSocketFactory
            env.put("com.sun.jndi.rmi.factory.socket", csf)
          }
          if (enablePasswordAuth) {
            val credentials = jmxAuth.split("=", 2)
            env.put(JMXConnector.CREDENTIALS, credentials)
          }
          jmxc = JMXConnectorFactory.connect(url, env)
          mbsc = jmxc.getMBeanServerConnection
          connected = true
        } catch {
          // IOException is itself an Exception, so any Exception is caught and triggers another
          // attempt.
          case e @ (_ : Exception | _ : IOException) =>
            {
              // include the stack trace in the logged error
              val sw = new StringWriter()
              val pw = new PrintWriter(sw)
              e.printStackTrace(pw)
              val error = s"Could not connect to JMX url: $url.\n${sw.toString}"

              log.error(error)
              Thread.sleep(100)
            }
        }
      } while ((System.currentTimeMillis - connectTestStarted) < connectTimeoutMs && !connected)
      if (!connected) {
        throw new IllegalArgumentException(s"Could not connect to JMX url $url after $connectTimeoutMs ms.")
      }

      // look up the requested object names, retrying while waiting is enabled.
      val queries: Iterable[ObjectName] = objectNames.toSeq.map(new ObjectName(_))

      // A null names yields an empty set, so foundAllObjects stays false until the first lookup.
      def namesSet: Set[ObjectName] = Option(names).toSet.flatten
      def foundAllObjects = queries.toSet == namesSet

      val hasPatternQueries = queries.filterNot(_ == null).exists(_.isPattern)
      val waitTimeoutMs = 10000
      // foundAllObjects compares queries with concrete names, which a pattern never equals, so the
      // lookup loop runs only when every query is exact; patterns are looked up once, below.
      if (!hasPatternQueries) {
        val startTimeMs = System.currentTimeMillis
        do {
          // The first pass skips the sleep because names is still null.
          if (names != null) {
            log.debug("Could not find all object names, retrying")
            Thread.sleep(100)
          }
          // With wait false the loop body runs once, whatever was found.
          names = queries.flatMap(name => mbsc.queryNames(name, null).asScala)
        } while (wait && ((System.currentTimeMillis - startTimeMs) < waitTimeoutMs) && !foundAllObjects)
      } else {
        names = queries.flatMap(name => mbsc.queryNames(name, null).asScala)
      }

      if (wait && !hasPatternQueries && !foundAllObjects) {
        // For example, with queries {A, B} and only A found, the message reads "Missing B".
        val missing = (queries.toSet -- namesSet).mkString(", ")
        throw new IllegalArgumentException(s"Could not find all requested object names after $waitTimeoutMs ms. Missing $missing")
      }

      // count the attributes expected for each object
      if (attributes == null) {
        // With no attribute list, every attribute that getAttributes returns for a name is
        // counted.
        numExpectedAttributes =
            names.map { name =>
          val mbeanAttributes = mbsc.getMBeanInfo(name).getAttributes.map(_.getName)
          (name, mbsc.getAttributes(name, mbeanAttributes).size) }
            .toMap
      } else {
        if (!hasPatternQueries) {
          numExpectedAttributes =
              names.map { name =>
            val mbeanAttributes = mbsc.getMBeanInfo(name).getAttributes.map(_.getName)
            // With an attribute list and exact names, only listed attributes count, and objects
            // left with zero are dropped from the map.
            val expectedAttributes = mbsc.getAttributes(name, mbeanAttributes).asScala.
                filter(attribute => attributesWhitelist.get.contains(attribute.asInstanceOf[javax.management.Attribute].getName))
            (name, expectedAttributes.size)
          }.toMap.filter(_._2 > 0)
        } else {
          // With patterns, each query expects the list length, not each matched bean: two
          // attributes and a pattern matching three beans give 2 + 1 = 3 against 7 keys, so no
          // header or row is printed.
          numExpectedAttributes = queries.map(name => (name, attributesWhitelist.get.length)).toMap
        }
      }

      // Without an attribute list this only happens when no names matched.
      if (numExpectedAttributes.isEmpty) {
        throw new IllegalArgumentException(s"No matched attributes for queried objects $queries")
      }

      // get a list of attributes for csv
      keys = List("time") ++ queryAttributes().keys.toArray.sorted

      // print csv header. this only prints the header if all attributes are expected.
      // this may not happen if the query contains wildcards.
      if (keys.size == numExpectedAttributes.values.sum + 1) {
        // Each key is wrapped in double quotes, e.g. "time","a:b".
        fileOutput.println(keys.map("\"" + _ + "\"").mkString(","))
      }
      fileOutput.flush()
  }

  override def run(): Unit = {
    setup()
    super.run()
  }

  override def shutdown(): Unit = {
    // The loop is stopped and awaited before the stream is closed, so doWork cannot write to a
    // closed stream.
    super.initiateShutdown()
    super.awaitShutdown()
    fileOutput.close()
    if (jmxc != null) jmxc.close()
  }

  override def doWork(): Unit = {
        try {
          val startTimeMs = System.currentTimeMillis
          val attributes = queryAttributes()
          // Adding time makes the key count line up with the expected sum plus one.
          attributes("time") = System.currentTimeMillis.toString

          // only print a row once every expected attribute is present
          if (attributes.keySet.size == numExpectedAttributes.values.sum + 1)
            // Columns follow the key order fixed in setup, so every row matches the header.
            fileOutput.println(keys.map(attributes(_)).mkString(","))
          fileOutput.flush()

          // Sleeps for the rest of the interval: an interval of 1000 with a 300 ms scrape sleeps
          // 700, and an overrun sleeps 0.
          Thread.sleep(Math.max(0, reportingInterval - (System.currentTimeMillis - startTimeMs)))
        } catch {
          // An interrupt is rethrown unchanged so an interruptible shutdown ends the loop instead
          // of being treated as fatal.
          case e: InterruptedException => throw e
          case e @ (_ : Exception | _ : IOException) => {
            log.error(s"Failed to scrape metrics for jmxServiceUrl:$jmxServiceUrl. Error: $e")
            // Any other failure is logged and ends the process with exit status 1.
            throw new FatalExitError(1)
          }
        }
  }

  /**
   * Fetches every attribute of each bean and filters by the list on the client side; it returns a
   * mutable map so doWork can add the time entry.
   */
  private def queryAttributes(): collection.mutable.Map[String, Any] = {
    val results = new collection.mutable.HashMap[String, Any]

    names.foreach { name =>
      val mbean = mbsc.getMBeanInfo(name)
      val attributes = mbsc.getAttributes(name, mbean.getAttributes.map(_.getName))
      attributes.asScala.foreach { attrObj =>
        val attr = attrObj.asInstanceOf[javax.management.Attribute]
        attributesWhitelist match {
          case Some(allowedAttributes) =>
            if (allowedAttributes.contains(attr.getName)) {
              results(s"$name:${attr.getName}") = attr.getValue
            }
          case None => results(s"$name:${attr.getName}") = attr.getValue
        }
      }
    }

    results
  }
}
