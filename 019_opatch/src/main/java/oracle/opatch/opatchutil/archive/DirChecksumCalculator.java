package oracle.opatch.opatchutil.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * SHA-1 of a directory tree: the relative path and the content of every file, in path order, so
 * the same tree gives the same checksum wherever it lies.
 */
public class DirChecksumCalculator
{
    /**
     * Returns null when the directory cannot be read.
     */
    public String sha1sumForDirectory(String dir) throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        Path root = Paths.get(dir);
        try (Stream<Path> walk = Files.walk(root))
        {
            // Sorted so the result does not depend on the order in which the file system lists
            // files.
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            byte[] buf = new byte[65536];
            for (Path file : files)
            {
                // Backslashes become '/', so the same tree gives the same bytes on Windows and
                // Unix. The path is hashed just before the file's content.
                md.update(root.relativize(file).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8));
                try (InputStream in = Files.newInputStream(file))
                {
                    int n;
                    // read returns -1 at the end; an empty file adds only its path.
                    while ((n = in.read(buf)) > 0)
                        md.update(buf, 0, n);
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // The 20-byte digest becomes 40 lowercase hex characters; a byte 0x0a gives "0a".
        for (byte b : md.digest())
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
