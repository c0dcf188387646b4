package com.oracle.cie.wizard.gui.components;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a summary tree as plain text: nodes without the folder and leaf icons.
 */
public class SummaryTreeCellRenderer extends DefaultTreeCellRenderer
{
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean focused)
    {
        // The superclass sets an icon for leaf or expanded state on each call, so it is cleared
        // after that call, every time.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focused);
        setIcon(null);
        return this;
    }
}
