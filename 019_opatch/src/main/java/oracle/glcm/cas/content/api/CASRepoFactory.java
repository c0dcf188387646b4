package oracle.glcm.cas.content.api;

import java.nio.file.Path;

import oracle.glcm.cas.content.api.entity.CasRepo;
import oracle.glcm.cas.content.api.param.CasRepoCreationDetails;

/**
 * Opens the content store repository of one home (its primordial home).
 */
public interface CASRepoFactory {
    /**
     * A check before opening; createCasRepo also works on a home that already has a repository.
     */
    boolean casRepoExist() throws CASOperationException;

    /**
     * Returns the repository of the home, creating it if there is none yet.
     */
    CasRepo createCasRepo(CasRepoCreationDetails details) throws CASOperationException;

    /**
     * Builds a CASRepoFactory; each setter returns the builder.
     */
    interface Builder {
        /**
         * The home the repository belongs to.
         */
        Builder primordialHomePath(Path homePath);

        Builder logDirPath(Path logDir);

        /**
         * A java.util.logging level name, or null for the default.
         */
        Builder logLevel(String level);

        /**
         * Fails with CASOperationException if the factory cannot be made.
         */
        CASRepoFactory build() throws CASOperationException;
    }
}
