package com.oracle.cie.gdr.utils;

import com.oracle.cie.gdr.FileTarget;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Scripts that replace files in use when a patch is applied or removed: they are made under
 * the home's inventory/patchscripts/patchId (apply and remove, each listing the files to move
 * into place or back), and registered by listing them in inventory/patchscripts/pending, which is
 * run when the home's processes are down.
 */
public class PatchScriptHandler
{
    private final Path _home;
    private final Path _dir;

    public PatchScriptHandler(File home, String patchId)
    {
        _home = home.toPath();
        // The patch id is used as the folder name.
        _dir = _home.resolve("inventory").resolve("patchscripts").resolve(patchId);
    }

    public File getApplyScript()
    {
        return _dir.resolve("apply").toFile();
    }

    public File getRemoveScript()
    {
        return _dir.resolve("remove").toFile();
    }

    /**
     * Makes the scripts for the file targets: apply moves each patched file (dest.patch) into
     * place, remove moves the original (dest.orig) back.
     */
    public void generate(List<FileTarget> fileTargets) throws IOException
    {
        List<String> apply = new ArrayList<String>();
        List<String> remove = new ArrayList<String>();
        for (FileTarget target : fileTargets)
        {
            String dest = target.getDest();
            // Apply and remove hold one line per target, in the list's order.
            apply.add("mv -f \"" + dest + ".patch\" \"" + dest + "\"");
            remove.add("mv -f \"" + dest + ".orig\" \"" + dest + "\"");
        }
        // Files.write does not make parent folders, so the folder is made first.
        Files.createDirectories(_dir);
        // Existing scripts of this patch are overwritten, not appended to.
        Files.write(getApplyScript().toPath(), apply, StandardCharsets.UTF_8);
        Files.write(getRemoveScript().toPath(), remove, StandardCharsets.UTF_8);
    }

    public void registerApplyScript() throws IOException
    {
        register(getApplyScript().toPath());
    }

    public void registerRemoveScript() throws IOException
    {
        register(getRemoveScript().toPath());
    }

    private void register(Path script) throws IOException
    {
        // One pending list for all patches: it sits in patchscripts, beside each patch's folder.
        Path pending = _dir.getParent().resolve("pending");
        // Stored relative to the home, e.g. inventory/patchscripts/p1/apply, with the platform's
        // separator.
        String line = _home.relativize(script).toString();
        List<String> lines = Files.exists(pending) ? Files.readAllLines(pending, StandardCharsets.UTF_8) : new ArrayList<String>();
        // Registering the same script again changes nothing; lines keep the order they were
        // registered in.
        if (!lines.contains(line))
        {
            lines.add(line);
            Files.write(pending, lines, StandardCharsets.UTF_8);
        }
    }
}
