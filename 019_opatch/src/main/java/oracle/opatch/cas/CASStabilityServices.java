package oracle.opatch.cas;

/**
 * A class to encapsulate CAS stability services
 *
 */
public class CASStabilityServices
{
}
