package oracle.sysman.oii.oiix;

import com.oracle.cie.common.util.StringUtil;

import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.help.Help;
import oracle.help.library.Book;
import oracle.help.library.helpbook.HelpBook;
import oracle.help.library.helpbook.HelpBookException;
import oracle.help.library.helpset.HelpSet;
import oracle.help.library.helpset.HelpSetParseException;
import oracle.help.topicDisplay.TopicDisplayException;
import oracle.sysman.oii.oiic.OiicInstallSession;
import oracle.sysman.oii.oiic.OiicPullSession;
import oracle.sysman.oii.oiic.OiicSessionContext;
import oracle.sysman.oii.oiif.oiifm.OiifmImage;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiip.oiipg.OiipgHelp;
import oracle.sysman.oii.oiir.OiirHelpKeys;
import oracle.sysman.oii.oiis.OiisCompContext;
import oracle.sysman.oii.oiis.OiisCompInstallation;
import oracle.sysman.oii.oiis.OiisCompJarLoader;
import oracle.sysman.oii.oiis.OiisCompProperties;
import oracle.sysman.oii.oiis.OiisVariableOwner;

/**
 * Utility class for the Help functionality.
 *
 * Installer Help is loaded from the installer.hs HelpSet; Component Help
 * is loaded from each component's help jar as a HelpBook or a HelpSet.
 * Help can be shown for a client window or standalone (commandline).
 */
public class OiixHelp
{
   private static final Logger _logger = Logger.getLogger(OiixHelp.class.getName());

   private static final String S_INST_BOOKNAME = "installer.hs";
   private static final String S_INST_HELPNAME = "InstHelp";
   public static final String S_COMP_HELPNAME = "CompHelp";

   private static final String S_INST_HELPROOT = "oracle/sysman/oii/oiir";
   private static Book s_instBook = null;
   private static Help s_helpContext = null;
   private static Hashtable s_bookTable = new Hashtable(10);
   private static String s_scratchLoc = "/tmp";

   /**
    * Private method to return the HelpContext.
    * @return the HelpContext.
    */
   private static Help getHelpContext()
   {
      // Created lazily on first use and cached; dispose() resets it to null so the next call
      // rebuilds it, reapplying the encoding and icon.
      if (s_helpContext == null)
      {
         try
         {
            // ...try to instantiate ICE Browser
            Class browserClass = Class.forName("oracle.help.htmlBrowser.ICEBrowser");
            // Loading the browser class by name keeps it optional at runtime; when it is not on
            // the classpath the catch falls back to the default browser.
            s_helpContext = new Help(browserClass);
         }
         catch(ClassNotFoundException e)
         {
            // ...no ICE browser - use default
            s_helpContext = new Help();
         }
         // ...set the help encoding
         String sHelpEncoding  = OiipgHelp.getHelpEncoding();
         // A null encoding leaves the Help default untouched.
         if (sHelpEncoding != null)
         {
            Help.setHelpEncoding(sHelpEncoding);
         }

         OiifmImage imgBundle = new OiifmImage(null, "Oiir");
         Image image = imgBundle.getImage("1501");
         s_helpContext.setIconImage(image);
      }
      return s_helpContext;
   }

   /**
    * Method to be called on exit so that all the Books and
    * resources are freed.
    */
   public static void dispose()
   {
      // Remember whether the installer book was loaded before clearing it, so it can be reloaded
      // into the fresh context at the end.
      boolean bInitializeInstBook = s_instBook != null;
      s_instBook = null;
      if (s_helpContext != null)
      {
         s_helpContext.setVisible(false);
         s_helpContext.removeAllBooks();
         // Hiding and removing books before dispose leaves nothing attached to the discarded
         // context.
         s_helpContext.dispose();
         s_helpContext = null;
      }
      // Component books are dropped with the old context; a new table is created, so entries added
      // later start clean.
      s_bookTable = new Hashtable(10);
      s_scratchLoc = "/tmp";
      // addInstHelp() calls getHelpContext(), which builds a new context because s_helpContext is
      // now null.
      if (bInitializeInstBook)
         addInstHelp();
   }

   /**
    * Adds a help book to the help context, registered under the passed in bookID.
    *
    * @param bookID the key under which this Help book is registered.
    * @param baseLoc the base location for the help book to be loaded.
    * @param baseName the base name for the help book to be loaded.
    * @param bookName the bookName for the HelpBook.
    */
   public static void addHelp(String bookID, String baseLoc, String baseName,
                                                           String bookName)
   {
      try
      {
         // baseLoc is turned into a file: URL with a trailing separator, as the HelpBook
         // constructor takes a directory location.
         String bookLoc = OiixPathOps.directorify(
                 OiixPathOps.getStandardForm("file:"+baseLoc));
         _logger.finest("addHelp(): bookLoc is " + bookLoc);
         Book book = new HelpBook(bookLoc, baseName, bookName);
         getHelpContext().addBook(book);
         // The book is registered only if construction and addBook succeed; on any exception
         // nothing is stored and the failure is logged at finest level only.
         s_bookTable.put(bookID, book);
      }
      catch(Exception e)
      {
         _logger.finest(StringUtil.getStackTrace(e));
      }
   }

   /**
    * Displays help the Topic associated with a Key.
    *
    * @param bookID the key under which the Help book was registered.
    * @param key the key to be looked for inside the book.
    */
   public static void displayHelp(String bookID, String key)
   {
      Book book = (Book)(s_bookTable.get(bookID));
      // An unknown bookID is silently ignored.
      if (book != null)
      {
         try
         {
            getHelpContext().showTopic(book, key);
         }
         catch(Exception e)
         {
            _logger.finest(StringUtil.getStackTrace(e));
         }
      }
   }

   // Internal method used to add the installer help with the helpcontext.
   public static void addInstHelp()
   {
      String bookName = S_INST_BOOKNAME;
      String bookLoc = getInstHelpLoc();
      if (bookLoc != null)
      {
         bookLoc = OiixPathOps.directorify(bookLoc);
         try
         {
            // directorify adds a trailing "/", which is stripped again before concatPath joins the
            // book name.
            if (bookLoc.endsWith("/"))
               bookLoc = bookLoc.substring(0, bookLoc.length()-1);
            _logger.finest("addInstHelp(): bookLoc is " + bookLoc);
            // ...set the help encoding
                String sHelpEncoding  = OiipgHelp.getHelpEncoding();
                if (sHelpEncoding != null)
                {
                   Help.setHelpEncoding(sHelpEncoding);
                }

            // The HelpSet is resolved relative to OiirHelpKeys' class loader, so bookLoc is a
            // resource path such as help/InstHelp<variant>, not a file path.
            s_instBook = new HelpSet(OiirHelpKeys.class, OiixPathOps.concatPath(bookLoc,bookName));
            if (s_instBook != null)
            {
               getHelpContext().addBook(s_instBook);
               // The installer set becomes the default book shown by the navigator.
               getHelpContext().setDefaultBook(s_instBook);
            }
            else
            {
                _logger.finest("Create book returned null");
            }
         }
         catch(Exception e)
         {
            _logger.finest("addInstHelp(): exception on loading help book.");
            _logger.finest(StringUtil.getStackTrace(e));
         }
      }
      else
         _logger.finest("addInstHelp(): getInstHelpLoc() returned null");
   }

   /**
    * Displays Installation help associated with a Key.
    *
    * @param key the key to be looked for inside the installer book.
    * @param parent the client window registered while the help is shown.
    */
   public static void displayInstHelp(String key, Window parent)
   {
      // Without a loaded installer book nothing is shown and no window is registered.
      if (s_instBook != null)
      {
         // The parent is registered only for the duration of the showTopic call and unregistered
         // afterwards.
         getHelpContext().registerClientWindow(parent);
         displayInstHelp(key);
         getHelpContext().unregisterClientWindow(parent);
      }
   }

   /**
    * Displays Installation help associated with a Key.
    * This method is used by the Commandline help. It will
    * popup the help without needing a caller to be set.
    *
    * @param key the key to be looked for inside the installer book.
    */
   public static void displayInstHelp(String key)
   {
      if (s_instBook != null)
      {
       try
       {
         // Topic lookup is retried as given, then lower-case, then upper-case; e.g. key "Welcome"
         // tries "Welcome", "welcome", "WELCOME". Each miss logs a warning, and the last miss is
         // swallowed.
         getHelpContext().showTopic(s_instBook, key);
       }
       catch(Exception e)
       {
        _logger.warning("Help Topic not found for: " + key);
        _logger.finest(StringUtil.getStackTrace(e));

        try
        {
          getHelpContext().showTopic(s_instBook, key.toLowerCase());
        }
        catch(Exception e1)
        {
         _logger.warning("Help Topic not found for: " + key.toLowerCase());
         _logger.finest(StringUtil.getStackTrace(e1));

         try
         {
           getHelpContext().showTopic(s_instBook, key.toUpperCase());
         }
         catch(Exception e2)
         {
          _logger.warning("Help Topic not found for: " + key.toUpperCase());
          _logger.finest(StringUtil.getStackTrace(e2));
         }
        }
       }
      }
      else
          _logger.finest("displayInstHelp(): s_instBook is null");
   }

   /**
    * Serves as a bridge between a HelpDetails object and the
    * displayInstHelp() method.  The displayInstHelp() method expects
    * the "key" to come from the list of keys in OiirHelpKeys, so this
    * method fills the same role, but uses a HelpDetails object to
    * provide a more abstract configuration mechanism.
    * @param helpDetails the object containing the help configuration details.
    */
   public static void displayHelp(OiixHelpDetails helpDetails)
   {
      // Component help without a CompInstallID uses the owner's own component and falls back to a
      // fixed installer topic; with an ID, a caller-supplied default topic is used.
      if  (helpDetails.isInstHelp())
          displayInstHelp(helpDetails.getKey());
      else
         if  (helpDetails.getCompInstallID() == null)
             displayCompHelp(helpDetails.getVariableOwner(), helpDetails.getKey());
         else
             displayCompHelp(helpDetails.getVariableOwner(),
                             helpDetails.getCompInstallID(),
                             helpDetails.getKey(),
                             helpDetails.getDefaultInstHelp());
   }

   public static void showContents()
   {
      getHelpContext().showNavigatorWindow();
   }

   /**
    * Displays Component help associated with a Key. If the Component help
    * is not available for the particular component, it will display help 
    * corresponding to the Installer help.
    *
    * @param vo the Variable owner that holds the StageLocation variable.
    * @param key the key to be looked for inside the explorer book.
    */
   public static void displayCompHelp(OiisVariableOwner vo, String key)
   {
      // vo must be an OiisCompContext, otherwise a ClassCastException is thrown.
      OiisCompContext cc = (OiisCompContext)vo;
      OiiiCompInstallID cid = cc.getCompInstallID();
      // Component books are keyed by OiiiCompInstallID, while addHelp() keys by String, so both
      // key types share s_bookTable.
      Book book = (Book)(s_bookTable.get(cid));
      _logger.finest("displayCompHelp book is ; key is " + key + " Component is: " + cid);
      if (book == null)
      {
         try
         {
            // On failure the table lookup below still yields null, and showHelpTopic then throws,
            // leading to the generic per-component topic.
            addCompHelp(vo, cid);
         }
         catch(IOException e)
         {
            _logger.finest(StringUtil.getStackTrace(e));
         }
         book = (Book)(s_bookTable.get(cid));
      }
      try
      {
         showHelpTopic(book, key);
      }
      catch(TopicDisplayException e)
      {
          displayInstHelp("PerComponentHelp");
      }
   }

   /**
    * Displays Component help associated with a Key. If the Component help
    * is not available for the particular component, it will display help 
    * corresponding to an associated Install Help defined in the descriptor
    *
    * @param vo the Variable owner that holds the StageLocation variable.
    * @param key the key to be looked for inside the explorer book.
    * @param defaultInstHelp the generic installer help topic to display
    *                        if component specific help is not available.
    */
   public static void displayCompHelp(OiisVariableOwner vo, 
                                      OiiiCompInstallID cid,
                                      String key, 
                                      String defaultInstHelp)
   {
      // vo must be an OiicSessionContext; the cast fails fast otherwise.
      OiicSessionContext cc = (OiicSessionContext)vo;
      Book book = (Book)(s_bookTable.get(cid));
      boolean helpAdded = false;
      if (book == null)
      {
         try
         {
            helpAdded = addCompHelp(vo, cid);
         }
         catch(IOException e)
         {
            _logger.finest(StringUtil.getStackTrace(e));
         }
         book = (Book)(s_bookTable.get(cid));
         // When loading was attempted and failed, the default installer topic is shown directly
         // without trying the component book.
         if (!helpAdded)
         {
            displayInstHelp(defaultInstHelp);
            return;
         }
      }
      try
      {
          showHelpTopic(book, cid.getName()+"_"+cid.getVersion().getVerString()+"_"+key);
      }
      catch(TopicDisplayException e)
      {
         try
         {
            // ...try the key by itself
            showHelpTopic(book, key);
         }
         catch (TopicDisplayException e2)
         {
            // ...OK, seems we're out of luck - show the default topic
            displayInstHelp(defaultInstHelp);
         }
      }
   }

   //
   // Shows a help topic
   //
   private static void showHelpTopic(Book book, String key)
      throws TopicDisplayException
   {
       // The platform name is appended to every key, so topic IDs in component books must carry
       // that suffix.
       _logger.finest("showhelpTopic book is " + book + "; key is " + key + OiixPlatform.getCurrentPlatform());
       if ( book != null )
       {
          try
          {
          getHelpContext().showTopic(book, key + OiixPlatform.getCurrentPlatform());
          }
          catch(Exception e)
          {
          // Only TopicDisplayException reaches the caller so it can fall back; any other failure
          // is logged and the call returns as if shown.
          if ( e instanceof TopicDisplayException)
             throw((TopicDisplayException)e);
          _logger.finest("COMPONENT Help topic not found for " + key);
          }
       }
       else
       {
          // ...no book
          _logger.warning("OiixHelp::WARNING: Component not in list of HelpBooks");
          // A missing book is reported as a topic failure so callers take their fallback path.
          throw new TopicDisplayException(key);
       }
   }

   // Method used to find out the help location. It would try to return
   // the most locale specific help if available or it would move up one level.
   private static String getInstHelpLoc()
   {
      // ...Use OiixResourceVariants to form a list of hierarchical directories
      // so that we can have locale specific help; work thru the list to come
      // up with the most locale appropriate help location.
      for (String v : OiixResourceVariants.genResourceVariants())
      {
         String helpLoc = OiixPathOps.concatPath("help",S_INST_HELPNAME+v);
         _logger.finest("getInstHelpLoc():looking for " + helpLoc);

         String helpFile = OiixPathOps.concatPath(helpLoc, S_INST_BOOKNAME);
         helpFile = OiixPathOps.concatPath(S_INST_HELPROOT,helpFile);

         try
         {
            // The lookup uses the system class loader; help on another loader is not found here.
            URL hhcURL =  ClassLoader.getSystemResource(helpFile);
            if (hhcURL != null)
            {
               _logger.finest("getInstHelpLoc(): found " + hhcURL.getFile());
               // The directory under the help root is returned, not the full resource path;
               // addInstHelp appends the book name itself.
               return helpLoc;
            }
         }
         catch(Exception e)
         {
            _logger.finest(StringUtil.getStackTrace(e));
         }
      }

      _logger.finest("getInstHelpLoc(): didn't find Installer help");
      return null;
   }

   // Converts a System resource URL to a valid file URL.
   public static String sysResToFileURL(URL sysRes)
   {
       /*
        * Sample file name string
        *  /FILE./+/codem/jdev/jlib/codem.jar/+oracle/sysman/oii/oiix/OiixHelp.class
        */
       String fileName = sysRes.getFile();
       // Only URLs whose path starts with "/FILE" are handled; all others yield null.
       if(fileName.startsWith("/FILE"))
       {
           // Removes the five characters of "/FILE".
           fileName = fileName.substring(5);
           if (fileName.startsWith("."))
           {
               // A leading "." means relative to the working directory; e.g. "./x.jar" becomes
               // "<user.dir>/x.jar".
               fileName = System.getProperty("user.dir") + fileName.substring(1);
           }
           int plusLoc = fileName.indexOf("/+/");
           if (plusLoc != -1)
           {
              String tmpName = fileName.substring(0, plusLoc);
              // The "/+/" jar separator becomes "/+", keeping one slash before "+"; e.g.
              // "a.jar/+/b" becomes "a.jar/+b".
              fileName = tmpName + fileName.substring(plusLoc+2);
           }
           return "file:" + fileName;
       }
       else
       {
           _logger.finest("sysResToFileURL(): " + sysRes.toString() + " is not a valid File URL");
           return null;
       }
   }

   private static boolean addCompHelp(OiisVariableOwner vo, OiiiCompInstallID cid)
            throws IOException
   {
      boolean bSuccess = false;
      OiisCompJarLoader compJarLoader  = null;
      OiixJarClassLoader jarClassLoader = null;
      OiisCompInstallation compIns = null;
      OiicPullSession pSession = vo.getSession();

      // ... get the helpjar as a classloader
      int compType = cid.getCompType();
      // Only component type 1 is handled; for every other type there is no help class loader and
      // false is returned.
      if (compType == 1)
      {
         // Type 1 requires the session to be an OiicInstallSession.
         compIns = ((OiicInstallSession)pSession).getCompInstall(cid);
         compJarLoader = compIns.getCompJarLoader();
         jarClassLoader = compIns.getHelpJarClassLoader();
      }
      else
      {
         jarClassLoader = null;
      }

      if (jarClassLoader != null)
      {
         String baseName = cid.getName();
         boolean bCreateHelpBook = false;

         // Determine if we should load a help book or help set by looking at the helpBookName
         // in the component properties.
         OiisCompProperties props = compIns.getProperties();
         String bookName = props.getHelpBookName();
         // No help book name in the properties means the older HelpBook layout, with the staged
         // component name as the book name.
         if ( bookName == null )
         {
            _logger.finest("addCompHelp(): bookName in CompProperties is null. Using pre-2.1 format");
            bookName   = pSession.getStgCompName(cid);
            bCreateHelpBook = true;
         }
         else
         {
            _logger.finest("addCompHelp(): bookName in CompProperties is:" + bookName);
         }

         try
         {
            // The "compHlp" class only anchors resource lookup in the help jar.
            Class cl = jarClassLoader.loadClass("compHlp");
            String helpDir = compIns.getHelpDir();
            Book book;
            if ( bCreateHelpBook )
               book = createHelpBook(cl, helpDir, baseName, bookName);
            else
               book = createHelpSet(cl, helpDir, bookName);
            // A null book from createHelpBook/createHelpSet reaches addBook; any exception there
            // is caught below and the component stays unregistered.
            getHelpContext().addBook(book);
            s_bookTable.put(cid, book);

            bSuccess = true;
         }
         catch (Exception e)
         {
            _logger.finest(StringUtil.getStackTrace(e));
            _logger.finest("OiHELP::WARNING: Component Help for " + cid.getName() +" Not available");
         }
      }
      return bSuccess;
   }


   private static Book createHelpBook(Class cl, String helpDir, String baseName, String bookName)
   {
      // A trailing "/" is stripped before HelpBook joins the directory and names.
      if (helpDir.endsWith("/"))
         helpDir = helpDir.substring(0, helpDir.length()-1);   
      HelpBook helpBook = null;
      try
      {
          helpBook = new HelpBook(cl, helpDir, baseName, bookName);
      }
      catch ( HelpBookException e )
      {
          _logger.finest(StringUtil.getStackTrace( e ));
          _logger.finest("OiHELP::WARNING: Component Help Book not found:" + baseName);
      }
      // Null when the book cannot be built.
      return helpBook;
   }


   private static Book createHelpSet(Class cl, String helpDir, String bookName)
   {
      bookName = OiixPathOps.concatPath(helpDir, bookName);
      HelpSet helpSet = null;
      try
      {
          helpSet = new HelpSet(cl, bookName);
      }
      catch ( HelpSetParseException e )
      {
          _logger.finest(StringUtil.getStackTrace( e ));
          _logger.finest("OiHELP::WARNING: Component Help Set not available at " + bookName );
      }
      // Null when the set cannot be parsed.
      return helpSet;
   }


   public static void setScratchLoc(String scratchLoc)
   {
      _logger.finest("setScratchLoc(): setting scratchLoc to " + scratchLoc);
      s_scratchLoc = scratchLoc;
   }

   private static String getCompScratchLoc(String compName)
   {
      int i = 0;
      boolean found = false;
      String helpPath = null;
      String sPath = OiixPathOps.concatPath(s_scratchLoc, "OiixHelp");
      // Tries numbered subdirectories 0, 1, 2, ... under <scratch>/OiixHelp/<compName> and takes
      // the first that does not exist, creating it; existing ones are never reused.
      while(!found)
      {
         File sLoc = new File(OiixPathOps.concatPath(sPath, compName),
                              String.valueOf(i++));
         if (!sLoc.exists())
         {
            OiixFileOps.mkdirs(sLoc);
            found = true;
         }
         helpPath = sLoc.getPath();
         _logger.finest("getCompScratchLoc(): looking at " + helpPath);
      }
      _logger.finest("getCompScratchLoc(): final selection: " + helpPath);
      return helpPath;
   }

   private static String extractCompHelp(String helpJarLoc, String compName)
   {
      String helpLoc = getCompScratchLoc(compName);
      try
      {
         OiixJarClassLoader jcl = new OiixJarClassLoader(helpJarLoc);
         // On failure null is returned, but the scratch directory created above is kept.
         jcl.extractJar(helpLoc);
      }
      catch(Exception e)
      {
         _logger.finest("extractCompHelp(): Extraction of "
                        + helpJarLoc + " to " + helpLoc + " failed.");
         helpLoc = null;
      }
      return helpLoc;

   }

   public static void clearCompHelp()
   {
      // Only component and addHelp books are removed; the installer book stays in the context.
      Enumeration books = s_bookTable.elements();
      while(books.hasMoreElements())
      {
         Book b = (Book)books.nextElement();
         getHelpContext().removeBook(b);
      }
      s_bookTable.clear();
   }

}
