/*
 * A single process-wide instance holding two maps behind its lock: homes by caller key, and all
 * other items in one map keyed by a composite string. The enabled flag is static and shared by all
 * callers. Disabling clears both maps, and from then on puts are dropped and gets return null
 * until enableCache is called. The typed get and put pairs build an id from name and version
 * (patches use their id) and delegate to the one private get and put.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.Patch;

import java.util.HashMap;
import java.util.Map;

/**
 * The inventory items handed out, kept for the program per metadata home (or repository cache):
 * homes, and distributions, feature sets, components and patches by name and version (patches by
 * id). While the cache is disabled nothing is kept or found.
 */
class InventoryCache
{
    private static final InventoryCache INSTANCE = new InventoryCache();
    /**
     * True from class load, so caching is on until disableCache is called.
     */
    private static boolean _enabled = true;

    private final Map<Object, Home> _homes = new HashMap<Object, Home>();
    /**
     * Keys take the form kind|key|id, for example distribution|K|a:1 for key K with name a and
     * version 1. The key object enters through its toString, so two keys that print the same share
     * their entries.
     */
    private final Map<String, Object> _items = new HashMap<String, Object>();

    private InventoryCache()
    {
    }

    static InventoryCache getInstance()
    {
        return INSTANCE;
    }

    static synchronized void enableCache()
    {
        _enabled = true;
    }

    static synchronized void disableCache()
    {
        _enabled = false;
        // Clearing on disable means nothing stale is served after a later enableCache.
        INSTANCE.clearCache();
    }

    synchronized void clearCache()
    {
        _homes.clear();
        _items.clear();
    }

    synchronized Home getHome(Object key)
    {
        return _enabled ? _homes.get(key) : null;
    }

    synchronized void putHome(Object key, Home home)
    {
        if (_enabled)
        {
            _homes.put(key, home);
        }
    }

    Distribution getDistribution(Object key, String name, String version)
    {
        // A null name or version renders as the text null, for example a:null.
        return (Distribution) get("distribution", key, name + ":" + version);
    }

    void putDistribution(Object key, Distribution distribution)
    {
        // A second distribution with the same name and version under the same key replaces the
        // first.
        put("distribution", key, distribution.getName() + ":" + distribution.getVersion(), distribution);
    }

    FeatureSet getFeatureSet(Object key, String name, String version)
    {
        return (FeatureSet) get("featureset", key, name + ":" + version);
    }

    void putFeatureSet(Object key, FeatureSet featureSet)
    {
        put("featureset", key, featureSet.getName() + ":" + featureSet.getVersion(), featureSet);
    }

    Component getComponent(Object key, String name, String version)
    {
        return (Component) get("component", key, name + ":" + version);
    }

    void putComponent(Object key, Component component)
    {
        put("component", key, component.getName() + ":" + component.getVersion(), component);
    }

    Patch getPatch(Object key, String patchId)
    {
        return (Patch) get("patch", key, patchId);
    }

    void putPatch(Object key, Patch patch)
    {
        // Keyed by patch id alone, so patches with the same id under one key overwrite each other.
        put("patch", key, patch.getPatchId(), patch);
    }

    private synchronized Object get(String kind, Object key, String id)
    {
        // Returns null both on a miss and while the cache is disabled, so callers cannot tell the
        // two cases apart.
        return _enabled ? _items.get(kind + "|" + key + "|" + id) : null;
    }

    private synchronized void put(String kind, Object key, String id, Object item)
    {
        if (_enabled)
        {
            _items.put(kind + "|" + key + "|" + id, item);
        }
    }
}
