package oracle.dbsysmodel.driver.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File helpers of the product drivers: the owner of a file, and state objects kept in files
 * between runs (Java serialization).
 */
public class FileUtility {
    private static final Logger logger = Logger.getLogger(FileUtility.class.getName());

    /** The owner of the file as the file system reports it, or null when it cannot be read. */
    public static String checkFileOwner(File file) {
        try {
            String owner = Files.getOwner(file.toPath(), LinkOption.NOFOLLOW_LINKS).getName();
            // Windows reports DOMAIN\\user.
            int sep = owner.lastIndexOf('\\');
            return sep == -1 ? owner : owner.substring(sep + 1);
        } catch (IOException | UnsupportedOperationException e) {
            logger.log(Level.FINE, "Cannot read the owner of " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the object to the file (an existing file, e.g. one created first for its owner, is
     * replaced), creating missing parent folders when createParents is set.
     */
    public static void persistDataObj(String location, Object obj, boolean createParents) throws IOException {
        File file = new File(location);
        File parent = file.getAbsoluteFile().getParentFile();
        if (createParents && parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(obj);
        }
    }

    /** Reads back an object written by persistDataObj. */
    public static Object deserializeDataObj(String location) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(location))) {
            return in.readObject();
        }
    }

    /**
     * Reads back an object written by persistDataObj, refusing any class that the allow-list
     * pattern (class or package names, ';' separated) does not name.
     */
    public static Object deserializeDataObj(String location, String allowedClasses) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(location))) {
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(allowedClasses + ";!*"));
            return in.readObject();
        }
    }
}
