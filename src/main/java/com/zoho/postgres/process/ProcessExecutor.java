package com.zoho.postgres.process;

import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Runs one command line. The command is either started directly, one list entry per argument, or,
 * with writeToFile, written into a shell script (a batch file on Windows) that is run instead, so
 * that entries such as "|" and "&" act as shell operators. Values to mask are hidden in every log
 * line. close() removes the script.
 */
public class ProcessExecutor implements AutoCloseable {

    /**
     * The mask has a fixed length, so a log line does not show how long the hidden value was.
     */
    private static final String MASK = "********";
    /**
     * Shell operators, kept as they are in a script.
     */
    private static final List<String> SHELL_OPERATORS = Arrays.asList("|", "||", "&", "&&", ";", "<", ">", ">>", "2>&1");
    /**
     * Arguments made only of these characters need no quoting in a shell script.
     */
    private static final Pattern PLAIN_ARGUMENT = Pattern.compile("[A-Za-z0-9_./:=@%+,-]+");
    /**
     * After the process has ended, its output readers get this long to read what is left.
     */
    private static final long READER_JOIN_MILLIS = 10000;

    private final List<String> commandList;
    private final Properties environmentProps;
    private final Logger inputStreamLogger;
    private final Logger errorStreamLogger;
    private final Logger processLogger;
    private final List<String> valuesToMask;
    private final boolean writeToFile;
    private File scriptFile;
    private Process process;

    private ProcessExecutor(Builder builder) {
        // Copied, so changes to the caller's list after build do not alter the command.
        this.commandList = new ArrayList<>(builder.commandList);
        this.environmentProps = builder.environmentProps;
        this.inputStreamLogger = builder.inputStreamLogger;
        this.errorStreamLogger = builder.errorStreamLogger;
        this.processLogger = builder.processLogger;
        this.valuesToMask = builder.valuesToMask;
        this.writeToFile = builder.writeToFile;
    }

    /**
     * Starts the command and returns its process. The output is left unread: the caller reads it
     * itself or calls dump.
     */
    public Process execute() throws IOException {
        // Without a script, each entry reaches the process as one argument, and operators such as
        // "|" are passed literally.
        List<String> command = commandList;
        if (writeToFile) {
            boolean windows = OSCheckUtil.isWindows();
            // Created readable by its owner only, since the command may carry a password.
            scriptFile = Files.createTempFile("pgmigrate", windows ? ".bat" : ".sh").toFile();
            // On Windows the entries are joined as written, with no quoting added.
            String script = commandList.stream().map(arg -> windows ? arg : toShellWord(arg)).collect(Collectors.joining(" "));
            // The script is written in the default charset, the same one used to read the process
            // output.
            Files.write(scriptFile.toPath(), ((windows ? "@echo off" : "#!/bin/sh") + System.lineSeparator() + script + System.lineSeparator()).getBytes(Charset.defaultCharset()));
            // The script is passed to the interpreter as an argument, so it needs no execute
            // permission.
            command = windows ? Arrays.asList("cmd", "/c", scriptFile.getAbsolutePath()) : Arrays.asList("/bin/sh", scriptFile.getAbsolutePath());
            // log masks its values, so a password in the script text stays hidden.
            log(processLogger, "Script {0} :: {1}", scriptFile, script);
        } else {
            log(processLogger, "Command to be executed :: {0}", String.join(" ", commandList), null);
        }
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // Variables are added on top of the inherited environment and replace ones of the same
        // name; none are removed.
        if (environmentProps != null) {
            environmentProps.stringPropertyNames().forEach(key -> processBuilder.environment().put(key, environmentProps.getProperty(key)));
        }
        // Kept so that dump and close can work on this run.
        process = processBuilder.start();
        return process;
    }

    /**
     * Reads the standard output and error of the started process to their end and logs each line.
     * A line that contains one of errorMessages and none of ignoreMessages, compared ignoring case,
     * sets errorFlag. Any argument may be null. Returns once the process has ended and its output
     * has been read.
     */
    public void dump(List<String> errorMessages, List<String> ignoreMessages, AtomicBoolean errorFlag) throws InterruptedException {
        // Before execute there is nothing to read, so the call returns at once.
        if (process == null) {
            return;
        }
        // Both streams are read at the same time on their own threads, since a process can block
        // once either pipe is full.
        Thread outReader = startReader(process.getInputStream(), inputStreamLogger, errorMessages, ignoreMessages, errorFlag);
        Thread errReader = startReader(process.getErrorStream(), errorStreamLogger, errorMessages, ignoreMessages, errorFlag);
        process.waitFor();
        // A child left running, such as a server started by the command, may keep the streams
        // open after the process has ended, so the readers are not awaited past a limit.
        outReader.join(READER_JOIN_MILLIS);
        errReader.join(READER_JOIN_MILLIS);
    }

    private Thread startReader(InputStream stream, Logger logger, List<String> errorMessages, List<String> ignoreMessages, AtomicBoolean errorFlag) {
        Thread reader = new Thread(() -> {
            // Closing the reader also closes the process stream.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    log(logger, "{0}", line, null);
                    if (errorFlag != null && isError(line, errorMessages, ignoreMessages)) {
                        errorFlag.set(true);
                    }
                }
            } catch (IOException e) {
                // A read that fails ends this reader; it is logged, not thrown, since no caller
                // would receive it.
                log(processLogger, "Reading process output stopped :: {0}", e.getMessage(), null);
            }
        }, "process-output-reader");
        // Daemon, so a reader still blocked on a stream held open by a child does not keep the JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    private static boolean isError(String line, List<String> errorMessages, List<String> ignoreMessages) {
        // Both sides are lower-cased with Locale.ENGLISH, so the match does not depend on the
        // default locale.
        String lowerLine = line.toLowerCase(Locale.ENGLISH);
        // With no errorMessages nothing is an error; ignoreMessages can only clear a match, never
        // make one.
        boolean error = errorMessages != null && errorMessages.stream().anyMatch(msg -> lowerLine.contains(msg.toLowerCase(Locale.ENGLISH)));
        return error && (ignoreMessages == null || ignoreMessages.stream().noneMatch(msg -> lowerLine.contains(msg.toLowerCase(Locale.ENGLISH))));
    }

    /**
     * Shell operators, arguments the caller already quoted ("...") and single words the caller
     * already escaped for the shell (\"Name\") are written as they are; any other argument with a
     * character the shell would interpret is put in single quotes.
     */
    private static String toShellWord(String arg) {
        // length > 1 keeps a lone quote character from counting as quoted.
        boolean callerQuoted = arg.length() > 1 && arg.startsWith("\"") && arg.endsWith("\"");
        // An escaped quote is taken as already escaped only in a single word; with whitespace, the
        // argument is single-quoted.
        boolean callerEscaped = arg.contains("\\\"") && !arg.matches(".*\\s.*");
        if (SHELL_OPERATORS.contains(arg) || callerQuoted || callerEscaped || PLAIN_ARGUMENT.matcher(arg).matches()) {
            return arg;
        }
        // Inside single quotes only the quote itself is special, so it is closed, escaped and
        // reopened: it's becomes 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private void log(Logger logger, String pattern, Object first, Object second) {
        if (logger != null) {
            // Both values are masked before formatting; a pattern with one placeholder leaves the
            // second unused.
            logger.log(Level.INFO, pattern, new Object[]{mask(String.valueOf(first)), mask(String.valueOf(second))});
        }
    }

    private String mask(String text) {
        // Values are replaced in list order, so a value contained in a longer listed value must
        // come after it, or the longer one is only partly masked.
        for (String value : valuesToMask) {
            if (value != null && !value.isEmpty()) {
                text = text.replace(value, MASK);
            }
        }
        return text;
    }

    /**
     * Removes the script written for the command. The process itself is left alone.
     */
    @Override
    public void close() {
        // A script that cannot be deleted now is removed at JVM exit instead.
        if (scriptFile != null && scriptFile.exists() && !scriptFile.delete()) {
            scriptFile.deleteOnExit();
        }
    }

    /**
     * Only the command is required; a logger left unset turns off that log.
     */
    public static class Builder {
        private final List<String> commandList;
        private Properties environmentProps;
        private Logger inputStreamLogger;
        private Logger errorStreamLogger;
        private Logger processLogger;
        /**
         * Empty by default, so mask never iterates over null.
         */
        private List<String> valuesToMask = Collections.emptyList();
        private boolean writeToFile;

        /**
         * The list is copied only at build, so entries added before then are included.
         */
        public Builder(List<String> commandList) {
            this.commandList = commandList;
        }

        /**
         * Variables added to the environment the command inherits.
         */
        public Builder setEnvironmentProps(Properties environmentProps) {
            this.environmentProps = environmentProps;
            return this;
        }

        /**
         * Logger for the lines of standard output that dump reads.
         */
        public Builder setInputStreamLogger(Logger inputStreamLogger) {
            this.inputStreamLogger = inputStreamLogger;
            return this;
        }

        /**
         * Logger for the lines of standard error that dump reads.
         */
        public Builder setErrorStreamLogger(Logger errorStreamLogger) {
            this.errorStreamLogger = errorStreamLogger;
            return this;
        }

        /**
         * Logger for the command that is run.
         */
        public Builder setProcessLogger(Logger processLogger) {
            this.processLogger = processLogger;
            return this;
        }

        public Builder setValuesToMask(List<String> valuesToMask) {
            // null means nothing to mask.
            this.valuesToMask = valuesToMask == null ? Collections.emptyList() : valuesToMask;
            return this;
        }

        /**
         * Runs the command through a script, so shell operators in it take effect.
         */
        public Builder writeToFile() {
            this.writeToFile = true;
            return this;
        }

        public ProcessExecutor build() {
            return new ProcessExecutor(this);
        }
    }
}
