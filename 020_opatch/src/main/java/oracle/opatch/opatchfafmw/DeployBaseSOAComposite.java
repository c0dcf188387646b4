/*
 * Deploys one SOA composite jar: it checks that the jar path exists, copies the jar into a
 * temporary directory, disables EDN event delivery, deploys the copy through the domain's SOA
 * composite manager, and re-enables EDN delivery in a finally block. Each stage records a step on
 * the context builder with a description and success flag, plus an error message and exception on
 * failure, so the patch report shows how far the deployment got. In report mode the path check and
 * copy still run, but the manager's disable, deploy and enable calls are skipped and their steps
 * are labelled "[Skip]". Failures surface as RuntimeExceptions that carry the original stack
 * trace.
 */
package oracle.opatch.opatchfafmw;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchfafmw.rb.RB;
import oracle.opatch.opatchsdk.OPatchFAStep;
import oracle.opatch.wrappers.WrapperFactory;

final class DeployBaseSOAComposite implements Operation {

    @Override
    public void run(FMWContext c) {
        SOACompositeManager scm = null;
        OPatchStepAdapter prereqAdapter = null;
        // Read once, so every stage, including the finally block, agrees on whether real manager
        // calls are made.
        boolean report = OPatchEnv.isReport();

        // The manager is fetched before the null check below, so the domain is consulted even when
        // there is no composite to deploy.
        scm = c.getDomain().getSOACompositeManager();

        SOAComposite composite = c.getSOAComposite();
        // This return happens before the try, so no steps are recorded and the finally block that
        // re-enables EDN does not run.
        if (composite == null) {
            return;
        }

        String name = composite.getName();
        String revision = composite.getRevision();
        String path = composite.getPath();
        // Used only in log and error text; for example, name "OrderFlow" and revision "1.0" give
        // "default/OrderFlow!1.0".
        String newCompositeDN = "default/" + name + "!" + revision;
        String errorMsg = "";
        boolean enableEDN = false;
        try {

            /*
                Check if jar exists somewhere where OPatch can access it
             */
            if (!Util.existFile(path)) {
                // The failed CHECK_PATH_EXISTS step is recorded before throwing; the outer catch
                // then rewraps the exception, and the finally block still attempts to enable EDN
                // even though it was never disabled.
                errorMsg = Logger.getString(RB.Entry.SOA_COMPOSITE_NOT_EXIST, path, name);
                RuntimeException re = new RuntimeException(errorMsg);

                OPatchStepAdapter existFileStep = new OPatchStepAdapter(OPatchFAStep.CHECK_PATH_EXISTS);
                existFileStep.setStepDescription("Check SOA Composite exists");
                existFileStep.setErrorMessage(errorMsg);
                existFileStep.setExceptionObject(re);
                existFileStep.setSuccess(false);
                c.getContextBuilder().addExecutionStep(existFileStep);

                Logger.loge(errorMsg);
                throw re;
            }
            Logger.logi("Path where the jar is taken is -> " + path);

            //let's copy the jar to a temporary location to do  deployment

            String tempLocation = Util.getTempLocation(c.getTempLocation(), name);
            // The deploy copy keeps the source file name: a path ending in "comp.jar" yields
            // tempLocation plus the platform separator plus "comp.jar".
            String jarName = WrapperFactory.getNioServiceWrapper().getPath(path).getFileName().toString();
            String deployJar = new StringBuilder(tempLocation)
                    .append(System.getProperty("file.separator"))
                    .append(jarName)
                    .toString();

            //this removes any previous copy of the jar in the temporary location.
            Util.deleteFile(deployJar);

            // The manager deploys this temporary copy, never the original path, so a copy failure
            // stops the run before EDN is touched.
            boolean res = Util.copyFile(path, deployJar);

            if (!res) {
                errorMsg = "OPatch was not able to copy composite jar to the temporary location";
                Logger.loge(errorMsg);
                RuntimeException re = new RuntimeException(errorMsg);
                OPatchStepAdapter copyFileStep = new OPatchStepAdapter(OPatchFAStep.COPY_JAR_TO_TEMP_LOCATION);
                copyFileStep.setStepDescription("Copy composite Jar to temporary location");
                copyFileStep.setSuccess(false);
                copyFileStep.setErrorMessage(errorMsg);
                copyFileStep.setExceptionObject(re);

                c.getContextBuilder().addExecutionStep(copyFileStep);

                throw re;
            }

            // Server Connect prompt step
            if (report) {
                // Recorded only in report mode, as a successful placeholder showing the WLST
                // connection that the later commands rely on.
                OPatchSOAStep connectPromptStep = new OPatchSOAStep(OPatchFAStep.SOA_WLST_SERVER_CONNECT);
                connectPromptStep.setStepDescription("[Connects WLST to a WebLogic Server instance as online model, this step is need by following WLST commands but not done here]");
                connectPromptStep.setSuccess(true);
                c.getContextBuilder().addExecutionStep(connectPromptStep);
            }
            //2 -> disable EDN
            Logger.logi("[SOA COMPOSITE] Disable EDN Events Delivery");

            OPatchSOAStep disableEdnEventsStep = new OPatchSOAStep(OPatchFAStep.SOA_DISABLE_EDN_EVENTS);
            disableEdnEventsStep.setStepDescription("Disable EDN Events Delivery");

            // The inner try records the disable step with its own outcome before the error
            // propagates to the outer catch.
            try {
                if (!report) {
                    scm.disableEDNEvents();
                    enableEDN = true;
                } else {
                    disableEdnEventsStep.setStepDescription("[Skip] Disable EDN Events Delivery");
                }
                disableEdnEventsStep.setSuccess(true);
                c.getContextBuilder().addExecutionStep(disableEdnEventsStep);
            } catch (Throwable t) {
                errorMsg = "Error in Disable EDN Events Delivery.";
                // Class-loading failures get a classpath hint appended; the deploy and enable
                // handlers follow the same pattern.
                if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                    errorMsg
                            = errorMsg + " "
                            + "Class \"" + t.getMessage() + "\" is not found. Please check if runtime classpaths are properly set.";
                }
                disableEdnEventsStep.setSuccess(false);
                disableEdnEventsStep.setErrorMessage(errorMsg);

                // Only the message and stack trace of the original throwable are kept; it is not
                // attached as the cause.
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());

                disableEdnEventsStep.setExceptionObject(re);
                c.getContextBuilder().addExecutionStep(disableEdnEventsStep);

                Logger.loge(errorMsg);
                Logger.loge(re);

                // For the disable EDN failure case, enableEDNEvents() should 
                // be run in the finally block just to enable the EDN in case
                // it is partially disabled. 
                enableEDN = true;

                throw re;
            }

            //3 -> Deploy base composites
            Logger.logi("[SOA COMPOSITE] Deploying Base SOA Composite ["
                    + newCompositeDN
                    + "]");

            OPatchSOAStep deployStep = new OPatchSOAStep(OPatchFAStep.SOA_DEPLOY_COMPOSITE);
            deployStep.setStepDescription("Deploy Composite");
            deployStep.setSarFile(deployJar);
            try {
                if (!report) {
                    // A false return is turned into an Exception so that it reaches the generic
                    // Throwable handler below, which records the deploy step as failed.
                    res = scm.deployComposite(deployJar, null);
                    if (!res) {
                        errorMsg = "OPatch was not able to deploy the composite ["
                                + newCompositeDN
                                + "]";
                        throw new Exception(errorMsg);
                    }
                }

                // Outside report mode, a successful timeout-check step is recorded ahead of the
                // deploy step, showing that the deploy call returned without timing out.
                deployStep.setSuccess(true);
                if (!report) {
                    OPatchStepAdapter timeoutStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_SERVER_REQUEST_RESPONSE);
                    timeoutStep.setStepDescription("Check for timeout related issues in SOA deployment requests");
                    timeoutStep.setSuccess(true);
                    c.getContextBuilder().addExecutionStep(timeoutStep);
                } else { 
                    deployStep.setStepDescription("[Skip] Deploy Composite");
                }
                c.getContextBuilder().addExecutionStep(deployStep);

            } catch (SOATimeoutException t) {
                errorMsg = "Timeout occurred when deploying SOA composite ["
                        + newCompositeDN + "]. No SOA artifact recovery will be initiated.";
                OPatchStepAdapter deployTimeOutStep
                        = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_SERVER_REQUEST_RESPONSE);
                deployTimeOutStep.setStepDescription("Check for timeout related issues in SOA deployment requests");
                deployTimeOutStep.setSuccess(false);

                RuntimeException re = new RuntimeException(t);
                deployTimeOutStep.setExceptionObject(re);

                c.getContextBuilder().addExecutionStep(deployTimeOutStep);

                Logger.loge(errorMsg);
                Logger.loge(re);

                // For the timeout case, EDN still gets enabled in the finally block
                enableEDN = true;

                throw re;
            } catch (Throwable t) {
                // Also reached when deployComposite returns false, through the Exception thrown
                // above.
                errorMsg = "Error in deploying SOA composite [" + newCompositeDN + "].";
                if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                    errorMsg
                            = errorMsg + " "
                            + "Class \"" + t.getMessage() + "\" is not found. Please check if runtime classpaths are properly set.";
                }
                deployStep.setErrorMessage(errorMsg);
                deployStep.setSuccess(false);
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());

                deployStep.setExceptionObject(re);

                c.getContextBuilder().addExecutionStep(deployStep);

                Logger.loge(errorMsg);
                Logger.loge(re);

                // For the deployStep throwable case, we might partially deploy SOA artifact, 
                // so EDN still gets enabled in the finally block
                enableEDN = true;

                throw re;
            }

        } catch (Throwable t) {
            /*
            Rethrow as a RuntimeException keeping the original stack trace
             */
            RuntimeException re = new RuntimeException(t.getMessage());
            // Every failure passes through here, including ones already wrapped above, so callers
            // receive one more RuntimeException with the same message and copied stack trace.
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally {
            //4. ENABLE EDN
            OPatchSOAStep enableEdnStep = new OPatchSOAStep(OPatchFAStep.SOA_ENABLE_EDN_EVENTS);
            enableEdnStep.setStepDescription("Enable EDN Events Delivery");
            // Runs after success and after any failure inside the try, so the manager's
            // enableEDNEvents is called whenever report mode is off and the early return was not
            // taken.
            try {
                Logger.logi("[SOA COMPOSITE] Enable EDN Events Delivery");
                if (!report) {
                    scm.enableEDNEvents();
                } else {
                    enableEdnStep.setStepDescription("[Skip] Enable EDN Events Delivery");
                }
                enableEdnStep.setSuccess(true);
                // Reached only when the enable call returns normally or is skipped in report mode.
                enableEDN = false;
                c.getContextBuilder().addExecutionStep(enableEdnStep);
            } catch (Throwable t) {
                errorMsg = "Error in Enable EDN Events Delivery API.";
                if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                    errorMsg
                            = errorMsg + " "
                            + "Class \"" + t.getMessage() + "\" is not found. Please check if runtime classpaths are properly set.";
                }

                enableEdnStep.setSuccess(false);
                enableEdnStep.setErrorMessage(errorMsg);

                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());

                enableEdnStep.setExceptionObject(re);

                // Unlike every other failure here, this step goes to the recovery steps rather
                // than the execution steps.
                c.getContextBuilder().addRecoveryStep(enableEdnStep);

                enableEDN = false;
                Logger.loge(errorMsg);
                Logger.loge(re);

                // Throwing from finally replaces any exception still propagating from the try, so
                // callers see only the enable failure; an earlier failure remains visible only
                // through the step it recorded.
                throw re;
            }
        }
    }
}
