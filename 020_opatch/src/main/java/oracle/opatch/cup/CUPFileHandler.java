/*
 * Tracks, for each patch, which Oracle home files it adds, deletes or modifies and, in CAS flow,
 * which files it references, and stores this as per-patch XML under the patch's filemap location.
 * Three static maps keyed by patch ID and UPI are shared by all instances. The constructor fills
 * them once from the XML of every installed patch through load, and clear resets them so the next
 * constructor reloads. During apply, addConflictCheckFiles(Patch, Set) turns inventory component
 * changes into conflict-check paths and ComponentInfo records, and save writes them out. The
 * getters rebuild CUPPatchComponent objects and absolute conflict paths from the stored records.
 */
package oracle.opatch.cup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingFlow;
import oracle.opatch.PrereqSession;
import oracle.opatch.cup.jaxb.ComponentInfo;
import oracle.opatch.cup.jaxb.FileInfo;
import oracle.opatch.cup.jaxb.PatchComponentInfoCUP;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * 
 * Class CUPFileHandler : Parse and PRepare information of the patch as well as 
 * the files required for conflict check and for referenced
 * 
 * 
 */
public class CUPFileHandler {

	/**
	 * Map which keep trackof the files that are impacted<Added/deleted/modified> 
	 * key will be patchId_Upi
	 * value will be list of files
	 */
	private static Map<String, List<Path>> affectedConflictFilesMap =null;
		
	/**
	 * Map which keep the track of all the componets involved in the patch
	 */
	private static Map<String, List<ComponentInfo>> cupPatchComponentInfoMap =null;
	
	/**
	 * This Map will be populated only in case of CAS and two phase flow.
	 * These are the list of dependent  file ( files to be reference) 
	 * by the patch being applied.
	 * In such cases apart from collecting files which are impacted [added/deleted/modified]
	 * for conflict check we also prepare information of the files which needs to be present
	 * for the patch to apply successfully
	 */
	private static Map<String, List<ComponentInfo>> cupPatchComponentInfoReferencedFileMap =null;
	/**
	 * Actual object which is used to save patch information in the xml format
	 */
	private PatchComponentInfoCUP cupXmlObj;
	
	
	/**
	 * load creates all three maps before it reads any patch, so a failed load leaves them empty or
	 * partly filled but non-null, and later constructors do not retry until clear is called.
	 */
	public CUPFileHandler()
	{
		/**
		 * Load the information of the installed patches once
		 */
		if(cupPatchComponentInfoMap == null) {
			// A failure here is only logged, so construction succeeds and the getters then answer
			// from whatever was loaded before the error.
			try {
				load();
			} catch (Exception e) {			
				OLogger.error("CUP Loading xml Error:"+ e.getMessage());
			}
		}
	}
	
	/**
	 * Returns the stored list object itself, not a copy, so changes made by the caller reach the
	 * shared map; a patch with no entry gets a new empty list. The key comes from the entry's
	 * patch ID and ID, which must equal the patch ID and UPI used when the entry was stored.
	 */
	public List<Path> getAffectFilesForConflictCheck(OneOffEntry oneoff)
	{
		String key = buildKey(oneoff.getPatchID(),oneoff.getID());
		if(affectedConflictFilesMap.containsKey(key))
			return affectedConflictFilesMap.get(key);		
		return new ArrayList<Path>();
	}
	

	 /**
	   * This is API which will be used to retrive PatchComponentInfo
	   */

	public List<CUPPatchComponent> getCUPPatchComponentList(PatchObject patchobj) {
		List<CUPPatchComponent> cupPatchCompList = new ArrayList<CUPPatchComponent>();
		// For patch ID "123" and unique ID "456" the lookup key is "123_456"; a patch without an
		// entry yields an empty list.
		String key = buildKey(patchobj.getPatchID(), patchobj.getPatchUniqID());

		if (cupPatchComponentInfoMap.containsKey(key)) {
			List<ComponentInfo> componentXmlList = cupPatchComponentInfoMap
					.get(key);

			for (ComponentInfo compInfoXML : componentXmlList) {
				List<String> fileList = new ArrayList<String>();
				Map<FileState, List<String>> fileStateMap = new HashMap<FileState, List<String>>();
				// Add each FileInfo to fileList and stateMap
				for (FileInfo fileInfo : compInfoXML.getFile()) {
					// Each status string must be exactly a FileState constant name, since
					// Enum.valueOf throws IllegalArgumentException for any other value.
					FileState fileState = FileState.valueOf(fileInfo
							.getStatus());

					// Groups locations by state: files A ADDED, B MODIFIED and C ADDED give the
					// map {ADDED: [A, C], MODIFIED: [B]}.
					if (fileStateMap.containsKey(fileState)) {
						fileStateMap.get(fileState)
								.add(fileInfo.getFileLoc());
					} else {
						List<String> fileListState = new ArrayList<String>();
						fileListState.add(fileInfo.getFileLoc());
						fileStateMap.put(fileState, fileListState);
					}

					// The flat list keeps every location in XML order, regardless of state, so
					// with the example above it is [A, B, C].
					fileList.add(fileInfo.getFileLoc());
				}

				// Get CUPPatchComponent object and add
				CUPPatchComponent cupComp = new CUPPatchComponent(
						compInfoXML.getName(), compInfoXML.getVersion(),
						fileList, fileStateMap, patchobj);

				cupPatchCompList.add(cupComp);
			}
		}
		return cupPatchCompList;
	}
	
	
	 /**
	   * Retrieves the components of the given patch together with
	   * the files they reference.
	   *   
	   * @param patchobj : the patch to look up
	   */

	public List<CUPPatchComponent> getCUPPatchComponentListForReferencedFiles(
			PatchObject patchobj) {
		// Works like getCUPPatchComponentList but reads the referenced-file map, which loadFromXML
		// fills in CAS or two-phase flow and addConflictCheckFiles fills in CAS flow; its records
		// are built to hold only REFERENCED files.
		List<CUPPatchComponent> cupPatchCompList = new ArrayList<CUPPatchComponent>();
		String key = buildKey(patchobj.getPatchID(), patchobj.getPatchUniqID());

		if (cupPatchComponentInfoReferencedFileMap.containsKey(key)) {
			List<ComponentInfo> componentXmlList = cupPatchComponentInfoReferencedFileMap
					.get(key);

			for (ComponentInfo compInfoXML : componentXmlList) {
				List<String> fileList = new ArrayList<String>();
				Map<FileState, List<String>> fileStateMap = new HashMap<FileState, List<String>>();
				// Add each FileInfo to fileList and stateMap
				for (FileInfo fileInfo : compInfoXML.getFile()) {
					FileState fileState = FileState.valueOf(fileInfo
							.getStatus());

					if (fileStateMap.containsKey(fileState)) {
						fileStateMap.get(fileState)
								.add(fileInfo.getFileLoc());
					} else {
						List<String> fileListState = new ArrayList<String>();
						fileListState.add(fileInfo.getFileLoc());
						fileStateMap.put(fileState, fileListState);
					}

					fileList.add(fileInfo.getFileLoc());
				}

				// Get CUPPatchComponent object and add
				CUPPatchComponent cupComp = new CUPPatchComponent(
						compInfoXML.getName(), compInfoXML.getVersion(),
						fileList, fileStateMap, patchobj);

				cupPatchCompList.add(cupComp);
			}
		}
		return cupPatchCompList;
	}
	
	private String buildKey(String patchID, String UPI)
	{
		// Every map, XML load and XML save go through this one format, so an entry written under
		// patch "123" with UPI "456" is found again under "123_456".
		return patchID + "_" + UPI;
	}
	
	protected void addConflictCheckFiles(Patch patch, List<Path> files)
	{
		
		String key = buildKey(patch.getPatchId(),patch.getPatchUpi());

		// For a known key the new paths are appended to the existing list; for a new key the given
		// list object itself is stored, so later calls for the same patch append into that
		// caller's list.
		if(affectedConflictFilesMap.containsKey(key))
		{
			List<Path> fileList = this.affectedConflictFilesMap.get(key);
			if(fileList != null)
				fileList.addAll(files);			
		}	
		else
			this.affectedConflictFilesMap.put(key,files);
		
	}
	
	protected void addComponentInfoMap(Patch patch, List<ComponentInfo> compInfoList)
	{
		
		String key = buildKey(patch.getPatchId(),patch.getPatchUpi());
		// put replaces any component list already recorded for this patch, so only the latest call
		// for a key is kept.
		this.cupPatchComponentInfoMap.put(key, compInfoList);
	}
	/**
	 * 
	 * Entries of this Map are only added in case of CAS flow
	 * @param patch
	 * @param compInfoList
	 */
	protected void addComponentInfoReferencedFileMap(Patch patch, List<ComponentInfo> compInfoList)
	{
		
		String key = buildKey(patch.getPatchId(),patch.getPatchUpi());
		// Like addComponentInfoMap, a later call for the same patch replaces the earlier
		// referenced-file list.
		this.cupPatchComponentInfoReferencedFileMap.put(key, compInfoList);
	}

	/**
	 * Supporting function to convert File to Path list
	 */
	public static Map<FileState,List<Path>> convert(Map<FileState, List<File>> map)
	{
		// Keeps each FileState key and converts its File list to Path objects in the same order;
		// an empty input map gives an empty result.
		Map<FileState, List<Path>> mapTemp = new HashMap<FileState, List<Path>>();
		for(Map.Entry<FileState, List<File>> entry:map.entrySet())
		{
			List<File> tempFile = entry.getValue();
			List<Path> listPath = new ArrayList<Path>();
			FileState tempKey = entry.getKey();
			for(File f:tempFile)
			{
				Path tempPath = f.toPath();
				listPath.add(tempPath);
			}
			mapTemp.put(tempKey, listPath);
		}
		
		return mapTemp;
	}
	
	/**
	 * This function is mainly to add all files of particular patch to be used for conflict
	 * check
	 * @param patch
	 * @param compsInfoInInventoryApply  : components changed by the patch; their referenced
	 *                                     files are only collected in CAS mode
	 */
	public void addConflictCheckFiles(Patch patch, Set<InventoryComponentInfo> compsInfoInInventoryApply)
	{
		
		// Two lists are built side by side: changed-file records for add and remove actions, and
		// referenced-file records for every component when CAS flow is active.
		List<ComponentInfo> compInfoList = new ArrayList<ComponentInfo>();
		List<ComponentInfo> compInfoList_ref = new ArrayList<ComponentInfo>();
		for(InventoryComponentInfo newInvComponentInfo: compsInfoInInventoryApply)
		{
			InventoryComponentInfo.Action type = newInvComponentInfo.getAction();
			// Only added or removed components feed the conflict-check list and the changed-file
			// records; any other action is skipped here.
			if(type.isAdd() || type.isRemove()) 
			{			 
				// The affected files come back as absolute paths grouped by state; their ADDED,
				// DELETED and MODIFIED paths go to the conflict map before the record stores them
				// relative to the Oracle home.
				Map<FileState, List<Path>>  map = WrapperFactory.getCommonApiWrapper().getAffectedFiles(newInvComponentInfo);
				
				this.addConflictCheckFiles(patch,getAffectedFilesForConflictCheck(map));
				ComponentInfo componentInfo = buildComponentInfo(newInvComponentInfo.getName(), 
						newInvComponentInfo.getVersion(), type.name(),map);
				
				// The duplicate check relies on ComponentInfo equality, so a component reported
				// twice in the set is recorded once.
				if(!compInfoList.contains(componentInfo)){
					compInfoList.add(componentInfo);
				}
			}	
			
				
				// This block sits outside the action check, so in CAS flow every component in the
				// set is examined for referenced files.
				if(OPatchEnv.isCASFlow()) {
					ComponentInfo componentInfo = buildComponentInfoForReferencedFiles(newInvComponentInfo.getName(), 
								newInvComponentInfo.getVersion(), type.name(),
								newInvComponentInfo.getAffectedFiles());
					 
						// Components with no REFERENCED files are dropped, and each kept component
						// is logged with its file count and every relative location.
						if (!compInfoList_ref.contains(componentInfo)
								&& componentInfo.getFile().size() != 0) {
							StringBuffer strBuf = new StringBuffer(
									"REFERENCE file details : ComponentName :"
											+ componentInfo.getName());
							strBuf.append(",Totalfiles:" + componentInfo.getFile().size() + ",");
							compInfoList_ref.add(componentInfo);
							for (FileInfo file : componentInfo.getFile()) {
								strBuf.append(file.getFileLoc());
								strBuf.append(",");
							}
							OLogger.justlog(OLogger.INFO, strBuf.toString());
						}
					 
				}
					
			
		}
		
		// The referenced-file map is written only in CAS flow, while the changed-file map is
		// always replaced, with an empty list if no component was added or removed.
		if(OPatchEnv.isCASFlow()) {		
			this.addComponentInfoReferencedFileMap(patch, compInfoList_ref);
		}
		this.addComponentInfoMap(patch,compInfoList);
	}

	/**
	 * The component status is the action name, and each file gets its FileState name as status and
	 * a location relative to the Oracle home.
	 */
	private ComponentInfo buildComponentInfo(String compName, String version, String status, 
			Map<FileState, List<Path>>  filesMap)
	{
		ComponentInfo compInfo = new ComponentInfo();
		compInfo.setName(compName);
		compInfo.setVersion(version);
		compInfo.setStatus(status);		
		
		List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
		for(Map.Entry<FileState, List<Path>> entry:filesMap.entrySet())
		{
			String fileState = entry.getKey().toString();
			List<Path> fileList = entry.getValue();
			// Paths are made relative to the Oracle home here; getAffectedConflictFiles later
			// rebuilds absolute paths by prefixing the home again.
			List<String> fileNameList = format(fileList);
			for(String file:fileNameList)
			{
				FileInfo fileInfo = buildFileInfo(fileState,file);
				fileInfoList.add(fileInfo); 
			}
		}	
		
		if(fileInfoList.size()>0)
			compInfo.getFile().addAll(fileInfoList);
		
		return compInfo;		
	}
	
	
	/**
	 * Similar to the function above , but this will be used only in
	 * CAS flow and keeps only REFERENCED files
	 * @param compName
	 * @param version
	 * @param status
	 * @param filesMap
	 * @return the component info, or null on failure
	 */
	private ComponentInfo buildComponentInfoForReferencedFiles(String compName, String version, String status, 
			Map<FileState, List<File>>  filesMap)
	{
		// Any Throwable raised while building is printed and null is returned instead of a partial
		// record.
		try
		{
			ComponentInfo compInfo = new ComponentInfo();
			compInfo.setName(compName);
			compInfo.setVersion(version);
			compInfo.setStatus(status);		
			
			List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
			for(Map.Entry<FileState, List<File>> entry:filesMap.entrySet())
			{
				String fileState = entry.getKey().toString();
				List<File> fileList = entry.getValue();
				/**
				 * We need to be filter out just REFERENCED file
				 */
				if(fileState.equalsIgnoreCase(FileState.REFERENCED.toString()))
				{
					
					for(File file:fileList)
					{
						// Only files in the REFERENCED group reach this loop; absolute paths are
						// made relative to the Oracle home, while relative ones are kept
						// unchanged.
						Path path = Paths.get(file.toString());
						String pathStr = file.toString();
						boolean isAbsolute = path.isAbsolute();
						// With Oracle home /u01/oh, /u01/oh/lib/a.so is stored as lib/a.so, and an
						// already relative bin/x stays bin/x.
						if(isAbsolute)
						{
							String oracleHome = OPatchEnv.getOracleHome()  ;
							Path ohPath = WrapperFactory.getNioServiceWrapper().getPath(oracleHome);
							Path relativePath = ohPath.relativize(path);
							pathStr = relativePath.toString();
						}							
						FileInfo fileInfo = buildFileInfo(fileState,pathStr);
						fileInfoList.add(fileInfo); 
					}
				}		 
			}	
			
			if(fileInfoList.size()>0)
				compInfo.getFile().addAll(fileInfoList);
			
			return compInfo;
		}catch(Throwable t)
		{
			t.printStackTrace();
		}		
		return null;
	}
	
	
	/**
	 * Resolves the Oracle home once per call and relativizes each path against it, keeping input
	 * order; an empty list gives an empty list.
	 */
	private List<String> format(List<Path> fileList)
	{
		List<String> fileNameList = new ArrayList<String>();
		String oracleHome = OPatchEnv.getOracleHome()  ;
		Path ohPath = WrapperFactory.getNioServiceWrapper().getPath(oracleHome);	
		
		for(Path file:fileList)
		{
			Path relativePath = ohPath.relativize(file);	
			fileNameList.add(relativePath.toString());		 
		}		
		return fileNameList;
	}
	
	/**
	 * The status string is a FileState name, which getCUPPatchComponentList later turns back into
	 * a FileState with valueOf.
	 */
	private FileInfo buildFileInfo(String status, String file)
	{
		FileInfo fileInfo = new FileInfo();
		fileInfo.setStatus(status);
		fileInfo.setName("");
		fileInfo.setFileLoc(file);
		
		return fileInfo;
	}
	
	/**
	 * Collects ADDED, then DELETED, then MODIFIED paths into one list, leaving out REFERENCED
	 * files; a null map or a map without these states gives an empty list.
	 */
	private List<Path> getAffectedFilesForConflictCheck(Map<FileState, List<Path>> map)
	{
		List<Path> afftedFilesForConflictCheck = new ArrayList<Path>();
		if(map == null) 
		   return afftedFilesForConflictCheck;	

		if(map.containsKey(FileState.ADDED))
		   afftedFilesForConflictCheck.addAll(map.get(FileState.ADDED));

		if(map.containsKey(FileState.DELETED))
		   afftedFilesForConflictCheck.addAll(map.get(FileState.DELETED));

		if(map.containsKey(FileState.MODIFIED))
		   afftedFilesForConflictCheck.addAll(map.get(FileState.MODIFIED));
		
		return afftedFilesForConflictCheck;
	}
	
	/**
	 * This function is used to load the individual xml 
	 * if the xml are present
	 * @param oracleHomePath
	 * @param oneoff
	 * @throws CUPXmlException
	 */
	private void loadFromXML(String oracleHomePath, OneOffEntry oneoff)throws CUPXmlException, Exception
	{
		// The changed-files XML is optional: if it is absent, no entry is added for this patch and
		// the other patches still load.
		String ouiXMLpath = getfilesChangeXMLPath(oracleHomePath,oneoff.getPatchObject());
		Path filesOUIXML = WrapperFactory.getNioServiceWrapper().getPath(ouiXMLpath);
		if(Files.exists(filesOUIXML))
		{
			cupXmlObj = CUPxmlJaxbBinder.getInstance().loadFromXML(filesOUIXML);
			// The key is built from the patch ID and UPI stored inside the XML, not from the
			// inventory entry, so the file content decides where the data is filed.
			String key = buildKey(cupXmlObj.getPatchID(), cupXmlObj.getUPI());
			affectedConflictFilesMap.put(key, getAffectedConflictFiles(cupXmlObj));
			cupPatchComponentInfoMap.put(key,cupXmlObj.getComponent());
		}
		// Referenced files are read in CAS or in two-phase flow, although addConflictCheckFiles
		// and save handle them only in CAS flow.
		if(OPatchEnv.isCASFlow()||OPatchEnv.getPatchingFlow().equals(PatchingFlow.TWO_PHASE))
		{			
			String referencedFilesXMLpath = getReferencedfilesChangeXMLPath(oracleHomePath,oneoff.getPatchObject());
			Path referencedFilesXML = WrapperFactory.getNioServiceWrapper().getPath(referencedFilesXMLpath);
			if(Files.exists(referencedFilesXML)){
				OLogger.justlog(OLogger.INFO,"Load from referencedFilesXML Path: " + referencedFilesXML.toString());
				cupXmlObj = CUPxmlJaxbBinder.getInstance().loadFromXML(referencedFilesXML);
				String key = buildKey(cupXmlObj.getPatchID(), cupXmlObj.getUPI());
				cupPatchComponentInfoReferencedFileMap.put(key,cupXmlObj.getComponent());
			}else{
				OLogger.justlog(OLogger.INFO,"referencedFilesXML :" + referencedFilesXML.toString() + " not exists");
			}
		}
	}
	
	/**
	 * Rebuilds absolute paths by joining the Oracle home, the platform separator and each stored
	 * location, so home /u01/oh and lib/a.so give /u01/oh/lib/a.so.
	 */
	private List<Path> getAffectedConflictFiles(PatchComponentInfoCUP cupXMLObject)
	{
		List<Path> files = new ArrayList<Path>();
		String oracleHome = OPatchEnv.getOracleHome()  ;
		
		for(int i=0; i<cupXMLObject.getComponent().size(); i++){
			
			List<FileInfo> affectedFileList= cupXMLObject.getComponent().get(i).getFile();
			for(int j=0; j<affectedFileList.size(); j++){
				FileInfo affectedFileInfo = affectedFileList.get(j);
				String fileLoc = affectedFileInfo.getFileLoc();
				// The status compare is exact and case-sensitive, so REFERENCED or any other
				// status is left out of the conflict list.
				if("ADDED".equals(affectedFileInfo.getStatus()) || "DELETED".equals(affectedFileInfo.getStatus()) || "MODIFIED".equals(affectedFileInfo.getStatus()))
					files.add(WrapperFactory.getNioServiceWrapper().getPath(oracleHome + File.separator + fileLoc));
			}
		}
		
		return files;
	}
	
	public void load() throws Exception
	{
		// Starts from new empty maps, so everything previously held, including entries added
		// during the current apply, is discarded.
		affectedConflictFilesMap = new HashMap<String, List<Path>>();
		cupPatchComponentInfoMap = new HashMap<String, List<ComponentInfo>>();
		cupPatchComponentInfoReferencedFileMap = new HashMap<String, List<ComponentInfo>>();
		String oracleHome = OPatchEnv.getOracleHome();
		
		/**
		 * We need to iterare on each of the individual patches
		 */
		IIPMReadServices readServices = null;
		try {
		 // Any failure to get read services is rethrown as a RuntimeException carrying only the
		 // original message.
		 readServices = PrereqSession.getReadServices(oracleHome);
		} catch (Throwable e) {
			throw new RuntimeException(e.getMessage());
		}
		
		// Installed patches are read in inventory order, and a CUPXmlException from one patch
		// stops the loop, so the patches after it are not loaded.
		for (OneOffEntry oneoff : readServices.getInstalledPatches()) {
			try {				
				this.loadFromXML(oracleHome,oneoff);
				
			} catch (CUPXmlException e) {				
				throw new CUPXmlException("Loading from Poh's xml" + e.getMessage());
			}

		}
	}
	
	public void save(String oracleHomePath, PatchObject patchObject) throws CUPXmlException
	{
		String patchID = patchObject.getPatchID();
		String upi = patchObject.getPatchUniqID();
		Path xmlFile = null;
		String key = buildKey(patchID, upi);
		
		// The changed-files XML is written only for a patch that has a conflict-files entry; its
		// components come from the component map under the same key.
		if(this.affectedConflictFilesMap.containsKey(key))
		{
			OLogger.debug("Start Saving files_change_by_oui XML.");

			cupXmlObj = new PatchComponentInfoCUP();
			cupXmlObj.setPatchID(patchID);
			cupXmlObj.setUPI(upi);

			// Add components
			cupXmlObj.getComponent().addAll(this.cupPatchComponentInfoMap.get(key));

			// Both the XML binding failure and any other exception are reported as CUPXmlException
			// with the cause's message.
			try{
				
				xmlFile = WrapperFactory.getNioServiceWrapper().getPath(
						getfilesChangeXMLPath(oracleHomePath, patchObject));
				
				CUPxmlJaxbBinder.getInstance().saveToXML(cupXmlObj,	xmlFile);

			}catch(CUPXmlException e){					
				 throw new CUPXmlException("Can not save files_change_by_oui XML. " + e.getMessage());
			}catch(Exception e){
				throw new CUPXmlException("Can not save files_change_by_oui XML. " + e.getMessage());
			}
		}
		// Referenced files are saved only in CAS flow; when no entry exists the absence is logged
		// and no file is written.
		if(OPatchEnv.isCASFlow()) {
			if(this.cupPatchComponentInfoReferencedFileMap.containsKey(key))
			{
				OLogger.justlog(OLogger.INFO, "Start Saving referenced_files_by_oui XML.");
		
				cupXmlObj = new PatchComponentInfoCUP();
				cupXmlObj.setPatchID(patchID);
				cupXmlObj.setUPI(upi);
		
				// Add components
				cupXmlObj.getComponent().addAll(this.cupPatchComponentInfoReferencedFileMap.get(key));
		
				try{
					
					xmlFile = WrapperFactory.getNioServiceWrapper().getPath(
							getReferencedfilesChangeXMLPath(oracleHomePath, patchObject));
					OLogger.justlog(OLogger.INFO,"referenced_files.toAbsolutePath():" + xmlFile.toAbsolutePath());
					CUPxmlJaxbBinder.getInstance().saveToXML(cupXmlObj,	xmlFile);
		
				}catch(CUPXmlException e){					
					 e.printStackTrace();
					 throw new CUPXmlException("Can not save referenced_files_by_oui XML. " + e.getMessage());
				}catch(Exception e){
					e.printStackTrace();
					throw new CUPXmlException("EXCEPTION Can not save referenced_files_by_oui XML. " + e.getMessage());
				}
			}
			else
			{
				OLogger.justlog(OLogger.INFO, "Referenced File list is empty for the patch key:" + key);
			}
		}
	}
	
	/**
	 * Builds the path <filemap location>/etc/config/files_changed_by_OUI.xml, where the filemap
	 * location depends on the Oracle home and the patch's triplet ID.
	 */
	private String getfilesChangeXMLPath(String oracleHomePath, PatchObject patchObject)
	{
		String ohPatchLocToSave = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, 
				 patchObject.getTripletPatchID());
			 	 
		 StringBuffer ohfilesChangeOUI = new StringBuffer(ohPatchLocToSave);
		 ohfilesChangeOUI.append(File.separator);
		 ohfilesChangeOUI.append("etc");
		 ohfilesChangeOUI.append(File.separator);
		 ohfilesChangeOUI.append("config");
		 ohfilesChangeOUI.append(File.separator);
		 ohfilesChangeOUI.append("files_changed_by_OUI.xml");		 
		 return ohfilesChangeOUI.toString();
	}
	
	/**
	 * Uses the same etc/config folder as getfilesChangeXMLPath, with referenced_files_by_oui.xml
	 * as the file name, so both XML files of a patch sit side by side.
	 */
	private String getReferencedfilesChangeXMLPath(String oracleHomePath, PatchObject patchObject)
	{
		String ohPatchLocToSave = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, 
				 patchObject.getTripletPatchID());
			 	 
		 StringBuffer ohfilesChangeOUI = new StringBuffer(ohPatchLocToSave);
		 ohfilesChangeOUI.append(File.separator);
		 ohfilesChangeOUI.append("etc");
		 ohfilesChangeOUI.append(File.separator);
		 ohfilesChangeOUI.append("config");
		 ohfilesChangeOUI.append(File.separator);
		 ohfilesChangeOUI.append("referenced_files_by_oui.xml");		 
		 return ohfilesChangeOUI.toString();
	}
	
	/**
	 * After this call the maps are null until a new CUPFileHandler is constructed, which runs load
	 * again, so getter or add calls must wait until then.
	 */
	public static void clear()
	{
		affectedConflictFilesMap = null;
		cupPatchComponentInfoMap =null;
		cupPatchComponentInfoReferencedFileMap =null;
	}
}
