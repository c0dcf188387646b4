package dbmodel.common;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import dbmodel.BaseClass;

/**
 * A target of the system model (host, home, database, cluster ...): its names, type, version and owner.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractBaseTarget extends BaseClass {
    private String name;
    private String displayName;
    private String type;
    private String version;
    private String hostName;
    private String owner;
    private String description;
    // what the patching session attaches to the target (cookies), by their class
    @XmlTransient
    private Map<Class<?>,Object> properties = new HashMap<Class<?>, Object>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null when nothing was set under this class.
     */
    public <T> T getProperty(Class<T> key) {
        return key.cast(properties.get(key));
    }

    public <T> void setProperty(Class<T> key, T value) {
        properties.put(key, value);
    }

    /**
     * The public no-argument getters of this object (up to and without BaseClass) that return a
     * value on it: a target used as a filter names the getters to validate by the values set on it.
     * Getters of primitive values are left out, as they are never null.
     */
    public List<Method> getRequestedGetters() {
        List<Method> getters = new ArrayList<Method>();
        for (Method m : getClass().getMethods()) {
            // getRequestedGetters is skipped because it returns a List and calling it here would
            // recurse without end. A primitive getter such as OracleHome.getIsShared is never
            // requested.
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getReturnType().isPrimitive()
                || !m.getName().startsWith("get") || m.getDeclaringClass() == Object.class
                || m.getDeclaringClass() == BaseClass.class || m.getName().equals("getRequestedGetters")) {
                continue;
            }
            try {
                // Calling a getter may create a value: OracleHome.getInstalledSWComponents makes
                // an empty list, which the next check then leaves out.
                Object value = m.invoke(this);
                // An empty collection counts as unset, so the empty topLevelOUI every OracleHome
                // starts with is not requested.
                if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                    getters.add(m);
                }
            } catch (Exception e) {
                // a getter that cannot be called is not requested
            }
        }
        return getters;
    }

    @Override
    public String toString() {
        // Falls back to the ID when the target has no name.
        return getClass().getSimpleName() + "[" + (name != null ? name : getId()) + "]";
    }
}
