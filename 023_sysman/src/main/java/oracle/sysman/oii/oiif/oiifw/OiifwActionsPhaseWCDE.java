/*
 * Removes each home of the session plan. initialize checks that the session has a plan and a
 * central inventory control. doOperation then takes each home in turn out of the inventory, saves
 * the inventory and deletes the home's folder. cancel sets a flag that the loop reads before each
 * home, so a home already begun is finished first. Any failure other than the loop's own ends the
 * iteration, wrapped in OiifbEndIterateException.
 */
package oracle.sysman.oii.oiif.oiifw;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.sysman.oii.oiic.OiicInstallTimeSession;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiif.oiifb.OiifbProgressControl;
import oracle.sysman.oii.oiif.oiifb.OiifbWizOperation;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInstallInventory;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiio.oiiol.OiiolActionLogEntry;

/**
 * The actions phase of a removal: each home of the session plan is taken out of the central
 * inventory, which is then saved, and its folder is deleted. Cancelling stops before the next home.
 */
public class OiifwActionsPhaseWCDE implements OiifbWizOperation
{
    private static final Logger _logger = Logger.getLogger(OiifwActionsPhaseWCDE.class.getName());

    private OiicInstallTimeSession session;
    /**
     * Volatile so that a cancel made on another thread, such as from a progress window, is seen by
     * the running loop.
     */
    private volatile boolean cancelled;
    private final OiifbProgressControl progressControl = new OiifbProgressControl();
    private static final long ACTION_SIZE = 1;

    public OiifwActionsPhaseWCDE(OiicInstallTimeSession session)
    {
        this.session = session;
    }

    public void initialize() throws OiifbEndIterateException
    {
        // doOperation casts the area control and reads the plan without checks, so this test must
        // pass first.
        if (session.getSessionPlan() == null || !(session.getTargetAreaControl() instanceof OiiiInstallAreaControl))
        {
            throw new OiifbEndIterateException("The removal has no plan or no inventory to work on.");
        }
    }

    public int doOperation(boolean isBack) throws OiifbEndIterateException
    {
        OiiiInstallAreaControl iac = (OiiiInstallAreaControl) session.getTargetAreaControl();
        OiiiInstallInventory inventory = iac.getInstallInventory();
        // The loop works over a copy of the plan's list taken at this point.
        List<OiiiOracleHomeInfo> homes = new ArrayList<OiiiOracleHomeInfo>(session.getSessionPlan().getHomeRemovals());
        try
        {
            for (OiiiOracleHomeInfo home : homes)
            {
                // Checked only between homes: homes already handled stay removed and deleted.
                if (cancelled)
                {
                    throw new OiifbEndIterateException("The removal was cancelled.");
                }
                _logger.info("Removing the Oracle home " + home.getLocation() + " from the inventory " + iac.getAreaRoot());
                inventory.removeHome(home);
                // Saved after every home, so the file on disk never lists a home that this loop
                // has already taken out, even if a later step fails.
                iac.saveInstallInventory();
                _logger.info("Deleting the Oracle home " + home.getLocation());
                // The folder is deleted only after the inventory no longer records the home.
                delete(new File(home.getLocation()).toPath());
            }
        }
        catch (OiifbEndIterateException e)
        {
            // Passed on as it is, so the cancellation is not wrapped by the catch below.
            throw e;
        }
        catch (Exception e)
        {
            // For example, an IOException from saving or from deleting a file ends the iteration,
            // with the exception as its cause.
            throw new OiifbEndIterateException(e);
        }
        return 0;
    }

    public void cancel()
    {
        cancelled = true;
        progressControl.cancel(true);
    }

    /** the progress a finished action stands for */
    public static long getActionSize()
    {
        return ACTION_SIZE;
    }

    public OiifbProgressControl getProgressControl()
    {
        return progressControl;
    }

    /**
     * Keeps in the log what an action did for the component, so that it can be undone.
     */
    public void addLogEntry(OiiiCompInstallID compID, OiiolActionLogEntry entry) throws IOException
    {
        _logger.info("Action of " + compID + ": " + entry);
    }

    public void dispose()
    {
        session = null;
    }

    private static void delete(Path dir) throws IOException
    {
        // A home whose folder is already gone counts as deleted.
        if (!Files.exists(dir))
        {
            return;
        }
        // walkFileTree deletes each file, then each folder once its contents are gone, and the top
        // folder last; by default it does not follow symbolic links, so a link itself is deleted
        // and not its target.
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>()
        {
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException
            {
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
