package oracle.opatch;

import oracle.opatch.ipm.IIPMReadServices;

/**
 * Cluster (RAC) services of a home. Implemented by oracle.opatch.RacImpl in
 * opatch-external.jar, loaded through OPatchExternalFactory.getRac.
 */
public interface Rac
{
    /** Why a node list was taken as it was. */
    enum RacDiagCode
    {
        NODE_LIST_DETECTED_PATCH_LOCAL
    }

    /**
     * The kind of cluster the home belongs to, with the nodes found for it. The implementation
     * fills in the nodes with describe() before handing the type out.
     */
    enum RacType
    {
        /**
         * Each constant is one shared instance, so describe() replaces the nodes, detail and
         * prompt seen by every holder of that constant.
         */
        NO_RAC, SINGLE_NODE, MULTIPLE_NODE;

        /**
         * The fields start empty, so the getters return "" or an empty array before describe() is
         * called. Only getRacDiagCode() can return null.
         */
        private String localNode = "";
        private String[] remoteNodes = new String[0];
        private String detail = "";
        private String crsDownPrompt = "";
        private RacDiagCode racDiagCode = null;

        public RacType describe(String localNode, String[] remoteNodes, String detail,
                                String crsDownPrompt, RacDiagCode racDiagCode)
        {
            this.localNode = (localNode == null) ? "" : localNode;
            // The array is stored as passed, not copied, so later changes by the caller show
            // through getRemoteNodes().
            this.remoteNodes = (remoteNodes == null) ? new String[0] : remoteNodes;
            this.detail = (detail == null) ? "" : detail;
            this.crsDownPrompt = (crsDownPrompt == null) ? "" : crsDownPrompt;
            // Left null when no diagnosis is given; a null argument is not replaced.
            this.racDiagCode = racDiagCode;
            // Returning the constant lets the implementation describe it and hand it out in one
            // expression.
            return this;
        }

        public String getLocalNode()
        {
            return localNode;
        }

        public String[] getRemoteNodes()
        {
            return remoteNodes;
        }

        public String getDetail()
        {
            return detail;
        }

        /** What to tell the user when the cluster stack must be down; "" when nothing. */
        public String getCrsDownPrompt()
        {
            return crsDownPrompt;
        }

        public RacDiagCode getRacDiagCode()
        {
            return racDiagCode;
        }
    }

    RacType getInstance(IIPMReadServices readServices);

    /** As getInstance(readServices); verbose also reports how the nodes were found. */
    RacType getInstance(IIPMReadServices readServices, boolean verbose);

    void srvmRunRemoteCommand(String nodeName, String command);

    /** A description of the cluster of the home, for the log. */
    String toString(IIPMReadServices readServices);

    /** Whether patched files are to be copied to the other nodes (no shared home). */
    boolean shouldPropagate(RacType racType);

    /** Whether commands (relink, scripts) are to be run on the other nodes. */
    boolean shouldRemoteRun(RacType racType);

    /** Copies a file of the local home to the same path on a node. */
    void srvmPropagateFile(String nodeName, String filePath);

    /** Removes a file or folder from a node. */
    void srvmRemoveFile(String nodeName, String filePath);
}
