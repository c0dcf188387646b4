/*
 * Hands out one shared instance that builds Version and Artifact values and reads a properties XML
 * file into a Module of artifact names to versions. getDependencyFileHandler returns that same
 * instance, so file reading goes through it too.
 */
package com.oracle.cie.dependency.mgmt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Makes artifacts and versions, and reads dependency files (properties files of the XML form:
 * artifact name = version).
 */
public class DependencyManagementFactory
{
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final DependencyManagementFactory INSTANCE = new DependencyManagementFactory();

    private DependencyManagementFactory()
    {
    }

    public static DependencyManagementFactory getInstance()
    {
        return INSTANCE;
    }

    public Version getVersion(String version)
    {
        return new Version(version);
    }

    public Artifact getArtifact(String groupId, String name, Version version, String type)
    {
        return new Artifact(groupId, name, version, type, null);
    }

    public Artifact getArtifact(String groupId, String name, String version, String type)
    {
        return getArtifact(groupId, name, new Version(version), type);
    }

    /**
     * An artifact with a classifier (the first one given, if any).
     */
    public Artifact getArtifact(String groupId, String name, String version, String type, String[] classifiers)
    {
        // Classifiers after the first are dropped; a null or empty array gives an artifact without
        // a classifier.
        return new Artifact(groupId, name, new Version(version), type,
                            classifiers == null || classifiers.length == 0 ? null : classifiers[0]);
    }

    public DependencyManagementFactory getDependencyFileHandler()
    {
        return this;
    }

    public Module readDependenciesFile(File file) throws DependencyManagementException
    {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath()))
        {
            // loadFromXML takes the properties XML form, and a malformed file raises an
            // IOException subclass, which is caught below.
            p.loadFromXML(in);
        }
        catch (IOException e)
        {
            // Read and parse failures both reach the caller as this one checked exception, with
            // the cause kept.
            throw new DependencyManagementException("Unable to read the dependencies " + file, e);
        }
        Map<String, String> versions = new LinkedHashMap<String, String>();
        // The order follows the set that stringPropertyNames returns, which Properties does not
        // tie to the file; the LinkedHashMap then keeps that order.
        for (String name : p.stringPropertyNames())
        {
            versions.put(name, p.getProperty(name));
        }
        return new Module(versions);
    }
}
