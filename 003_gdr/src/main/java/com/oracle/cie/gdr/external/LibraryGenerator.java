package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.libraries.LibraryException;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

/**
 * Finds and regenerates the libraries of a home built from files that changed (each file with
 * the entries of it that changed).
 */
public interface LibraryGenerator
{
    /**
     * Keys are the changed files, values the changed entries in each; only finds, never
     * regenerates.
     */
    Set<Path> queryLibraryPaths(Map<Path, Set<String>> modifiedFiles) throws LibraryException;

    boolean regenerateLibraryPaths(Map<Path, Set<String>> modifiedFiles, String patchID, boolean processInventoryPatches)
        throws LibraryException;

    /**
     * Picks the library types to regenerate by name instead of by the inventory-patch flag.
     */
    boolean regenerateLibraryPaths(Map<Path, Set<String>> modifiedFiles, String patchID, String targetLibraryTypes)
        throws LibraryException;
}
