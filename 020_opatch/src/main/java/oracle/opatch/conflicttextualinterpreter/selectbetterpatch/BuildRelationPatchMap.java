/*
 * Groups or indexes patch entries by identity keys so callers can find duplicates and identical
 * copies. The two incoming-patch builders collect entries into lists under a key, while the two
 * installed-patch builders map each key to a single patch. Duplicate maps key on language plus
 * fixed bug IDs through IndexKeyPair. Identical maps key on patch ID plus language, as an
 * IndexKeyTriple for installed patches and as a plain string for incoming ones. An empty language
 * counts as "en" throughout, so an unmarked entry and an "en" entry share a key.
 */
package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;

public class BuildRelationPatchMap implements IBuildRelationMap
{
    public BuildRelationPatchMap()
    {
    }
    /*
     * Builds a key pair <list of patches> from language and bug IDs.
     */
    @Override
    public HashMap buildDuplicatePiMap(oracle.opatch.OneOffEntry[] pIs)
    {
        oracle.opatch.OneOffEntry[] filteredPis=null;
        StringBuffer buff = new StringBuffer("BuildRelationPatchMap::buildDuplicatePiMap()");
        OLogger.debug(buff);
        buff.setLength(0);
        // A null or empty array returns null rather than an empty map, so callers must check for
        // null before looking up keys.
        if(pIs == null || pIs.length == 0)
        {
            final String msg = "Empty List of incoming patches.";
            OLogger.debug(buff.append(msg));
            return null;
        }
        HashMap<IndexKeyPair, ArrayList<OneOffEntry>> dupHm=new HashMap<IndexKeyPair, ArrayList<OneOffEntry>>();
        for(oracle.opatch.OneOffEntry pi: pIs)
        {
            String langPi = pi.getPatchLanguage();
            // Only the exact empty string becomes "en"; the language is not trimmed here, so " en"
            // forms a separate key.
            if("".equals(langPi)){
                langPi = "en";
            }
            String[] bugs=pi.getBugIDsFixed();
            IndexKeyPair dupKeyPair=new IndexKeyPair(langPi, bugs);
            // Entries whose keys are equal under IndexKeyPair's equals and hashCode are appended
            // to one list in array order, so the list size is the number of entries sharing that
            // key.
            if(dupHm.containsKey(dupKeyPair)){
                ArrayList<OneOffEntry> list = dupHm.get(dupKeyPair);
                list.add(pi);
                dupHm.put(dupKeyPair,list);
            }else{
                ArrayList<OneOffEntry> list = new ArrayList<OneOffEntry>();
                list.add(pi);
                dupHm.put(dupKeyPair,list);
            }
        }
        return dupHm;
    }
    @Override
    public HashMap buildDuplicatePohMap(oracle.opatch.OneOffEntry[] pOHs)
    {
        final StringBuffer buff = new StringBuffer("BuildRelationPatchMap::buildDuplicatePohMap()");
        OLogger.debug(buff);
        HashMap hm = new HashMap();
        buff.setLength(0);
        // Null entries are skipped, and an empty array yields an empty map rather than null,
        // unlike the incoming-patch builders.
        for(OneOffEntry poh:pOHs)
        {
            String id = "";
            if( poh == null) continue;
            id = norm(poh.getID());
            // The language is trimmed through norm before the empty check, so a whitespace-only
            // language also becomes "en".
            String lang = norm(poh.getPatchLanguage());
            if("".equals(lang)) lang = "en";
            String[] bugs = poh.getBugIDsFixed();
            String psenumber = norm(poh.getPSENumber());
            IndexKeyPair ohKeyPair = new IndexKeyPair(lang, bugs);
            if("".equals(ohKeyPair)) continue;
            // Each key keeps one installed patch: a later entry with an equal key replaces the
            // earlier one, so the last matching patch in the array wins.
            hm.put(ohKeyPair, poh);
        }
        return hm;
    }
    @Override
    public HashMap buildIdenticalPohMap(OneOffEntry[] pOHs)
    {
        final StringBuffer buff = new StringBuffer("BuildRelationPatchMap::buildIdenticalPohMap()");
        OLogger.debug(buff);
        HashMap hm = new HashMap();
        buff.setLength(0);
        for(OneOffEntry poh:pOHs)
        {
            String id= "";
            if( poh == null) continue;
            id = norm(poh.getID());
            String lang = norm(poh.getPatchLanguage());
            if("".equals(lang)) lang = "en";
            String[] bugs = poh.getBugIDsFixed();
            String psenumber = norm(poh.getPSENumber());
            // The key adds the trimmed patch ID to language and bugs, so two installed patches
            // collide only when all three match; collisions again keep the last one.
            IndexKeyTriple  ohKeyPair  = new IndexKeyTriple(id,lang, bugs );
            if("".equals(ohKeyPair)) continue;
            hm.put(ohKeyPair, poh);
        }
        return hm;
    }
    @Override
    public HashMap buildIdenticalPiMap(OneOffEntry[] pIs)
    {
        StringBuffer buff = new StringBuffer("BuildRelationPatchMap::buildIdenticalPiMap()");
        OLogger.debug(buff);
        buff.setLength(0);
        if(pIs == null || pIs.length == 0)
        {
            final String msg = "Empty List of incoming patches.";
            OLogger.debug(buff.append(msg));
            return null;
        }
        HashMap<String, ArrayList<OneOffEntry>> dupHm=new HashMap<String, ArrayList<OneOffEntry>>();
        for(oracle.opatch.OneOffEntry pi: pIs)
        {
            String langPi = pi.getPatchLanguage();
            if("".equals(langPi)){
                langPi = "en";
            }
            // The key is the patch ID and language joined by an underscore, e.g. ID 12345 with an
            // empty language gives "12345_en"; bug IDs play no part here.
            String dupKeyPair=pi.getPatchID()+"_"+langPi;
            if(dupHm.containsKey(dupKeyPair)){
                ArrayList<OneOffEntry> list = dupHm.get(dupKeyPair);
                list.add(pi);
                dupHm.put(dupKeyPair,list);
            }else{
                ArrayList<OneOffEntry> list = new ArrayList<OneOffEntry>();
                list.add(pi);
                dupHm.put(dupKeyPair,list);
            }
        }
        return dupHm;
    }
    private String norm(String s) {
        return( s==null ? "" : s.trim());
    }
}
