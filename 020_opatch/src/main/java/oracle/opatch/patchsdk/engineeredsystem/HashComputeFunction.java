/*
 * Computes a lower-case hex digest over a set of metadata files, given either as file paths or as
 * in-memory bytes keyed by name. Subclasses supply the file-selection method and the algorithm
 * name handed to MessageDigest. The inputs are sorted first, so the digest does not depend on the
 * order in which they arrive. Each file passes through getContentWithFilter before its bytes are
 * fed to the digest. Any failure is rethrown as a PatchPackageException.
 */
package oracle.opatch.patchsdk.engineeredsystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;

import oracle.opatch.patchsdk.PatchPackageException;
import oracle.opatch.patchsdk.bundle_xml.SystemPatchBundleXML;
import oracle.opatch.wrappers.WrapperFactory;

public abstract class HashComputeFunction{
	
	static Logger logger = Logger.getLogger(HashComputeFunction.class
			.getName());

	/**
	 * Returns the paths a subclass wants covered for the patch at patchLocation, built from the
	 * subpatches listed in bundleXml.
	 */
	protected abstract List<String> fileList(String patchLocation,SystemPatchBundleXML bundleXml);
	
	/**
	 * Algorithm name passed to MessageDigest.getInstance by both computeHash variants.
	 */
	protected abstract String getHashFunction();
		
	protected String computeHash(List<String> metaList) throws PatchPackageException{
		
		// An empty list returns "" before the algorithm is looked up, so an unknown algorithm name
		// is not reported in that case.
		if(metaList.isEmpty()){
			return new String();
		}
		
		try {
			MessageDigest md = MessageDigest.getInstance(getHashFunction());
			// Sorting happens in place, so the caller's list is reordered as a side effect.
			Collections.sort(metaList);
			StringBuffer metaContents;
			byte[] buffHash;
			for(int j=0;j<metaList.size();j++){
				String[] filterWords = {"unique_patch_id","fvalue"};
				metaContents = getContentWithFilter(
						java.nio.file.Files.newInputStream(
					  		WrapperFactory.getNioServiceWrapper().getPath(metaList.get(j))),filterWords);
				// getBytes uses the platform default charset, so non-ASCII content can hash
				// differently on platforms whose default charsets differ.
				buffHash = metaContents.toString().getBytes();
				md.update(buffHash);
			}
			byte[] b = md.digest();
			final String HEXES = "0123456789ABCDEF";
			StringBuilder hex = new StringBuilder(2 * b.length);
			// Each byte becomes two characters, high nibble first. For byte 0xA7 (-89), -89 & 0xF0
			// is 0xA0, and shifting right by 4 gives 10, which is 'A'; -89 & 0x0F is 7. The pair
			// becomes "a7" after lowercasing.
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
   * Works like the list variant, but each value holds a file's bytes and the keys fix the order.
   * Keys are copied out and sorted, so the order of the HashMap has no effect on the digest.
   */
  protected String computeHash(HashMap<String, byte[]> metaMap) throws PatchPackageException{
		
  	if(metaMap.isEmpty()){
  		return new String();
		}
		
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
		  String[] filterWords = {"unique_patch_id","fvalue"};
		  metaContents = getContentWithFilter(new ByteArrayInputStream((byte[])metaMap.get(key)),filterWords);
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
	 * Splits on "\n" and drops lines that are blank or contain any filter word. The blank check
	 * sits inside the word loop, so it only applies when filterWords is non-empty. Each kept line
	 * is written one iteration late, followed by "\n". The final line, if kept, is trimmed and
	 * gets no newline. Example: "a\nfvalue=1\nb" gives "a\nb". With "a\nfvalue" the output is
	 * "a\n", because the newline after "a" was already written.
	 */
	public StringBuffer getContentWithFilter(InputStream is, String[] filterWords) throws IOException {
	  	Scanner sc = new Scanner(is);
	  	sc.useDelimiter("\n");
		StringWriter sw = new StringWriter();
	    String line = null, tempLine = null;
	    while (sc.hasNext()) {
	    	// A non-null tempLine means the line read in the previous iteration was kept, so that
	    	// line is written now.
	    	if(tempLine!=null){
				sw.write(line);
				sw.write('\n');
	    	}
	      	line = sc.next();
	      	boolean isFilter = false;
	      	for(int i = 0;i<filterWords.length;i++){
		      	if(line.trim().length()==0
						|| line.contains(filterWords[i])){
		    	    isFilter = true;
	      	  		break;
	        	}
	        }
	      	if(!isFilter){
	        	tempLine = line;
	        } else{
	        	tempLine = null;
	        }
	      }
	  	// Only the last token reaches this point unwritten; trimming it also strips a trailing
	  	// "\r".
	  	if(tempLine!=null){
	  		sw.write(tempLine.trim());
	  	}
	  	sw.close();		    
		return sw.getBuffer();
	}
}
