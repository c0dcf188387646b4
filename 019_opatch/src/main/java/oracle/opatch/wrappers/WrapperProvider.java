package oracle.opatch.wrappers;

/**
 * The wrappers over one version of the platform libraries.
 */
public interface WrapperProvider
{
    /**
     * Take all three wrappers from the same provider so their library versions match.
     */
    NioServiceWrapper getNioServiceWrapper();

    CommonApiWrapper getCommonApiWrapper();

    NextGenApiWrapper getNextGenApiWrapper();
}
