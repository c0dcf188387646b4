package oracle.glcm.opatch.content.sdk;

/**
 * The product of a home whose content store needs special handling: a database home, with or
 * without all its files in the repository.
 */
public enum OracleHomeProduct {
    /**
     * CASServices.Initialize(home) passes null for other homes.
     */
    DB, DB_FULL_CAS_REPO
}
