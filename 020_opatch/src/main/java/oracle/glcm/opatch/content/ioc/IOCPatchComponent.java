/*
 * A name and version pair for a component that a patch applies to; the Builder takes both values
 * and build() copies them into final fields.
 */
package oracle.glcm.opatch.content.ioc;

import oracle.glcm.opatch.content.api.IIOCPatchComponent;

/**
 * A component a patch applies to: name and version.
 */
public final class IOCPatchComponent implements IIOCPatchComponent {
    /**
     * There is no equals or hashCode, so two instances with the same name and version are distinct
     * members of a set.
     */
    private final String name;
    private final String version;

    private IOCPatchComponent(Builder b) {
        this.name = b.name;
        this.version = b.version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public static class Builder {
        private final String name;
        private final String version;

        public Builder(String name, String version) {
            this.name = name;
            this.version = version;
        }

        public IOCPatchComponent build() {
            return new IOCPatchComponent(this);
        }
    }
}
