package oracle.sysman.oii.oiif.oiifr;

/**
 * Is told how an installer operation progresses.
 */
public interface OiifrProgressActionListener
{
    void setStatus(String status);

    void addPercentage(int percent);

    void onStartPhase(int phase);

    void onDonePhase(int phase);

    /** adds progress counted in bytes; listeners that count percent ignore it */
    default void addBytes(long bytes)
    {
    }
}
