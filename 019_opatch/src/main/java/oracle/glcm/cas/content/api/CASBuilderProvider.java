package oracle.glcm.cas.content.api;

/**
 * Entry point of a content store implementation: the builders of its repository factory and of
 * the parameters its operations take.
 */
public interface CASBuilderProvider {
    /**
     * Each call asks the implementation that CASBuilderProviderFactory loaded.
     */
    CASRepoFactory.Builder getCasRepoFactoryBuilder();

    CasParamBuilder getCasParamBuilder();
}
