/*
 * Tests command line parsing by Inputs: how flags pick up values, how a declared mode registers
 * its options, and how strict parsing rejects unknown options and stray arguments.
 */
package com.oracle.cie.nextgen.common.inputs.apis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InputsTest {

    @Test
    void flagTakesNextArgumentOnlyWhenItIsAValue() {
        Inputs in = new Inputs();
        // -silent and -debug are followed by an option or by nothing, so each is stored as true,
        // while -archiveLoc takes the next argument. Both are stored under the oracle.installer
        // prefix; a NAME=value argument is stored under NAME.
        assertTrue(in.parseCommandLineArgs(new String[] {"-silent", "ORACLE_HOME=/u01/oh", "-archiveLoc", "/tmp/a.jar", "-debug"}));
        assertEquals("true", in.getStringValue("oracle.installer.silent"));
        assertEquals("/u01/oh", in.getStringValue("ORACLE_HOME"));
        assertEquals("/tmp/a.jar", in.getStringValue("oracle.installer.archiveLoc"));
        assertEquals("true", in.getStringValue("oracle.installer.debug"));
    }

    @Test
    void modeDeclaresItsOptionsUnset() {
        Inputs in = new Inputs();
        // -regenerateLibraries names the mode. Its options query and patchID are both declared,
        // but only the one given on the line is set.
        assertTrue(in.parseCommandLineArgs(new String[] {"-oracleHome", "/h", "-query", "-regenerateLibraries"}, false));
        assertTrue(in.getOptions().getValidOptions().get("query").isValueSet());
        assertFalse(in.getOptions().getValidOptions().get("patchID").isValueSet());
        assertEquals("/h", in.getOptions().getValidOptions().get("oracleHome").getValue());
    }

    @Test
    void strictParseRefusesUnknownOptionOfADeclaredModeAndStrayArguments() {
        Inputs in = new Inputs();
        // The unknown option yields one error message and is not stored. An argument with no
        // leading dash is refused even by the default parse.
        assertFalse(in.parseCommandLineArgs(new String[] {"-oracleHome", "/h", "-bogus", "-regenerateLibraries"}, true));
        assertEquals(1, in.getErrorMessages().size());
        assertNull(in.getStringValue("bogus"));
        assertFalse(new Inputs().parseCommandLineArgs(new String[] {"stray"}));
    }
}
