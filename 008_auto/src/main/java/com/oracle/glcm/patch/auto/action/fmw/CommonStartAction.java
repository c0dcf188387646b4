/*
 * Forwards the credential wallet and the environment-model topology from the preparing side of a
 * remote patch action to the side that runs it, for each FMW action that extends this class. The
 * two overrides form a pair: the prepare step stores parameters on the
 * PatchActionExecutorContainer, and the setup step reads those same parameters back through
 * FmwActionHelper.
 */
package com.oracle.glcm.patch.auto.action.fmw;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.action.CommonPatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;

public abstract class CommonStartAction extends CommonPatchAction {
   public CommonStartAction(Goal... goals) {
      super(goals);
   }

   /**
    * Pushes the wallet file through the connection handler and records the wallet path, value
    * holder and topology string as container parameters; the two helper calls do not depend on
    * each other.
    */
   @Override
   public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
      // wallet support
      FmwActionHelper.prepareWalletForRemoteExecution(getPatchSession(), handler, container);
      
      // topology for environmentModel support
      FmwActionHelper.prepareTopologyRemoteActionExecution(getPatchSession(), container);
   }

   /**
    * Wallet setup must run first because it returns the CredentialManager that the topology step
    * needs to rebuild the environment model.
    */
   @Override
   public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container) throws PatchActionException {
      // wallet support
      CredentialManager credentialManager = FmwActionHelper.setupWalletRemoteActionExecutionEnvironment(patchSession, container);

      // topology for environmentModel support
      FmwActionHelper.setupTopologyRemoteActionExecutionEnvironment(patchSession, container, credentialManager);
   }
}
