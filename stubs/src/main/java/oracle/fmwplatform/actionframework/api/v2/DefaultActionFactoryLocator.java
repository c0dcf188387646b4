// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: finds the v2 action factory.
package oracle.fmwplatform.actionframework.api.v2;

public class DefaultActionFactoryLocator
{
    public static ActionFactory locateActionFactory()
    {
        return new ActionFactory();
    }
}
