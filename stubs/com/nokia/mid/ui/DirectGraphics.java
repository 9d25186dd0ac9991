package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

/**
 * Stand-in for Nokia's UI API on MicroEmulator: rotated images and 4444 ARGB pixel arrays, done
 * through MIDP 2.0's drawRegion, drawRGB and Image.getRGB.
 */
public final class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image turned counter-clockwise by manipulation degrees (0, 90, 180 or 270).
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Flip flags are not handled. Any manipulation other than 90, 180 or 270 draws unturned,
        // while Nokia's also mirrors for FLIP_HORIZONTAL and FLIP_VERTICAL.
        int transform = Sprite.TRANS_NONE;
        if (manipulation == 90) {
            transform = Sprite.TRANS_ROT270;
        } else if (manipulation == 180) {
            transform = Sprite.TRANS_ROT180;
        } else if (manipulation == 270) {
            transform = Sprite.TRANS_ROT90;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Draws 4444 pixels (4 bits each of alpha, red, green and blue), clipped to the Graphics' clip.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // manipulation and format are ignored and pixels are always read as 4444. Nokia's version
        // applies manipulation and reads the given format.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int w = right - left;
        int[] argb = new int[w * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                int p = pixels[offset + (row - y) * scanlength + (col - x)];
                int alpha = transparency ? p >> 12 & 0xF : 0xF;
                // A 4-bit value n becomes the 8-bit n * 17, so 0xF gives 0xFF.
                argb[(row - top) * w + (col - left)] = (alpha * 17) << 24 | (p >> 8 & 0xF) * 17 << 16
                        | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        g.drawRGB(argb, 0, w, left, top, w, bottom - top, transparency);
    }

    /**
     * Reads the pixels of the image this Graphics draws on as 4444 values.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(),
                width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 0xF) << 8
                        | (p >> 12 & 0xF) << 4 | (p >> 4 & 0xF));
            }
        }
    }
}
