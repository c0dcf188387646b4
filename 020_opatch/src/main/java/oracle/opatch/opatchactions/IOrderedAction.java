package oracle.opatch.opatchactions;

/**
 * An action that is run in a fixed order among the actions of its component.
 */
public interface IOrderedAction
{
  /**
   * The order key of the action; for OrderedPatchAction it is its line number.
   */
  public long getOrder();
}
