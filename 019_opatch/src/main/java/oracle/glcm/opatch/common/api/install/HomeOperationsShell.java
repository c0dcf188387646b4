package oracle.glcm.opatch.common.api.install;

/**
 * Base of a home operations provider. OPatch asks a provider, through isMethodImplemented,
 * which operations its own class declares, so a provider extends this shell and declares the
 * operations it offers.
 */
public abstract class HomeOperationsShell implements HomeOperationsExt {
}
