/*
 * Holds the components a patch names. ComponentImpl is an inner, non-static class, so each
 * component is created through an enclosing PatchInventoryImpl instance.
 */
package oracle.glcm.opatch.common.impl;

import oracle.glcm.opatch.common.api.PatchInventory;

/**
 * The inventory part of a patch.
 */
public class PatchInventoryImpl implements PatchInventory {
    /**
     * A component of the patch; the opt string "O" makes it optional, any other value required.
     */
    public class ComponentImpl implements PatchInventory.Component {
        private final String _name;
        private final String _version;
        private final String _patchLevel;
        private final String _optString;

        public ComponentImpl(String name, String version, String patchLevel, String optString) {
            _name = name;
            _version = version;
            _patchLevel = patchLevel;
            _optString = optString;
        }

        public String getName() {
            return _name;
        }

        public String getVersion() {
            return _version;
        }

        public String getPatchLevel() {
            return _patchLevel;
        }

        /**
         * The match is exact and case-sensitive: only "O" gives false, so null, "" and "o" all
         * mean required.
         */
        public boolean isRequired() {
            return !"O".equals(_optString);
        }

        @Override
        public String toString() {
            // With name db, version 1.0 and patch level PL2 this gives "db 1.0 PL2"; a null patch
            // level drops the last part.
            return _name + " " + _version + (_patchLevel != null ? " " + _patchLevel : "");
        }
    }
}
