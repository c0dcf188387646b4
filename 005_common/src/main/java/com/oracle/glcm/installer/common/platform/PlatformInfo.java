package com.oracle.glcm.installer.common.platform;

import com.oracle.cie.gdr.platform.PlatformInfoHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A platform and the system it runs on: its id and name from the platform holder, and the
 * operating system name, architectures and data model that identify it, from the resource
 * platform-os.properties beside this class (id=os name|arch,arch|os version prefix|data model).
 * The platform's ARU id is its id, its ARU description its name.
 */
public class PlatformInfo implements Cloneable
{
    private static Properties s_osInfo;

    private final PlatformInfoHolder _holder;
    /**
     * The empty defaults make hasOSName, hasOSArch, hasOSVer and hasDataModel false for a platform
     * without an entry.
     */
    private String _osName = "";
    private String[] _osArchs = new String[0];
    private String _osArch = "";
    private String _osVer = "";
    private String _dataModel = "";

    public PlatformInfo(PlatformInfoHolder holder)
    {
        _holder = holder;
        // Looked up by the platform id written in decimal.
        String info = osInfo().getProperty(String.valueOf(holder.getId()));
        if (info != null)
        {
            // The appended bars guarantee four fields, and -1 keeps the empty ones. For example
            // "Linux|amd64, x86_64" gives "Linux", "amd64, x86_64", "" and "".
            String[] f = (info + "|||").split("\\|", -1);
            _osName = f[0].trim();
            // An empty field gives no architectures. Commas may have spaces around them: "amd64,
            // x86_64" gives amd64 and x86_64.
            _osArchs = f[1].trim().length() == 0 ? new String[0] : f[1].trim().split("\\s*,\\s*");
            // The first listed architecture is the one getOSArch reports.
            _osArch = _osArchs.length > 0 ? _osArchs[0] : "";
            _osVer = f[2].trim();
            _dataModel = f[3].trim();
        }
    }

    /**
     * Loaded once on first use and shared by all instances.
     */
    private static synchronized Properties osInfo()
    {
        if (s_osInfo == null)
        {
            s_osInfo = new Properties();
            try (InputStream in = PlatformInfo.class.getResourceAsStream("platform-os.properties"))
            {
                if (in != null)
                {
                    s_osInfo.load(in);
                }
            }
            catch (IOException e)
            {
                // no system data: no platform matches the running system
            }
        }
        return s_osInfo;
    }

    public PlatformInfoHolder getHolder()
    {
        return _holder;
    }

    public int getPlatID()
    {
        return _holder.getId();
    }

    public String getCommonName()
    {
        return _holder.getName();
    }

    public String getDirectoryName()
    {
        return _holder.getDirectoryName();
    }

    public int getARUId()
    {
        return _holder.getId();
    }

    public String getARUDescription()
    {
        return _holder.getName();
    }

    public String getOSName()
    {
        return _osName;
    }

    public void setOSName(String osName)
    {
        _osName = osName;
    }

    public String getOSArch()
    {
        return _osArch;
    }

    public void setOSArch(String osArch)
    {
        _osArch = osArch;
    }

    public String getOSVer()
    {
        return _osVer;
    }

    public void setOSVer(String osVer)
    {
        _osVer = osVer;
    }

    public String getDataModel()
    {
        return _dataModel;
    }

    public boolean hasOSName(String name)
    {
        return name != null && _osName.length() > 0 && _osName.equalsIgnoreCase(name);
    }

    /**
     * True when the system's name starts with the platform's one ("Windows 10" is "Windows").
     */
    public boolean matchesOSName(String name, boolean ignoreCase)
    {
        // A name shorter than the platform's cannot start with it.
        if (name == null || _osName.length() == 0 || name.length() < _osName.length())
        {
            return false;
        }
        return name.regionMatches(ignoreCase, 0, _osName, 0, _osName.length());
    }

    public boolean hasOSArch()
    {
        return _osArchs.length > 0;
    }

    public boolean matchesOSArch(String arch, boolean ignoreCase)
    {
        for (String a : _osArchs)
        {
            // A null arch never matches.
            if (ignoreCase ? a.equalsIgnoreCase(arch) : a.equals(arch))
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasOSVer()
    {
        return _osVer.length() > 0;
    }

    public boolean matchesOSVer(String ver)
    {
        // A prefix match: "6.1" matches "6.1.7601". An empty version matches any non-null ver, so
        // hasOSVer tells whether this check means anything.
        return ver != null && ver.startsWith(_osVer);
    }

    public boolean hasDataModel()
    {
        return _dataModel.length() > 0;
    }

    public boolean matchesDataModel(String dataModel)
    {
        // Case-sensitive.
        return _dataModel.equals(dataModel);
    }

    /**
     * The holder of the platform variant for the architecture; each platform here is one variant.
     */
    public PlatformInfoHolder getMatchingOsArch(String arch)
    {
        // arch is ignored.
        return _holder;
    }

    public Object clone()
    {
        try
        {
            // A shallow copy: the clone shares the holder and the architecture array. The setters
            // replace fields, so they do not affect the original.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e);
        }
    }
}
