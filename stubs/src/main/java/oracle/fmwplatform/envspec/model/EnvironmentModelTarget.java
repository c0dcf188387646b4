// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a target of the model for the v1 actions (a domain, a server in a domain, or a
// node manager by its id).
package oracle.fmwplatform.envspec.model;

public class EnvironmentModelTarget
{
    public enum EnvironmentModelScopeType
    {
        Domain, Server, NodeManager
    }

    private final String _parent;
    private final String _name;
    private final EnvironmentModelScopeType _type;

    public EnvironmentModelTarget(String scope)
    {
        this(scope, null, EnvironmentModelScopeType.Domain);
    }

    public EnvironmentModelTarget(String parent, String name, EnvironmentModelScopeType type)
    {
        _parent = parent;
        _name = name;
        _type = type;
    }

    /** The id the target names: the server for a server target, else the first id. */
    public String getScope()
    {
        return _name != null ? _name : _parent;
    }

    public String getParent()
    {
        return _parent;
    }

    public EnvironmentModelScopeType getType()
    {
        return _type;
    }

    @Override
    public String toString()
    {
        return (_type == null ? "" : _type + " ") + (_name != null ? _parent + "/" + _name : _parent);
    }
}
