/*
 * Shows a list whose model holds JCheckBox objects, using each box itself as its cell, and checks
 * or unchecks an item when the mouse is pressed on it.
 */
package com.oracle.cie.wizard.gui.components;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * A list of check boxes; a click on an item checks or unchecks it.
 */
public class CheckBoxList extends JList<JCheckBox>
{
    public CheckBoxList(ListModel<JCheckBox> model)
    {
        super(model);
        // Only one row can be selected; the selection only colors a row and is separate from its
        // check.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new ListCellRenderer<JCheckBox>()
        {
            public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox box, int index,
                                                          boolean selected, boolean focused)
            {
                // The renderer changes the model's own box in place, so its look follows the list
                // each time it is drawn.
                box.setEnabled(list.isEnabled());
                box.setFont(list.getFont());
                box.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
                box.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
                return box;
            }
        });
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // locationToIndex gives -1 for an empty list and the nearest row for a point below
                // the last one.
                int index = locationToIndex(e.getPoint());
                if (index >= 0 && isEnabled())
                {
                    JCheckBox box = getModel().getElementAt(index);
                    box.setSelected(!box.isSelected());
                    // The model is not told of the change, so repaint() is what shows it.
                    repaint();
                }
            }
        });
    }
}
