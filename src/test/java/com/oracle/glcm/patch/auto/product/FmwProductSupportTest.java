/*
 * Looks up FmwProductSupport options by key, sets a value and calls validate. Accepted values must
 * pass, and refused ones must throw an OPatchAutoException whose message starts with the expected
 * id. The message bundle is registered once before any test, so validation runs with it in place.
 */
package com.oracle.glcm.patch.auto.product;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The values the middleware support takes for the rollout options and the admin server. */
class FmwProductSupportTest
{
    @BeforeAll
    static void messages()
    {
        // Runs once in @BeforeAll, ahead of every validate call in the class.
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchauto-fmw/messages");
    }

    static OPatchAutoOption option(String key)
    {
        // A new FmwProductSupport is built on each call, so values set through this helper do not
        // carry over between lookups; orElseThrow fails the test when the key is absent.
        return new FmwProductSupport().getOptions().stream().filter(o -> o.getKey().equals(key)).findFirst().orElseThrow();
    }

    static void refused(OPatchAutoOption option, String value, String id)
    {
        option.setValue(value);
        // The value is passed as the failure message, so a value that passes validation is named
        // in the report.
        OPatchAutoException e = assertThrows(OPatchAutoException.class, option::validate, value);
        assertTrue(e.getMessage().startsWith("OPATCHAUTO-" + id + ":"), e.getMessage());
    }

    @Test
    void rolloutOptionsAreNameValuePairsOfKnownNames() throws Exception
    {
        OPatchAutoOption zdt = option("wls.zdt.options");
        // Spaces after commas and an upper-case TRUE are both accepted.
        zdt.setValue("shutdownTimeout=30, isAutoRevertOnFailure=TRUE,migrationProperties=a.properties");
        zdt.validate();
        // Each refusal below differs from the accepted list in one way: a missing "=", an unknown
        // name, a non-boolean flag, a negative number, or the name rolloutSpeed.
        refused(zdt, "shutdownTimeout", "71061");
        refused(zdt, "isDryRun=true", "71063");
        refused(zdt, "isSessionCompatible=yes", "71062");
        refused(zdt, "delayBetweenNodes=-1", "71065");
        refused(zdt, "rolloutSpeed=1", "71064");
    }

    @Test
    void theAdminServerNeedsAKnownHostAndAPort() throws Exception
    {
        OPatchAutoOption admin = option("wls.admin.host");
        admin.setValue("localhost:7001");
        admin.validate();
        // Both an out-of-range number and a non-number after the colon are refused with the same
        // id.
        refused(admin, "localhost:70000", "71070");
        refused(admin, "localhost:t3", "71070");
    }
}
