package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXB;

/** Metadata of the library tests, read from XML as a home holds it. */
final class LibraryTestData {

    /** The directory map of the tests: symbol PRODUCT_HOME is the folder product. */
    static DirectoryMap dirMap() {
        return DistributionHelper.getInstance().createDirectoryMap(Map.of("product", Set.of("PRODUCT_HOME")));
    }

    /**
     * JAXB.unmarshal reports a parse failure as an unchecked DataBindingException, so a bad test
     * XML fails the test directly.
     */
    static Component component(String xml) {
        return JAXB.unmarshal(new StringReader(xml), Component.class);
    }

    static FeatureSet featureSet(String xml) {
        return JAXB.unmarshal(new StringReader(xml), FeatureSet.class);
    }

    /**
     * Holds only static factories.
     */
    private LibraryTestData() {
    }
}
