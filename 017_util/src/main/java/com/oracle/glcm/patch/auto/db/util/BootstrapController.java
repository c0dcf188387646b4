/*
 * Prepares bootstrapping for a patching run on this host and then runs the applicable bootstrap
 * plugins. It creates the patchwork through BootstrapUtil, publishes the patchwork path as a
 * system property and calls BootstrapHelper with the custom config dir. It then runs each plugin
 * chosen from the params flags, in order, and collects their results.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BootstrapController {

    private static final java.util.logging.Logger _logger = java.util.logging.Logger.getLogger(BootstrapController.class.getName());

    public List<BootstrapResult> executeBootstrapping(BootstrapParams bootstrapParams) throws OPatchAutoException {
        _logger.info("The bootstrap params are: " + bootstrapParams);
        List<BootstrapResult> bootstrapResults = new ArrayList<BootstrapResult>();
        String currentUser = System.getProperty("user.name");
        // The parts are concatenated directly, so any path separators between the custom config
        // dir, the constant and the "bootstrap_" prefix must come from those values themselves.
        String bootStrapPath = bootstrapParams.getCustomConfigDir() + DBCommonPatchingConstants.CONFIG_DBTMP_DIR + "bootstrap_" + DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
        String patchWorkPath = bootStrapPath + File.separator + "patchwork";
        BootstrapUtil.createPatchWork(bootstrapParams.getBaseLocation(),
                bootstrapParams.getCustomConfigDir(), currentUser, bootstrapParams.getCredential());
        // This property is set before any plugin runs.
        System.setProperty(BootstrapConstants.OPATCHAUTO_PATCHWORK_PATH.getValue(),
                patchWorkPath);

        // now set patchwork property
        BootstrapHelper.setPatchworkProperty(bootstrapParams.getCustomConfigDir());
        List<BootstrapPlugin> pluginList = getPluginList(bootstrapParams);
        BootstrapResult result = null;
        // An exception from any plugin leaves the method, and results gathered up to that point
        // are not returned.
        for (BootstrapPlugin plugin : pluginList) {
            result = plugin.execute(bootstrapParams);
            bootstrapResults.add(result);
        }
        return bootstrapResults;
    }

    /**
     * Out-of-place patching drops the Perl plugin, and binary or shard SIDB patching drops the
     * SRVM plugin. For example, out-of-place plus binary patching gives an empty list, so no
     * plugin runs.
     */
    private List<BootstrapPlugin> getPluginList(BootstrapParams params) {
        List<BootstrapPlugin> pluginList = new ArrayList<BootstrapPlugin>();
        if (!params.isOOPPatching()) {
            BootstrapPlugin perlBootstrapPlugin = new PerlBootstrapPlugin();
            pluginList.add(perlBootstrapPlugin);
        }
        if (!params.isBinaryPatching() && !params.isShardSidbPatching()) {
            BootstrapPlugin srvmBootstrapPlugin = new SRVMBootstrapPlugin();
            pluginList.add(srvmBootstrapPlugin);
        }
        return pluginList;
    }
}
