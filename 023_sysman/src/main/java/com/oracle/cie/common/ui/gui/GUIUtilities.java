package com.oracle.cie.common.ui.gui;

import java.awt.Desktop;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Helpers for the pages of the wizards.
 */
public class GUIUtilities
{
    /**
     * Sets the text of the button; an '&amp;' before a letter makes it the mnemonic ("&amp;Browse").
     */
    public static void configureButton(AbstractButton button, String text)
    {
        // Only the first '&' counts, and a trailing '&' is shown as it is. For example "&Browse"
        // shows "Browse" with mnemonic B at index 0.
        int amp = text == null ? -1 : text.indexOf('&');
        if (amp >= 0 && amp + 1 < text.length())
        {
            button.setText(text.substring(0, amp) + text.substring(amp + 1));
            button.setMnemonic(text.charAt(amp + 1));
            // Removing the one '&' leaves the mnemonic letter at index amp of the shown text.
            button.setDisplayedMnemonicIndex(amp);
        }
        else
        {
            button.setText(text);
        }
    }

    public static void configureButton(AbstractButton button, String text, String toolTip)
    {
        configureButton(button, text);
        button.setToolTipText(toolTip);
    }

    /**
     * A kit to show HTML text; with followLinks, links open when clicked.
     */
    public static HTMLEditorKit getHTMLEditorKit(boolean followLinks)
    {
        // The subclass is used only when links should open, so a plain kit never adds the
        // listener.
        HTMLEditorKit kit = !followLinks ? new HTMLEditorKit() : new HTMLEditorKit()
        {
            @Override
            public void install(JEditorPane c)
            {
                super.install(c);
                // The listener is tied to each pane the kit is installed on and removed on
                // deinstall, so a pane that changes kit stops opening links.
                c.addHyperlinkListener(LINK_OPENER);
            }

            @Override
            public void deinstall(JEditorPane c)
            {
                c.removeHyperlinkListener(LINK_OPENER);
                super.deinstall(c);
            }
        };
        // With followLinks, forms are submitted by the kit itself; without it, a submit only
        // reaches the pane's listeners.
        kit.setAutoFormSubmission(followLinks);
        return kit;
    }

    private static final HyperlinkListener LINK_OPENER = new HyperlinkListener()
    {
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e)
        {
            // Only clicks open a link, not hovering. A link that resolves to no URL is ignored,
            // and so is every link where no desktop browser is supported.
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || e.getURL() == null
                || !Desktop.isDesktopSupported())
            {
                return;
            }
            try
            {
                Desktop.getDesktop().browse(e.getURL().toURI());
            }
            catch (Exception ex)
            {
                // the link cannot be opened on this system
            }
        }
    };

    /**
     * The icon of the image resource; null when there is none.
     */
    public static ImageIcon loadIcon(String resource)
    {
        // The resource is looked up from the root of the class path, so it is given without a
        // leading '/'.
        URL url = GUIUtilities.class.getClassLoader().getResource(resource);
        return url == null ? null : new ImageIcon(url);
    }
}
