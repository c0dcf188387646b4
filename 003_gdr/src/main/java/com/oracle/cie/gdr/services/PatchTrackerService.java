package com.oracle.cie.gdr.services;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks which metadata patches of a patches folder (one subfolder per patch id) have been
 * applied. The ids applied are kept in the folder's file applied-patches (one per line); a
 * subfolder not listed there is a new patch, a listed id without subfolder a removed one.
 */
public class PatchTrackerService
{
    public static final String APPLIED_FILE = "applied-patches";

    private final Path _patchesDir;
    private final Map<String, PatchStatus> _statuses = new LinkedHashMap<String, PatchStatus>();

    private PatchTrackerService(Path patchesDir) throws IOException
    {
        _patchesDir = patchesDir;
        Set<String> applied = new LinkedHashSet<String>();
        Path file = patchesDir.resolve(APPLIED_FILE);
        // With no file, nothing counts as applied and every subfolder is a new patch.
        if (Files.isRegularFile(file))
        {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            {
                // Blank lines and surrounding spaces are ignored.
                if (!line.trim().isEmpty())
                {
                    applied.add(line.trim());
                }
            }
        }
        // Only folders count as patches, so the applied-patches file itself is passed over.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(patchesDir, Files::isDirectory))
        {
            for (Path dir : dirs)
            {
                String id = dir.getFileName().toString();
                // The remove leaves in applied only the ids that have no folder, which are the
                // removed patches.
                _statuses.put(id, new PatchStatus(applied.remove(id), false));
            }
        }
        for (String id : applied)
        {
            // A removed patch is both not applied and removed.
            _statuses.put(id, new PatchStatus(false, true));
        }
    }

    public static PatchTrackerService getPatchApplicationTrackerService(Path patchesDir)
    {
        try
        {
            return new PatchTrackerService(patchesDir);
        }
        catch (IOException e)
        {
            // Rethrown unchecked, so callers need no IOException handling.
            throw new UncheckedIOException("Unable to read the patches of " + patchesDir, e);
        }
    }

    /**
     * Whether patches were added or removed since they were last applied.
     */
    public boolean statusChanged()
    {
        for (PatchStatus status : _statuses.values())
        {
            // Removed patches are not applied either, so a removal counts as a change just as a
            // new patch does.
            if (!status.isApplied())
            {
                return true;
            }
        }
        return false;
    }

    public Map<String, PatchStatus> getPatchStatuses()
    {
        return _statuses;
    }

    public Set<String> getPatchIds()
    {
        // A copy, so changing it leaves the statuses alone.
        return new LinkedHashSet<String>(_statuses.keySet());
    }

    public boolean isPatchRemoved(String patchId)
    {
        PatchStatus status = _statuses.get(patchId);
        return status != null && status.isRemoved();
    }

    public Path getPatchIdDirPath(String patchId)
    {
        return _patchesDir.resolve(patchId);
    }

    /**
     * Takes the patches present as applied and forgets the removed ones.
     */
    public void resetStatuses()
    {
        // The removed patches go first; otherwise they would be marked applied and written back to
        // the file.
        _statuses.values().removeIf(PatchStatus::isRemoved);
        for (Map.Entry<String, PatchStatus> e : _statuses.entrySet())
        {
            e.setValue(new PatchStatus(true, false));
        }
    }

    /**
     * Records the patches present as applied.
     */
    public void patchesApplied() throws IOException
    {
        // Memory is updated before the write. If the write fails, the statuses say applied while
        // the file is unchanged.
        resetStatuses();
        // This replaces the file with the ids of the present patches, one per line, in the order
        // the folder was listed.
        Files.write(_patchesDir.resolve(APPLIED_FILE), _statuses.keySet(), StandardCharsets.UTF_8);
    }

    /**
     * Whether a patch is applied, or has been removed.
     */
    public static class PatchStatus
    {
        private final boolean _applied;
        private final boolean _removed;

        PatchStatus(boolean applied, boolean removed)
        {
            _applied = applied;
            _removed = removed;
        }

        public boolean isApplied()
        {
            return _applied;
        }

        public boolean isNotApplied()
        {
            return !_applied;
        }

        public boolean isRemoved()
        {
            return _removed;
        }
    }
}
