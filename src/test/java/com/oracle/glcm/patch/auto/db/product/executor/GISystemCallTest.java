package com.oracle.glcm.patch.auto.db.product.executor;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands GISystemCall runs to run a command as another user. */
class GISystemCallTest
{
    @Test
    void suThroughExpectKeepsThePasswordOffTheCommandLines(@TempDir Path dir) throws Exception
    {
        // an expect on the PATH that records the arguments it is started with
        Path expect = dir.resolve("expect");
        Files.writeString(expect, "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$0.args\"\n");
        expect.toFile().setExecutable(true);
        String user = System.getProperty("user.name");
        System.setProperty("user.name", "caller");
        GISystemCall.ExecReturn ret;
        try
        {
            ret = GISystemCall.process("true", "owner", "pw-1".getBytes(),
                Map.of("PATH", dir + ":" + System.getenv("PATH")), false);
        }
        finally
        {
            System.setProperty("user.name", user);
        }
        assertFalse((ret.getCommand() + Files.readString(dir.resolve("expect.args"))).contains("pw-1"));
    }
}
