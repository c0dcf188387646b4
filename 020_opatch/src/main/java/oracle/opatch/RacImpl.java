package oracle.opatch;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Cluster services of a home, loaded by name through OPatchExternalFactory.getRac. The type comes
 * from the inventory: no cluster home (CRS) registered means NO_RAC, otherwise the home is taken
 * as a single node, as the other nodes can only be had from the cluster software (srvm).
 */
public class RacImpl implements Rac
{
    public RacType getInstance(IIPMReadServices readServices)
    {
        return getInstance(readServices, false);
    }

    public RacType getInstance(IIPMReadServices readServices, boolean verbose)
    {
        boolean crs = readServices.isCRSHomePresent();
        RacType racType = crs ? RacType.SINGLE_NODE : RacType.NO_RAC;
        String detail = crs ? "Cluster home " + readServices.findCRSHomeLocation() + " found in the inventory."
                            : "No cluster home in the inventory.";
        if (verbose)
        {
            OLogger.printlnOnLog(detail);
        }
        OPatchEnv.setRacType(racType);
        return racType.describe(readServices.getLocalNode(), new String[0], detail, "", null);
    }

    public String toString(IIPMReadServices readServices)
    {
        RacType racType = getInstance(readServices);
        return racType + ": " + racType.getDetail();
    }

    public boolean shouldPropagate(RacType racType)
    {
        return racType == RacType.MULTIPLE_NODE;
    }

    public boolean shouldRemoteRun(RacType racType)
    {
        return racType == RacType.MULTIPLE_NODE;
    }

    public void srvmRunRemoteCommand(String nodeName, String command)
    {
        throw new RuntimeException("Cannot run \"" + command + "\" on node " + nodeName + " without the cluster software.");
    }

    public void srvmPropagateFile(String nodeName, String filePath)
    {
        throw new RuntimeException("Cannot copy " + filePath + " to node " + nodeName + " without the cluster software.");
    }

    public void srvmRemoveFile(String nodeName, String filePath)
    {
        throw new RuntimeException("Cannot remove " + filePath + " from node " + nodeName + " without the cluster software.");
    }
}
