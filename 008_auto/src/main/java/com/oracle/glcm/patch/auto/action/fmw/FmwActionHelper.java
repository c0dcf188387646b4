/*
 * Carries two pieces of session state, the credential wallet and the FMW environment-model
 * topology, from a preparing host to an executing host, using PatchActionExecutorContainer
 * parameters as the only shared channel. The prepare methods copy the wallet file to the remote
 * temp area and store its remote path, the value holder and the topology JSON string under fixed
 * keys. The setup methods read those keys back, install a fresh CredentialManager on the session
 * and rebuild the environment model from a temporary JSON file. Topology setup needs the
 * CredentialManager that wallet setup returns, so wallet setup comes first.
 */
package com.oracle.glcm.patch.auto.action.fmw;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.TempFileHandler;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.credential.ValueHolder;
import com.oracle.glcm.patch.auto.product.FmwProductSupport;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.FileWriter;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

class FmwActionHelper {
   private static final Logger _logger = Logger.getLogger(FmwActionHelper.class.getName());

   // key to the action parameter containing ValueHolder instance
   private final static String VALUE_HOLDER_KEY = "value.holder";

   // The key identifying the topology for the environment model
   private final static String TOPOLOGY_KEY = "environment.model.topology";

   /**
    * Names used for the remote wallet directory and the local temporary topology file.
    */
   private final static String WALLET_PREFIX = "wallet-";
   private final static String TOPOLOGY_PREFIX = "topology";
   private final static String TOPOLOGY_EXTENSION = ".json";

   /**
    * Does nothing when the session has no wallet, so no "wallet" or value-holder parameter is
    * stored in that case.
    */
   static void prepareWalletForRemoteExecution(PatchSession patchSession, RemoteConnectionHandler handler, PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
      File wallet = patchSession.getCredentialManager().getWalletLocation();

      if (wallet != null) {
         // The random suffix is between 0 and 399, so a temp location of /tmp gives a directory
         // such as /tmp/wallet-123.
         String remoteWalletDir = container.getTempLocation() + "/" + WALLET_PREFIX + new SecureRandom().nextInt(400);
         String remoteWalletLocation = remoteWalletDir + "/" + wallet.getName();

         // The parameter is set before the existence check, so it points at the computed path even
         // when the push below is skipped.
         container.addPatchActionParameter("wallet", remoteWalletLocation);

         // When the directory already exists, nothing is copied and whatever is already there is
         // used as the wallet.
         if (! handler.exists(remoteWalletDir)) {
            if (_logger.isLoggable(Level.FINER)) {
               _logger.finer("Pushing local wallet " + wallet + " to location " + remoteWalletLocation + " on remote host " + handler.getHost());
            }

            handler.mkdir(remoteWalletDir);

            handler.put(remoteWalletLocation, wallet);
            // The directory is registered both with the handler and with the container, so both
            // can remove it afterwards.
            handler.deleteOnClose(remoteWalletDir);
            container.addCleanupPath(remoteWalletDir);
         }

         try {
            // The value holder travels next to the wallet path; the setup side reads it with the
            // same VALUE_HOLDER_KEY.
            container.addPatchActionParameter(VALUE_HOLDER_KEY, patchSession.getCredentialManager().getValueHolder());
         } catch (OPatchAutoException e) {
            throw new PatchActionException(e);
         }
      }
   }

   /**
    * Stores no parameter when the platform has no environment model, and the setup side then skips
    * rebuilding it.
    */
   static void prepareTopologyRemoteActionExecution(PatchSession patchSession, PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
      FmwProductSupport productSupport = (FmwProductSupport) patchSession.getProductSupportManager().getProductSupportForProductType("fmw");
      if (productSupport.getFmwPlatformWrapper().hasEnvironmentModel()) {
         container.addPatchActionParameter(TOPOLOGY_KEY, productSupport.getFmwPlatformWrapper().getTopologyString());
      }
   }

   /**
    * Always installs a new CredentialManager on the session; when the "wallet" parameter is null,
    * empty or blank it stays without a wallet.
    */
   static CredentialManager setupWalletRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container) throws PatchActionException {
      CredentialManager credentialManager = new CredentialManager();

      String wallet = (String) container.getPatchActionParameterValue("wallet");

      if (! StringUtil.isNullOrEmpty(wallet, true)) {
         try {
            ValueHolder valueHolder = (ValueHolder) container.getPatchActionParameterValue(VALUE_HOLDER_KEY);

            // A missing value holder passes null as the wallet's value.
            credentialManager.setWallet(new File(wallet), valueHolder != null ? valueHolder.getValue() : null);
         } catch (OPatchAutoException e) {
            throw new PatchActionException("71002", e);
         }
      }

      patchSession.setCredentialManager(credentialManager);

      return credentialManager;
   }

   static void setupTopologyRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container, CredentialManager credentialManager) throws PatchActionException {
      String topology = (String) container.getPatchActionParameterValue(TOPOLOGY_KEY);
      if (topology != null) {
         FmwProductSupport productSupport = (FmwProductSupport) patchSession.getProductSupportManager().getProductSupportForProductType("fmw");

         try {
            // The topology string is written to a temporary .json file because the model is built
            // from a file; the file is deleted after a successful build.
            File tempFile = TempFileHandler.getTempFile(TOPOLOGY_PREFIX, TOPOLOGY_EXTENSION);
            FileWriter fw = new FileWriter(tempFile);
            fw.write(topology);
            fw.close();
            productSupport.getFmwPlatformWrapper().buildEnvironmentModelFromFile(tempFile, credentialManager);
            tempFile.delete();
         } catch (Exception e) {
            throw new PatchActionException("71003", e);
         }
      }
   }

   /**
    * Wraps discovery failures in a PatchActionException so callers handle one exception type.
    */
   static void buildEnvironmentModelFromDiscovery(FmwProductSupport fmwProductSupport, PatchSession patchSession, PatchTarget patchTarget) throws PatchActionException {
      try {
         fmwProductSupport.getFmwPlatformWrapper().buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
      } catch (OPatchAutoException e) {
         throw new PatchActionException("71001", e);
      }
   }
}
