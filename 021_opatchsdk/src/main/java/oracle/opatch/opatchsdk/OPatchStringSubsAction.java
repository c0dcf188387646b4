package oracle.opatch.opatchsdk;

import oracle.opatch.opatchactions.StringSubsAction;

/**
 * Wrapper Class for StringSubsAction  
 * 
 */
public class OPatchStringSubsAction extends OPatchAction{
    
    private StringSubsAction ssa = null;
    
    /**
     * Private, so every instance wraps a StringSubsAction passed to the protected constructor.
     */
    private OPatchStringSubsAction() {
    }
    
    protected OPatchStringSubsAction(StringSubsAction ssa){
        this.ssa = ssa;
    }
    
    /**
     * 
     * @return {@link StringSubsAction}
     */
    protected StringSubsAction getStringSubsAction(){
        return this.ssa;
    }

    /**
     * Get the name of the custom Action
     * 
     * @return {@link String}
     */
    @Override
    public String getActionName() {
        // Delegates to the wrapped action, so a null ssa throws here and in the other delegating
        // methods.
        return this.ssa.getActionName();
    }


    /**
     * Get the description of the custom Action
     * 
     * @return {@link String}
     */
    @Override
    public String getActionDescription() {
        return this.ssa.getActionDesc();
    }
    
    @Override
    public String toString(){
        return this.ssa.toString();
    }
    
    /**
     * String substitution actions have no child or parent file path, so both return empty strings.
     */
    @Override
    public String getRelativeChildPath() {
        return "";
    }


    @Override
    public String getRelativeParentFilePath() {
        return "";
    }
}
