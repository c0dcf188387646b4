package com.oracle.cie.gdr.packaging;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.services.ServiceHolder;

/**
 * The files of one file map of a component, gathered for packaging under one root directory (or,
 * without a directory map, none). The file map may come from the base component or from one of
 * its extensions (component); the target belongs to the base component either way.
 */
public class PackagerComponentTarget extends ComponentTarget
{
    public PackagerComponentTarget(Component baseComponent, Component component, FileMap fileMap,
                                   ServiceHolder serviceHolder, Mode mode)
    {
        // No directory map: the target has no root directory.
        this(baseComponent, component, fileMap, serviceHolder, null, mode);
    }

    public PackagerComponentTarget(Component baseComponent, Component component, FileMap fileMap,
                                   ServiceHolder serviceHolder, Mapping componentRootDir, Mode mode)
    {
        // Built on the base component, so the target belongs to it whichever component the file
        // map came from.
        super(baseComponent, fileMap, serviceHolder, componentRootDir);
    }
}
