/*
 * Checks PatchObjectUtil.checkCreateSimlink for one copy action into lib. It answers false with no
 * entries or with an entry touching another file. It answers true when an entry touches the same
 * file under the fixed home.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** When the backup for restore of a copied file may be a link instead of a copy. */
class PatchObjectUtilTest
{
    static final String HOME = "/u01/home";

    static OneOffEntry touching(String file)
    {
        return new OneOffEntry()
        {
            @Override
            public String[][] getFilesTouched(String oracleHomePath)
            {
                // Each pair holds the path inside the patch and the absolute target, e.g.
                // lib/libsample2.so gives files/lib/libsample2.so and /u01/home/lib/libsample2.so.
                return new String[][] { { "files/" + file, HOME + "/" + file } };
            }
        };
    }

    @Test
    void aFileIsCopiedUnlessARolledBackPatchTouchedIt() throws Exception
    {
        // Set globally first so that %ORACLE_HOME%/lib in the copy action can resolve to
        // /u01/home/lib, the same prefix touching uses.
        OPatchEnv.setOracleHome(HOME);
        CopyAction copy = new CopyAction(new PatchComponent("oracle.rdbms", "19.0.0.0.0", true),
                                         "libsample2.so", "%ORACLE_HOME%/lib", "lib/libsample2.so", 1);
        assertFalse(PatchObjectUtil.checkCreateSimlink(copy, new OneOffEntry[0]));
        assertFalse(PatchObjectUtil.checkCreateSimlink(copy, new OneOffEntry[] { touching("lib/other.so") }));
        assertTrue(PatchObjectUtil.checkCreateSimlink(copy, new OneOffEntry[] { touching("lib/libsample2.so") }));
    }
}
