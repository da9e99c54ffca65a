/*
 * Command-line entry point that parses options with Commons CLI, loads a JobRunner from a Spring
 * XML context, and runs exactly one action: help, version, authorization test, file verification,
 * or processing a job file. Options are checked in a fixed priority order, so help wins over
 * version, version over test, and test over verify. The first positional argument is used as the
 * job file only when none of those options is present. Error paths go through usage, which prints
 * help and exits with status 1, and the download path ends the process itself with status 0 or 1.
 */
package org.norvedex.xfer.client.tool;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.norvedex.xfer.client.TransferClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public final class JobRunnerMain {

    private static Logger logger = LoggerFactory.getLogger(JobRunnerMain.class);

    public static void main(String[] args) throws Exception {

        final Options opts = createOptions();

        final CommandLineParser parser = new DefaultParser();
        CommandLine cmdLine = null;
        try {
            // A parse error goes to usage, which exits, so cmdLine is non-null whenever execution
            // reaches the option checks below.
            cmdLine = parser.parse(opts, args);
        } catch (ParseException e) {
            usage(opts, e.getMessage());
        }

        // The Spring context is built here, before any option is examined, so every action,
        // including help and version, needs the context file to load.
        final JobRunner runner = getJobRunner();

        if (cmdLine.hasOption("help")) {

            usage(opts, null);

        } else if (cmdLine.hasOption("version")) {

            printVersion();

        } else if (cmdLine.hasOption("test")) {

            runTest(cmdLine, runner);

        } else if (cmdLine.hasOption("verify")) {

            runVerify(cmdLine);

        } else {

            final String[] cmdLineArgs = cmdLine.getArgs();

            // usage never returns, so the index below is reached only when at least one positional
            // argument exists; extra positional arguments are ignored.
            if (cmdLineArgs == null || cmdLineArgs.length == 0) {
                usage(opts, "Missing job file argument");
            }
            final File jobFile = new File(cmdLineArgs[0]);

            if (!jobFile.exists()) {
                usage(opts, "Job file " + jobFile.getAbsolutePath() + " does not exist");
                return;
            }
            runDownload(cmdLine, runner, jobFile);
        }
    }

    /**
     * Test, verify, help and version use single-dash names, and help and version also accept the
     * same long form. Dry run is reachable as -d or --dry-run. Verify consumes exactly three
     * values, in the order shown by its argument name.
     */
    private static Options createOptions() throws IOException {

        final Option testOpt = Option.builder("test").numberOfArgs(1).argName("test_url")
            .desc("Test authentication.  URL will typically be in the format 'https://<server_address>/ccctransfer/debug'")
            .build();

        final Option verifyOpt = Option.builder("verify").desc("Run the verification tool").numberOfArgs(3)
            .argName("download_file> <format_file> <format").build();

        final Option helpOpt = Option.builder("help").longOpt("help").desc("Print this message and exit").numberOfArgs(0)
            .build();

        final Option versionOpt = Option.builder("version").longOpt("version").desc("Print version information and exit")
            .numberOfArgs(0).build();

        final Option dryRunOpt = Option.builder("d").longOpt("dry-run").numberOfArgs(0)
            .desc("Do not mark applications as having been downloaded").build();

        final Options opts = new Options();
        opts.addOption(testOpt);
        opts.addOption(verifyOpt);
        opts.addOption(helpOpt);
        opts.addOption(versionOpt);
        opts.addOption(dryRunOpt);

        return opts;
    }

    /**
     * Retrieve the job runner from the Spring application context.
     * 
     * <p>
     * The context file may be specified using the -Dcontext.file=<path-to-context-file>
     * JVM option. Otherwise, application-context.xml on the classpath is used.
     * </p>
     */
    private static JobRunner getJobRunner() {

        final String contextFile = System.getProperty("context.file");
        ApplicationContext ctx = null;

        if (contextFile != null) {
            ctx = new FileSystemXmlApplicationContext(contextFile);
        } else {
            ctx = new ClassPathXmlApplicationContext("/application-context.xml");
        }

        // The bean must be named jobRunner and be assignable to JobRunner, otherwise getBean
        // throws; the assert only runs when assertions are enabled.
        final JobRunner jobRunner = ctx.getBean("jobRunner", JobRunner.class);
        assert jobRunner != null;
        return jobRunner;
    }

    /**
     * A null or blank message skips the ERROR line. The process exits with status 1 in every case,
     * including a plain help request, so callers treat this method as non-returning.
     */
    private static void usage(final Options opts, final String message) {

        if (StringUtils.isNotBlank(message))
            System.err.println("ERROR: " + message);

        final HelpFormatter formatter = new HelpFormatter();
        // Wider than the formatter's default so the long option descriptions wrap less.
        formatter.setWidth(120);
        formatter.printHelp("java -jar transfer-client [options] [job_file]", opts);

        System.exit(1);
    }

    private static void runTest(final CommandLine cmdLine, final JobRunner jobRunner) {
        // The single value given after -test is passed on unchanged as the URL to check.
        final String testUrl = cmdLine.getOptionValue("test");
        jobRunner.authorizationTest(testUrl);
    }

    /**
     * Both properties files must be on the classpath, or loading throws IOException out of main; a
     * missing key prints as the text null because getProperty returns null.
     */
    private static void printVersion() throws IOException {

        final Resource resource = new ClassPathResource("/transfer-client-version.properties");
        final Resource gitPropsResource = new ClassPathResource("/git.properties");
        Properties props;
        Properties gitProps;

        props = PropertiesLoaderUtils.loadProperties(resource);
        gitProps = PropertiesLoaderUtils.loadProperties(gitPropsResource);

        System.out.println(String.format("VERSION: %s (%s) built on %s", gitProps.getProperty("git.branch"),
            gitProps.getProperty("git.commit.id"), props.getProperty("build.date")));
    }

    private static void runVerify(final CommandLine cmdLine) {
        // Values arrive as download file, format file, then format name, matching the argument
        // name declared in createOptions.
        final String[] opts = cmdLine.getOptionValues("verify");
        assert opts.length == 3;
        // A separate context from verification-tool.xml supplies the tool, independent of the job
        // runner context loaded in main.
        final VerificationTool tool = new ClassPathXmlApplicationContext("/verification-tool.xml").getBean(VerificationTool.class);
        tool.printResults(new File(opts[0]), new File(opts[1]), opts[2]);
    }

    private static void runDownload(final CommandLine cmdLine, final JobRunner jobRunner, final File jobFile) {

        // Dry run is set before process runs so it applies to the whole job.
        if (cmdLine.hasOption("d")) {
            jobRunner.setDryRun(true);
        }

        try {
            jobRunner.process(jobFile);
            // Only TransferClientException is caught here; any other exception propagates out of
            // main.
            System.exit(0);
        } catch (TransferClientException e) {
            logger.error(e.getMessage(), e);
            System.err.println("Download process terminated abnormally: " + e.getMessage());
            System.exit(1);
        }
    }

    private JobRunnerMain() {
    }
}
