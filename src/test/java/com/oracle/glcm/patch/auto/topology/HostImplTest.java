package com.oracle.glcm.patch.auto.topology;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** Which hosts OPatchAuto patches itself and which it reaches over SSH. */
class HostImplTest
{
    /**
     * Only the name is set, so isRemote decides from the name alone.
     */
    static HostImpl host(String name)
    {
        HostImpl host = new HostImpl();
        host.setHost(name);
        return host;
    }

    @Test
    void thisHostByItsNamesOrAddressIsLocal() throws Exception
    {
        // A host without a name counts as this host.
        assertFalse(host(null).isRemote());
        assertFalse(host("localhost").isRemote());
        // Upper case: the local host name matches regardless of case.
        assertFalse(host(OPatchAutoHelper.getOPatchAutoHost().toUpperCase()).isRemote());
        // The loopback address literal is local too.
        assertFalse(host(InetAddress.getLoopbackAddress().getHostAddress()).isRemote());
    }

    @Test
    void anotherNameIsRemoteWithoutBeingLookedUp() throws Exception
    {
        // no lookup: a name that does not resolve here is remote all the same
        assertTrue(host("node2.invalid").isRemote());
    }
}
