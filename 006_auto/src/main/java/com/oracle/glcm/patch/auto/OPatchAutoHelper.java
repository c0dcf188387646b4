package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.DirectoryCopy;
import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.utils.HostPortUrlHolder;
import com.oracle.glcm.patch.auto.utils.LoggedOutputStream;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared helpers of OPatchAuto: its messages, home and host, the plugin class loader, processes,
 * the standard streams and the copy of the runtime for a restart.
 */
public class OPatchAutoHelper
{
  private static final Logger _log = Logger.getLogger(OPatchAutoHelper.class.getName());

  public static final String OPATCHAUTO_REMOTE_MESSAGE_INDICATOR = "<<OPATCHAUTO-MESSAGE>>";
  /** the folder of a home that holds the opatchauto scripts */
  public static final String OPATCHAUTO_BIN_PATH = "OPatch";
  public static final String OPATCH_PATH = "OPatch";
  public static final String OUI_PATH = "oui";

  private static final String NAMESPACE = OPatchAuto.OPATCH_AUTO_NAMESPACE;
  private static final String MESSAGE_PREFIX = "OPATCHAUTO";
  private static final String VERSION_RESOURCE = "/resources/opatchauto/version.txt";

  /**
   * Captured when the class loads, so restoreStandardStreams returns to them after a redirect.
   */
  private static final PrintStream _stdout = System.out;
  private static final PrintStream _stderr = System.err;

  private static final OPatchAutoHelper _instance = new OPatchAutoHelper();
  /**
   * One loader for the whole process; URLs are only ever added to it.
   */
  private static final PluginClassLoader _pluginClassLoader = new PluginClassLoader(OPatchAutoHelper.class.getClassLoader());
  private static String _host;
  private static File _runtimeCopy;

  public static OPatchAutoHelper getInstance()
  {
    return _instance;
  }

  /**
   * Registers the message bundles of OPatchAuto: published messages by id, and the other texts.
   */
  public static void manageResourceBundles()
  {
    // Both bundles share one namespace; the prefix is what getPublishedMessage puts before the id.
    ResourceBundleManager.manageBundle(NAMESPACE, "resources/opatchauto/messages");
    ResourceBundleManager.manageBundle(NAMESPACE, "resources/opatchauto/opatchauto");
    ResourceBundleManager.setPrefix(NAMESPACE, MESSAGE_PREFIX);
  }

  public static String getLocalizedString(String key, Object... args)
  {
    return ResourceBundleManager.getString(NAMESPACE, key, args);
  }

  /**
   * The message of the id as PREFIX-id: text; a text that is no message id is returned as it is.
   */
  public static String getPublishedMessage(String id, Object... args)
  {
    // Plain text passes through unchanged, so callers may hand either an id or a finished text.
    if (id == null || !ResourceBundleManager.containsKey(NAMESPACE, id))
    {
      return id;
    }
    String prefix = ResourceBundleManager.getPrefix(NAMESPACE);
    return (prefix != null ? prefix : MESSAGE_PREFIX) + "-" + id + ": " + ResourceBundleManager.getString(NAMESPACE, id, args);
  }

  /**
   * The home OPatchAuto runs from, given by its launcher as the system property
   * OPatch.ORACLE_HOME (or ORACLE_HOME), else the ORACLE_HOME environment variable.
   */
  public static String getOPatchAutoHome() throws OPatchAutoException
  {
    // The first non-empty source wins. The result is made absolute but not canonical.
    String home = System.getProperty("OPatch.ORACLE_HOME");
    if (StringUtil.isNullOrEmpty(home, true))
    {
      home = System.getProperty("ORACLE_HOME");
    }
    if (StringUtil.isNullOrEmpty(home, true))
    {
      home = System.getenv("ORACLE_HOME");
    }
    if (StringUtil.isNullOrEmpty(home, true))
    {
      throw new OPatchAutoException("68037");
    }
    return new File(home).getAbsolutePath();
  }

  /**
   * The name of this host. Callers take it as always known: a host whose name cannot be resolved
   * ends the run (message 68038).
   */
  public static synchronized String getOPatchAutoHost()
  {
    // The name is resolved once and cached. A failure is not cached, so the next call tries again.
    if (_host == null)
    {
      try
      {
        _host = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
        // Wrapped unchecked because the method declares no checked exception.
        throw new IllegalStateException(new OPatchAutoException("68038", e));
      }
    }
    return _host;
  }

  /**
   * The host as given (host or host:port), and the name, canonical name and addresses it resolves to.
   */
  public static Set<String> getHostAddresses(String host) throws OPatchAutoException
  {
    // Keeps the given form first and drops duplicates.
    Set<String> addresses = new LinkedHashSet<String>();
    addresses.add(host);
    try
    {
      // Only the host part is resolved; a port or URL around it is ignored. getHostName may do a
      // reverse lookup.
      for (InetAddress address : InetAddress.getAllByName(parseHostAndPort(host).getHost()))
      {
        addresses.add(address.getHostName());
        addresses.add(address.getCanonicalHostName());
        addresses.add(address.getHostAddress());
      }
    }
    catch (UnknownHostException e)
    {
      // A blank host fails earlier, with the IllegalArgumentException of parseHostAndPort.
      throw new OPatchAutoException("68039", e, host);
    }
    return addresses;
  }

  /**
   * Parses "host", "host:port", "[ipv6]:port" or a URL "scheme://host:port/...".
   *
   * @throws IllegalArgumentException for a blank value or an unclosed bracket
   */
  public static HostPortUrlHolder parseHostAndPort(String value)
  {
    if (StringUtil.isNullOrEmpty(value, true))
    {
      throw new IllegalArgumentException(getPublishedMessage("68040", value));
    }
    String s = value.trim();
    String url = null;
    int scheme = s.indexOf("://");
    if (scheme >= 0)
    {
      url = s;
      s = s.substring(scheme + 3);
      int slash = s.indexOf('/');
      if (slash >= 0)
      {
        s = s.substring(0, slash);
      }
    }
    String host = s;
    String port = null;
    // "[::1]:7001" gives host "::1", port "7001".
    if (s.startsWith("["))
    {
      int end = s.indexOf(']');
      if (end < 0)
      {
        throw new IllegalArgumentException(getPublishedMessage("68040", value));
      }
      host = s.substring(1, end);
      if (s.length() > end + 1 && s.charAt(end + 1) == ':')
      {
        port = s.substring(end + 2);
      }
    }
    else if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':'))
    {
      host = s.substring(0, s.indexOf(':'));
      port = s.substring(s.indexOf(':') + 1);
    }
    return new HostPortUrlHolder(host, port, url);
  }

  /**
   * Whether the paths, relative to the location, exist on the host (locally when it is not
   * remote): all of them, or with any at least one. No paths: false (nothing is marked).
   */
  public static boolean pathsExist(String location, Set<String> paths, Host host, boolean any, String locationType)
    throws OPatchAutoException
  {
    // No paths gives false even when all are required.
    if (paths == null || paths.isEmpty())
    {
      return false;
    }
    RemoteConnectionHandler handler = null;
    // One connection serves every path of the host.
    if (host != null && host.isRemote())
    {
      try
      {
        handler = getRemoteConnectionManager().getRemoteConnectionHandler(host);
      }
      catch (RemoteConnectionException e)
      {
        throw new OPatchAutoException("68041", e, locationType, location, host.getHost());
      }
    }
    for (String path : paths)
    {
      boolean exists;
      if (handler != null)
      {
        try
        {
          // Remote paths are joined with "/" whatever the local separator.
          exists = handler.exists(location + "/" + path);
        }
        catch (RemoteConnectionException e)
        {
          throw new OPatchAutoException("68041", e, locationType, location, host.getHost());
        }
      }
      else
      {
        exists = new File(location, path).exists();
      }
      _log.fine("Checked " + locationType + " " + location + " for " + path + ": " + exists);
      // Stops at the first decisive path. Without any, the first missing path gives false; with
      // any, the first present one gives true.
      if (any && exists)
      {
        return true;
      }
      if (!any && !exists)
      {
        return false;
      }
    }
    return !any;
  }

  public static RemoteConnectionManager getRemoteConnectionManager()
  {
    return RemoteConnectionManager.getRemoteConnectionManager();
  }

  public static String getCurrentDateTimeStamp()
  {
    // No colons or spaces, so the stamp fits in a folder name.
    return getCurrentDateTimeStamp("yyyy-MM-dd_HH-mm-ss");
  }

  public static String getCurrentDateTimeStamp(String format)
  {
    // A new format on each call, since SimpleDateFormat is not thread-safe. It uses the default
    // time zone.
    return new SimpleDateFormat(format).format(new Date());
  }

  /**
   * The canonical path of the file.
   */
  public static String getFilePath(File file) throws IOException
  {
    // Resolves links and "..", and may touch the file system, hence the IOException.
    return file.getCanonicalPath();
  }

  public static List<String> getSupportedLogLevels()
  {
    // Ordered from most to least severe; ALL and OFF are not offered.
    return Arrays.asList(Level.SEVERE.getName(), Level.WARNING.getName(), Level.INFO.getName(), Level.CONFIG.getName(),
      Level.FINE.getName(), Level.FINER.getName(), Level.FINEST.getName());
  }

  public static byte[] toBytes(char[] chars)
  {
    // Only position to limit holds the encoding; the backing array may be larger. It is zeroed
    // after copying so the encoded text does not stay in it. The caller's array is left as it is.
    ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
    byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
    Arrays.fill(buffer.array(), (byte) 0);
    return bytes;
  }

  public static char[] toChars(byte[] bytes)
  {
    // As in toBytes: copy the decoded range, then zero the buffer's array.
    CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
    char[] chars = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
    Arrays.fill(buffer.array(), (char) 0);
    return chars;
  }

  public static char[] getPasswordFromConsole(String prompt) throws OPatchAutoException
  {
    Console console = System.console();
    // There is no console when input or output is redirected.
    if (console == null)
    {
      throw new OPatchAutoException("68042");
    }
    // "%s" keeps a % in the prompt from being read as a format. The result is null at the end of
    // the input.
    return console.readPassword("%s", prompt);
  }

  /**
   * Sends what is written to System.out and System.err into the log, line by line.
   */
  public static void redirectStandardStreams(String log)
  {
    _log.info("Standard output and error go to the log file " + log);
    // Both streams share one auto-flushing stream, so their lines keep their order in the log.
    PrintStream ps = new PrintStream(new LoggedOutputStream(), true);
    System.setOut(ps);
    System.setErr(ps);
  }

  public static void restoreStandardStreams()
  {
    System.setOut(_stdout);
    System.setErr(_stderr);
  }

  public static int runtimeExec(List<String> commands, boolean discardOutput, boolean wait) throws IOException
  {
    return runtimeExec(commands, null, null, discardOutput, wait);
  }

  /**
   * Runs the command in the directory with the extra environment. Its output (standard error
   * included) is logged unless discarded. Waiting, the exit code is returned; otherwise 0.
   */
  public static int runtimeExec(List<String> commands, File directory, Map<String, String> envVars,
    boolean discardOutput, boolean wait) throws IOException
  {
    _log.info("Executing " + commands + (directory != null ? " in " + directory : ""));
    ProcessBuilder pb = new ProcessBuilder(commands);
    if (directory != null)
    {
      pb.directory(directory);
    }
    if (envVars != null)
    {
      pb.environment().putAll(envVars);
    }
    // Merged, so one reader drains both streams. An undrained pipe can fill and block the child.
    pb.redirectErrorStream(true);
    if (discardOutput)
    {
      pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    }
    final Process process = pb.start();
    if (!discardOutput)
    {
      // A daemon thread, so it never keeps the JVM alive. Without waiting, output is logged only
      // while this JVM runs.
      Thread reader = new Thread()
      {
        @Override
        public void run()
        {
          logOutput(process.getInputStream());
        }
      };
      reader.setDaemon(true);
      reader.start();
    }
    if (!wait)
    {
      return 0;
    }
    try
    {
      int exitCode = process.waitFor();
      _log.info("Exit code " + exitCode + " of " + commands);
      return exitCode;
    }
    catch (InterruptedException e)
    {
      // Made an IOException to fit the signature.
      throw new InterruptedIOException("Interrupted while waiting for " + commands);
    }
  }

  private static void logOutput(InputStream is)
  {
    // Read in the platform's default charset.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(is)))
    {
      String line;
      while ((line = br.readLine()) != null)
      {
        _log.info(line);
      }
    }
    catch (IOException e)
    {
      // Usually the stream closing as the process or JVM ends, hence FINE.
      _log.log(Level.FINE, "Stopped reading process output.", e);
    }
  }

  public static ClassLoader getPluginClassLoader()
  {
    return _pluginClassLoader;
  }

  /**
   * The files the product supports add to a copy of the runtime.
   */
  public static Collection<String> getAdditionalCopyFiles(ProductSupportManager productSupportManager)
    throws OPatchAutoException
  {
    Collection<String> files = new ArrayList<String>();
    for (ProductSupport productSupport : productSupportManager.getProductSupport())
    {
      Set<File> additional = productSupport.getAdditionalCopyFiles();
      // A product support that returns null adds nothing.
      if (additional != null)
      {
        for (File file : additional)
        {
          files.add(file.getPath());
        }
      }
    }
    return files;
  }

  /**
   * Copies the runtime of OPatchAuto from its home to a new folder beside the home, to restart
   * from while the home itself is patched.
   */
  public static File copyOPatchAutoRuntime(ProductSupportManager productSupportManager) throws OPatchAutoException
  {
    File home = new File(getOPatchAutoHome());
    // Beside the home, not inside it; the stamp makes the name unique to the second.
    File copy = new File(home.getParentFile(), "opatchauto" + getCurrentDateTimeStamp());
    Reporting.report(getLocalizedString("OPatchAutoHelper.copying.runtime", home, copy));
    ClasspathCopier.copyOPatchAuto(home, copy, getAdditionalCopyFiles(productSupportManager));
    // Remembered so that copyJavaHome puts the JDK inside this copy; call it first.
    _runtimeCopy = copy;
    return copy;
  }

  /**
   * Copies the running Java home into the runtime copy (or a temporary folder without one).
   */
  public static File copyJavaHome() throws OPatchAutoException
  {
    File javaHome = new File(System.getProperty("java.home"));
    // Without a runtime copy, the JDK goes to a new temporary folder.
    File copy = _runtimeCopy != null ? new File(_runtimeCopy, "jdk")
      : new File(System.getProperty("java.io.tmpdir"), "opatchautojdk" + getCurrentDateTimeStamp());
    try
    {
      DirectoryCopy.copy(javaHome, copy);
    }
    catch (IOException e)
    {
      throw new OPatchAutoException("68017", e, javaHome, copy);
    }
    File java = new File(copy, "bin/java");
    // Only bin/java is made executable here; a failure is logged, not thrown.
    if (!java.setExecutable(true))
    {
      _log.warning("Failed to make " + java + " executable.");
    }
    return copy;
  }

  /**
   * Starts OPatchAuto again from the copied home with the copied Java, with the same arguments,
   * marked as restarted and with the home of the session; it does not wait for it.
   */
  public static void invokeOPatchAuto(File home, File javaHome, PatchSession patchSession, List<String> args)
    throws OPatchAutoException
  {
    String originalHome = getOPatchAutoHome();
    List<String> command = new ArrayList<String>();
    command.add(new File(javaHome, "bin/java").getPath());
    command.add("-DOPatch.ORACLE_HOME=" + home.getAbsolutePath());
    command.add("-cp");
    StringBuilder classpath = new StringBuilder();
    // Entries under the original home move to the copy. With home /a/oh and copy /a/c,
    // /a/oh/lib/x.jar becomes /a/c/lib/x.jar.
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
    {
      String path = new File(entry).getAbsolutePath();
      if (path.startsWith(originalHome))
      {
        path = home.getAbsolutePath() + path.substring(originalHome.length());
      }
      classpath.append(classpath.length() > 0 ? File.pathSeparator : "").append(path);
    }
    command.add(classpath.toString());
    command.add(OPatchAuto.class.getName());
    command.addAll(args);
    // The restart marker follows the user's arguments.
    command.add(OPatchAutoOptions.RESTARTED_ARG);
    // The session's home is added only when the caller did not pass one.
    if (!args.contains(OPatchAutoOptions.HOME_ARG))
    {
      command.add(OPatchAutoOptions.HOME_ARG);
      command.add(patchSession.getOptions().getOption(OPatchAutoOptions.HOME_KEY).getValue());
    }
    _log.info("Restarting OPatchAuto: " + command);
    try
    {
      // The child shares this process's console and is not waited for.
      new ProcessBuilder(command).inheritIO().start();
    }
    catch (IOException e)
    {
      throw new OPatchAutoException("68044", e, home);
    }
  }

  public String getOPatchAutoVersion()
  {
    try (InputStream is = OPatchAutoHelper.class.getResourceAsStream(VERSION_RESOURCE))
    {
      if (is != null)
      {
        // Only the first line, trimmed. A missing resource or empty file gives the localized
        // unknown text.
        String version = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).readLine();
        if (version != null)
        {
          return version.trim();
        }
      }
    }
    catch (IOException e)
    {
      _log.log(Level.WARNING, "Failed to read " + VERSION_RESOURCE, e);
    }
    return getLocalizedString("OPatchAutoHelper.unknown.version");
  }

  /**
   * The classpath the plugins added, as a path list.
   */
  public String getPluginClasspath()
  {
    StringBuilder sb = new StringBuilder();
    for (URL url : _pluginClassLoader.getURLs())
    {
      // Holds the file URLs added by updatePluginClassLoader, written back as paths.
      sb.append(sb.length() > 0 ? File.pathSeparator : "").append(new File(URI.create(url.toString())).getPath());
    }
    return sb.toString();
  }

  public void updatePluginClassLoader(Set<File> classpath) throws OPatchAutoException
  {
    if (classpath != null)
    {
      for (File file : classpath)
      {
        try
        {
          // Affects only classes not yet loaded; a duplicate URL is skipped.
          _pluginClassLoader.addURL(file.toURI().toURL());
        }
        catch (MalformedURLException e)
        {
          throw new OPatchAutoException("68045", e, file);
        }
      }
    }
  }

  /**
   * The class loader of the plugins, to which they may add their classpath.
   */
  private static class PluginClassLoader extends URLClassLoader
  {
    PluginClassLoader(ClassLoader parent)
    {
      super(new URL[0], parent);
    }

    /**
     * Still protected; the outer class can call it because the class is nested in it.
     */
    @Override
    protected void addURL(URL url)
    {
      if (!Arrays.asList(getURLs()).contains(url))
      {
        super.addURL(url);
      }
    }
  }
}
