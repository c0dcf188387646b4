/*
 * Describes one patch as exchanged with a home operations provider: its ids, sub type, components
 * with their check results, affected home paths grouped by FileState, inventory components and
 * descriptive lists. The nested Builder sets these with chainable calls and then build() yields
 * the PatchInfo. HomeOperationsFactory supplies the builder used in this program.
 */
package oracle.glcm.opatch.common.api.install;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchSubType;

/**
 * A patch as recorded in a home inventory.
 */
public interface PatchInfo {
    String getPatchId();

    String getPatchUpi();

    List<Locale> getLanguages();

    /**
     * Null when no applied date is given, as with the shorter getPatchInfoWithPaths overload.
     */
    Calendar getAppliedDate();

    PatchSubType getPatchSubType();

    /**
     * In HomeOperationsFactory's ComponentInfo the keys compare by identity, so a lookup needs the
     * same key object that was put in.
     */
    Map<ComponentInfo, ComponentCheckResult> getPatchComponents();

    /**
     * Each FileState maps to the home paths the patch changes in that way; a null map, or one
     * holding only empty lists, makes the patch count as metadata-only.
     */
    Map<FileState, List<Path>> getAffectedPaths();

    boolean isRollBack();

    /**
     * A metadata patch changes no file of the home: it has no affected paths.
     */
    boolean isMetaDataPatch();

    List<String> getBugList();

    String getDescription();

    List<String> getPreReqs();

    List<InventoryComponentInfo> getInventoryComponents();

    /**
     * Builds a PatchInfo; each setter returns the builder.
     */
    interface Builder {
        Builder patchId(String patchId);

        Builder patchUpi(String patchUpi);

        Builder patchSubType(PatchSubType subType);

        Builder patchComponents(Map<ComponentInfo, ComponentCheckResult> components);

        Builder affectedPaths(Map<FileState, List<Path>> affectedPaths);

        Builder rollBack(boolean rollBack);

        Builder bugList(List<String> bugs);

        Builder description(String description);

        Builder preReqs(List<String> preReqs);

        Builder languages(List<Locale> languages);

        Builder supersededPatches(List<String> patchIds);

        Builder appliedDate(Calendar appliedDate);

        /**
         * getPatchInfoWithPaths does not call this, so it is needed whenever
         * getInventoryComponents must return a list rather than null.
         */
        Builder inventoryComponents(List<InventoryComponentInfo> components);

        PatchInfo build();
    }
}
