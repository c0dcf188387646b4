package com.oracle.glcm.patch.auto.db.framework.sdk.graphlib;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.Stripe;

/**
 * The system instance as a graph: every target of the model is a vertex, and two targets are
 * joined when one refers to the other (a database to the home it runs from, a home to its hosts,
 * a cluster to its databases ...). The root vertex is the system instance's top target; the
 * local host is the host this run works on.
 */
public class ConfigGraph {
    private final SystemInstance systemInstance;
    private final Host localHost;
    /**
     * Keyed by identity, so targets that are equal but distinct objects are separate vertices.
     */
    private final Map<AbstractBaseTarget, Set<AbstractBaseTarget>> edges =
        new IdentityHashMap<AbstractBaseTarget, Set<AbstractBaseTarget>>();
    /**
     * Vertices in the order they are first reached; getTargets lists them in this order.
     */
    private final List<AbstractBaseTarget> vertices = new ArrayList<AbstractBaseTarget>();

    public ConfigGraph(SystemInstance systemInstance, Host localHost) {
        this.systemInstance = systemInstance;
        this.localHost = localHost;
        for (BaseClass entity : systemInstance.getEntities()) {
            visit(entity);
        }
    }

    private void visit(Object obj) {
        // Already-seen targets stop the walk, which ends cycles such as a target referring back to
        // one that refers to it.
        if (!(obj instanceof AbstractBaseTarget) || edges.containsKey(obj)) {
            return;
        }
        AbstractBaseTarget target = (AbstractBaseTarget) obj;
        // Registered before its references are walked, so a reference back to this target finds it
        // and stops.
        edges.put(target, new LinkedHashSet<AbstractBaseTarget>());
        vertices.add(target);
        for (Object ref : references(target)) {
            // Visited first so that the referenced target has its set of edges when the edge is
            // added both ways below.
            visit(ref);
            // A self-reference gives no edge.
            if (ref instanceof AbstractBaseTarget && ref != target) {
                edges.get(target).add((AbstractBaseTarget) ref);
                edges.get(ref).add(target);
            }
        }
    }

    /** The targets the target's getters return, alone or in collections. */
    private static List<Object> references(AbstractBaseTarget target) {
        List<Object> refs = new ArrayList<Object>();
        for (Method m : target.getClass().getMethods()) {
            // Only public instance getters without arguments are read; getClass, declared by
            // Object, is left out.
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                || !(m.getName().startsWith("get")) || m.getDeclaringClass() == Object.class) {
                continue;
            }
            Class<?> rt = m.getReturnType();
            // Checked on the declared return type before calling, so getters of other types are
            // never invoked.
            if (!BaseClass.class.isAssignableFrom(rt) && !Collection.class.isAssignableFrom(rt)) {
                continue;
            }
            try {
                Object value = m.invoke(target);
                if (value instanceof Collection) {
                    for (Object o : (Collection<?>) value) {
                        if (o instanceof AbstractBaseTarget) {
                            refs.add(o);
                        }
                    }
                } else if (value instanceof AbstractBaseTarget) {
                    refs.add(value);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A getter that cannot be read gives no edge.
            }
        }
        return refs;
    }

    public SystemInstance getSystemInstance() {
        return systemInstance;
    }

    public AbstractBaseTarget getRootVertex() {
        return (AbstractBaseTarget) systemInstance.getTop();
    }

    public Host getLocalHost() {
        return localHost;
    }

    /** All targets of the type, in the order the model holds them. */
    public <T> List<T> getTargets(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (AbstractBaseTarget v : vertices) {
            if (type.isInstance(v)) {
                result.add(type.cast(v));
            }
        }
        return result;
    }

    /**
     * The targets of the type that the stripe selects: homes of the stripe's home type, and other
     * targets joined to such a home. A stripe without home type selects all.
     */
    public <T> List<T> getTargets(Class<T> type, Stripe stripe) {
        List<T> all = getTargets(type);
        if (stripe == null || stripe.getHomeType() == null || stripe.getHomeType().isEmpty()) {
            return all;
        }
        List<T> result = new ArrayList<T>();
        for (T t : all) {
            if (t instanceof OracleHome) {
                if (stripe.getHomeType().equals(((OracleHome) t).getHomeType())) {
                    result.add(t);
                }
                continue;
            }
            // Only directly joined homes count; a target reached only through another target is
            // not selected.
            for (OracleHome oh : getConnectedTargets((AbstractBaseTarget) t, OracleHome.class)) {
                if (stripe.getHomeType().equals(oh.getHomeType())) {
                    result.add(t);
                    break;
                }
            }
        }
        return result;
    }

    /** The targets of the type that the target is joined to. */
    public <T> List<T> getConnectedTargets(AbstractBaseTarget target, Class<T> type) {
        List<T> result = new ArrayList<T>();
        Set<AbstractBaseTarget> adjacent = edges.get(target);
        // A target not in the graph has no neighbours.
        if (adjacent == null) {
            return result;
        }
        for (AbstractBaseTarget v : adjacent) {
            if (type.isInstance(v)) {
                result.add(type.cast(v));
            }
        }
        return result;
    }
}
