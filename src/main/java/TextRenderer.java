/*
 * Adds glyph-bank eviction, bounding boxes and wrapped text to GlyphBase, with the wrap width
 * chosen from the game state. evictBank resets each code in a bank to -1, releases its handle and
 * then requests garbage collection; clearBank and clearBankPair both use it. drawText keeps the
 * last wrapped string so that a null string redraws it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer extends GlyphBase {

    private static void evictBank(int n) {
        // The loop does not run if the bank has no code array, and each slot is reset even when it
        // has no handle.
        for (int i = 0; bankCodes[n] != null && i < bankCodes[n].length; i++) {
            // upper bits and low 10 bits of the stored code are passed separately on release
            int code = bankCodes[n][i];
            bankCodes[n][i] = -1;
            if (bankHandles[n][i] != null) {
                bankHandles[n][i].release(code >> 10, code & 0x3FF);
                bankHandles[n][i] = null;
            }
        }
        System.gc();
    }
    
    private String lastText;
    
    static {
        configure(4);
    }

    static public void clearBankPair(int bank, int slots) {
        evictBank(bank);
        // Eviction runs first so that the remaining handles are released before the pair is reset.
        resetBankPair(bank, slots);
    }

    static public void clearBank(int n) {
        evictBank(n);
    }

    final void releaseLayer(int n) {
        flushLayer(n);
    }

    final void animFrameBox(int[] io, int anim, int aframe, int rectIdx, int flags) {
        animFrameRect(anim, aframe, rectIdx, io, flags, false);
        // Bit 0 of the combined flags mirrors the X offset and bit 1 the Y offset, so flipping a
        // flipped frame cancels out.
        int flip = flags ^ frameFlags(anim, aframe);
        if ((flip & 0x1) == 0) {
            io[0] += frameOffsetX(anim, aframe);
        } else {
            io[0] -= frameOffsetX(anim, aframe);
        }
        if ((flip & 2) == 0) {
            io[1] += frameOffsetY(anim, aframe);
        } else {
            io[1] -= frameOffsetY(anim, aframe);
        }
        // Width and height become the right and bottom edges; for example, x 10 with width 20
        // gives 30.
        io[2] += io[0];
        io[3] += io[1];
    }

    final void frameBox(int[] io, int frame, int rectIdx, int flip) {
        frameRect(frame, rectIdx, io, flip);
        io[2] += io[0];
        io[3] += io[1];
    }

    final void moduleBox(int[] io, int m) {
        io[0] = io[1] = 0;
        // Masking reads the stored sizes as 0 to 255.
        io[2] = moduleWidths[m] & 0xFF;
        io[3] = moduleHeights[m] & 0xFF;
    }

    final int measureWidth(String s) {
        int maxW = 208;
        if (GameCanvas.gameState == 20) {
            maxW = 188;
        }
        if (GameCanvas.gameState == 5 || GameCanvas.gameState == 12) {
            maxW = 160;
        } else if (GameCanvas.gameState == 21 && (GameScreen.currentScreen == 1 || GameScreen.currentScreen == 2 || GameScreen.currentScreen == 3)) {
            maxW = 170;
        }
        // Element 0 of wrapText's result is multiplied by the line pitch, so it is taken as a line
        // count.
        int width = wrapText(s, maxW, false)[0];
        int h = lineHeight() + lineGap();
        // For example, 3 from wrapText with a line height plus gap of 12 gives 3*12+16-6 = 46.
        int total = width * h + 16 - h / 2;
        // A single line with a pitch of 12 gives 12+16-6 = 22, which is raised to 46.
        if (total < 46) {
            total = 46;
        }
        return total;
    }

    final void drawText(Graphics graphics, String s, int x, int y, int anchor, int align, int effect) {
        int maxW = 208;
        if (GameCanvas.gameState == 20) {
            maxW = 188;
        } else if (GameCanvas.gameState == 5 || GameCanvas.gameState == 12) {
            maxW = 160;
        } else if (GameCanvas.gameState == 21 && (GameScreen.currentScreen == 1 || GameScreen.currentScreen == 2 || GameScreen.currentScreen == 3)) {
            maxW = 170;
        }
        // A null s reuses the text wrapped on the previous call.
        if (s != null) {
            lastText = wrapText(s, maxW);
        }
        super.drawText(graphics, lastText, x, y, anchor, align, lastText.length());
    }
}
