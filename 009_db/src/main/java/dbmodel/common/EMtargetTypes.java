package dbmodel.common;

/**
 * The target types under which a patch's bundle.xml names the targets of its sub patches; the
 * constant's name is the type as written there.
 */
public enum EMtargetTypes {
    /**
     * JAXB reads these by constant name and BundleXmlUtil stores toString, so renaming a constant
     * changes what bundle.xml files it accepts.
     */
    cluster,
    has,
    rac_database,
    oracle_database
}
