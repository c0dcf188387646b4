package oracle.glcm.opatch.common.api.install;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Which homes have a home operations provider. */
class HomeOperationsFactoryTest
{
    /**
     * The path is relative to the project root, like the samples in the other tests.
     */
    @Test
    void aHomeWithoutInstallerRegistryHasNoProvider()
    {
        // the classic sample home keeps only an OUI inventory, so OPatch runs it without CUP
        assertThrows(HomeOperationsProviderNotFoundException.class,
            () -> HomeOperationsFactory.getInstance().getHomeOperations("stubs/homes/dbhome_1"));
    }
}
