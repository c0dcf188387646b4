package oracle.opatch;

/**
 * Something installed in or patched into a home, known by name and version.
 */
public class Component
{
    /**
     * Protected so that subclasses set name and version directly. This class has no logic of its
     * own.
     */
    protected String name;
    protected String version;
}
