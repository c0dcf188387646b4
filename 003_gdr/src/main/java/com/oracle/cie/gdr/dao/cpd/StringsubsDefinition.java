package com.oracle.cie.gdr.dao.cpd;

import java.util.ArrayList;
import java.util.List;

/**
 * The string substitution to run for a component: the files (names relative to the home, which
 * may hold ${VARIABLE}s) whose templates get the component's variable values.
 */
public class StringsubsDefinition
{
    private final String _namespace;
    /**
     * Callers fill this through getFileEntries, which returns the live list. The namespace is
     * fixed at construction.
     */
    private final List<StringsubsFileEntry> _fileEntries = new ArrayList<StringsubsFileEntry>();

    public StringsubsDefinition(String namespace)
    {
        _namespace = namespace;
    }

    public String getNamespace()
    {
        return _namespace;
    }

    public List<StringsubsFileEntry> getFileEntries()
    {
        return _fileEntries;
    }
}
