package oracle.sysman.oip.oipc.oipch;

/**
 * Host data shown to the user by name.
 */
public interface OipchIDisplayable
{
  String getDisplayName();
}
