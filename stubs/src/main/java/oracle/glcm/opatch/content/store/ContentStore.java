// Stands in for the content store (the com.oracle.glcm.patch.content-store jar), which can't be
// had: the provider OPatch finds through ServiceLoader, both as CASBuilderProvider (the repository
// API of DecoupledCASClient) and as CasPublic.Provider (the file services of CASServices). Each
// home's repository lives in <home>/.cas (see HomeRepo).
package oracle.glcm.opatch.content.store;

import java.nio.file.Path;

import oracle.glcm.cas.content.api.CASBuilderProvider;
import oracle.glcm.cas.content.api.CASOperationException;
import oracle.glcm.cas.content.api.CASRepoFactory;
import oracle.glcm.cas.content.api.entity.CasRepo;
import oracle.glcm.cas.content.api.param.CasRepoCreationDetails;
import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.glcm.opatch.content.api.IIOCMgmt;
import oracle.glcm.opatch.content.sdk.CasPublic;
import oracle.glcm.opatch.content.sdk.OracleHomeProduct;
import oracle.opatch.OPatchCASOracleHome;

public class ContentStore implements CASBuilderProvider, CasPublic.Provider {
    public CASRepoFactory.Builder getCasRepoFactoryBuilder() {
        return new Factory();
    }

    public Params getCasParamBuilder() {
        return new Params();
    }

    public ICASFileServices newFileServices(OPatchCASOracleHome home, OracleHomeProduct product) {
        return new FileServices(Path.of(home.getOracleHomePath()));
    }

    /** This store keeps no inventory of its own: OPatch reads the home's (IOC.isInventoryConverted). */
    public IIOCMgmt newIOCMgmt(OPatchCASOracleHome home) {
        throw new UnsupportedOperationException("The inventory of " + home.getOracleHomePath()
            + " is not kept in the content store.");
    }

    /** The factory of one home's repository and its builder. */
    static class Factory implements CASRepoFactory, CASRepoFactory.Builder {
        private Path home;

        public Factory primordialHomePath(Path homePath) {
            this.home = homePath;
            return this;
        }

        /** The store logs nothing of its own; OPatch logs each call. */
        public Factory logDirPath(Path logDir) {
            return this;
        }

        public Factory logLevel(String level) {
            return this;
        }

        public Factory build() throws CASOperationException {
            if (home == null) {
                throw new CASOperationException("No home is given for the repository.");
            }
            return this;
        }

        public boolean casRepoExist() {
            return new HomeRepo(home).exists();
        }

        public CasRepo createCasRepo(CasRepoCreationDetails details) throws CASOperationException {
            return new HomeRepo(home).open();
        }
    }
}
