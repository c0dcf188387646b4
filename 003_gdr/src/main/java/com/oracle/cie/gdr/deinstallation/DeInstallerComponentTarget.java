package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.services.ServiceHolder;

/**
 * The files of one file map of an installed component under one root directory of its home, to
 * be removed by a deinstallation; the de-install information tells which of them other items
 * still use.
 */
public class DeInstallerComponentTarget extends ComponentTarget
{
    private final DeInstallInfo _deInstallInfo;

    public DeInstallerComponentTarget(Component component, FileMap fileMap, ServiceHolder serviceHolder,
                                      Mapping componentRootDir, DeInstallInfo deInstallInfo)
    {
        super(component, fileMap, serviceHolder, componentRootDir);
        _deInstallInfo = deInstallInfo;
    }

    public DeInstallInfo getDeInstallInfo()
    {
        return _deInstallInfo;
    }
}
