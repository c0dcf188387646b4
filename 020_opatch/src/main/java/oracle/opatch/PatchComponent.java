/*
 * PatchComponent holds one component's name, version, optional symbol name and nine separate lists
 * of patch actions: copy, jar, archive, make, plugin, delete, delete-jar, string-substitution and
 * external plugin. The list getters hand out the live lists. The aggregating methods copy elements
 * from several lists into a new list, and the "immediate" variants drop delayed actions and sort
 * what is left by each action's order value. Equality and hashing combine name, version and symbol
 * name. Product directories for a symbol are looked up once through the inventory utility and
 * cached in dirs. clone makes shallow copies of the lists, so the clone has its own lists but
 * shares the action objects with the original.
 */
package oracle.opatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.IOrderedAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchactions.StringSubsAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.patchlevel.PatchLevel;
import oracle.opatch.patchlevel.PatchLevelFactory;

public class PatchComponent
      extends Component
      implements Cloneable
{

  /*
   * This string is used for cases when action lists are represented by String array.
   * For normal cases, raw action format is kept inside rawActionEntry
   * variables in each action objects.
   */
  private String[] rawActionEntry = null;

  String symbolName;

  public String getSymbolName()
  {
      return symbolName;
  }

  protected void setSymbolName(String symbolName)
  {
      this.symbolName = symbolName;
  }

  private String[] dirs = null;

  boolean filter = false;

  public boolean isFilter()
  {
      return filter;
  }

  public void setFilter(boolean filter)
  {
      this.filter = filter;
  }

  String optString = "";

  public String getOptString()
  {
      return optString;
  }

  public void setOptString(String optString)
  {
      this.optString = optString;
  }

  /**
   * True only for an option string of "C" in either case; the default "" gives false.
   */
  public boolean isConditional()
  {
      return optString.equalsIgnoreCase("C");
  }

  String patchLevel = "";

  public String getPatchLevel()
  {
      return patchLevel;
  }

  /**
   * plObj is rebuilt from the string only when CUP support is on; otherwise plObj keeps whatever
   * it held before (null by default), while the string itself is always replaced.
   */
  public void setPatchLevel(String patchLevel)
  {
      if ( OPatchEnv.isCUPSupported() )
      {
          plObj = PatchLevelFactory.createPatchLevelInstance(patchLevel);
      }
      this.patchLevel = patchLevel;
  }

  PatchLevel plObj = null;

  public PatchLevel getPatchLevelObj()
  {
       return plObj;
  }

  public void setPatchLevelObj( PatchLevel plObj )
  {
       this.plObj = plObj;
  }
  
  /**
   * The SYMBOL feature check runs on every call, even when dirs is already cached, so an
   * unsupported home throws SymbolFailureException before any cached value is returned.
   */
  public String[] getProductDirectories( String oracleHomePath )
  {
    if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.SYMBOL)) 
    {
      throw new SymbolFailureException("\nThe oracle home does not support symbol copy action.");
    }
    if ( dirs != null ) return dirs;

    // dirs is cached here, before any lookup. A component without a symbol, or a call with a null
    // or empty home path, therefore caches an empty array, and later calls with a valid home
    // return that empty array without a lookup.
    dirs = new String[0];

    if (!hasSymbol() || oracleHomePath == null || oracleHomePath.equals(""))
      return dirs;

    try
    {
      NGOUIInventoryUtil util = NGOUIInventoryFactory.getInventoryUtil(oracleHomePath);
      // the following call returns single or multiple dirs
      Set dirSet = util.getProductDirectories(name, version, symbolName);
      // The array is sized to the set and filled in the set's iteration order, holding each
      // element's toString form. If the lookup throws, the exception is wrapped, and dirs keeps
      // whatever was assigned before the failure.
      dirs = new String[dirSet.size()];

      Iterator iter = dirSet.iterator();
      for (int i = 0; iter.hasNext(); i++)
      {
        dirs[i] = iter.next().toString();
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException("Failed to get product directories for given symbol", e);
    }


    return dirs;
  }

  /**
   * Replaces the cache outright; passing null makes the next getProductDirectories call do the
   * inventory lookup again.
   */
  protected void setProductDirectories( String[] productDirectories)
  {
    dirs = productDirectories;
  }
  
  public boolean hasSymbol()
  {
    if (symbolName == null || symbolName.equals(""))
      return false;

    return true;
  }

  /**
   *  PatchComponent name could be same across different SYMBOL, hence we need consider both name, version and symbolName
   *  to calculate hashCode and consider them in equals() method or there is potential issue for this
   */
  @Override
  public int hashCode()
  {
    // Only the lengths of name, version and symbol name feed the hash. Example: name "abc",
    // version "1.0", no symbol gives 17, then 37*17+3=632, then 37*632+3=23387. Equal components
    // have equal strings and so equal lengths, which keeps the hash consistent with equals. A null
    // name or version throws NullPointerException.
    int result = 17;
    result = 37 * result + name.length();
    result = 37 * result + version.length();
    if (hasSymbol())
      result = 37 * result + symbolName.length();
    return result;
  }

  @Override
  public boolean equals(Object pc)
  {
    // Name and version must match. The symbol decides the rest: if both sides have a symbol, the
    // symbols must match; if neither has one, the components are equal; if only one has one, they
    // are not. A null symbol and an empty symbol count as the same, because hasSymbol treats both
    // as absent.
    if (pc instanceof PatchComponent)
    {
      PatchComponent pComp = (PatchComponent)pc;

      if (getName().equals(pComp.getName())
          && getVersion().equals(pComp.getVersion()))
      {
        if (hasSymbol() && pComp.hasSymbol())
          return (getSymbolName().equals(pComp.getSymbolName()));
        else if (!hasSymbol() && !pComp.hasSymbol())
          return true;
        else
          return false;
      }
    }

    return false;
  }

  protected String[] getRawActionEntry()
  {
    return rawActionEntry;
  }

  protected void setRawActionEntry( String[] entry)
  {
    rawActionEntry = entry;
  }

  /**
   * Builds a new array with each entry passed through XMLConverter.getXMLString, leaving
   * rawActionEntry itself unchanged.
   */
  protected String[] getReversedRawActionEntry()
  {
    int len = rawActionEntry.length;
    String[] convertedStr = new String[ len];

    for (int i = 0; i < len; i++)
    {
      String s = rawActionEntry[ i];
      s = XMLConverter.getXMLString( s);
      convertedStr[i] = s;
    }

    return convertedStr;
  }

  /**
   * required defaults to true and can only be set in a constructor; excluded can only go from
   * false to true, through setExcluded.
   */
  boolean required = true;
  boolean excluded = false;


  public void setExcluded()
  {
    this.excluded = true;
  }

  /**
   * The no-argument constructor leaves all nine lists null, so actionsSize, the aggregators and
   * clone need every list assigned before use.
   */
  public LinkedList copyList;
  public LinkedList jarList;
  public LinkedList archiveList;

  LinkedList makeList;
  LinkedList pluginList;
  LinkedList deleteList;
  public LinkedList deleteJarList;
  LinkedList stringSubsList;
  LinkedList externalPluginList;

  final static LinkedList emptyList = new LinkedList();

  String compLanguage = "";

  public PatchComponent()
  {
  }

  /**
   * Creates all nine lists empty; symbolName stays null, so hasSymbol is false until it is set.
   */
  public PatchComponent( String name, String version, boolean required)
  {
    super();

    this.name = name;
    this.version = version;
    this.required = required;

    copyList = new LinkedList();
    jarList = new LinkedList();
    archiveList = new LinkedList();
    makeList = new LinkedList();
    stringSubsList=new LinkedList();
    pluginList = new LinkedList();
    deleteList = new LinkedList();
    deleteJarList = new LinkedList();
    externalPluginList = new LinkedList();
  }

  public PatchComponent( String name, String version, String symbolName, boolean required)
  {
    this(name, version, required);
    this.symbolName = symbolName;
  }

  /**
   * Stores the passed lists themselves rather than copies, so the caller and this component share
   * them from then on.
   */
  public PatchComponent( String name, String version,
                         boolean required,
                         LinkedList cpList,
                         LinkedList jarList,
                         LinkedList arList,
                         LinkedList mkList,
                         LinkedList pluginList,
                         LinkedList deList,
                         LinkedList deleteJarList,
                         LinkedList externalPluginList,
                         LinkedList stringSubsList)
  {
    super();

    this.name = name;
    this.version = version;
    this.required = required;

    this.copyList = cpList;
    this.jarList = jarList;
    this.archiveList = arList;
    this.makeList = mkList;
    this.stringSubsList = stringSubsList;
    this.pluginList = pluginList;
    this.deleteList = deList;
    this.deleteJarList = deleteJarList;
    this.externalPluginList = externalPluginList;
  }

  /**
   * Returns only the name, so components that differ only in version or symbol share one ID even
   * though equals tells them apart.
   */
  public String getID()
  {
    return name;
  }

  public String getName()
  {
    return name;
  }

  public String getVersion()
  {
    return version;
  }

  public void setLanguage( String compLanguage)
  {
    this.compLanguage = compLanguage;
  }

  public String getLanguage()
  {
    return this.compLanguage;
  }


  /**
   * Counts the elements across all nine lists, including delayed actions.
   */
  protected int actionsSize()
  {
    int size = copyList.size()
               + jarList.size()
               + archiveList.size()
               + makeList.size()
               + pluginList.size()
               + deleteList.size()
               + deleteJarList.size()
               + externalPluginList.size()
               + stringSubsList.size();

    return size;
  }

  public LinkedList getCopyList()
  {
    return copyList;
  }

  public LinkedList getDeleteList()
  {
    return deleteList;
  }

  public LinkedList getJarList()
  {
    return jarList;
  }

  public LinkedList getDeleteJarList()
  {
    return deleteJarList;
  }

  public LinkedList getPluginList()
  {
    return pluginList;
  }

  public LinkedList getExternalPluginList()
  {
    return externalPluginList;
  }

  public LinkedList getArchiveList()
    throws NullPointerException
  {
    return archiveList;
  }

  public LinkedList getMakeList()
    throws NullPointerException
  {
    return makeList;
  }

  public LinkedList getStringSubsList()
    throws NullPointerException
  {
    return stringSubsList;
  }

  /**
   * Concatenates all nine lists in the order copy, jar, archive, make, string-substitution,
   * plugin, delete, delete-jar, external plugin, with no sorting or filtering. An element that is
   * not a PatchAction makes toArray throw ArrayStoreException.
   */
  public PatchAction[] getAllActions()
  {
    ArrayList actions = new ArrayList();

    actions.addAll(copyList);
    actions.addAll(jarList);
    actions.addAll(archiveList);
    actions.addAll(makeList);
    actions.addAll(stringSubsList);
    actions.addAll(pluginList);
    actions.addAll(deleteList);
    actions.addAll(deleteJarList);
    actions.addAll(externalPluginList);

    PatchAction[] pActions = new PatchAction[actions.size()];
    actions.toArray(pActions);

    return pActions;
  }

  /**
   * Covers seven lists and leaves out make and external plugin actions. The raw lists go into a
   * typed list unchecked, so a wrong element type only shows up as a ClassCastException when an
   * element is read, as in the cast at 785.
   */
  public List<OrderedPatchAction> getOrderedActions()
  {
    List<OrderedPatchAction> list = new ArrayList<OrderedPatchAction>();

    list.addAll(copyList);
    list.addAll(jarList);
    list.addAll(archiveList);
    list.addAll(pluginList);
    list.addAll(deleteList);
    list.addAll(deleteJarList);
    list.addAll(stringSubsList);

    return list;
  }

  /**
   * Only copy and delete actions, sorted ascending by order. Collections.sort is stable, so for
   * equal orders copies stay ahead of deletes and each list keeps its own order. Example: copy
   * with order 5 and delete with order 2 gives delete first.
   */
  public List<OrderedPatchAction> getSnowballOrderedActions()
  {
    List<OrderedPatchAction> list = new ArrayList<OrderedPatchAction>();

    list.addAll(copyList);
    list.addAll(deleteList);

    Collections.sort(list, new Comparator<IOrderedAction>()
    {
      public int compare(IOrderedAction o1, IOrderedAction o2)
      {
        return (int)(o1.getOrder() - o2.getOrder());
      }
    });

    return list;
  }

  /**
   * Drops actions whose execution is delayed, then sorts the rest ascending by order. Example:
   * orders 3, 1, 2 come out as 1, 2, 3.
   */
  public List<IOrderedAction> getImmediateOrderedActions()
  {
    List<IOrderedAction> actions = new ArrayList<IOrderedAction>();
    List<OrderedPatchAction> list = getOrderedActions();

    for (Iterator i = list.iterator(); i.hasNext(); )
    {
      OrderedPatchAction ai = (OrderedPatchAction) i.next();
      if (!ai.isExecutionDelayed())
        actions.add(ai);
    }

    Collections.sort(actions, new Comparator<IOrderedAction>()
    {
      public int compare(IOrderedAction o1, IOrderedAction o2)
      {
        return (int)(o1.getOrder() - o2.getOrder());
      }
    });

    return actions;
  }

  /**
   * Same filter as getImmediateOrderedActions, but sorted in descending order.
   */
  public List<IOrderedAction> getImmediateReverseOrderedActions()
  {
    List<IOrderedAction> actions = new ArrayList<IOrderedAction>();
    List<OrderedPatchAction> list = getOrderedActions();
    for (Iterator i = list.iterator(); i.hasNext(); )
    {
      OrderedPatchAction ai = (OrderedPatchAction) i.next();
      if (!ai.isExecutionDelayed())
        actions.add(ai);
    }

    Collections.sort(actions, new Comparator<IOrderedAction>()
    {
      public int compare(IOrderedAction o1, IOrderedAction o2)
      {
        // The negated difference reverses the sort. Example: orders 3, 1, 2 come out as 3, 2, 1.
        // Actions with equal orders keep their forward relative order, because the sort is stable
        // and nothing reverses them.
        return (int)-(o1.getOrder() - o2.getOrder());
      }
    });

    return actions;
  }

  /**
   * Make actions are not part of getOrderedActions, so they are filtered for delay here on their
   * own and kept in list order without sorting.
   */
  public List<MakeAction> getImmediateMakeActions()
  {
    List<MakeAction> list = new ArrayList<MakeAction>();

    for (MakeAction mk : (LinkedList<MakeAction>)getMakeList())
    {
      if (!mk.isExecutionDelayed())
        list.add(mk);
    }

    return list;
  }

  /**
   * External plugin actions get the same delay filter and are kept in list order; they are also
   * absent from getOrderedActions.
   */
  public List<PatchAction> getImmediateExternalPluginActions()
  {
    List<PatchAction> list = new ArrayList<PatchAction>();
    for (PatchAction ai : (LinkedList<PatchAction>)getExternalPluginList())
    {
      if (!ai.isExecutionDelayed())
        list.add(ai);
    }
    return list;
  }

  public boolean isRequired()
  {
    return required;
  }

  /**
   * Gives "R" for required and "O" for optional, the same result as getRequiredOrOptionalDesc.
   */
  protected String getReqOptString()
  {
    if (required)
      return "R";
    else
      return "O";
  }

  String getRequiredOrOptionalDesc()
  {
    if (required)
      return "R";
    else
      return "O";
  }

  boolean isExcluded()
  {
    return excluded;
  }

  /**
   * Each action kind is printed in its own try block. A null list logs the stack trace, writes "No
   * ... Actions," and moves on to the next kind instead of failing the whole string. An element
   * that is not of the expected class is printed as "wrong type,".
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();

    buff.append( "[PatchComponent: name= ");
    buff.append( name);
    buff.append( ", version=");
    buff.append( version);
    buff.append( ", required=");
    buff.append( required);
    buff.append(", language=");
    buff.append( getLanguage());
    buff.append(", CopyActions=");

    try
    {
      ListIterator iter = getCopyList().listIterator();

      if (!iter.hasNext())
        buff.append( "No Copy Actions,");

      while (iter.hasNext())
      {
        Object obj = iter.next();
        if (obj instanceof CopyAction)
        {
          CopyAction action = (CopyAction) obj;
          buff.append( action.toString());
          buff.append(",");
        }
        else
        {
          buff.append("wrong type,");
        }
      }
    }
    catch( NullPointerException e)
    {
      OLogger.printStackTrace( e);
      buff.append("No Copy Actions,");
    }

    buff.append(" JarActions=");
    try
    {
      ListIterator iter = getJarList().listIterator();

      if (!iter.hasNext())
        buff.append( "No Jar Actions,");

      while (iter.hasNext())
      {
        Object obj = iter.next();
        if (obj instanceof JarAction)
        {
          JarAction action = (JarAction) obj;
          buff.append( action.toString());
          buff.append(",");
        }
        else
        {
          buff.append("wrong type,");
        }
      }
    }
    catch( NullPointerException e)
    {
      OLogger.printStackTrace( e);
      buff.append("No Jar Actions,");
    }

    buff.append(" ArchiveActions=");
    try
    {
      ListIterator iter = getArchiveList().listIterator();

      if (!iter.hasNext())
        buff.append("No Archive Actions,");

      while (iter.hasNext())
      {
        Object obj = iter.next();
        if (obj instanceof ArchiveAction)
        {
          ArchiveAction action = (ArchiveAction) obj;
          buff.append(action.toString());
          buff.append(",");
        }
        else
        {
          buff.append("wrong type,");
        }
      }
    }
    catch( NullPointerException e)
    {
      OLogger.printStackTrace( e);
      buff.append("No Archive Actions,");
    }

    buff.append(" DeleteActions=");
    try
    {
      ListIterator iter = getDeleteList().listIterator();

      if (!iter.hasNext())
        buff.append("No Delete Actions,");

      while (iter.hasNext())
      {
        Object obj = iter.next();
        if (obj instanceof DeleteAction)
        {
          DeleteAction action = (DeleteAction) obj;
          buff.append(action.toString());
          buff.append(",");
        }
        else
        {
          buff.append("wrong type,");
        }
      }
    }
    catch( NullPointerException e)
    {
      OLogger.printStackTrace( e);
      buff.append("No Delete Actions,");
    }

    buff.append(" DeleteJarActions=");
    try
    {
      ListIterator iter = getDeleteJarList().listIterator();

      if (!iter.hasNext())
        buff.append("No DeleteJar Actions,");

      while (iter.hasNext())
      {
        Object obj = iter.next();
        if (obj instanceof DeleteJarAction)
        {
          DeleteJarAction action = (DeleteJarAction) obj;
          buff.append(action.toString());
          buff.append(",");
        }
        else
        {
          buff.append("wrong type,");
        }
      }
    }
    catch( NullPointerException e)
    {
      OLogger.printStackTrace( e);
      buff.append("No DeleteJar Actions,");
    }


    buff.append(" PluginActions =");
    try {
      ListIterator iter = getPluginList().listIterator();

      if (!iter.hasNext())
        buff.append("No Plugin Actions,");

      while (iter.hasNext())
      {
        Object obj = iter.next();

        buff.append(((PatchAction) obj).toString());
        buff.append(",");
      }

      // External Plugin names are added at the end of Plugin names.
      iter = getExternalPluginList().listIterator();

      if (!iter.hasNext())
        buff.append(" No External Plugin Actions,");

      while (iter.hasNext())
      {
        Object obj = iter.next();

        buff.append(((PatchAction) obj).toString());
        buff.append(",");
      }


    } catch (NullPointerException e) {
      OLogger.printStackTrace( e);
      buff.append("No Plugin Actions,");
    }

    buff.append(" MakeActions=");
    try
    {
      ListIterator iter = getMakeList().listIterator();

      if (!iter.hasNext())
        buff.append( "No Make Actions,");

      while (iter.hasNext())
      {
        Object obj = iter.next();
        if (obj instanceof MakeAction)
        {
          MakeAction action = (MakeAction) obj;
          buff.append( action.toString());
          buff.append(",");
        }
        else
        {
          buff.append("wrong type,");
        }
      }
    }
    catch( NullPointerException e)
    {
      OLogger.printStackTrace( e);
      buff.append("No Make Actions,");
    }

    buff.append(" StringSubsActions=");
    try
    {
      ListIterator iter = getStringSubsList().listIterator();

      if (!iter.hasNext())
        buff.append("No StringSubs Actions,");

      while (iter.hasNext())
      {
        Object obj = iter.next();
        if (obj instanceof StringSubsAction)
        {
          StringSubsAction action = (StringSubsAction) obj;
          buff.append( action.toString());
          buff.append(",");
        }
        else
        {
          buff.append("wrong type,");
        }
      }
    }
    catch( NullPointerException e)
    {
      OLogger.printStackTrace( e);
      buff.append("No StringSubsAction Actions,");
    }

    buff.append( "\"]");


    return buff.toString();
  }

  /**
   * The copy is built through the list constructor rather than super.clone. Each LinkedList.clone
   * is shallow, so adding to or removing from the clone's lists leaves the original's lists alone,
   * but both share the same action objects. dirs, filter and rawActionEntry are not carried over,
   * so the clone looks up product directories again on its first call.
   */
  public Object clone()
  {
    String name = this.name;
    String version = this.version;
    boolean required = this.required;

    // Throws NullPointerException if any list is null, as it is after the no-argument constructor.
    LinkedList copyList = (LinkedList) this.copyList.clone();
    LinkedList jarList = (LinkedList) this.jarList.clone();
    LinkedList archiveList = (LinkedList) this.archiveList.clone();
    LinkedList makeList = (LinkedList) this.makeList.clone();
    LinkedList pluginList = (LinkedList) this.pluginList.clone();
    LinkedList deleteList = (LinkedList) this.deleteList.clone();
    LinkedList deleteJarList = (LinkedList) this.deleteJarList.clone();
    LinkedList stringSubsList = (LinkedList) this.stringSubsList.clone();
    LinkedList externalPluginList = ( LinkedList) this.externalPluginList.clone();

    PatchComponent pc = new PatchComponent( name, version, required,
                                            copyList, jarList, archiveList,
                                            makeList, pluginList, deleteList,
                                            deleteJarList,
                                            externalPluginList,
                                            stringSubsList);
    // Running setPatchLevel rebuilds plObj from the string when CUP support is on; otherwise the
    // clone's plObj stays null instead of copying the original's object.
    pc.setPatchLevel( this.patchLevel);
    pc.symbolName = this.symbolName;
    pc.compLanguage = this.compLanguage;
    pc.optString = this.optString;
    pc.excluded = this.excluded;
    return pc;
  }
}
