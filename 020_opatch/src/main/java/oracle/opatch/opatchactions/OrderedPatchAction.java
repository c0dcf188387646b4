package oracle.opatch.opatchactions;

import oracle.opatch.Applicable;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.Rollbackable;

/**
 * Base of the file and plugin actions of a component: they are applied and rolled back one by
 * one, in the order of the lines they were read from.
 */
public abstract class OrderedPatchAction extends PatchAction
    implements IOrderedAction, Applicable, Rollbackable
{
  public OrderedPatchAction()
  {
    super();
  }

  public OrderedPatchAction(PatchComponent pc, int lineNumber)
  {
    super(pc, lineNumber);
  }

  public long getOrder()
  {
    // The int line number is widened to long, so an action from an earlier line gets a smaller
    // value.
    return getLineNumber();
  }
}
