package oracle.opatch.opatchsdk;

/**
 * Set of specific options that can be used for rolling back a patch.
 * 
 * 
 */
public class OPatchNRollbackOptions
{
    private boolean optimize = false ;
    private boolean autorollback_subsets = false ;
    private boolean ohInstanceUp = false ;
    /**
     * Starts true and has no setter, so isLocal always returns true.
     */
    private boolean local = true ;
    private boolean continueOnPrereqFailure = false;
    private boolean noRelink = false;

    private boolean fullDBCasRepo = false;
    private boolean noPatchgen = false;

    /**
     * @see #OPatchNRollbackOptions(boolean)
     */
    public OPatchNRollbackOptions()
    {
    }

    /**
     * This is a constructor that allows for "optimize" option to be used during patch rollback in
     * a central inventory.
     * 
     * @param optimize true means to make use of RAC optimize option during patch rollback
     * 
     * @exception OPatchException 
     */
    public OPatchNRollbackOptions(boolean optimize) throws OPatchException
    {
        this.optimize = optimize;
    }

    /**
     * This is used to set the value of optimize option during patch rollback in a central inventory
     *
     * @param optimize
     * @return
     */
    public OPatchNRollbackOptions optimize(boolean optimize)
    {
        this.optimize = optimize;
        return this;
    }

    /**
     * This is used to set the value of noRelink option during patch rollback in a central inventory
     *
     * @param noRelink
     * @return
     */
    public OPatchNRollbackOptions noRelink(boolean noRelink)
    {
        this.noRelink = noRelink;
        return this;
    }

    /**
     * This is used to set the value of autorollback_subsets option during patch rollback in a central inventory
     *
     * @param autorollback_subsets
     * @return
     */
    public OPatchNRollbackOptions autorollbackSubsets(boolean autorollback_subsets)
    {
        this.autorollback_subsets = autorollback_subsets;
        return this;
    }


    /**
     * This is used to set the value of instance_up option during patch rollback in a central inventory
     *
     * @param ohInstanceUp
     * @return
     */
    public OPatchNRollbackOptions ohInstanceUp (boolean ohInstanceUp)
    {
        this.ohInstanceUp = ohInstanceUp;
        return this;
    }

    /**
     * This is used to set the value of continue_on_prereq_failure option during patch rollback in a central inventory
     *
     * @param continueOnPrereqFailure
     * @return
     */
    public OPatchNRollbackOptions continueOnPrereqFailure (boolean continueOnPrereqFailure)
    {
        this.continueOnPrereqFailure = continueOnPrereqFailure;
        return this;
    }

    /**
     * This is used to set the value of fulldbcas option during patch rollback
     * this option is used to rollbackPatch a full-db in an appVersioning CompositeHome
     * 
     * @param fullDBCasRepo
     * @return
     */
    public OPatchNRollbackOptions fullDBCasRepo(boolean fullDBCasRepo)
    {
        this.fullDBCasRepo = fullDBCasRepo;
        return this;
    }

    /**
     * This is used to set the value of noPatchgen option during patch rollback
     * 
     * @param noPatchgen
     * @return
     */
    public OPatchNRollbackOptions noPatchgen(boolean noPatchgen)
    {
        this.noPatchgen = noPatchgen;
        return this;
    }



    /**
     * @return the noRelink option value
     */
    public boolean getNoRelink(){
        return this.noRelink;
    }

    /**
     * @return the optimize option value
     */
    public boolean getOptimize(){
        return this.optimize;
    }

    /**
     * @return the autorollback_subsets option value
     */
    public boolean getAutorollbackSubsets(){
        return this.autorollback_subsets;
    }

    /**
     * @return the instance_up option value
     */
    public boolean isOhInstanceUp(){
        return this.ohInstanceUp;
    }

    /**
     * @return the local option value
     */
    public boolean isLocal(){
        return this.local;
    }

    /**
     * @return the continue_on_prereq_failure option value
     */
    public boolean continueOnPrereqFailure(){
        return this.continueOnPrereqFailure;
    }

    /**
     * @return the fulldbcas option value
     */
    public boolean isFullDBCasRepo()
    {
        return this.fullDBCasRepo;
    }

    /**
     * @return the noPatchgen option value
     */

    public boolean isNoPatchgen()
    {
        return this.noPatchgen;
    }
}
