package oracle.glcm.common.nio;

/**
 * Kind of file system the NioService resolves paths on: the default one, or content-store (CAS)
 * repository file systems opened on Oracle Homes.
 */
public enum FileSystemType
{
    /**
     * Only Cas makes NioService.getPath look into opened file systems.
     */
    Default, Cas
}
