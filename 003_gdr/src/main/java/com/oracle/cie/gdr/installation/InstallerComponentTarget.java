package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.services.ServiceHolder;

/**
 * The files of one file map of a component, laid down under one root directory of a home by an
 * installation.
 */
public class InstallerComponentTarget extends ComponentTarget
{
    /**
     * Adds nothing to ComponentTarget. componentRootDir is the mapping of the home root directory
     * the files go under.
     */
    public InstallerComponentTarget(Component component, FileMap fileMap, ServiceHolder serviceHolder,
                                    Mapping componentRootDir)
    {
        super(component, fileMap, serviceHolder, componentRootDir);
    }
}
