/*
 * Checks how command-line variables reach an OiicSessionContext. A value written as a braced list
 * becomes a String[] with surrounding spaces and quotes removed. Any other value stays a plain
 * string. Variables that were not given are absent.
 */
package oracle.sysman.oii.oiic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Session variables taken from the command line: lists become String[], others stay text. */
class OiicSessionContextTest
{
    @AfterEach
    void forget()
    {
        InputHandler.reset();
    }

    @Test
    void listValuesBecomeArrays()
    {
        // The list mixes a bare path, a path after a space and a quoted path, and EMPTY is a list
        // with no elements.
        InputHandler.getInputs().parseCommandLineArgs(
            new String[] { "REMOVE_HOMES={/u01/a, \"/u01/b\"}", "ORACLE_HOME=/u01/a", "EMPTY={}" }, false);
        OiicSessionContext context = new OiicSessionContext(null);
        context.setVariables();

        assertArrayEquals(new String[] { "/u01/a", "/u01/b" }, (String[]) context.getVariable("REMOVE_HOMES").getValue());
        assertEquals("/u01/a", context.getVariable("ORACLE_HOME").getValue());
        // An empty list gives a String[] of length 0, not null.
        assertEquals(0, ((String[]) context.getVariable("EMPTY").getValue()).length);
        // Converting the list back to a string joins the elements with commas and no spaces, and
        // leaves out the quotes that were in the input.
        assertEquals("{/u01/a,/u01/b}", context.getVariable("REMOVE_HOMES").getValueAsString());
        // A variable that was not on the command line gives null rather than an empty value.
        assertNull(context.getVariable("DEINSTALL_LIST"));
    }
}
