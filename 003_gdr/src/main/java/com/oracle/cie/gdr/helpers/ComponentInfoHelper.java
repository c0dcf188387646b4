/*
 * Singleton helper that reads component-info documents of the cpi namespace into ComponentInfo
 * objects, through the generic document reading of its GdrHelper base.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cpi.ComponentInfo;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;

/**
 * Reads the component infos of repositories.
 */
public class ComponentInfoHelper extends GdrHelper<ComponentInfo>
{
    /**
     * Created lazily by the synchronized getInstance and then shared by all callers.
     */
    private static ComponentInfoHelper _instance;

    private ComponentInfoHelper()
    {
        // No class loader is passed, and no overload here accepts one, unlike the other helpers.
        super(ComponentInfo.class, null);
    }

    public static synchronized ComponentInfoHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new ComponentInfoHelper();
        }
        return _instance;
    }

    public String getNamespace()
    {
        return "http://xmlns.oracle.com/cie/gdr/cpi";
    }

    public String getRootElement()
    {
        return "component-info";
    }

    public String getPath()
    {
        return "componentinfo";
    }

    /**
     * The component info of the file (validate is not needed: the reader checks the document).
     */
    public ComponentInfo getComponentInfo(File file, boolean validate) throws GdrException
    {
        try
        {
            // The cast means a document whose root is another type fails with ClassCastException,
            // not GdrException.
            return (ComponentInfo) getRootWrapper(file);
        }
        catch (DataHandlerException e)
        {
            // Parse failures are rethrown as GdrException, keeping the message and the cause.
            throw new GdrException(e.getMessage(), e);
        }
    }
}
