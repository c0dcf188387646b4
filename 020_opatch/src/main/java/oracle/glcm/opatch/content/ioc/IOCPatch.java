/*
 * Value object for one patch of the content-store inventory. The Builder's constructor takes the
 * id, description, bugs and applied date. Components are optional and are set through the
 * chainable setComponents before build() copies every value into final fields.
 */
package oracle.glcm.opatch.content.ioc;

import java.util.Collections;
import java.util.Set;

import oracle.glcm.opatch.content.api.IIOCPatch;
import oracle.glcm.opatch.content.api.IIOCPatchComponent;

/**
 * A patch of the inventory of the content store: id, description, fixed bugs, applied date and
 * components.
 */
public final class IOCPatch implements IIOCPatch {
    private final String id;
    private final String description;
    private final Set<String> bugs;
    /**
     * Kept as the given string; the yyyy-MM-dd_HH-mm-ssa form named in IIOCPatch is not checked
     * here.
     */
    private final String appliedDate;
    private final Set<IIOCPatchComponent> components;

    private IOCPatch(Builder b) {
        this.id = b.id;
        this.description = b.description;
        this.bugs = b.bugs;
        this.appliedDate = b.appliedDate;
        this.components = b.components;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Set<String> getBugs() {
        return bugs;
    }

    public String getAppliedDate() {
        return appliedDate;
    }

    public Set<IIOCPatchComponent> getComponents() {
        return components;
    }

    public static class Builder {
        private final String id;
        private final String description;
        private final Set<String> bugs;
        private final String appliedDate;
        /**
         * Defaults to an empty set, so a patch built without setComponents reports no components
         * rather than null.
         */
        private Set<IIOCPatchComponent> components = Collections.emptySet();

        public Builder(String id, String description, Set<String> bugs, String appliedDate) {
            this.id = id;
            this.description = description;
            this.bugs = bugs;
            this.appliedDate = appliedDate;
        }

        /**
         * Returns this builder so calls chain, e.g. new Builder(id, desc, bugs,
         * date).setComponents(set).build(); a second call replaces the set, and passing null
         * stores null.
         */
        public Builder setComponents(Set<IIOCPatchComponent> components) {
            this.components = components;
            return this;
        }

        /**
         * Each build copies the builder's current values, so calling setComponents between builds
         * gives patches with different component sets.
         */
        public IOCPatch build() {
            return new IOCPatch(this);
        }
    }
}
