package oracle.sysman.oii.oiif.oiifm;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * The images of an installer resource package, by id: images/&lt;id&gt;.gif (or .png) in the package
 * oracle.sysman.oii.&lt;prefix in lower case&gt;, such as oracle/sysman/oii/oiir/images/1501.gif for
 * prefix Oiir.
 */
public class OiifmImage
{
    private final Component m_owner;
    private final String m_folder;

    public OiifmImage(Component owner, String prefix)
    {
        m_owner = owner;
        // For example, prefix Oiir gives oracle/sysman/oii/oiir/images/.
        m_folder = "oracle/sysman/oii/" + prefix.toLowerCase() + "/images/";
    }

    /**
     * The image of that id; null when there is none.
     */
    public Image getImage(String id)
    {
        // .gif is tried before .png, so when both exist the gif is returned.
        for (String ext : new String[] { ".gif", ".png" })
        {
            URL url = OiifmImage.class.getClassLoader().getResource(m_folder + id + ext);
            if (url != null)
            {
                // A null owner is allowed and falls back to the default toolkit.
                return (m_owner != null ? m_owner.getToolkit() : Toolkit.getDefaultToolkit()).getImage(url);
            }
        }
        return null;
    }
}
