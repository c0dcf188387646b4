package com.oracle.glcm.patch.auto.db.framework.sdk.readme;

import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.AbstractBaseTarget;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Writes the session's instructions (the readme text file of the planner's log directory): the
 * steps of the plan, each with the host and user it runs as and its commands. Also shows the
 * configuration as a text tree.
 */
public class ReadmeFactory {
    private static final Logger logger = Logger.getLogger(ReadmeFactory.class.getName());
    /**
     * Cleared by close, so the next session gets a fresh factory with its numbering at zero.
     */
    private static ReadmeFactory instance;

    private Writer readme;
    private int stepNumber;

    public static synchronized ReadmeFactory getInstance() {
        if (instance == null) {
            instance = new ReadmeFactory();
        }
        return instance;
    }

    /** Appends the steps, numbered on from the steps written before, to the readme. */
    public synchronized void logExecutionStep(List<ExecutionStep> steps) {
        try {
            if (readme == null) {
                // The file is opened in append mode. A readme reopened after close keeps its
                // earlier steps, but numbering starts again at 1. If opening fails, readme stays
                // null and the next call tries again.
                readme = new FileWriter(PatchPlanner.getInstance().getLogInfo().getReadmeTxt(), true);
            }
            for (ExecutionStep step : steps) {
                // Numbers run on across calls: calls with 2 and then 3 steps write Steps 1-2 and
                // then 3-5.
                stepNumber++;
                // A step without a host is written as "(local)", and a step without a user leaves
                // the user blank.
                readme.write("Step " + stepNumber + ": on host "
                             + (step.getHost() == null ? "(local)" : step.getHost().getName())
                             + " as user " + (step.getUser() == null ? "" : step.getUser().getValue()) + "\n");
                for (ExecutionStep.Command cmd : step.getCommand()) {
                    readme.write("    " + cmd.getValue() + "\n");
                }
                readme.write("\n");
            }
            // Flushed on every call, so the file on disk is complete while the writer stays open.
            readme.flush();
        } catch (IOException e) {
            // A write failure does not fail the plan. Steps of this call may be partly written,
            // and stepNumber has already counted them.
            logger.info("Cannot write the readme: " + e.getMessage());
        }
    }

    /**
     * The configuration from the root target down: each target with the targets joined to it,
     * indented one level deeper; a target already shown is not shown again.
     */
    public String getConfigTreeText() {
        ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
        StringBuilder sb = new StringBuilder();
        // No graph or no root gives empty text.
        if (graph != null && graph.getRootVertex() != null) {
            appendTree(graph, graph.getRootVertex(), 0, new IdentityHashMap<AbstractBaseTarget, Boolean>(), sb);
        }
        return sb.toString();
    }

    private void appendTree(ConfigGraph graph, AbstractBaseTarget target, int depth,
                            Map<AbstractBaseTarget, Boolean> seen, StringBuilder sb) {
        // The target is marked before its children are walked, so a cycle back to it stops here.
        // Seen is decided by identity, not equals.
        seen.put(target, Boolean.TRUE);
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(target.getClass().getSimpleName()).append(": ")
          .append(target.getDisplayName() != null ? target.getDisplayName() : target.getName()).append("\n");
        for (AbstractBaseTarget next : graph.getConnectedTargets(target, AbstractBaseTarget.class)) {
            // Each target appears once, under the first parent reached depth first. If root A is
            // joined to B and C, and B to C, then C is shown under B at depth 2 and not again
            // under A.
            if (!seen.containsKey(next)) {
                appendTree(graph, next, depth + 1, seen, sb);
            }
        }
    }

    /** Finishes the readme; the next steps start a new one. */
    public synchronized void close() {
        if (readme != null) {
            try {
                readme.close();
            } catch (IOException e) {
                logger.info("Cannot close the readme: " + e.getMessage());
            }
        }
        // Reset even when close failed, so the next steps open the file anew.
        readme = null;
        stepNumber = 0;
        instance = null;
    }
}
