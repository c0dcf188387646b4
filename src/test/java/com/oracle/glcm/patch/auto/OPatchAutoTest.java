/*
 * Runs OPatchAuto.parseCommandLineArgs with fixed sets of value-taking arguments and valueless
 * switches. On good input it checks the whole parsed map, and on bad input it checks the message
 * id of the options exception.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** How OPatchAuto reads the arguments of a command. */
class OPatchAutoTest
{
    /**
     * These names take the next token as their value, and every parse call in these tests gets
     * this set.
     */
    static final Set<String> ARGS = Set.of("-oh", "-id");
    /**
     * A switch stands alone and is recorded in the parsed map with the string "true".
     */
    static final Set<String> SWITCHES = Set.of("-analyze");

    @Test
    void argumentsSwitchesAndTheParameter() throws Exception
    {
        // The bare token "/p/1" is stored under the parameter name "patch-location", and "-oh"
        // takes "/u01/home" as its value.
        Map<String, String> parsed = OPatchAuto.parseCommandLineArgs(
            List.of("/p/1", "-analyze", "-oh", "/u01/home"), ARGS, SWITCHES, "patch-location");
        assertEquals(Map.of("patch-location", "/p/1", "-analyze", "true", "-oh", "/u01/home"), parsed);
    }

    @Test
    void aMissingOrDashedValueIsRefused()
    {
        OPatchAutoOptionsException e = assertThrows(OPatchAutoOptionsException.class,
            () -> OPatchAuto.parseCommandLineArgs(List.of("-oh"), ARGS, SWITCHES, null));
        assertTrue(e.getMessage().startsWith("OPATCHAUTO-68030:"), e.getMessage());
        // "-analyze" is a known switch, so as the value of "-oh" it is refused with a different id
        // than a missing value.
        e = assertThrows(OPatchAutoOptionsException.class,
            () -> OPatchAuto.parseCommandLineArgs(List.of("-oh", "-analyze"), ARGS, SWITCHES, null));
        assertTrue(e.getMessage().startsWith("OPATCHAUTO-68031:"), e.getMessage());
    }

    @Test
    void aSecondParameterIsRefused()
    {
        // Only one bare parameter is allowed, and the second bare token appears verbatim in the
        // message.
        OPatchAutoOptionsException e = assertThrows(OPatchAutoOptionsException.class,
            () -> OPatchAuto.parseCommandLineArgs(List.of("/p/1", "/p/2"), ARGS, SWITCHES, "patch-location"));
        assertEquals("OPATCHAUTO-68029: Invalid argument: /p/2", e.getMessage());
    }
}
