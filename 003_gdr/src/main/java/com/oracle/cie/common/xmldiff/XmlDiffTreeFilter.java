package com.oracle.cie.common.xmldiff;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the changes of an xml diff away from some elements: a change whose path passes through
 * one of the excluded element names is not applied.
 */
public class XmlDiffTreeFilter
{
    private final Set<String> _excludedElements;

    public XmlDiffTreeFilter(Collection<String> excludedElements)
    {
        // Copied, so later changes to the caller's collection do not affect the filter.
        _excludedElements = new HashSet<String>(excludedElements);
    }

    public boolean accept(String path)
    {
        for (String step : XmlDiffTree.steps(path))
        {
            int predicate = step.indexOf('[');
            // Names compare without predicates. For example, excluding file-maps rejects
            // component/file-maps/file-map[@name='lib'].
            if (_excludedElements.contains(predicate < 0 ? step : step.substring(0, predicate)))
            {
                return false;
            }
        }
        return true;
    }
}
