package oracle.opatch;

import oracle.opatch.ipm.IIPMReadServices;

/**
 * Cluster part of "opatch lsinventory". The implementation, oracle.opatch.LsInventoryRacInfoImpl,
 * needs the cluster libraries and is loaded by OPatchExternalFactory.
 */
public interface LsInventoryRacInfo
{
    /** Prints the cluster nodes of the home and returns them, local node first. */
    String[] probeAndPrintRACInfo(IIPMReadServices readServices) throws RuntimeException;

    /** Prints the inventory of the home on every remote node. */
    void printAllNodesInfo(String oracleHomePath, IIPMReadServices readServices) throws RuntimeException;
}
