package oracle.opatch.opatchsdk;

/**
 * Set of specific options that can be used for applying a patch.
 * 
 * 
 */
public class OPatchNApplyOptions
{
    private boolean skipConflict = false;
    private boolean forceConflict = false;
    private boolean optimize = false ;
    private boolean autorollback_subsets = false ;
    private boolean ohInstanceUp = false ;
    /**
     * Starts true and has no setter, so isLocal always returns true.
     */
    private boolean local = true ;
    private boolean continueOnPrereqFailure = false;
    private boolean noRelink = false;
    private boolean noPatchgen = false;

    private boolean fullDBCasRepo = false;
    
    /**
     * @see #OPatchNApplyOptions(boolean, boolean)
     */
    public OPatchNApplyOptions()
    {
       
    }
    
    /**
     * This allows the InventoryAPI to skip the conflicting patches while applying a patch.
     * 
     * @param skipConflict true will enable skipping of the conflicting patches
     * 
     * @param forceConflict true will enable reapplying patches during patch apply and 
     * will not skip the conflicting patches
     * 
     * @exception OPatchException
     *              thrown if specified options are wrong like if both skipConflict and forceConflict
     *              are set to true.
     */
    public OPatchNApplyOptions(boolean skipConflict, boolean forceConflict)
        throws OPatchException
    {
        this.skipConflict = skipConflict;
        this.forceConflict = forceConflict;
         
        if( skipConflict && forceConflict)
        {
            throw new OPatchException("OPatch does not allow 'skipConflict' "+
                    "& 'forceConflict' to be given together as 'true'.");
        }
    }
    
    /**
     * This is a constructor that allows for "optimize" option to be used during patch apply in 
     * a central inventory.
     * 
     * @param optimize true means to make use of RAC optimize option during patch apply
     * 
     * @exception OPatchException 
     */
    public OPatchNApplyOptions(boolean optimize) throws OPatchException
    {
        this.optimize = optimize;
    }

    /**
     * @param skipConflict
     * This allows the InventoryAPI to skip the conflicting patches while applying a patch.
     * @throws OPatchException
     */

    public OPatchNApplyOptions skipConflict(boolean skipConflict)
        throws OPatchException
    {
        if( skipConflict && forceConflict)
        {
            throw new OPatchException("OPatch does not allow 'skipConflict' "+
                    "& 'forceConflict' to be given together as 'true'.");            
        }
        this.skipConflict = skipConflict;
        return this;
    }
    
    /**
     * 
     * @param forceConflict
     * This allows the InventoryAPI to reapply a patch when attempting it for the 2nd time.
     * @throws OPatchException
     */
    public OPatchNApplyOptions forceConflict(boolean forceConflict)
        throws OPatchException
    {
        if( forceConflict && skipConflict)
        {
            throw new OPatchException("OPatch does not allow 'skipConflict' "+
                    "& 'forceConflict' to be given together as 'true'.");            
        }
        this.forceConflict = forceConflict;
        return this;
    }

    /**
     * This is used to set the value of optimize option during patch apply
     * 
     * @param optimize
     * @return
     */
    public OPatchNApplyOptions optimize(boolean optimize)
    {
        this.optimize = optimize;
        return this;
    }

    /**
     * This is used to set the value of noRelink option during patch apply
     * 
     * @param noRelink
     * @return
     */
    public OPatchNApplyOptions noRelink(boolean noRelink)
    {
        this.noRelink = noRelink;
        return this;
    }

    /**
     * This is used to set the value of autorollback_subsets option during patch apply
     * 
     * @param autorollback_subsets
     * @return
     */
    public OPatchNApplyOptions autorollbackSubsets(boolean autorollback_subsets)
    {
        this.autorollback_subsets = autorollback_subsets;
        return this;
    }

    /**
     * This is used to set the value of instance_up option during patch apply
     * 
     * @param ohInstanceUp
     * @return
     */
    public OPatchNApplyOptions ohInstanceUp (boolean ohInstanceUp)
    {
        this.ohInstanceUp = ohInstanceUp;
        return this;
    }
   
    /**
     * This is used to set the value of continue_on_prereq_failure option during patch apply
     * 
     * @param continueOnPrereqFailure
     * @return
     */
    public OPatchNApplyOptions continueOnPrereqFailure (boolean continueOnPrereqFailure)
    {
        this.continueOnPrereqFailure = continueOnPrereqFailure;
        return this;
    }

    /**
     * This is used to set the value of fulldbcas option during patch apply
     * this option is used to patch a full-db in an appVersioning CompositeHome
     * 
     * @param fullDBCasRepo
     * @return
     */
    public OPatchNApplyOptions fullDBCasRepo(boolean fullDBCasRepo)
    {
        this.fullDBCasRepo = fullDBCasRepo;
        return this;
    }

    /**
     * This is used to set the value of noPatchgen option during patch apply
     * 
     * @param noPatchgen
     * @return
     */
    public OPatchNApplyOptions noPatchgen(boolean noPatchgen)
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
     * @return the skipConflict option value
     */
    public boolean getskipConflict(){
        return this.skipConflict;
    }

    /**
     * @return the forceConflict option value
     */
    public boolean getforceConflict(){
        return this.forceConflict;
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
