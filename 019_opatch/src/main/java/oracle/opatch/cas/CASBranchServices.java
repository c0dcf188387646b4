/*
 * Declares an empty public class with no fields or methods.
 */
package oracle.opatch.cas;

public class CASBranchServices {

}
