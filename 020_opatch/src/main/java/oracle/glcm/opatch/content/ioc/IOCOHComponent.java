/*
 * Value object for one component installed in the home, as the content-store inventory records it.
 * The Builder takes all six values at once. build() copies them into the component's final fields,
 * and the getters return those fields unchanged.
 */
package oracle.glcm.opatch.content.ioc;

import java.util.Collection;

import oracle.glcm.opatch.content.api.IIOCOHComponent;

/**
 * A component installed in the home: id, name, description, version, languages and platforms.
 */
public final class IOCOHComponent implements IIOCOHComponent {
    private final String id;
    private final String name;
    private final String description;
    private final String version;
    private final Collection<String> langs;
    /**
     * Raw Collection: no element type is fixed here, so a reader must cast what it takes out.
     */
    private final Collection platforms;

    /**
     * Field values are copied from the builder, so two builds from one builder give separate
     * objects; the langs and platforms collections are shared, not copied.
     */
    private IOCOHComponent(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.description = b.description;
        this.version = b.version;
        this.langs = b.langs;
        this.platforms = b.platforms;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public Collection<String> getLangs() {
        return langs;
    }

    public Collection getPlatforms() {
        return platforms;
    }

    public static class Builder {
        private final String id;
        private final String name;
        private final String description;
        private final String version;
        private final Collection<String> langs;
        private final Collection platforms;

        /**
         * No value is checked, so nulls and empty collections are kept just as given.
         */
        public Builder(String id, String name, String description, String version, Collection<String> langs,
                       Collection platforms) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.version = version;
            this.langs = langs;
            this.platforms = platforms;
        }

        public IOCOHComponent build() {
            return new IOCOHComponent(this);
        }
    }
}
