package oracle.sysman.oii.oiif.oiifb;

/**
 * A step of an installer session that says which step comes after it.
 */
public interface OiifbCondWizOperation extends OiifbWizOperation
{
    /**
     * The index of the step to go on with.
     */
    int getNext();
}
