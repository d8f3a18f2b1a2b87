/*
 * Draws one item row inside an LCDUI form, or a centred message row when built without an item. An
 * item row shows an icon chosen by the item's getDepth value, then the item's display name cut to
 * fit with "...", then a "p." label built from getSize in the bottom-right corner. Sizes come from
 * the host form's width and font, and the icons come from static accessors on AnnotationsForm, so
 * both layout and painting depend on the host's state. Commands on an item row go to the host
 * form, which is set as the item command listener.
 */
package unnamed;

import com.ralvavex.j2me.library.AppState;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FormItemView extends CustomItem {

    private final FontInfo item;
    private final AnnotationsForm host;

    /**
     * Message row: item stays null, no commands are attached, and paint draws a localized string
     * instead of an entry.
     */
    FormItemView(AnnotationsForm outer) {
        super("");

        this.item = null;
        this.host = outer;
    }

    /**
     * Open is both added and made the default command, so selecting the row fires it; all three
     * commands reach the form through setItemCommandListener.
     */
    FormItemView(AnnotationsForm form, FontInfo managedElement) {
        super("");

        this.host = form;
        this.item = managedElement;
        addCommand(AnnotationsForm.getOpenCommand(form));
        addCommand(AnnotationsForm.getEditCommand(form));
        addCommand(AnnotationsForm.getDeleteCommand(form));
        setDefaultCommand(AnnotationsForm.getOpenCommand(form));
        setItemCommandListener(form);
    }

    protected final int getMinContentWidth() {
        return host.getWidth();
    }

    protected final int getMinContentHeight() {
        // Icons count only when all three are loaded; if any is null the height is twice the font
        // height, e.g. 2 * 14 = 28 with a 14-pixel font.
        int iconHeight = 0;
        if ((AnnotationsForm.getBookmarkIcon(host) != null) && (AnnotationsForm.getNoteIcon(host) != null) && (AnnotationsForm.getHighlightIcon(host) != null)) {
            iconHeight = Math.max(AnnotationsForm.getBookmarkIcon(host).getHeight(), AnnotationsForm.getNoteIcon(host).getHeight());
            iconHeight = Math.max(AnnotationsForm.getHighlightIcon(host).getHeight(), iconHeight);
        }

        return Math.max(this.host.font.getHeight() * 2, iconHeight);
    }

    /**
     * Lets the form tell which item a command came from; gives null for the message row.
     */
    static FontInfo getItem(FormItemView element) {
        return element.item;
    }

    protected final int getPrefContentWidth(int width) {
        return host.getWidth();
    }

    protected final int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    protected final void paint(Graphics g, int canvasWidth, int canvasHeight) {
        String textValue;
        int color = g.getColor();
        g.setFont(host.font);
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(AppState.foregroundColor);
        if (item == null) {
            textValue = LocaleStrings.getString(18);
            // Subtraction binds before the shift, so x is (canvasWidth - textWidth) / 2 and the
            // message is centred; anchor 20 is TOP | LEFT.
            g.drawString(textValue, canvasWidth - host.font.stringWidth(textValue) >> 1, 0, 20);
        } else {
            Image icon = null;
            // Depths 1, 2 and 4 pick the bookmark, note and highlight icons; any other depth draws
            // no icon and the text starts at x = 20.
            if (item.getDepth() == 1) {
                icon = AnnotationsForm.getBookmarkIcon(host);
            } else if (this.item.getDepth() == 2) {
                icon = AnnotationsForm.getNoteIcon(host);
            } else if (this.item.getDepth() == 4) {
                icon = AnnotationsForm.getHighlightIcon(host);
            }
            // baseWidth becomes font height minus icon height: a positive value moves the icon
            // down by half the gap, a negative one is used below to move the text down instead.
            int baseWidth = host.font.getHeight();
            int textWidth = 20;
            if (icon != null) {
                baseWidth -= icon.getHeight();
                int iconTop = baseWidth > 0 ? baseWidth >> 1 : 0;
                textWidth = icon.getWidth() + 5;
                g.drawImage(icon, 0, iconTop, 20);
            }

            textValue = item.getDisplayName();
            // Shortening starts one character short and drops more until the prefix fits; e.g.
            // canvas 120, text start 25 and an ellipsis of 9 pixels leave 86 pixels for the prefix
            // before "..." is appended.
            if (host.font.stringWidth(textValue) > canvasWidth - textWidth) {
                int ellipsisWidth = host.font.stringWidth("...");
                int textLength = textValue.length() - 1;
                int maxWidth = canvasWidth - textWidth - ellipsisWidth;
                while (host.font.substringWidth(textValue, 0, textLength) > maxWidth) {
                    --textLength;
                }
                textValue = textValue.substring(0, textLength) + "...";
            }

            // centre the text vertically when the icon is taller than the font
            if (baseWidth < 0) {
                baseWidth = -baseWidth >> 1;
            } else {
                baseWidth = 0;
            }

            int top = baseWidth;
            g.drawString(textValue, textWidth, top, 20);
            // Anchor 40 is BOTTOM | RIGHT, so the page label sits in the row's bottom-right
            // corner.
            g.drawString(new StringBuffer().append("p.").append(item.getSize()).toString(), canvasWidth, canvasHeight, 40);
            g.setColor(color);
        }
    }

}
