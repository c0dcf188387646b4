package oracle.sysman.oii.oiix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import oracle.bali.share.sort.Comparator;
import oracle.bali.share.sort.LexiComparator;

/**
 * This class implements the abstract data type 'Set' which does not hold 
 * duplicate copies of the same KeyObject. Existence of duplicate copies 
 * of the same  KeyObject is determined using the method contained in th 
 * KeyObject. Set may be optionally sorted using 'oracle.bali.share.sort.COmparator'
 * and depending on that new elements added gets added to list in order.
 * Order the the elements in the Set is defined in the function paramater.
 *
 */
public class OiixSet implements Cloneable, java.io.Serializable
{

   /**
    * This constant defines the return code to specify "The item wasn't added".
    */
    public static final int ITEM_NOT_ADDED = -1;

    /**
    * This constant defines the return code to specify "The item wasn't found".
    */
    public static final int ITEM_NOT_FOUND = -1;

   /**
    * Set data is held in this Vector which stores the KeyObject. Abstraction
    * of the Set to name 'Set' is done at a higher level, while the list data
    * is held in the implementation by class Vector.
    */
   private Vector m_oList;

   /**
    * Name of the Element type which gets inserted into the Set. This is used
    * to verify that only objects of the correct Type are getting inserted into
    * the Set.
    */
    private String m_sElementType;

   /**
    * Class object for the "m_sElementType" which is used for type validation.
    * This makes the process of validation little faster.
    */
    private Class m_oElementTypeClass;

    /**
    * Comparator object holds the way the elements are sorted.
    */
    private Comparator m_oComparator;

    /**
    * An equality comparator.  At present, this optional;  some element
    * types have a notion of equality that is associated with the
    * element itself.  In such a case, it does not make sense to also
    * require an equality comparator as a constructor parameter. However,
    * some element types may not have an innate notion of the type of
    * equality that should be applied to them in different contexts.
    */
    private OiixEqualityComparator m_oEqualityComparator;
   /**
    * Default constructor takes element type, i.e. name of the class of the
    * objects that would be added in this Set. This must be passed else this
    * class cannot function correctly and constructor raise exception. 
    * 
    * Exception would be thrown for the follwoing reasons.
    *    a. If no "sElemType" is specified.
    *    b. If the "sElemType" is not a proper Class name.
    */
    public OiixSet ( String sElemType )
        throws OiixInvalidDataException
    {
        // With no comparator the set keeps insertion order; the Vector starts with room for 5 and
        // grows by 5.
        this( sElemType, null, 5, 5 );
    }

   /**
    * Constructor to create a Set which would preserve the ordering based on the
    * Comparator implementation specified in the second parameter. All new objects 
    * added to the Set would be sorted according to the "oComparator"
    */
    public OiixSet ( String sElemType, Comparator oComparator )
        throws OiixInvalidDataException
    {
        this( sElemType, oComparator, 5, 5 );
    }

   /**
    * Constructor to create a Set which would preserve the ordering based on the
    * Comparator implementation specified in the second parameter. All new objects 
    * added to the Set would be sorted according to the "oComparator". The third
    * and fouth paramater specifies the difference in size for the vector. (3rd param =
    * Initial Size of the Vector, 4th param = CapacityIncrement)
    */
    public OiixSet ( String sElemType, Comparator oComparator, int startSize, int inc )
        throws OiixInvalidDataException
    {
        m_sElementType = sElemType;
        // Fails here with OiixInvalidDataException when the type name cannot be resolved to a
        // class.
        m_oElementTypeClass = OiixUtilityOps.getClassForName( sElemType );
        m_oComparator = oComparator;
        m_oList = new Vector( startSize, inc);
    }

    /**
    * Constructor for a "OiixSet" that accepts an object (instance 
    * implementing the interface "OiixEqualityComparator") which will determine
    * whether two keyed objects are equal or not.
    *
    * @param sElemType   Name of the class of the elements to be added to this
    *                    "OiixSet".
    * @param equalityComparator
    *                    An equality comparator for elements of this "OiixSet".
    * @exception OiixInvalidDataException  The element type name given is invalid.
    */

    public OiixSet( String sElemType, OiixEqualityComparator equalityComparator )
        throws OiixInvalidDataException
    {
        this( sElemType );
        // Set after the delegating constructor, so this set is unsorted and uses the equality
        // comparator for lookups.
        m_oEqualityComparator = equalityComparator;
    }

    /** 
    * Modifier method for the comparator object. This would sort the
    * set with the specified comparator.
    */
    public synchronized void setComparator( Comparator oComparator )
    {
        // Re-sorting is skipped when the same comparator is already in use; passing null keeps the
        // current order but makes later adds append and searches linear.
        boolean bSorted = (m_oComparator != null );
        boolean bShouldSort = (oComparator != null );

        if ( bShouldSort )
        {
            // If not already sorted, or if the comparators differ...
            if ( !bSorted || !((oComparator).equals(m_oComparator)))
                OiixSort.qSort( m_oList, oComparator );
        }
        m_oComparator = oComparator;
    }

   /**
    * @return a clone of the Set with exactly same kind of data.
    * Please not that the internal KeyObjects added in the Set is not cloned, and
    * same reference of the KeyObject is passed on to cloned Set.
    */
   public synchronized Object clone()
   {
      try 
      {
          OiixSet oSet = (OiixSet) super.clone();
          // The Vector is copied so adds and removes on either set do not affect the other; the
          // elements themselves are shared.
          oSet.m_oList = (Vector) m_oList.clone();
          return oSet;
      }
      catch(CloneNotSupportedException e)
      {
          throw new InternalError();
      }
   }

   /**
    * Number of elements (KeyObject) in the current Set. This is obtained from
    * the List which holds the Set information.
    */
    public int size()
    {
        return m_oList.size();
    }

   /**
    * @return the elementtype that is associated with the Set. No objects other
    * than one of this element type would be allowed to be inserted into the Set.
    */
    public  String getElementType()
    {
        return m_sElementType;
    }

   /**
    * @return the String which represents the contents of the Set, with the
    * elements in order as output by the "toString()" of vector.
    */
    public String toString()
    {
        return m_oList.toString();
    }

   /**
    * @return hashcode for this Set
    */
    public int hashCode()
    {
        // Depends on element order, so two sets equal by equals() but with different order can
        // hash differently.
        return m_oList.hashCode();
    }

   /**
    * Compares elements in the Set with elements contained in the other Set.
    * 
    * @return "TRUE" if both Sets have the same element type and size and each
    * element in this Set has an equal element in the other Set. "FALSE" in all
    * other cases.
    */
    public boolean equals( Object o )
    {
        if (o == null)
           return false;

        if (o == this)
            return true;

        if ( o instanceof OiixSet )
        {
            OiixSet oOtherSet = (OiixSet)o;
            if (oOtherSet.getElementType().equals(m_sElementType))
            {
                int nListSize = m_oList.size();
                if ( nListSize == oOtherSet.size() )
                {
                    for (int i=0; i < nListSize; i++)
                    {
                        Object elem = m_oList.elementAt(i);
                        Object otherElem = oOtherSet.getElementLike(elem);

                        // Elements are matched by key through getElementLike and then must be
                        // fully equal, so same size with equal keys but differing data is unequal.
                        if ( otherElem == null || !otherElem.equals(elem) )
                            return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

   /**
    * Compares elements in the Set with elements contained in the other Set 
    * to see if all elements in this Set exist in the other Set
    * 
    * @return "TRUE" if each element in this Set exists in the other Set. "FALSE" if any
    *          element of this list is not present in the other Set.
    */
    public boolean similar( Object o )
    {
        if (o == null)
           return false;

        if (o == this)
            return true;

        if ( o instanceof OiixSet )
        {
            OiixSet oOtherSet = (OiixSet)o;
            if (oOtherSet.getElementType().equals(m_sElementType))
            {
                int nListSize = m_oList.size();
                if ( nListSize == oOtherSet.size() )
                {
                    for (int i=0; i < nListSize; i++)
                    {
                        Object elem = m_oList.elementAt(i);
                        Object otherElem = oOtherSet.getElementLike(elem);

                        // Unlike equals(), only key presence is checked; the matched elements'
                        // data may differ.
                        if ( otherElem == null )
                        {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
    * Method called to find an element with the specified key plus corresponding 
    * data from the current Set.
    */
    public Object getElementLike( Object o )
    {
        int index;
        // Binary search is valid only while the list stays sorted by m_oComparator.
        if (m_oComparator != null)
        {
            index = searchSortedElement( o );
        }
        else
        {
            index = searchElement( o );
        }
        
        return (index != ITEM_NOT_FOUND) ? m_oList.elementAt( index ) : null;
    }

   /**
    * Adds a element to the Set. Numbers of steps to be followed to add an element to
    * the Set is as follows. 
    *    a.  If the comparator of the Set is set, then the element is added in the Set
    *        as sorted order according to the comparator.
    *    b.  Otherwise it is added at the end of the list.
    *
    *  Addition of a Null element or an element which is of a different type type to 
    *             the Set would result in a not added condition and thrown an exception.
    */
    public synchronized Object addElement(Object o) 
        throws OiixInvalidDataException
    {
        if (o != null)
        {
            validateElementType( o );
            // An element whose key already exists is not added; the existing element is returned
            // instead of the argument.
            return addElementInternal( o );
        }
        else
        {
            throw new OiixInvalidDataException( OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_INVALID_DATA_SPECIFIED"));
        }
    }

    /**
    * Removes an element from the Set. The element that matches to the key specified
    * (and is actually a KeyObject) is removed from the Set. A Null object is returned
    * if there is no matching element found in the Set.
    */
    public synchronized Object removeElement(Object o)
    {
        int index;
        Object objToRemove = null;
        try
        {
          // Elements of the wrong type return null rather than throwing.
          validateElementType( o );
          if ( m_oComparator != null)
          {
              index = searchSortedElement( o );
          }
          else
          {
              index = searchElement( o );
          }
          if ( index != ITEM_NOT_FOUND )
          {
              objToRemove = m_oList.elementAt( index );
              m_oList.removeElementAt( index );
          }
       }
       catch(OiixInvalidDataException e)
       {
         index = -1;
       }

       return objToRemove;
    }

   /**
    * Removes all the elements from the Set. After which time there will be no elements.
    */
    public synchronized void removeAllElements()
    {
        m_oList.removeAllElements();
    }

   /**
    * Method to get a reference to the elements collection for the Set.
    */
    public synchronized Enumeration elements()
    {
        // The enumeration reads the live Vector; changes during enumeration are visible to it.
        return m_oList.elements();
    }

   /**
    * Method to get a copy of the elements collection for the Set.
    */
    public synchronized Vector elementsVect()
    {
        return (Vector) m_oList.clone();
    }

   /**
    * Method to get an interator to the elements collection for the Set.
    */
    public Iterator iterator()
    {
    	// m_oList is always set by the constructors, so the empty-iterator branch does not
    	// trigger.
    	if (m_oList == null)
    		return new ArrayList().iterator();
    	else
    		return m_oList.iterator();
    }

    /**
    * Method to add the element to the list, sorted or at the end, unless an
    * element with the same key already exists in the list.
    */
    private Object addElementInternal(Object o)
        throws OiixInvalidDataException
    {
        int index;
        if (m_oComparator != null)
        {
            index = searchAndInsertElement( o );
        }
        else
        {
            index = insertElement( o );
        }

        Object oInserted = m_oList.elementAt( index );

        return oInserted;
    }


    /**
    * Search for the specified KeyObject in the Sorted data and insert it.
    * If it cannot be inserted an exception is thrown. Otherwise the index
    * of the element is returned.
    */
    private int searchAndInsertElement( Object o )
        throws OiixInvalidDataException
    {
        int index;

        // The last argument is false; ITEM_NOT_FOUND from bSearchAndInsert becomes an exception
        // rather than a silent skip.
        index = OiixSearch.bSearchAndInsert(o, m_oList, m_oComparator, false);

        if ( index == OiixSet.ITEM_NOT_FOUND )
        {
            Object[] args = new Object[1];
            args[0] = o;
            throw new OiixInvalidDataException( OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_ITEM_CANNOT_BE_ADDED", args));
        }
        else
            return index;
    }


   /**
    * Intern method to add the element to the list. This would first try to find the 
    * element in the list specified, if not found will add the element.
    *
    * @return the index of the existing element or of the newly added element.
    */
    private int insertElement( Object o )
        throws OiixInvalidDataException
    {
        int index;
        // Linear search with the optional equality comparator; a duplicate returns the existing
        // index and nothing is added.
        if ( (index = searchElement( o )) == ITEM_NOT_FOUND)
        {
            m_oList.addElement(o);
            index = m_oList.size() - 1;
        }

        return index;
    }


    /**
    * Search for the specified KeyObject in the sorted data. Index of the element
    * found in the Vector list is returned if found. Otherwise a -1 is returned.
    */
    private int searchSortedElement( Object o )
    {
        int index = OiixSearch.bSearch(o, m_oList, m_oComparator);
        return index;
    }

    /**
    * Search for the specified KeyObject in the unsorted data. Index of the element
    * found in the Vector list is returned if found. Otherwise a -1 is returned.
    */
    private int searchElement( Object obj )
    {
        int idx = ITEM_NOT_FOUND;
        
        idx = OiixVectorOps.vectIndexOf(m_oList, obj, 0, m_oEqualityComparator);

        return idx;
    }

    /**
    * Validates the data type of the object. Only the same datatype would be allowed
    * to be added as element of the Set.
    */
    private void validateElementType( Object oObject)
        throws OiixInvalidDataException
        {
            OiixUtilityOps.validateElementType( oObject, m_oElementTypeClass);
        }

    public class Test implements OiixComparable
    {
        String m_sKey, m_sValue;

        public Test(String sKey, String sValue)
        {
            m_sKey = sKey;
            m_sValue = sValue;
        }

        public boolean equals( Object o )
        {
            if ( o == null )
                return false;
            if ( o == this )
                return true;
            // Casting a non-Test object throws ClassCastException; null keys or values throw
            // NullPointerException.
            Test oOther = (Test)o;
            return oOther.m_sKey.equals( m_sKey ) && 
                       oOther.m_sValue.equals( m_sValue);
        }

        public int compare( OiixComparable o )
        {

            if ( o == null )
                return 1;

            if ( o == this ) 
                return 0;

            Test oOther = (Test)o;

            Comparator oComparator = (LexiComparator.getComparator());
            // Ordered by key only, so two Tests with the same key compare equal even with
            // different values.
            return oComparator.compare(m_sKey, oOther.m_sKey );
        }

        public String toString()
        {
            return "(" + m_sKey + ": " + m_sValue + ")";
        }
    }
}
