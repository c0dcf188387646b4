/*
 * Turns a zip patch archive into a map from seven fixed kind keys to ordered maps of entry name to
 * entry text, reading only the metadata files it recognises. ConstructMap walks the stream once.
 * newMap and addEntry are shared with TarArchiveInputStreamMapConstructor, so both formats
 * classify entries the same way. Readers such as PatchUtils take the entries of a kind from this
 * map, and the first entry of a kind is the first in archive order.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

/**
 * Reads the metadata of a patch archive (zip) into a map, so the patch can be recognised and
 * modelled without unpacking it: each key below maps the entry names of that kind to their text.
 */
public class PatchPlanZipStreamMapConstructor {
    public static final String BUNDLE = "BUNDLE";
    public static final String COMPOSITE_XML = "COMPOSITE_XML";
    public static final String AUTOS = "AUTOS";
    public static final String MESSAGE_PROPERTIES = "MESSAGE_PROPERTIES";
    public static final String PATCHMD = "PATCHMD";
    public static final String INVENTORY = "INVENTORY";
    public static final String ACTION = "ACTION";

    public HashMap<String, Object> ConstructMap(ZipInputStream zip) throws PatchPackageException {
        HashMap<String, Object> map = newMap();
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // A ZipInputStream yields only the current entry's bytes, so addEntry consumes
                    // just this file. Entries it leaves unread are skipped by the next
                    // getNextEntry.
                    addEntry(map, entry.getName(), zip);
                }
            }
        } catch (IOException e) {
            throw new PatchPackageException("Cannot read the patch archive: " + e.getMessage(), e);
        }
        return map;
    }

    /** A map with an empty entry map for every key. */
    static HashMap<String, Object> newMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Every key gets an empty map, so a reader finds an empty map rather than null for a kind
        // the archive lacks. LinkedHashMap keeps archive order.
        for (String key : new String[] { BUNDLE, COMPOSITE_XML, AUTOS, MESSAGE_PROPERTIES, PATCHMD, INVENTORY, ACTION }) {
            map.put(key, new LinkedHashMap<String, String>());
        }
        return map;
    }

    /** Files the entry under its kind, with its text; entries of no kind are not read. */
    @SuppressWarnings("unchecked")
    static void addEntry(Map<String, Object> map, String name, InputStream in) throws IOException {
        // The kind is judged on the slash-normalised name, but the original name is stored as the
        // key.
        String key = kindOf(name.replace('\\', '/'));
        if (key != null) {
            ((Map<String, String>) map.get(key)).put(name, read(in));
        }
    }

    private static String kindOf(String name) {
        String base = name.substring(name.lastIndexOf('/') + 1);
        if (name.endsWith("etc/config/inventory.xml")) {
            return INVENTORY;
        } else if (name.endsWith("etc/config/actions.xml")) {
            return ACTION;
        } else if (name.endsWith("etc/config/composite.xml")) {
            return COMPOSITE_XML;
        } else if (base.equals("bundle.xml")) {
            return BUNDLE;
        } else if (base.equals("patchmd.xml")) {
            return PATCHMD;
        } else if (name.contains("automation/") && base.equals("messages.properties")) {
            return MESSAGE_PROPERTIES;
        } else if (name.contains("automation/") && base.endsWith(".xml")) {
            return AUTOS;
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads to the end of the given stream, which for an archive stream is the end of the
        // current entry, and decodes the text as UTF-8.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
