package oracle.opatch.fmwclient;

/**
 * A middleware client that OPatch registers for the session (see OPatchEnv.setFMWClients).
 */
public interface FMWClient {
}
