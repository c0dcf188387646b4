package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Holds OneOffEntry objects in insertion order, with duplicates kept out by Vector.contains, which
 * uses equals.
 */
public class PrereqSet
{

    /**
     * data
     */
    private Vector elements;


    /**
     * constructor
     */
    public PrereqSet()
    {
        this.elements = new Vector();
    }

    /**
     * The vector is used directly, without a duplicate check or copy, so it is shared with the
     * caller.
     */
    public PrereqSet(Vector input)
    {
        this.elements = input;
    }

    public PrereqSet(OneOffEntry[] oneOffs)
    {
        this.elements = new Vector();
        for (int i = 0; i < oneOffs.length; i++) {
            if (!elements.contains(oneOffs[i])) {
                this.elements.add(oneOffs[i]);
            }
        }
    }

    /**
     * add a node/entry to the set
     *
     * @param    ele                 a  OneOffEntry
     */
    public void add(OneOffEntry ele)
    {
        if (!elements.contains(ele)) {
            this.elements.add(ele);
        }
    }


    /**
     * get an entry from a set by index<br>
     *
     *
     * @param    i                   an index
     *
     * @return an entry
     */
    public OneOffEntry getElement(int i)
    {
        return (OneOffEntry) this.elements.elementAt(i);
    }

    /**
     * Retains only the elements in this collection that are contained in the
     * specified collection. In other words, removes from this collection all
     * of its elements that are not contained in the specified collection.
     *
     * @param   pSet withe elements to be retained in this collection.
     */
    public void retain(PrereqSet pSet)
    {
        Vector inElements = pSet.elements;
        // Changes this set in place; pSet is left as it was.
        elements.retainAll(inElements);
    }

    /**
     * True when the two sets share an element, or one contains the other and both are non-empty;
     * two empty sets give false.
     */
    public boolean isIntersect(PrereqSet pSet)
    {
        Vector inElements = new Vector(pSet.elements);
        Vector myElements = new Vector(this.elements);
        // retainAll reports only whether the copy changed, so an empty result has to be treated as
        // no overlap below.
        boolean isChanged = inElements.retainAll(myElements);
        if (inElements.size() == 0)
            isChanged = false; // the two sets have no common element
        // Fresh copies are taken because the retainAll above cut inElements down to the common
        // part.
        inElements = new Vector(pSet.elements);
        myElements = new Vector(this.elements);
        boolean isSame =
            (inElements.containsAll(myElements) ||
             myElements.containsAll(inElements)) &&
            inElements.size() != 0 && myElements.size() != 0;
        return isChanged || isSame;
    }

    /**
     * get set of entries of a set
     */
    public OneOffEntry[] getAllElements()
    {
        OneOffEntry[] oneOffs = new OneOffEntry[this.elements.size()];
        for (int i = 0; i < this.elements.size(); i++)
            oneOffs[i] = (OneOffEntry) this.elements.elementAt(i);
        return oneOffs;
    }


    /**
     * check if an entry belongs to the set
     *
     */
    public boolean contains(OneOffEntry ele)
    {
        return elements.contains(ele);
    }


    /**
     * check if a PrereqSet belongs to the set
     */
    public boolean contains(PrereqSet pSet)
    {
        Vector incomingEle = pSet.elements;
        return elements.containsAll(incomingEle);
    }

    /**
     * check if an entry with the patch ID <b>patchID</b> belongs to the set
     *
     * @param    patchID             a  String -   patch ID
     *
     * @return     true if an entry with the patch ID <b>patchID</b> belongs to the
     * set
     */
    public boolean contains(String patchID)
    {
        // Matches by ID alone, so it finds an entry even when a different OneOffEntry instance
        // holds that ID.
        for (int i = 0; i < this.elements.size(); i++) {
            OneOffEntry o = (OneOffEntry) this.elements.get(i);
            // now, the o is the i-th node
            if (patchID.equals(o.getID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * remove the i-th entry from the set
     *
     * @param    i                   a  int
     */
    public void delete(int i)
    {
        this.elements.remove(i);
    }

    /**
     * remove the first entry with patch ID <b>patchID</b> from the set
     *
     * @param    patchID             patch ID
     */
    public void delete(String patchID)
    {
        // Stops after the first match; any later entry with the same ID stays in the set.
        for (int i = 0; i < this.elements.size(); i++) {
            OneOffEntry o = (OneOffEntry) this.elements.get(i);
            if (patchID.equals(o.getID())) {
                this.elements.remove(i);
                return;
            }
        }
    }

    /**
     * remove entries with patch ID <b>patchIDs</b> from the set
     *
     * @param    patchIDs            patch IDs
     */
    public void delete(String[] patchIDs)
    {
        for (int i = 0; i < patchIDs.length; i++)
            delete(patchIDs[i]);
    }

    /**
     * delete an entry from the collection
     *
     * @param    oneOff              an instance of OneOffEntry
     */
    public void delete(OneOffEntry oneOff)
    {
        if (elements.contains(oneOff)) {
            elements.remove(oneOff);
        }
    }

    /**
     * delete each entry of the incoming element from the current set
     *
     * @param    set                 a  PrereqSet
     */
    public PrereqSet delete(PrereqSet set)
    {
        // Works on a copy and returns it; this set is left as it was.
        PrereqSet tmpSet = new PrereqSet(this.getAllElements());
        for (int i = 0; i < set.size(); i++) {
            if (tmpSet.contains(set.getElement(i)))
                tmpSet.delete(set.getElement(i));
        }
        return tmpSet;
    }

    /**
     * combine the current set and the incoming set
     *
     * @param    set                 a  PrereqSet
     */
    public PrereqSet add(PrereqSet set)
    {
        // Returns a new union set, with this set's elements first and then the new ones from set
        // in their order.
        PrereqSet tmpSet = new PrereqSet(this.getAllElements());
        for (int i = 0; i < set.size(); i++) {
            if (!tmpSet.contains(set.getElement(i))) {
                tmpSet.add(set.getElement(i));
            }
        }
        return tmpSet;
    }

    /**
     * get the number of elements in the set
     *
     */
    public int size()
    {
        return this.elements.size();
    }

    /**
     * check if all entries of the set are in the given patch IDs
     *
     * @param    patchIDs            an array of patch IDs
     *
     * @return false if the set is empty or an entry is not in patchIDs
     */
    public boolean isIn(String[] patchIDs)
    {
        // An empty set gives false, even against an empty patchIDs array.
        if (this.elements.size() == 0)
            return false;
        for (int i = 0; i < this.elements.size(); i++) {
            boolean present = false;
            for (int j = 0; j < patchIDs.length; j++) {
                // The entry does not depend on j, so this fetch could sit outside the inner loop
                // without changing the result.
                OneOffEntry o = (OneOffEntry) this.elements.get(i);
                if (patchIDs[j].equals(o.getID()))
                    present = true;
            }
            if (!present)
                return false;
        }
        return true;


    }

    /**
     * Entries of the set whose patch IDs are in the given array.
     *
     * @param patchIDs String[]
     * @return OneOffEntry[]
     */
    // an empty set gives an array holding a single null entry
    public OneOffEntry[] intersectOneOffs(String[] patchIDs)
    {
        // An empty set returns an array of length 1 holding null, not an empty array, so callers
        // must check for the null entry.
        if (this.elements.size() == 0)
            return new OneOffEntry[1];
        PrereqSet newElem = new PrereqSet();
        for (int i = 0; i < this.elements.size(); i++) {
            for (int j = 0; j < patchIDs.length; j++) {
                OneOffEntry o = (OneOffEntry) this.elements.get(i);
                // newElem.add skips duplicates, so an ID listed twice in patchIDs adds its entry
                // only once.
                if (patchIDs[j].equals(o.getID())) {
                    newElem.add(o);
                }
            }
        }
        return newElem.getAllElements();

    }

    /**
        return require patches that are installed
    */
    public String[] intersect(String[] patchIDs)
    {
        // Keeps the order and any duplicates of patchIDs, not of this set.
        ArrayList aList = new ArrayList();
        for (int i = 0; i < patchIDs.length; i++) {
            if (this.contains(patchIDs[i]))
                aList.add(patchIDs[i]);
        }

        String[] str = new String[aList.size()];
        aList.toArray(str);
        return str;

    }

    /**
     * The string representation of the set object
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer("[ ");
        for (int i = 0; i < this.elements.size(); i++) {
            OneOffEntry o = (OneOffEntry) this.elements.get(i);
            buff.append(o.getID() + " ");
        }
        buff.append(" ]\n");
        return buff.toString();
    }


    // log the contents of the set as debug msg
    public void print(String name)
    {
        OLogger.debug("SETNAME=" + name);
        OneOffEntry[] eles = getAllElements();
        for (OneOffEntry entry : eles) {
            OLogger.debug("PID=" + entry.getID());
        }
        OLogger.debug("END OF=" + name);

    }

    public void sort()
    {
        // Orders by ID length first, then by ID text, so with numeric IDs "999" sorts before
        // "1000".
        java.util.Collections.sort(this.elements, new Comparator() {
                public int compare(Object p1, Object p2) {
                    int p1Len = ((OneOffEntry) p1).getID().length();
                    int p2Len = ((OneOffEntry) p2).getID().length();
                    if (p1Len < p2Len) {
                        return -1;
                    } else if (p1Len > p2Len) {
                        return 1;
                    } else {
                        return (((OneOffEntry) p1).getID().
                                compareTo(((OneOffEntry) p2).getID()));
                    }
                }
            });
    }

}
