package oracle.opatch.diag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringTokenizer;

import oracle.opatch.wrappers.WrapperFactory;

public class OPatchErrorUtil
{
   private static final String UPDATE_FILE_INSTRUCTION = "You can get the latest messsage file from My Oracle Support using patch 16609471";
   private static final String SYNTAX_ERROR = "Syntax Error... ";
   private static final String DISPLAY_HELP = "Please use the option 'operr -help' to get correct syntax";
   private static final String INVALID_MSG_FILE = "Invalid message file. " + UPDATE_FILE_INSTRUCTION;

   //----------------------------------------------------
   // Constants
   //----------------------------------------------------
   public static final String HELP_OPERR_FILE    = "operr_help.txt";
   public static final String OPERR_MESSAGE_FILE = "operr.txt";
   public static final String OPERR_VERSION_FILE = "operr_version.txt";


   public OPatchErrorUtil()
   {
   }

   public static void main(String[] args)
   {
      // Arguments are read left to right. The first token that is not an option is taken as the
      // error code, and any later bare tokens are ignored.
      OPatchErrorUtil operr = new OPatchErrorUtil();
      int    argsNum     = args.length;
      int    exitCode    = 0;
      boolean hasExitCode      = false;
      String messageFile = null;
      boolean displayVersion = false;

      // parse arguments
      for (int i = 0; i < args.length; i++)
      {
         // Help wins over everything else: it prints and exits at once, even if other arguments
         // were already read.
         if (args[i].equals("-h") || args[i].equals("-help"))
         {
            operr.displayHelp();
            System.exit(0);
         }
         else if (args[i].equals("-v") || args[i].equals("-version") || args[i].equals("version"))
         {
            // Once version display is set, later bare tokens are no longer read as an error code.
            displayVersion = true;
         }
         else if (args[i].equals("-f"))
         {
            // "-f" needs a following value. That value is consumed here so the loop does not treat
            // it as an error code.
            if (i + 1 < args.length)
            {
               // This sets the static field that queryMessage reads, so it must be set before any
               // query runs.
               hasExFile = true;
               messageFile = args[i + 1];
               i++;
            }
            else
            {
               System.out.println(SYNTAX_ERROR + "No message file specified.\n" + DISPLAY_HELP);
               System.exit(0);
            }
         }
         else if (args[i].equals("-jre") || args[i].equals("-jdk") || args[i].equals("-oh"))
         {
            // skip the value that follows these options
            i++;
         }
         else if (!displayVersion && !hasExitCode)
         {
            // Only one error code is accepted. The flag is set before parsing, so a bad token
            // still blocks later tokens from being tried.
            try
            {
               hasExitCode = true;
               exitCode = Integer.parseInt(args[i]);
            }
            catch (Throwable t)
            {
               // Every exit path in main uses status 0, including syntax errors. The status does
               // not tell callers whether the run succeeded.
               System.out.println(SYNTAX_ERROR + "Invalid error code: " + args[i] + " .\n" + DISPLAY_HELP);
               System.exit(0);
            }
         }
      }

      String errorMsg = "";
      String actionMsg = "";

      // This check runs after the loop, so an empty argument list still reaches help.
      if (argsNum == 0)
      {
         operr.displayHelp();
         System.exit(0);
      }
      // Without "-f", the bundled file name is used. queryMessage then resolves it as a class
      // resource rather than a path.
      if (!hasExFile)
      {
         messageFile = OPERR_MESSAGE_FILE;
      }
      if (displayVersion || hasExitCode)
      {
         // look for the corresponding messages
         try
         {
            if (displayVersion)
            {
               // An empty result means no "_VERSION" line with a value was found. That is reported
               // as an invalid file, not as a missing one.
               String version = operr.queryVersion(messageFile);
               String operrVersion = operr.getOperrVersion();
               if (version.equals(""))
               {
                  System.out.println(INVALID_MSG_FILE);
               }
               else
               {
                  System.out.println("operr version is " + operrVersion);
                  System.out.println("Message file version is " + version);
               }

               System.exit(0);
            }
            // The code is looked up twice, once per message type. Each call rereads the file from
            // the start.
            errorMsg  = operr.queryErrorMessage(exitCode, messageFile);
            actionMsg = operr.queryActionMessage(exitCode, messageFile);
         }
         catch (IOException e)
         {
            // An IOException is reported as a missing or unreadable file. Any other exception,
            // such as a non-numeric "_ERROR_CODE" value, is reported as an invalid file.
            System.out.println("The message file " + messageFile + " does not exist or not readable."
                    + "\nPlease check the arguments and try again.");
            System.exit(0);
         }
         catch (Exception ex)
         {
            System.out.println(INVALID_MSG_FILE);
            System.exit(0);
         }

         // Check for empty return values
         if (errorMsg.equals("") | actionMsg.equals(""))
         {
            System.out.println("Undefined error code.");
         }
         else
         {
            // display the results
            System.out.println("Error code:\t" + exitCode);
            StringBuffer errorMessage = new StringBuffer("Error message:\t");
            errorMessage.append(errorMsg);
            System.out.println(errorMessage.toString());
            StringBuffer recommendBuff = new StringBuffer("Recommended actions: \t");
            recommendBuff.append(actionMsg);
            System.out.println(recommendBuff.toString());
         }

         // The hint about getting a newer file is printed only when the bundled file was used.
         if (!hasExFile)
         {
            System.out.println(UPDATE_FILE_INSTRUCTION);
         }

         System.exit(0);
      }
      else
      {
         System.out.println(SYNTAX_ERROR + "No error code specified.\n" + DISPLAY_HELP);
         System.exit(0);
      }
   }


   /**
    * The constant names double as the keys in the message file. queryMessage compares each line's
    * first colon-separated token against toString() of these names.
    */
   public enum MessageType
   {
      _ERROR_CODE, _ERROR_MSG, _ACTION, _VERSION
   }


   /**
    * <p>
    * Look for the version in the message file
    * </p>
    *
    * @param filePath the absolute file path of message file
    *
    * @exception IOException file not accessible, or file does not exist
    * @exception Exception other unexpected error when loading the file
    */
   public String queryVersion(String filePath) throws IOException, Exception
   {
      return queryMessage(MessageType._VERSION, 0, filePath);
   }

   /**
    * <p>
    * Look for the error message in the message file
    * </p>
    *
    * @param errorCode the error code to be queried
    * @param filePath the absolute file path of message file
    *
    * @exception IOException file not accessible, or file does not exist
    * @exception Exception other unexpected error when loading the file
    */
   public String queryErrorMessage(int errorCode, String filePath) throws IOException, Exception
   {
      return queryMessage(MessageType._ERROR_MSG, errorCode, filePath);
   }

   /**
    * <p>
    * Look for the action messages in the message file
    * </p>
    *
    * @param errorCode the error code to be queried
    * @param filePath the absolute file path of message file
    *
    * @exception IOException file not accessible, or file does not exist
    * @exception Exception other unexpected error when loading the file
    */
   public String queryActionMessage(int errorCode, String filePath) throws IOException, Exception
   {
      return queryMessage(MessageType._ACTION, errorCode, filePath);
   }

   /**
    * <p>
    * Look for the messages in the message file
    * </p>
    *
    * @param type the message type to be queried
    * @param errorCode the error code associated with the message
    * @param filePath the absolute file path of message file
    *
    * @exception IOException file not accessible, or file does not exist
    * @exception Exception other unexpected error when loading the file
    */
   private String queryMessage(MessageType type, int errorCode, String filePath)
           throws IOException, Exception
   {
      // The file is read as lines of the form "KEY:value". An "_ERROR_CODE:n" line selects a
      // block, and the "_ERROR_MSG:" and "_ACTION:" lines that follow belong to it. Lines without
      // a colon continue the previous message.
      StringBuffer message = new StringBuffer();
      String key = "";
      Path path = WrapperFactory.getNioServiceWrapper().getPath(filePath);
      InputStream is = null;
      // The choice between a file on disk and a class resource depends on the static flag set by
      // main.
      if (hasExFile) {
	is = Files.newInputStream(path);
      } else {
        is = this.getClass().getResourceAsStream(filePath);
      }

      BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
      String entry = null;
      boolean getCode = false, getMessage = false;
      try
      {
         // The loop ends at end of file, or at the first line containing a colon once a message
         // has started. A message therefore runs until the next keyed line.
         while ((entry = br.readLine()) != null)
         {
            StringTokenizer st = new StringTokenizer(entry, ":");
            if (getMessage)
            {
               // check for additional messages
               if (entry.indexOf(":") != -1)
               {
                  break;
               }
               // Continuation lines are joined with newlines, so a multi-line action prints as
               // several lines.
               message.append("\n" + entry);
            }
            else if (entry.indexOf(":") != -1 && st.hasMoreTokens())
            {
               key = st.nextToken();
               // Only the text between the first and second colon is returned. For example,
               // "_VERSION:12.2:x" gives "12.2".
               if (key.equals(MessageType._VERSION.toString()) && type.equals(MessageType._VERSION) && st.hasMoreTokens())
               {
                  message.append(st.nextToken());
                  break;
               }
               if (key.equals(MessageType._ERROR_CODE.toString()))
               {
                  if (st.hasMoreTokens())
                  {
                     String errorCodeStr = st.nextToken();
                     // A non-numeric code value throws NumberFormatException out of this method.
                     // main reports that as an invalid message file.
                     if (errorCode == Integer.parseInt(errorCodeStr))
                     {
                        // getCode is never cleared, so every keyed line after the matching code
                        // line is still checked against the requested type.
                        getCode = true;
                     }
                  }
               }
               if (getCode)
               {
                  if (key.equals(MessageType._ACTION.toString()))
                  {
                     if (type.equals(MessageType._ACTION) && st.hasMoreTokens())
                     {
                        // Unlike the version case, everything after the colon that follows the key
                        // is kept, later colons included. For example, "_ACTION:Run x: y" gives
                        // "Run x: y".
                        int index = entry.indexOf(":", entry.indexOf(type.toString()) + 1);
                        message.append(entry.substring(index + 1, entry.length()));
                        getMessage = true;
                     }
                  }
                  if (key.equals(MessageType._ERROR_MSG.toString()))
                  {
                     if (type.equals(MessageType._ERROR_MSG) && st.hasMoreTokens())
                     {
                        int index = entry.indexOf(":", entry.indexOf(type.toString()) + 1);
                        message.append(entry.substring(index + 1, entry.length()));
                        getMessage = true;
                     }
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         throw e;
      }
      finally
      {
         try
         {
            br.close();
         }
         catch (IOException e)
         {
         }
      }

      // The result is an empty string when nothing matched. Callers treat empty as "not found".
      return message.toString();
   }

   /**
    * This reads the tool's own version from a bundled resource, as the token after
    * "OPERR_VERSION:". It returns "" if no such line exists or reading fails.
    */
   private String getOperrVersion()
   {
      InputStream is = this.getClass().getResourceAsStream(OPERR_VERSION_FILE);

      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      try
      {
         String entry = null;
         while ((entry = br.readLine()) != null)
         {
            StringTokenizer st = new StringTokenizer(entry, ":");
            if (st.hasMoreTokens())
            {
               if (st.nextToken().equals("OPERR_VERSION"))
               {
                  if (st.hasMoreTokens())
                  {
                     String version = st.nextToken();
                     return version;
                  }
               }
            }
         }
      }
      catch (IOException e)
      {
         return "";
      }
      finally
      {
         try
         {
            br.close();
         }
         catch (IOException e)
         {
         }
      }

      return "";
   }

   /**
    * <p>
    * Display the operr usage from the packaged help file
    * </p>
    */
   private void displayHelp()
   {
      // The help text is loaded from a class resource. Any failure, including a missing resource,
      // prints a fixed message instead of throwing.
      StringBuffer helpM = new StringBuffer("");
      String helpFile = HELP_OPERR_FILE;
      try
      {
         // Open the file
         InputStream is = this.getClass().getResourceAsStream(helpFile);
         BufferedReader br = new BufferedReader(new InputStreamReader(is));
         String thisLine;
         while ((thisLine = br.readLine()) != null)
         {
            helpM.append(thisLine);
            helpM.append("\n");
         }
         System.out.println(helpM.toString());

         // Close the input stream
         br.close();
         is.close();
      }
      catch (Exception e)
      {
         System.out.println("Cannot locate help file " + helpFile + " within the package.");
      }
   }
   /**
    * main writes this static flag and queryMessage reads it, so instance queries depend on how
    * main parsed its arguments.
    */
   static boolean hasExFile = false;
}
