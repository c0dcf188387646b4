package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.StringsubsDefinition;
import com.oracle.cie.gdr.dao.cpd.StringsubsFileEntry;
import com.oracle.cie.gdr.dao.cpd.StringsubsGroup;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes component definitions. A metadata home keeps each component archive in
 * Components/name/version: its definition compDef.xml and the sources (jars or folders) of its
 * file maps.
 */
public class ComponentHelper extends GdrHelper<Component>
{
    public static final String COMPONENTS_DIR = "Components";

    public static final String COMPONENT_DEF_FILE = "compDef.xml";

    private static ComponentHelper _instance;

    private ComponentHelper(ClassLoader classLoader)
    {
        super(Component.class, classLoader);
    }

    /**
     * Creates the shared instance on first use; synchronized so concurrent first callers share one
     * instance.
     */
    public static synchronized ComponentHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new ComponentHelper(null);
        }
        return _instance;
    }

    public static ComponentHelper getInstance(ClassLoader classLoader)
    {
        // A null class loader gives the shared instance; any other loader gets a new helper on
        // every call, never cached.
        return classLoader == null ? getInstance() : new ComponentHelper(classLoader);
    }

    public String getNamespace()
    {
        return "http://xmlns.oracle.com/cie/gdr/cpd";
    }

    public String getRootElement()
    {
        return "component-def";
    }

    public String getPath()
    {
        return COMPONENTS_DIR;
    }

    public static String getComponentDefFileName()
    {
        return COMPONENT_DEF_FILE;
    }

    /**
     * The folder of the component archives, relative to a metadata home.
     */
    public String getShipHomePath()
    {
        return COMPONENTS_DIR;
    }

    /**
     * The first three parts of a version (12.2.1 of 12.2.1.4.0); null for no version.
     */
    public static String getShortenedVersion(String version)
    {
        // A blank or whitespace-only version also gives null.
        if (version == null || version.trim().isEmpty())
        {
            return null;
        }
        // For example, " 12.2.1.4.0 " splits into 12, 2, 1, 4, 0 and gives "12.2.1"; "12.2" stays
        // "12.2" and "12" stays "12".
        String[] parts = version.trim().split("\\.");
        StringBuilder s = new StringBuilder(parts[0]);
        for (int i = 1; i < Math.min(3, parts.length); i++)
        {
            s.append('.').append(parts[i]);
        }
        return s.toString();
    }

    /**
     * The metadata home of a ship home: the ship home itself. It must hold component archives,
     * and with gdrLabelRequired distribution definitions too.
     */
    public MetaDataHome findMetaDataHome(File shipHomeDir, boolean gdrLabelRequired) throws GdrException
    {
        Path dir = shipHomeDir.toPath();
        // With gdrLabelRequired only the distributions folder is checked, not Components; without
        // it only Components is checked.
        if (gdrLabelRequired ? !Files.isDirectory(dir.resolve(DistributionHelper.getInstance().getPath()))
                             : !Files.isDirectory(dir.resolve(COMPONENTS_DIR)))
        {
            throw new GdrException("The location " + shipHomeDir + " is not a ship home: it has no "
                                   + (gdrLabelRequired ? "distribution definitions." : "component archives."));
        }
        MetaDataHome metaDataHome = new MetaDataHome(dir, false, true);
        metaDataHome.setClassLoader(getClassLoader());
        return metaDataHome;
    }

    public Path getComponentArchiveDir(Path metaDataHome, String name, String version)
    {
        // For example, home/Components/name/version.
        return metaDataHome.resolve(COMPONENTS_DIR).resolve(name).resolve(version);
    }

    /**
     * The folder of the component archive inside an archive of archives.
     */
    public String getComponentArchiveCarbPath(String name, String version)
    {
        // Always '/' separators whatever the platform, unlike getComponentArchiveDir.
        return COMPONENTS_DIR + "/" + name + "/" + version;
    }

    /**
     * The component of the metadata home, with its archive location.
     */
    public Component getComponent(MetaDataHome metaDataHome, ComponentReference ref, Mode mode)
        throws IOException, DataHandlerException, GdrException
    {
        Component component = getComponentArchiveFromShipHome(metaDataHome.getComponentMetaDataHomePath(), ref);
        // The reference is set after reading, so later checks such as hasLanguageToInstall see its
        // target statuses.
        component.setComponentReference(ref);
        return component;
    }

    /**
     * The component of the metadata home for an install or packaging; a missing archive is a
     * FileNotFoundException. (The label map and installer info do not change where it is.)
     */
    public Component getComponent(MetaDataHome metaDataHome, LabelMap labelMap, ComponentReference ref,
                                  InstallerComponentInfo info, Mode mode) throws IOException, DataHandlerException, GdrException
    {
        return getComponent(metaDataHome, ref, mode);
    }

    /**
     * The component of the metadata home (folder), with its archive location.
     */
    public Component getComponentArchiveFromShipHome(Path metaDataHome, Reference ref)
        throws IOException, DataHandlerException, GdrException
    {
        return readComponent(getComponentArchiveDir(metaDataHome, ref.getName(), ref.getVersion()), ref);
    }

    /**
     * The component of a patch's archive folder.
     */
    public Component getComponentArchiveFromPatch(MetaDataHome metaDataHome, Reference ref, Path archive)
        throws IOException, DataHandlerException, GdrException
    {
        return readComponent(archive, ref);
    }

    private Component readComponent(Path archive, Reference ref) throws IOException, DataHandlerException, GdrException
    {
        Path compDef = archive.resolve(COMPONENT_DEF_FILE);
        // A missing compDef.xml is a FileNotFoundException, while a definition for another
        // component is a GdrException, so callers can tell the two apart.
        if (!Files.isRegularFile(compDef))
        {
            throw new FileNotFoundException("No component " + ref + ": " + compDef + " is missing.");
        }
        Component component = (Component) getRootWrapper(compDef);
        // The name must always match; the version is checked only when the reference has one, so a
        // reference without a version accepts any version.
        if (!component.getName().equals(ref.getName()) || ref.getVersion() != null && !ref.getVersion().equals(component.getVersion()))
        {
            throw new GdrException("The component definition " + compDef + " is for " + component + ", not " + ref);
        }
        // Locations are set only after both checks pass.
        component.setArchiveLocation(archive);
        component.setCompDefLocation(compDef);
        return component;
    }

    /**
     * The component of the collection that the reference names; null when there is none.
     */
    public Component getComponent(Collection<Component> components, ComponentReference ref)
    {
        if (components != null)
        {
            for (Component c : components)
            {
                // Name and version must both be equal; a reference without a version matches
                // nothing.
                if (c.getName().equals(ref.getName()) && c.getVersion().equals(ref.getVersion()))
                {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Writes the definitions of the components to the metadata home dir, in the layout of a ship
     * home (Components/name/version/compDef.xml), their file maps listing the files their targets
     * laid down (so they can be removed without the sources).
     */
    public void saveComponentsInShipHomeStructure(Path dir, boolean unstaged, Collection<Component> components, boolean upgrade)
        throws DataHandlerException
    {
        // For each target, every file target that is a file and not yet listed by source name is
        // added to its file map before the definition is saved.
        for (Component component : components)
        {
            for (ComponentTarget target : component.getComponentTargets())
            {
                List<com.oracle.cie.gdr.dao.cpd.File> files = target.getComponentFileMap().getFiles();
                for (FileTarget fileTarget : target.getFileTargets())
                {
                    boolean listed = false;
                    for (com.oracle.cie.gdr.dao.cpd.File file : files)
                    {
                        listed |= file.getName().equals(fileTarget.getSource());
                    }
                    // Folder targets are never added; only file targets.
                    if (fileTarget.isFile() && !listed)
                    {
                        files.add(new com.oracle.cie.gdr.dao.cpd.File(fileTarget.getSource()));
                    }
                }
            }
            // Written to dir/Components/name/version/compDef.xml, even when no file was added.
            save(component, getComponentArchiveDir(dir, component.getName(), component.getVersion()).resolve(COMPONENT_DEF_FILE));
        }
    }

    /**
     * The components by disk (those without a disk first), otherwise in their order.
     */
    public List<Component> getSortedByDiskOrder(Collection<Component> components)
    {
        List<Component> sorted = new ArrayList<Component>();
        // A null collection gives an empty list.
        if (components != null)
        {
            sorted.addAll(components);
            // List.sort is stable, so components with the same disk keep their input order; lower
            // disk numbers come first.
            sorted.sort(java.util.Comparator.comparingInt(Component::getDisk));
        }
        return sorted;
    }

    /**
     * The directories the component's targets lay files in, by symbol; a symbol without a
     * directory takes its value from the variables.
     */
    public Map<String, String> getComponentSymbolVariables(Component component, VariableResolverService variables)
    {
        Map<String, String> symbols = new LinkedHashMap<String, String>();
        for (ComponentTarget target : component.getComponentTargets())
        {
            // A target's root directory wins over the variable of its symbol.
            String value = target.getRootDir() != null ? target.getRootDir().getDirectory() : variables.get(target.getSymbol());
            // The first target with a value sets a symbol; later targets with the same symbol are
            // ignored, and a symbol with no value is left out.
            if (value != null && !symbols.containsKey(target.getSymbol()))
            {
                symbols.put(target.getSymbol(), value);
            }
        }
        return symbols;
    }

    /**
     * The string substitution of the component's files of the groups.
     */
    public StringsubsDefinition getStringsubsDefinition(Component component, List<StringsubsGroup> groups)
    {
        StringsubsDefinition definition = new StringsubsDefinition(component.getNamespace());
        for (StringsubsGroup group : groups)
        {
            // Entries of all groups are joined in group order.
            definition.getFileEntries().addAll(group.getFileEntries());
        }
        return definition;
    }

    /**
     * Writes each file of the substitution from its template (the file of the same path under
     * templates), with the ${VARIABLE}s replaced by the values of the store; a file that was
     * there is first copied to name.bak. Returns the files written with their backups.
     */
    public Map<String, String> stringsub(StringsubsDefinition definition, IObjectStore store, Path templates, String home)
        throws IOException
    {
        Map<String, String> backups = new LinkedHashMap<String, String>();
        Path homePath = java.nio.file.Paths.get(home);
        for (StringsubsFileEntry entry : definition.getFileEntries())
        {
            // The entry name may itself hold ${...}, which is replaced before it is resolved
            // against the home.
            String name = substitute(entry.getName(), store);
            Path file = homePath.resolve(name);
            // The template has the file's path relative to the home; for example, home /h and
            // entry config/a.xml give templates/config/a.xml.
            Path template = templates.resolve(homePath.relativize(file.toAbsolutePath().normalize()).toString());
            // An entry without a template is skipped: nothing is written or backed up, and it is
            // not in the result.
            if (!Files.isRegularFile(template))
            {
                continue;
            }
            if (Files.exists(file))
            {
                // The backup sits beside the file (a.xml gives a.xml.bak) and replaces an older
                // backup.
                Path backup = file.resolveSibling(file.getFileName() + ".bak");
                Files.copy(file, backup, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // Only files that existed before are in the result; a newly created file is not.
                backups.put(file.toString(), backup.toString());
            }
            // The template is read and the file written as UTF-8, whatever the platform charset.
            String text = new String(Files.readAllBytes(template), java.nio.charset.StandardCharsets.UTF_8);
            Files.createDirectories(file.getParent());
            Files.write(file, substitute(text, store).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return backups;
    }

    private static String substitute(String text, IObjectStore store)
    {
        // A variable name is any run of characters other than '}'.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            String value = store.getString(m.group(1));
            // quoteReplacement keeps '$' and '\' in values literal; a variable without a value
            // stays as written, so "${A}/${B}" with only A=x gives "x/${B}".
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * The targets of the components a home needs before anything else is installed (bootstrap).
     */
    public Collection<ComponentTarget> getBootstrapComponentTargets(Collection<Component> components)
    {
        // Targets of bootstrap components, in component order.
        List<ComponentTarget> targets = new ArrayList<ComponentTarget>();
        for (Component component : components)
        {
            if (component.isBootstrap())
            {
                targets.addAll(component.getComponentTargets());
            }
        }
        return targets;
    }

    /**
     * The bytes the sources of the components' targets take.
     */
    public long getRequiredSpace(Home home, Set<Component> components)
    {
        long size = 0L;
        for (Component component : components)
        {
            for (ComponentTarget target : component.getComponentTargets())
            {
                // Only the source file's own length counts; for a folder source this is not the
                // size of its contents, and a missing file adds 0.
                size += target.getSourceFile().length();
            }
        }
        return size;
    }

    /**
     * Whether the component has files for a language not yet installed in the home.
     */
    public boolean hasLanguageToInstall(Component component, Home home)
    {
        ComponentReference ref = component.getComponentReference();
        for (ComponentTarget target : component.getComponentTargets())
        {
            FileMap fileMap = target.getComponentFileMap();
            // A target counts when its file map has locales and its status is not installed; with
            // no reference every target with locales counts.
            if (!fileMap.getLocales().isEmpty()
                && (ref == null || ref.getComponentTargetStatus(target.getReferenceQualifier()).isNotInstalled()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the values of the components' variables (resolved, else defined) in their namespaces.
     */
    public void initComponentVariables(List<Component> components, VariableResolverService variableService)
    {
        for (Component component : components)
        {
            IObjectStore store = variableService.getObjectStore(component.getNamespace());
            for (Variable variable : component.getVariables())
            {
                // A value already in the store is kept; otherwise the resolved value is stored if
                // the variable has one, else the defined value.
                if (store.retrieveObject(variable.getName()) == null)
                {
                    store.storeObject(variable.getName(), variable.isValueResolved() ? variable.getResolvedValue() : variable.getValue());
                }
            }
        }
    }

    /**
     * Gives the libraries without a version the component's shortened version.
     */
    public void expandLibrary(Component component)
    {
        for (Library library : component.getLibraries())
        {
            // Only libraries without a version change; a component at 12.2.1.4.0 gives them
            // 12.2.1.
            if (library.getVersion() == null)
            {
                library.setVersion(getShortenedVersion(component.getVersion()));
            }
        }
    }

    /**
     * The filter of the parts of component definitions that patches must not change.
     */
    public XmlDiffTreeFilter getDefaultXmlDiffTreeFilter(Collection<String> excludedElements) throws GdrException
    {
        // A null list means no element is excluded.
        return new XmlDiffTreeFilter(excludedElements != null ? excludedElements : Collections.<String>emptyList());
    }
}
