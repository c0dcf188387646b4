/*
 * At each level (feature set, component, component target) the runner asks the installer whether
 * to go on, and it calls the matching complete method whether or not the start call agreed. Only
 * layDown touches the disk. The installer makes the decisions and keeps the records, and for each
 * component it receives a map of the destinations that already existed before they were written.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;

/**
 * Runs the steps of a started installation (see CommonInstaller) for every selected feature set,
 * dependencies first: the files of each component target that must be installed are laid down in
 * the home, from the component archive (a jar, or a folder) to the destination under the home.
 */
final class InstallationRunner
{
    private InstallationRunner()
    {
    }

    /**
     * Feature sets are visited in the order that getSortedByReverseDependencyOrder returns. A
     * GdrException from any step ends the loop, and feature sets already completed are not undone
     * here.
     */
    static void run(CommonInstaller installer) throws GdrException
    {
        Path home = installer.getHome().getHomePath();
        for (FeatureSet feature : FeatureSetHelper.getInstance().getSortedByReverseDependencyOrder(installer.getSelectedFeatures()))
        {
            if (installer.startFeatureInstall(feature))
            {
                for (Component component : installer.getComponents(feature))
                {
                    // A new map for each component, so the counts passed to
                    // completeComponentInstall cover only that component's targets; the map stays
                    // empty when the component is refused.
                    Map<String, Integer> overwritten = new HashMap<String, Integer>();
                    if (installer.startComponentInstall(component))
                    {
                        for (ComponentTarget target : component.getComponentTargets())
                        {
                            if (installer.startComponentTargetInstall(target))
                            {
                                layDown(target, home, overwritten);
                            }
                            // Called for every target of a started component, laid down or not.
                            installer.completeComponentTargetInstall(target);
                        }
                    }
                    installer.completeComponentInstall(component, overwritten);
                }
            }
            installer.completeFeatureInstall(feature);
            // Runs after completeFeatureInstall, also for a feature set whose start was refused.
            installer.processPostFeatureOperation(feature);
        }
    }

    /**
     * Copies the files of the target; a file that was already there is counted in overwritten,
     * under its destination.
     */
    private static void layDown(ComponentTarget target, Path home, Map<String, Integer> overwritten) throws GdrException
    {
        Path source = target.getSourceFilePath();
        JarHelper jar = null;
        try
        {
            // Any source that is not a directory is opened as a jar; a directory source is copied
            // with plain file copies.
            if (!Files.isDirectory(source))
            {
                jar = new JarHelper(source);
            }
            for (FileTarget fileTarget : target.getFileTargets())
            {
                Path dest = home.resolve(fileTarget.getDest());
                if (fileTarget.isDirectory())
                {
                    // Directory targets are only created and are never counted as overwritten.
                    Files.createDirectories(dest);
                    continue;
                }
                if (Files.exists(dest))
                {
                    // The check runs before the write, so files written earlier in the same
                    // component count too. For example, two targets with the same destination give
                    // 1 on the second target (the first wrote the file), and a file already in the
                    // home gives 1 on the first target and 2 on the second.
                    overwritten.merge(fileTarget.getDest(), 1, Integer::sum);
                }
                // Files.copy fails when the parent directory is missing, so the parent is created
                // for every file.
                Files.createDirectories(dest.getParent());
                if (jar == null)
                {
                    // REPLACE_EXISTING lets the copy go over a file that was counted above.
                    Files.copy(source.resolve(fileTarget.getSource()), dest, StandardCopyOption.REPLACE_EXISTING);
                }
                else
                {
                    JarEntry entry = jar.getJarEntry(fileTarget.getSource());
                    if (entry == null)
                    {
                        // Files already written for this target stay in place when an entry is
                        // missing.
                        throw new GdrException("The archive " + source + " has no entry " + fileTarget.getSource());
                    }
                    jar.extract(entry, dest.toFile());
                }
            }
        }
        catch (IOException e)
        {
            // Only IOExceptions are wrapped here; the GdrException for a missing entry passes
            // through as it is.
            throw new GdrException("Unable to install the files of " + target + " from " + source, e);
        }
        finally
        {
            // Runs on success and on failure, so the opened jar is always closed.
            if (jar != null)
            {
                jar.close();
            }
        }
    }
}
