package com.oracle.cie.gdr.services;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Variables that tell where the product families of federated homes are installed.
 */
public class ProductFamilyService
{
    private static final ProductFamilyService INSTANCE = new ProductFamilyService();

    private ProductFamilyService()
    {
    }

    public static ProductFamilyService getInstance()
    {
        return INSTANCE;
    }

    /**
     * FAMILY_HOME (the family name in capitals) set to the home.
     */
    public Map<String, String> generateProductFamilyVariables(String productFamily, File home)
    {
        Map<String, String> variables = new LinkedHashMap<String, String>();
        // Locale.ROOT keeps the upper-casing independent of the default locale, so "soa" always
        // gives "SOA_HOME".
        variables.put(productFamily.toUpperCase(Locale.ROOT) + "_HOME", home.getAbsolutePath());
        return variables;
    }
}
