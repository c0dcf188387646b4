package model.common;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB bean: a node of the cluster a home is installed on.
 */
@XmlType(name = "Host", propOrder = { "nodeName" })
public class Host
{
    // Null until set; a null name is left out when written.
    String nodeName;

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String in)
    {
        nodeName = in;
    }
}
