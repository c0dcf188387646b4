package oracle.sysman.oii.oiis;

/**
 * What the install jar holds for one component: the classes of its resources, context and
 * actions, and its identifiers file.
 */
public class OiisCompJarInfo
{
    private String resourcesClass;
    private String contextClass;
    private String actionsClass;
    private String identifiersXML;

    public void setResourcesClass(String className)
    {
        resourcesClass = className;
    }

    public void setContextClass(String className)
    {
        contextClass = className;
    }

    /**
     * The class of the component's actions; null when it has none.
     */
    public String getActionsClass()
    {
        return actionsClass;
    }

    public void setActionsClass(String className)
    {
        actionsClass = className;
    }

    public void setIdentifiersXML(String entry)
    {
        identifiersXML = entry;
    }
}
