/*
 * Runs bin/operr as a child process and checks its text. A known code prints its message and
 * recommended actions. An unknown code prints Undefined error code. -version prints the message
 * file version. -f reads codes from the given file.
 */
package oracle.opatch.diag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** bin/operr looks up opatch exit codes in the bundled message file or in one given with -f. */
class OperrIT
{
    @TempDir
    Path tmp;

    /**
     * stderr is merged and fully read before waitFor. The exit code is discarded, so only the
     * output text is checked.
     */
    static String operr(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("bin/operr"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void looksUpCodesVersionAndAGivenFile() throws Exception
    {
        String out = operr("31");
        assertTrue(out.contains("Error message:\tPrerequisite check \"CheckMinimumOPatchVersion\" failed."), out);
        assertTrue(out.contains("Recommended actions: \tUse an OPatch version"), out);
        assertTrue(operr("218").contains("Error code:\t218"));
        assertTrue(operr("9999").contains("Undefined error code."));
        assertTrue(operr("-version").contains("Message file version is 1.0"));
        // A minimal message file with one entry of _ERROR_CODE, _ERROR_MSG and _ACTION lines,
        // looked up below as code 7.
        Path file = Files.writeString(tmp.resolve("msgs.txt"),
            "_ERROR_CODE:7\n_ERROR_MSG:Seven failed.\n_ACTION:Do x.\n");
        out = operr("-f", file.toString(), "7");
        assertTrue(out.contains("Error message:\tSeven failed.") && out.contains("Do x."), out);
    }
}
