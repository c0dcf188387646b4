// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a target of the model for the v2 actions.
package oracle.fmwplatform.envspec.model.targets;

public class ModelTarget
{
    public enum Type
    {
        DOMAIN, SERVER, NODEMANAGER
    }

    private final Type _type;
    private final String _name;
    private final String _parent;

    ModelTarget(Type type, String name, String parent)
    {
        _type = type;
        _name = name;
        _parent = parent;
    }

    public Type getType()
    {
        return _type;
    }

    public String getTargetName()
    {
        return _name;
    }

    /** The domain of a server, or the host of a node manager. */
    public String getParentName()
    {
        return _parent;
    }

    @Override
    public String toString()
    {
        return _type + " " + (_parent != null ? _parent + "/" : "") + _name;
    }
}
