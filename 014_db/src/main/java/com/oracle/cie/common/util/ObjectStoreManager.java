/*
 * getObjectStore hands out one store per namespace, creating it on first request under the class
 * lock and returning that same instance afterwards, so callers naming the same namespace share
 * values. Each store maps string keys to objects, treats a null value as removal, and can fill
 * ${key} tokens in text from its values.
 */
package com.oracle.cie.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one object store per namespace for the life of the JVM.
 */
public class ObjectStoreManager
{
    private static final Map<String, IObjectStore> _stores = new HashMap<String, IObjectStore>();

    public static synchronized IObjectStore getObjectStore(String namespace)
    {
        IObjectStore store = _stores.get(namespace);
        if (store == null)
        {
            store = new ObjectStore();
            _stores.put(namespace, store);
        }
        return store;
    }

    private static class ObjectStore implements IObjectStore
    {
        /**
         * Captures the text between ${ and the first following }, so in ${a}b} the key is a.
         */
        private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]+)\\}");

        private final Map<String, Object> _values = new ConcurrentHashMap<String, Object>();

        public void storeObject(String key, Object value)
        {
            // ConcurrentHashMap refuses null values, so storing null removes the key instead; a
            // null key throws NullPointerException either way.
            if (value == null)
            {
                _values.remove(key);
            }
            else
            {
                _values.put(key, value);
            }
        }

        public void storeAll(Map<String, ?> values)
        {
            for (Map.Entry<String, ?> entry : values.entrySet())
            {
                storeObject(entry.getKey(), entry.getValue());
            }
        }

        public Object retrieveObject(String key)
        {
            return _values.get(key);
        }

        public String getString(String key)
        {
            Object value = _values.get(key);
            return value != null ? value.toString() : null;
        }

        public String substitute(String text)
        {
            Matcher m = TOKEN.matcher(text);
            StringBuffer out = new StringBuffer();
            while (m.find())
            {
                String value = getString(m.group(1));
                // An unknown key keeps its token: "x=${a} ${b}" with a=1 gives "x=1 ${b}".
                // quoteReplacement stops a $ or \ in a value from being read as a group reference.
                m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
            }
            m.appendTail(out);
            return out.toString();
        }
    }
}
