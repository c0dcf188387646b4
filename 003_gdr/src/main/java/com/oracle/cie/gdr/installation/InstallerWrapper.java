package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Map;

/**
 * What library and POM processing read from the operation that runs them: the library targets of
 * its feature sets.
 */
public interface InstallerWrapper
{
    /**
     * Keyed by feature set. The checked exceptions are those of reading the library data.
     */
    Map<FeatureSet, LibraryTargetHolder> getLibraryTargets()
        throws GdrException, DataHandlerException, DependencyException, IOException;
}
