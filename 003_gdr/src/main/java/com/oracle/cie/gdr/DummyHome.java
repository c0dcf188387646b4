package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.ftr.ComponentReference;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stands for homes being bootstrapped, whose registry does not yet list the components laid
 * down: the components are kept here per home until the registry has them.
 */
public class DummyHome
{
    private static final DummyHome INSTANCE = new DummyHome();

    /**
     * Keyed by absolute normalized path, so different spellings of one home share an entry.
     */
    private final Map<Path, Set<ComponentReference>> _bootstrapComponents = new HashMap<Path, Set<ComponentReference>>();

    private DummyHome()
    {
    }

    public static DummyHome getInstance()
    {
        return INSTANCE;
    }

    public synchronized void cacheBootstrapComponents(Path home, Set<ComponentReference> components)
    {
        // A later call for the same home replaces the set. The set is kept as given, not copied.
        _bootstrapComponents.put(home.toAbsolutePath().normalize(), components);
    }

    public synchronized boolean hasCachedBootstrapComponents(Path home)
    {
        return _bootstrapComponents.containsKey(home.toAbsolutePath().normalize());
    }

    public synchronized Set<ComponentReference> getCachedBootstrapComponents(Path home)
    {
        // Null when nothing was cached for the home.
        return _bootstrapComponents.get(home.toAbsolutePath().normalize());
    }
}
