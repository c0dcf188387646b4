package oracle.opatch.opatchfafmw;

/**
 * One middleware artifact operation (a prereq check, a deploy or an undeploy) run in a patching
 * session. It records its steps in the context's builder and throws a RuntimeException when it
 * has to stop the session.
 */
public interface Operation {

    /**
     * Runs the operation.
     *
     * @param context The context of the Patching session.
     */
    void run(FMWContext context);
}
