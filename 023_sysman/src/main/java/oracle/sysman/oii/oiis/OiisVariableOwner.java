package oracle.sysman.oii.oiis;

import oracle.sysman.oii.oiic.OiicPullSession;

/**
 * Something that holds session variables by name, such as the session context.
 */
public interface OiisVariableOwner
{
    /**
     * The variable of that name, or null when it is not defined.
     */
    OiisVariable getVariable(String name);

    /**
     * The session the variables belong to.
     */
    OiicPullSession getSession();
}
