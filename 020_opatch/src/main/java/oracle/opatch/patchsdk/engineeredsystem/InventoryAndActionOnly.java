/*
 * Chooses the actions and inventory XML files of every subpatch handled by the OPATCH tool and
 * hashes them with SHA-1. It overrides both computeHash variants with a narrower filter than the
 * base class. Only lines containing "unique_patch_id" are dropped, blank lines are kept, and lines
 * are not trimmed. Each input is read twice: once in full to learn whether it ends with "\n", then
 * again through the filter, which uses that flag to restore the final newline. Empty input is not
 * short-circuited, so an empty list or map yields the hex digest of no data rather than "".
 */
package oracle.opatch.patchsdk.engineeredsystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchsdk.PatchPackageException;
import oracle.opatch.patchsdk.bundle_xml.Subpatch;
import oracle.opatch.patchsdk.bundle_xml.SystemPatchBundleXML;
import oracle.opatch.patchsdk.patchmodel.PatchingTool;
import oracle.opatch.wrappers.WrapperFactory;

public class InventoryAndActionOnly extends HashComputeFunction{
	
	private static String fileSeparator = File.separator;

	/**
	 * Uses the same composite expansion and non-OPATCH skipping as IncludeAutomationXml, but adds
	 * no automation files. An IOException while listing a composite directory is logged and ends
	 * that directory's contribution.
	 */
	@Override
	protected List<String> fileList(String patchLocation,SystemPatchBundleXML bundleXml) {
		List<String> metaList = new ArrayList<String>();
		for (Subpatch subPatch : bundleXml.getSubpatches()) {
			if (subPatch.getPatchingTool() != PatchingTool.OPATCH) {
				continue;
			}
			String subPatchLoc = subPatch.getLocation();
			String subPatchAbsLoc = patchLocation + fileSeparator + subPatchLoc;
			if (EngineeredSystemPatchValidatorAndGenerator.IsSubPatchCompositePatch(subPatchAbsLoc)) {
				Path compositePatchDir = WrapperFactory.getNioServiceWrapper().getPath(subPatchAbsLoc);
			    if (Files.exists(compositePatchDir)) {
					try {
						for (Path sp : Files.newDirectoryStream(compositePatchDir)) {
			                if (Files.isDirectory(sp)) {
			                	metaList.add(WrapperFactory.getNioServiceWrapper().getPath(sp.toAbsolutePath().toString() + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML)
                              .toAbsolutePath().toString()
			                    );
			                	metaList.add(WrapperFactory.getNioServiceWrapper().getPath(sp.toAbsolutePath().toString() + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML)
                              .toAbsolutePath().toString()
			                    );
			                }
				

			            }
					} catch (IOException e) {
						OLogger.debug(e.getMessage());
					}
				}
				
			} else {
				metaList.add(WrapperFactory.getNioServiceWrapper()
                .getPath(
                patchLocation,
                subPatchLoc + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML
                )
                  .toAbsolutePath().toString());
				metaList.add(WrapperFactory.getNioServiceWrapper()
                .getPath(
                patchLocation,
                subPatchLoc + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML
                )
                  .toAbsolutePath().toString()
			    );
			}
		}
		return metaList;
	}
	
	@Override
	protected String getHashFunction() {
		return "sha1";
	}
	
	
	/**
	 * Sorts metaList in place, then feeds each file's filtered bytes to the digest in path order.
	 * A file that cannot be opened fails the whole call with a PatchPackageException.
	 */
	@Override
	protected String computeHash(List<String> metaList) throws PatchPackageException{
		
		try {
			MessageDigest md = MessageDigest.getInstance(getHashFunction());
			Collections.sort(metaList);
			StringBuffer metaContents;
			byte[] buffHash;
			for(int j=0;j<metaList.size();j++){
				// The first pass reads the whole file only to test its last character.
				String tempContents = getContent(java.nio.file.Files.
				                      newInputStream(WrapperFactory.getNioServiceWrapper()
				                      .getPath(metaList.get(j)))).toString();
				boolean newLine = tempContents.endsWith("\n") ; 
				// A fresh stream is opened because the first one has been consumed and closed by
				// getContent.
				metaContents = getContentWithFilter(
						java.nio.file.Files.
								newInputStream(WrapperFactory.getNioServiceWrapper()
																	 .getPath(metaList.get(j))),"unique_patch_id",newLine);
				buffHash = metaContents.toString().getBytes();
				md.update(buffHash);
			}
			byte[] b = md.digest();
			final String HEXES = "0123456789ABCDEF";
			StringBuilder hex = new StringBuilder(2 * b.length);
			for ( int j=0; j < b.length; j++ ) {
				byte bit = b[j];
				hex.append(HEXES.charAt((bit & 0xF0) >> 4)).append(
						HEXES.charAt((bit & 0x0F)));
			}
	
			String valueComp = hex.toString();
			return valueComp.toLowerCase();
	
		} catch (NumberFormatException e) {
			// Unlike the other handlers, this one keeps the original exception as the cause.
			throw new PatchPackageException("The function value \""+getHashFunction()+
					"\" of tag <fvalue> is invalid.", e);
		} catch (NoSuchAlgorithmException e) {
			PatchPackageException ppe = new PatchPackageException(e.getMessage());
      ppe.setStackTrace(e.getStackTrace());
      throw ppe;
		} catch (Exception e) {
			PatchPackageException ppe = new PatchPackageException(e.getMessage());
      ppe.setStackTrace(e.getStackTrace());
      throw ppe;
		} 
		
	}
	
	/**
	 * Map variant of the same hashing. Keys are sorted, and each value is read from two separate
	 * ByteArrayInputStreams, one to detect the trailing newline and one to filter.
	 */
	@Override
	protected String computeHash(HashMap<String, byte[]> metaMap) throws PatchPackageException{
		
		try {
			MessageDigest md = MessageDigest.getInstance(getHashFunction());
			
		  List<String> keyList = new ArrayList<String>();
		  Set keySet = metaMap.keySet();
		  Iterator iterator = keySet.iterator();
		  while(iterator.hasNext())
      {
			  keyList.add((String)iterator.next()); 
      }
			
			Collections.sort(keyList);
			StringBuffer metaContents;
			byte[] buffHash;
			Iterator ite = keyList.iterator();
	    while(ite.hasNext())
	    {
	      String key = (String)ite.next();
	      String tempContents = getContent(new ByteArrayInputStream((byte[])metaMap.get(key))).toString();
	      boolean newLine = tempContents.endsWith("\n") ; 
	      metaContents = getContentWithFilter(new ByteArrayInputStream((byte[])metaMap.get(key)),"unique_patch_id",newLine);
	      
	      buffHash = metaContents.toString().getBytes();
	      md.update(buffHash); 
	    }
			byte[] b = md.digest();
			final String HEXES = "0123456789ABCDEF";
			StringBuilder hex = new StringBuilder(2 * b.length);
			for ( int j=0; j < b.length; j++ ) {
					byte bit = b[j];
					hex.append(HEXES.charAt((bit & 0xF0) >> 4)).append(
							HEXES.charAt((bit & 0x0F)));
			}
	
			String valueComp = hex.toString();
			return valueComp.toLowerCase();
	
		} catch (NumberFormatException e) {
			throw new PatchPackageException("The function value \""+getHashFunction()+
					"\" of tag <fvalue> is invalid.");
		} catch (NoSuchAlgorithmException e) {
			PatchPackageException ppe = new PatchPackageException(e.getMessage());
      ppe.setStackTrace(e.getStackTrace());
      throw ppe;
		} catch (Exception e) {
			PatchPackageException ppe = new PatchPackageException(e.getMessage());
      ppe.setStackTrace(e.getStackTrace());
      throw ppe;
		} 
		
	}
	
	/**
	 * Drops every line containing filterWord and joins the kept lines with "\n". The last kept
	 * line gets a newline only when newLine is true. Example: "a\nunique_patch_id=5\nb\n" with
	 * newLine true gives "a\nb\n". With "a\nunique_patch_id" the output is "a\n", because the
	 * newline after "a" is written before the filtered line is seen.
	 */
	public StringBuffer getContentWithFilter(InputStream is, String filterWord,boolean newLine) throws IOException {
	  	Scanner sc = new Scanner(is);
	  	sc.useDelimiter("\n");
		StringWriter sw = new StringWriter();
	    String line = null, tempLine = null;
	    while (sc.hasNext()) {
	    	// The previous token was kept, so it is written now along with its separator.
	    	if(tempLine!=null){
				sw.write(line);
				sw.write('\n');
	    	}
	      	line = sc.next();
	      	if(!line.contains(filterWord)){
	        	tempLine = line;
	        } else{
	        	tempLine = null;
	        }
	      }
	  	if(tempLine!=null){
	  		sw.write(tempLine);
	  		if(newLine){
	  			sw.write('\n');
	  		}
	  	}
	  	sw.close();		    
		return sw.getBuffer();
	}
	
	/**
	 * Reads the whole stream in 1024-char chunks, using the platform default charset. The finally
	 * block closes the reader, and with it the stream, even when a read fails.
	 */
	public StringBuffer getContent(InputStream is) throws IOException {
	
		InputStreamReader isr = new InputStreamReader(is);
		StringWriter sw = new StringWriter();
		char[] buff = new char[1024];
		int len = 0;
		try {
			while ((len = isr.read(buff, 0, buff.length)) != -1) {
				sw.write(buff, 0, len);
			}
		} finally {
			sw.close();
			isr.close();
		}
		return sw.getBuffer();
	}


}
