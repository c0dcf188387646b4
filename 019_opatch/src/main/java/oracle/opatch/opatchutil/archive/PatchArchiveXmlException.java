package oracle.opatch.opatchutil.archive;

/**
 * The patch archive mapping file cannot be read or written.
 */
public class PatchArchiveXmlException extends Exception
{
    public PatchArchiveXmlException(String msg, Throwable cause)
    {
        // The cause keeps the underlying JAXB or I/O error.
        super(msg, cause);
    }
}
