/*
 * Holds the inventory of a home as kept in the content store. The Builder takes all seven values
 * in its constructor, and build() wraps that builder. Every getter then reads the matching builder
 * field, so the inventory copies nothing itself.
 */
package oracle.glcm.opatch.content.ioc;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.content.api.IIOCInventory;
import oracle.glcm.opatch.content.api.IIOCOHComponent;
import oracle.glcm.opatch.content.api.IIOCPatch;

/**
 * The inventory of a home as it is stored in the content store.
 */
public final class IOCInventory implements IIOCInventory {
    /**
     * The builder's fields are final, so the scalar values are fixed once built, but the
     * collections are the caller's own objects and edits to them show here.
     */
    private final Builder b;

    private IOCInventory(Builder b) {
        this.b = b;
    }

    public int getPlatformId() {
        return b.platformId;
    }

    public int getPatchingModel() {
        return b.patchingModel;
    }

    public boolean isNextGenOH() {
        return b.isNextGen;
    }

    public List<IIOCOHComponent> getOHComponents() {
        // Returns the list that was given to the Builder, not a copy.
        return b.components;
    }

    public List<IIOCPatch> getPatches() {
        return b.patches;
    }

    public Set<String> getActivePatchIds() {
        return b.activePatchIds;
    }

    public Map<String, String> getFileVersionMap() {
        return b.fileVersionMap;
    }

    public static class Builder {
        private final int platformId;
        private final int patchingModel;
        private final boolean isNextGen;
        private final List<IIOCOHComponent> components;
        private final List<IIOCPatch> patches;
        private final Set<String> activePatchIds;
        private final Map<String, String> fileVersionMap;

        /**
         * Nothing is checked: a null collection is stored and later returned as null.
         */
        public Builder(int platformId, int patchingModel, boolean isNextGen, List<IIOCOHComponent> components,
                       List<IIOCPatch> patches, Set<String> activePatchIds, Map<String, String> fileVersionMap) {
            this.platformId = platformId;
            this.patchingModel = patchingModel;
            this.isNextGen = isNextGen;
            this.components = components;
            this.patches = patches;
            this.activePatchIds = activePatchIds;
            this.fileVersionMap = fileVersionMap;
        }

        /**
         * Each call makes a new inventory, but all inventories built from one builder share its
         * collections.
         */
        public IOCInventory build() {
            return new IOCInventory(this);
        }
    }
}
