package com.ralvavex.j2me.library;

import javax.microedition.lcdui.Image;

import unnamed.BitmapHolder;
import unnamed.IntSize;

public final class CoverCache {

    /**
     * Shared by all callers and null until LibraryCanvas.loadResources sets it.
     */
    private static Image placeholder;

    /**
     * Return the image held by the given image holder.
     * If the holder is NULL or holds no usable image, return the placeholder image.
     * The given size is set to the size of the image returned.
     */
    public static Image loadImage(BitmapHolder holder, IntSize imageSize) {
        // remember image size (zero if loading failed)
        imageSize.width = holder != null ? holder.getWidth() : 0;
        imageSize.height = holder != null ? holder.getHeight() : 0;

        // get thumbnail image itself, if available (check only height)
        Image thumbnail = ((holder != null) ? holder.getImage() : null);
        // Only the height is checked to decide whether an image is usable.
        if ((thumbnail == null) || (thumbnail.getHeight() <= 0)) {
            thumbnail = placeholder;
            imageSize.width = thumbnail != null ? thumbnail.getWidth() : 0;
            imageSize.height = thumbnail != null ? thumbnail.getHeight() : 0;
        }
        return thumbnail;
    }

    /**
     * Sets a default placeholder image for cases where no cover thumbnail is
     * otherwise available.
     */
    public static void setPlaceholder(Image placeholder) {
        CoverCache.placeholder = placeholder;
    }

    /**
     * Returns the image specified by <tt>setPlaceholder()</tt> earlier.
     */
    public static Image getPlaceholder() {
        return CoverCache.placeholder;
    }

}
