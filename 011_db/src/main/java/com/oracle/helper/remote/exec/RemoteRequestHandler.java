package com.oracle.helper.remote.exec;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.glcm.patch.auto.topology.HostImpl;
import com.oracle.helper.remote.exec.model.FileOPeration;
import com.oracle.helper.remote.exec.model.OPeration;
import com.oracle.helper.remote.exec.model.Request;
import com.oracle.helper.remote.exec.model.Response;
import com.oracle.helper.remote.exec.model.TransferOPeration;

import oracle.dbsysmodel.driver.sdk.util.FileUtility;

/**
 * The handler that RemoteHostExecutor.pl runs for a serialized request (-OBJECTLOC): it reaches
 * the request's host over SSH as the nodes of a cluster reach each other (user equivalence), runs
 * each operation there and writes the request, with the status of each operation, as the
 * response (-RESPONSEOBJECTLOC). A transfer operation names the remote file first and the local
 * one second: COPY fetches the remote file to the local one, TRANSFER puts the local file at the
 * remote path (making its folder); FILEEXIST checks the remote file. An operation that fails
 * is marked FAILED and the others still run. A host that cannot be reached, or a request that
 * cannot be read, ends with exit code 1 and no response.
 */
public class RemoteRequestHandler {

    private static final Logger logger = Logger.getLogger(RemoteRequestHandler.class.getName());

    public static void main(String[] args) {
        String objLoc = null;
        String responseLoc = null;
        // i + 1 keeps a flag's value in range; a flag given last with no value is ignored. Flags
        // match case-insensitively, and a repeated flag keeps its last value.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equalsIgnoreCase("-OBJECTLOC")) {
                objLoc = args[++i];
            } else if (args[i].equalsIgnoreCase("-RESPONSEOBJECTLOC")) {
                responseLoc = args[++i];
            }
        }
        try {
            Request request = (Request) FileUtility.deserializeDataObj(objLoc);
            HostImpl host = new HostImpl();
            host.setHost(request.getHost());
            // The connection type decides how the handler reaches the host; every operation shares
            // this one connection.
            host.setRemoteConnectionType("linuxclisshuserequivalence");
            RemoteConnectionHandler handler =
                RemoteConnectionManager.getRemoteConnectionManager().getRemoteConnectionHandler(host);
            for (OPeration op : request.getOperations()) {
                run(handler, op);
            }
            // Written only after every operation has run, so each status is final, NOTRUN included
            // for none.
            FileUtility.persistDataObj(responseLoc, new Response(request), true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "The request " + objLoc + " failed", e);
            // No response is written on this path; the caller sees only the exit code.
            System.exit(1);
        } finally {
            // Closes the manager's connections when main returns normally.
            RemoteConnectionManager.closeAll();
        }
    }

    private static void run(RemoteConnectionHandler handler, OPeration op) {
        try {
            // FILEEXIST reports EXISTS or NOTEXISTS, never SUCCESS.
            if (op.getType() == OPeration.OPerationType.FILEEXIST) {
                boolean exists = handler.exists(((FileOPeration) op).getFileLoc());
                op.setStatus(exists ? OPeration.Status.EXISTS : OPeration.Status.NOTEXISTS);
                return;
            }
            // Every other type is taken as a transfer; an operation of another class fails this
            // cast and is marked FAILED.
            TransferOPeration transfer = (TransferOPeration) op;
            if (op.getType() == OPeration.OPerationType.COPY) {
                handler.get(transfer.getSource(), new File(transfer.getDest()));
            } else {
                // the folder of a node's session (<home>/.opatchauto_storage/<host>) may not be there yet
                String remoteParent = new File(transfer.getSource()).getParent();
                // getParent is null for a bare file name, and there is then no folder to make.
                if (remoteParent != null && !handler.exists(remoteParent)) {
                    handler.mkdirs(remoteParent);
                }
                handler.put(transfer.getSource(), new File(transfer.getDest()));
            }
            // Reached only when the call did not throw.
            op.setStatus(OPeration.Status.SUCCESS);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Operation " + op.getType() + " failed", e);
            // The loop in main goes on with the next operation.
            op.setStatus(OPeration.Status.FAILED);
        }
    }
}
