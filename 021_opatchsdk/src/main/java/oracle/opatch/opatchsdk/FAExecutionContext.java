package oracle.opatch.opatchsdk;

/**
 * The Fusion Applications context an artifact operation runs in; the SDK only hands it around.
 */
public class FAExecutionContext
{
}
