/*
 * Loads PNG resources into a shared ten-slot image array and draws whole images or clipped
 * sub-regions from it. imageGroups maps each slot of a group to a resource index, so loadGroup
 * fills slot i from the group's i-th entry, while loadImage puts any single resource into any
 * slot. Each load nulls the target slot and runs the collector first, and a failed load leaves
 * that slot null.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDraw {
    /**
     * Row 0 fills slots 0 to 5, row 1 covers all ten slots with slots 2 to 4 left empty, and row 2
     * loads nothing; every other value indexes imagePaths.
     */
    public static final int[][] imageGroups;
    private static final String[] imagePaths;
    public static Image[] images;

    static {
        imageGroups = new int[][]{{0, 1, 2, 3, 13, 16}, {4, 5, -1, -1, -1, 11, 12, 14, 15, 16}, new int[0]};
        imagePaths = new String[]{"/res/logo1.png", "/res/face.png", "/res/name.png", "/res/menuitem.png",
                "/res/mapblock.png", "/res/me.png", "/res/songbing.png", "/res/baixing.png", "/res/tufei.png",
                "/res/xiake.png", "/res/jingbing.png", "/res/attack.png", "/res/roleDao.png", "/res/back.png",
                "/res/blood.png", "/res/number.png", "/res/arrow.png"};
        // Ten slots, the length of the longest group row.
        ImageDraw.images = new Image[10];
    }

    private ImageDraw() {
    }

    /**
     * slotIndex must be 0 to 9; an imageIndex outside imagePaths's 17 entries is caught like any
     * other load failure and returns false.
     */
    public static boolean loadImage(final int imageIndex, final int slotIndex) {
        ImageDraw.images[slotIndex] = null;
        System.gc();
        try {
            ImageDraw.images[slotIndex] = Image.createImage(ImageDraw.imagePaths[imageIndex]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clearing all ten slots first drops the previous group's images, even from slots this group
     * leaves unused. The result is true whatever each individual load reports.
     */
    public static boolean loadGroup(final int groupIndex) {
        for (int j = 0; j < 10; ++j) {
            ImageDraw.images[j] = null;
        }
        // -1 marks a slot left empty in this group
        for (int i = 0; i < ImageDraw.imageGroups[groupIndex].length; ++i) {
            if (ImageDraw.imageGroups[groupIndex][i] != -1) {
                loadImageVariant(groupIndex, i, 0, false);
            }
        }
        return true;
    }

    public static void drawImage(final int slotIndex, final Graphics g, final int x, final int y, final int anchor) {
        g.drawImage(ImageDraw.images[slotIndex], x, y, anchor);
    }

    /**
     * With useVariant set, variantIndex picks the resource directly instead of the group entry;
     * loadGroup always passes false.
     */
    private static boolean loadImageVariant(final int groupIndex, final int slotIndex, final int variantIndex,
            final boolean useVariant) {
        ImageDraw.images[slotIndex] = null;
        System.gc();
        int imageIndex = ImageDraw.imageGroups[groupIndex][slotIndex];
        if (useVariant) {
            imageIndex = variantIndex;
        }
        try {
            ImageDraw.images[slotIndex] = Image.createImage(ImageDraw.imagePaths[imageIndex]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws a w x h region of the image at (x, y), clipped to the 128x128 screen;
     * a positive style draws through Nokia's DirectGraphics with that manipulation.
     */
    public static void drawImageRegion(final Image image, final Graphics g, int x, int y, final int srcX, final int srcY,
            int w, int h, final int anchor, final int style) {
        // The caller's clip is saved here so it can be restored after drawing.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        int clipStartX = x;
        int clipStartY = y;
        if (x < 0) {
            clipStartX = 0;
            w += x;
        }
        if (y < 0) {
            clipStartY = 0;
            h += y;
        }
        if (x + w > 128) {
            w = 128 - x;
        }
        if (y + h > 128) {
            h = 128 - y;
        }
        // Worked example: x = -10 with w = 40 gives a clip starting at 0 with width 30, and x =
        // 100 with w = 40 gives width 28.
        g.setClip(clipStartX, clipStartY, w, h);
        if (style > 0) {
            // Drawing at (x - srcX, y - srcY) puts source pixel (srcX, srcY) at (x, y), so only
            // the chosen region shows through the clip.
            DirectUtils.getDirectGraphics(g).drawImage(image, x - srcX, y - srcY, anchor, style);
        } else {
            g.drawImage(image, x - srcX, y - srcY, anchor);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
