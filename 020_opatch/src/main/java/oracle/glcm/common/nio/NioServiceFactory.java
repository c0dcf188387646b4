package oracle.glcm.common.nio;

/**
 * Holds the NioService of the process. configureDefault switches it to another file system
 * type, resetDefault back to the default file system.
 */
public class NioServiceFactory
{
    private static NioService service = new NioService(FileSystemType.Default);

    private NioServiceFactory()
    {
    }

    public static synchronized NioService getNioService()
    {
        return service;
    }

    public static synchronized NioService configureDefault(FileSystemType type)
    {
        // Same type keeps the instance and its opened file systems; another type starts a fresh
        // service without them.
        if (service.getType() != type)
            service = new NioService(type);
        return service;
    }

    public static synchronized void resetDefault()
    {
        configureDefault(FileSystemType.Default);
    }
}
