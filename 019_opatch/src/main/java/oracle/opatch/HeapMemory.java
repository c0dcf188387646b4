package oracle.opatch;

/**
 * Heap figures of this JVM, for memory notes in the log.
 */
public class HeapMemory
{
    private HeapMemory()
    {
    }

    /** Heap in use, in megabytes. */
    public static long getHeapUsedMB()
    {
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates: 1,572,863 bytes in use (just under 1.5 MB) gives 1.
        return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
    }
}
