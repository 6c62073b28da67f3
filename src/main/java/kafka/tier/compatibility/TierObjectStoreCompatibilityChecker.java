/*
 * Command-line entry point that reads a properties file and one sub-command, then either runs a
 * JUnit suite or performs the action directly. getAndInitTestClasses does the non-JUnit work
 * itself: the JMH fetch benchmark, waiting on tiering metrics and printing the validated config.
 * For the two test suites it hands the config to the class's static init and returns that class
 * for main to run. main exits with status 1 when a JUnit run fails; errors from the other commands
 * leave main as exceptions.
 */
package kafka.tier.compatibility;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;
import net.sourceforge.argparse4j.internal.HelpScreenException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.utils.Exit;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.jmh.tier.TierFetcherBenchmark;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.openjdk.jmh.runner.Runner;
import org.openjdk.jmh.runner.options.ChainedOptionsBuilder;
import org.openjdk.jmh.runner.options.OptionsBuilder;

public class TierObjectStoreCompatibilityChecker {

    /**
     * These names are both the sub-command words on the command line and the case labels in
     * getAndInitTestClasses, so renaming one changes the CLI.
     */
    public static final String TEST_OBJECT_STORE = "test-object-store";
    public static final String TEST_TIERED_STORAGE_CORRECTNESS = "test-tiered-storage-correctness";
    public static final String TEST_TIERED_STORAGE_FETCH = "test-tiered-storage-fetch";
    public static final String WAIT_TIERING_COMPLETION = "wait-tiering-completion";
    public static final String VALIDATE_CONFIGURATION = "validate-configuration";
    /**
     * Namespace key under which argparse4j stores the chosen sub-command.
     */
    public static final String SELECTED_COMMAND = "selected_command";

    /**
     * Currently, this is a thin wrapper to kick-off various compatibility tests within the same JVM.
     *
     * @param args command line argument array.
     * @throws Exception if argument parsing or the selected command fails.
     */
    public static void main(String[] args) throws Exception {
        ArgumentParser parser = ArgumentParsers.newArgumentParser(TierObjectStoreCompatibilityChecker.class.getName());
        String helpMessage = "This CLI tool provides a test suite and utilities to assess the compatibility of an object store with Tiered Storage. " +
                "Currently, this test suite only evaluates object stores that implement the S3 API. The tool requires a Java properties file to be passed as input " +
                "via the --config-file CLI option.\n\n" +
                TierTestConfig.configDocString();
        parser.usage(helpMessage);
        // --config-file belongs to the top-level parser, so it goes before the sub-command name.
        parser.addArgument("--config-file")
                .action(Arguments.store())
                .dest("configFile")
                .help("Accepts a valid .properties file, the contents of which are parsed to setup the configuration for the tests. " +
                        "The supported properties are described above.");

        Subparsers subparsers = parser.addSubparsers()
                .title("Valid sub-commands:")
                .dest(SELECTED_COMMAND);

        subparsers.addParser(TEST_OBJECT_STORE)
                .help("Runs the object store correctness test suite.");

        subparsers.addParser(TEST_TIERED_STORAGE_CORRECTNESS)
                .help("Runs the tiering functionality correctness test suite.");

        Subparser tierFetcherBenchmark = subparsers.addParser(TEST_TIERED_STORAGE_FETCH)
                .help("Runs the benchmark that exercises tiered storage fetch path.");
        // Only this sub-command takes --output_file; its non-empty check happens in
        // getAndInitTestClasses, not in the parser.
        tierFetcherBenchmark.addArgument("--output_file")
                .action(Arguments.store())
                .dest("tierFetcherBenchmarkOutputFile")
                .help("The file that would contain the output of the tier fetcher becnhmark results.");

        Subparser waitTieringCompletion = subparsers.addParser(WAIT_TIERING_COMPLETION)
                .help("Waits until metrics indicate that tiering has completed for the provided topic.");
        // --topic exists only for the wait sub-command, so res.getString("topic") is null for the
        // others; it is validated in getAndInitTestClasses.
        waitTieringCompletion.addArgument("--topic")
                .action(Arguments.store())
                .dest("topic")
                .help("The topic to be waited for tiering completion.");

        subparsers.addParser(VALIDATE_CONFIGURATION)
                .help("Validates the provided configuration file exiting with a non-zero status when invalid. When successful, prints the validated " +
                        "configuration with default values included to stdout in a newline separated 'key=value' format.");

        // Stays null unless a JUnit suite ran, which keeps the finally block from exiting after
        // the other commands.
        Result result = null;
        try {
            Namespace res = parser.parseArgs(args);
            // Every sub-command, validate-configuration included, loads the file and builds
            // TierTestConfig before dispatch.
            Properties props = Utils.loadProps(res.getString("configFile"));
            TierTestConfig config = new TierTestConfig(props, true);
            // For the test suites this returns the initialized class; for the other commands the
            // work is done inside the call and an empty array comes back, so JUnit is skipped.
            Class[] classes = getAndInitTestClasses(config, res.getString(SELECTED_COMMAND), res.getString("topic"), res.getString("tierFetcherBenchmarkOutputFile"));
            if (classes.length > 0) {
                JUnitCore junit = new JUnitCore();
                junit.addListener(new CustomTextListener(System.err));
                result = junit.run(classes);
            }
        } catch (HelpScreenException ex) {
            // the help screen has already been printed; nothing else to do
        } catch (ArgumentParserException ex) {
            // HelpScreenException extends ArgumentParserException, so it must be caught first; any
            // other parse error is printed with usage and rethrown.
            parser.handleError(ex);
            throw ex;
        } finally {
            // Only a completed JUnit run with failures sets status 1; an exception from above
            // still propagates after this runs.
            if (result != null && !result.wasSuccessful()) {
                Exit.exit(1);
            }
        }
    }

    /**
     * Blocks until TierTestUtils.checkTieringCompleted reports completion for the topic within the
     * configured number of seconds, throwing otherwise.
     */
    private static void waitTieringCompletion(TierTestConfig config, String topic) throws Exception {
        boolean debug = config.getBoolean(TierTestConfig.DebugProp());
        String jmxAuth = config.getString(TierTestConfig.JmxAuthProp());
        int jmxPort =  config.getInt(TierTestConfig.JmxPortProp());
        boolean jmxSsl = config.getBoolean(TierTestConfig.JmxSslProp());
        int numPartitions = config.getInt(TierTestConfig.NumPartitionsProp());
        String testMetricsOutputDirPath = config.getString(TierTestConfig.TestMetricsOutputDirProp());
        String bootstrapServers = config.getString(TierTestConfig.BootstrapServerProp());
        int durationSec = config.getInt(TierTestConfig.TieringCompletedTimeoutSecProp());

        Logger logger = new Logger(debug);
        // A timeout of zero or less turns the check off and returns without contacting the
        // cluster.
        if (durationSec <= 0) {
            logger.info(String.format("Skipping tiering completion check for topic: %s as %s: %d is <= 0", topic, TierTestConfig.TieringCompletedTimeoutSecProp(), durationSec));
            return;
        }

        logger.info(String.format("Waiting a maximum of %d seconds for tiering to complete for topic: %s", durationSec, topic));
        long startTimeMs = System.currentTimeMillis();
        try (AdminClient adminClient = TierTestUtils.createAdminClient(bootstrapServers)) {
            // A false result becomes an IllegalStateException, which the catch below logs with
            // elapsed time and rethrows; elapsed seconds use integer division, so 2999 ms logs as
            // 2.
            if (!TierTestUtils.checkTieringCompleted(adminClient, topic, numPartitions, jmxAuth, jmxSsl, jmxPort, debug, testMetricsOutputDirPath, "waitTieringCompletion", durationSec)) {
                throw new IllegalStateException(String.format("Tiering did not complete for topic: %s within %d seconds", topic, durationSec));
            }
        } catch (Exception e) {
            logger.error(String.format("After %d seconds, could not wait for tiering completion due to error: %s", ((System.currentTimeMillis() - startTimeMs) / 1000), e));
            throw e;
        }
        logger.info(String.format("Tiering has completed for topic: %s after %d seconds of waiting", topic, ((System.currentTimeMillis() - startTimeMs) / 1000)));
    }

    /**
     * Only the two test-suite cases add a class, and they call the class's init with the config
     * before it reaches JUnit; a null testType throws NullPointerException from the String switch.
     */
    private static Class[] getAndInitTestClasses(TierTestConfig config, String testType, String topic, String tierFetcherBenchmarkOutputFile) throws Exception {
        Set<Class> classList = new HashSet<>();
        Logger logger = new Logger();

        switch (testType) {
            case TEST_OBJECT_STORE:
                logger.info("Parsed configuration:\n" + config);
                RemoteTierObjectStoreTest.init(config);
                classList.add(RemoteTierObjectStoreTest.class);
                break;
            case TEST_TIERED_STORAGE_CORRECTNESS:
                logger.info("Parsed configuration:\n" + config);
                TieringFunctionalityTest.init(config);
                classList.add(TieringFunctionalityTest.class);
                break;
            case TEST_TIERED_STORAGE_FETCH:
                // The benchmark is selected by simple class name and receives backend, bucket and
                // region as JMH parameters.
                ChainedOptionsBuilder optionsBuilder =
                        new OptionsBuilder()
                                .include(TierFetcherBenchmark.class.getSimpleName())
                                .param("backend", config.getString(TierTestConfig.TierBackendProp()))
                                .param("s3Bucket", config.getString(TierTestConfig.TierS3BucketProp()))
                                .param("s3Region", config.getString(TierTestConfig.TierS3RegionProp()));

                // The output file is checked after the builder is set up but before anything runs.
                if (tierFetcherBenchmarkOutputFile == null ||
                        tierFetcherBenchmarkOutputFile.trim().isEmpty()) {
                    throw new IllegalArgumentException("--output_file with non-empty value is required for running the tiered storage fetch test.");
                }
                // JMH builder methods set the value on this same builder and return it, so not
                // reassigning the result still applies it.
                optionsBuilder.output(tierFetcherBenchmarkOutputFile);
                String s3CredentialsFilePath = config.getString(TierTestConfig.TierS3CredFilePathProp());
                // Each optional S3 setting becomes a JMH parameter only when the config holds a
                // non-null value.
                if (s3CredentialsFilePath != null) {
                    optionsBuilder = optionsBuilder.param("s3CredentialsFilePath", s3CredentialsFilePath);
                }
                String s3AssumeRoleArn = config.getString(TierTestConfig.TierS3AssumeRoleArnProp());
                if (s3AssumeRoleArn != null) {
                    optionsBuilder = optionsBuilder.param("s3AssumeRoleArn", s3AssumeRoleArn);
                }
                String s3EndpointOverride = config.getString(TierTestConfig.TierS3EndpointOverrideProp());
                if (s3EndpointOverride != null) {
                    optionsBuilder = optionsBuilder.param("s3EndpointOverride", s3EndpointOverride);
                }
                Integer s3AutoAbortSizeBytes = config.getInt(TierTestConfig.TierS3AutoAbortThresholdBytesProp());
                if (s3AutoAbortSizeBytes != null) {
                    optionsBuilder = optionsBuilder.param("s3AutoAbortSize", s3AutoAbortSizeBytes.toString());
                }

                // Runs the benchmark within this call, after which the case returns no test class.
                new Runner(optionsBuilder.build()).run();
                break;
            case WAIT_TIERING_COMPLETION:
                logger.info("Parsed configuration:\n" + config);
                if (topic == null || topic.trim().isEmpty()) {
                    throw new IllegalArgumentException("--topic with non-empty value is required for waiting for tiering completion.");
                }
                waitTieringCompletion(config, topic);
                break;
            case VALIDATE_CONFIGURATION:
                // Nothing else runs: the config's string form goes to stdout and no class is
                // returned.
                System.out.println(config);
                break;
            default:
                // Also reached by any sub-command that the parser accepts but this switch lacks.
                throw new IllegalArgumentException("Unsupported test type chosen: " + testType);
        }
        // The set holds at most one class, and the array is what JUnitCore.run takes.
        return classList.toArray(new Class[0]);
    }
}
