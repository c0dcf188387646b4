/*
 * executeRHPCommand runs each line through /bin/sh one after another. For each line it collects
 * the whole output and the lines that look like tool errors, and returns one RHPResult with the
 * exit code. A nonzero exit code does not stop the loop. Only a failure to start, read or wait
 * throws, and then no results are returned.
 */
package com.oracle.glcm.patch.auto.rhp.executor;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Runs command lines of the provisioning server's command tool and reads their output. The tool
 * tells its errors in lines of the form "ABCD-1234 : text".
 */
public class RHPCommandExecutor {
    private static final Logger _log = Logger.getLogger(RHPCommandExecutor.class.getName());
    private static final Pattern ERROR_LINE = Pattern.compile("^[A-Z]{4}-\\d{4,5}\\s*:.*");

    public enum Status {
        START,
        SUCCESSFUL,
        FAILED
    }

    /**
     * Runs every line, in order, in the directory and with the extra environment when given.
     */
    public List<RHPResult> executeRHPCommand(List<String> commands, File directory, Map<String, String> envVars,
                                             boolean logOutput) throws OPatchAutoException {
        List<RHPResult> results = new ArrayList<RHPResult>();
        for (String command : commands) {
            _log.info("Executing " + command);
            // The shell reads the quoting that RHPCommandGenerator adds. stderr is merged into
            // stdout, so one reader sees both and catches error lines from either.
            ProcessBuilder pb = new ProcessBuilder(Arrays.asList("/bin/sh", "-c", command)).redirectErrorStream(true);
            if (directory != null) {
                pb.directory(directory);
            }
            if (envVars != null) {
                pb.environment().putAll(envVars);
            }
            StringBuilder output = new StringBuilder();
            StringBuilder errors = new StringBuilder();
            int returnCode;
            try {
                Process process = pb.start();
                // Closing stdin gives the tool end of input at once, so it does not wait on a
                // prompt.
                process.getOutputStream().close();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(),
                                                                                  StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (logOutput) {
                            _log.info(line);
                        }
                        output.append(line).append('\n');
                        // Matches lines such as ABCD-1234 : text or ABCD-12345: text, meaning four
                        // capital letters, four or five digits, then a colon. The matches are
                        // joined by newlines.
                        if (ERROR_LINE.matcher(line).matches()) {
                            errors.append(errors.length() > 0 ? "\n" : "").append(line);
                        }
                    }
                }
                // The output is read to its end before waiting, so the process cannot block on a
                // full pipe.
                returnCode = process.waitFor();
            } catch (IOException e) {
                throw new OPatchAutoException("75050", e, command);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the failure is raised, so code further up
                // can still see it.
                Thread.currentThread().interrupt();
                throw new OPatchAutoException("75050", e, command);
            }
            _log.info("Exit code " + returnCode + " of " + command);
            results.add(new RHPResult(command, returnCode, output.toString().trim(), errors.toString()));
        }
        return results;
    }
}
