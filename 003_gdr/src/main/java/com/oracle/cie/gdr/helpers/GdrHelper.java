package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandler;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleHolder;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.services.FileLocatorService;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and names the metadata documents of one kind (T, the class of their root element), kept
 * in the folder getPath() of a metadata home as name_version.xml.
 */
public abstract class GdrHelper<T>
{
    private final Class<T> _rootClass;
    private final ClassLoader _classLoader;

    /**
     * classLoader is null for the shared helper each subclass's getInstance() makes.
     */
    protected GdrHelper(Class<T> rootClass, ClassLoader classLoader)
    {
        _rootClass = rootClass;
        _classLoader = classLoader;
    }

    public abstract String getNamespace();

    public abstract String getRootElement();

    /**
     * The folder of these documents in a metadata home.
     */
    public abstract String getPath();

    /**
     * The base name of the resource bundles of these documents: the name of their folder.
     */
    public String getDefaultResourceBundleBaseName()
    {
        return getPath();
    }

    public ClassLoader getClassLoader()
    {
        return _classLoader;
    }

    public String getFormattedNameVersion(String name, String version)
    {
        // For ("core", "1.0") this is "core_1.0"; every file name of these documents starts from
        // it.
        return name + "_" + version;
    }

    /**
     * The resource jar of the item, relative to the folder of the documents.
     */
    public String getResourceLocation(String name, String version)
    {
        // With the same values this is "resources/core_1.0.jar".
        return "resources/" + getFormattedNameVersion(name, version) + ".jar";
    }

    public FileLocatorService getFileLocatorService(Path root)
    {
        return new FileLocatorService(root);
    }

    public T getRootWrapper(File file) throws DataHandlerException
    {
        return getRootWrapper(file.toPath());
    }

    public T getRootWrapper(Path file) throws DataHandlerException
    {
        // The stream is closed here. A missing file surfaces as an IOException and so as a
        // DataHandlerException.
        try (InputStream in = Files.newInputStream(file))
        {
            return getRootWrapper(in);
        }
        catch (IOException e)
        {
            throw new DataHandlerException("Unable to read " + file, e);
        }
    }

    /**
     * The document read from in; a root element of another kind is an error.
     */
    public T getRootWrapper(InputStream in) throws DataHandlerException
    {
        // The stream is left open; closing it is the caller's job.
        return DataHandler.read(_rootClass, in);
    }

    /**
     * A new, empty document of this kind.
     */
    public T getRootWrapper()
    {
        try
        {
            java.lang.reflect.Constructor<T> c = _rootClass.getDeclaredConstructor();
            // Lets root classes whose no-argument constructor is not public be made. A class
            // without such a constructor fails with an unchecked IllegalStateException.
            c.setAccessible(true);
            return c.newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the document (or the document a DataHandler holds) to file, making its folder.
     */
    public void save(Object root, Path file) throws DataHandlerException
    {
        DataHandler handler = root instanceof DataHandler ? (DataHandler) root : new DataHandler(root);
        try
        {
            // A bare relative file name has no parent and is written in the working directory.
            if (file.getParent() != null)
            {
                Files.createDirectories(file.getParent());
            }
            // An existing file is truncated and overwritten.
            try (OutputStream out = Files.newOutputStream(file))
            {
                handler.write(out);
            }
        }
        catch (IOException e)
        {
            throw new DataHandlerException("Unable to write " + file, e);
        }
    }

    /**
     * The document of the XML text.
     */
    public T getRootWrapper(String xml) throws DataHandlerException
    {
        // The text reaches the reader as UTF-8 bytes.
        return getRootWrapper(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The document of a JSON file (the same names as in XML).
     */
    public T getRootWrapperFromJson(File file) throws DataHandlerException
    {
        try
        {
            // The JAXB module makes JSON names follow the XML bindings. Unknown JSON fields are
            // ignored rather than failing the read. A new mapper is built on each call.
            ObjectMapper mapper = new ObjectMapper().registerModule(new JaxbAnnotationModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(file, _rootClass);
        }
        catch (IOException e)
        {
            throw new DataHandlerException("Unable to read " + file, e);
        }
    }

    /**
     * A handler for a new element of the document kind.
     */
    public DataHandler create(String namespace, String element)
    {
        return new DataHandler(element);
    }

    /**
     * The resource jar of the item in the metadata root (resources/name_version.jar in this kind's
     * folder).
     */
    public Path getResourceBundleFilePath(String name, String version, Path metaDataRoot)
    {
        return metaDataRoot.resolve(getPath()).resolve(getResourceLocation(name, version));
    }

    /**
     * Gives the item the resource jar of the metadata home (resources/name_version.jar in this
     * kind's folder), when there is one.
     */
    public void setResourcesBundleInfo(ResourceBundleHolder item, MetaDataHome metaDataHome)
    {
        setResourcesBundleInfo(item, metaDataHome.getGdrMetaDataHomePath());
    }

    public void setResourcesBundleInfo(ResourceBundleHolder item, Path metaDataRoot)
    {
        Path jar = getResourceBundleFilePath(item.getName(), item.getVersion(), metaDataRoot);
        // Without a jar the item keeps whatever resource bundle info it had.
        if (Files.isRegularFile(jar))
        {
            setResourcesBundleInfoJarFile(item, jar);
        }
    }

    /**
     * Gives the item the resource jar of a repository artifact.
     */
    public void setResourcesBundleInfo(ResourceBundleHolder item, MetaDataHome metaDataHome, Artifact artifact)
    {
        // The artifact's location is used whether or not a file exists there.
        Path jar = metaDataHome.getRepositoryService().getArtifactLocation(artifact).toPath();
        item.setResourceBundleInfo(new ResourceBundleInfo(jar, item.getName(), item.getVersion(), artifact));
    }

    public void setResourcesBundleInfoJarFile(ResourceBundleHolder item, Path jar)
    {
        item.setResourceBundleInfo(new ResourceBundleInfo(jar, item.getName(), item.getVersion()));
    }
}
