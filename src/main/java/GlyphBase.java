import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and bitmap-font engine behind TextRenderer. A sprite holds modules (palette-indexed
 * pixel rectangles), frames (modules placed at offsets, plus rectangles such as bounds and hit
 * box), animations (frame, duration in ticks, offset, flip flags per animation frame) and
 * palettes. As a font, char code c draws module charMap[c]. The byte layout read by load is
 * described in the README (all numbers little-endian).
 */
public class GlyphBase {

    // Graphics.drawRegion transforms for flag values 0..3 (bit 0 flips x, bit 1 flips y).
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };

    /** Width of the string measured by the last measureText. */
    static int lastTextWidth;
    /** Height of the text measured by the last measureText. */
    static int lastTextHeight;
    /** Width of the text drawn by the last drawString or drawText. */
    static int lastStringWidth;

    /** Cache banks: packed code (palette << 10 | module) per slot, -1 when empty. */
    static int[][] bankCodes;
    /** Sprite that owns each bank slot, or null. */
    static GlyphBase[][] bankHandles;

    /** Module widths and heights, read with & 0xFF. */
    byte[] moduleWidths;
    byte[] moduleHeights;
    /** ARGB colours per palette; RGB 0xFF00FF is transparent. */
    int[][] palettes;
    int paletteCount;
    int lastPalette;
    /** Cleared by callers before drawing changed text; nothing is kept between draws. */
    boolean cached;
    /** While true, "\N" (backslash and digit) in drawn text selects palette N. */
    boolean useMarkup;

    private int moduleCount;
    private byte[][] pixels;
    // per frame: module, x, y, flags for each part / x, y, w, h for each rect
    private short[][] frameParts;
    private short[][] frameRects;
    // per animation: frame, duration, dx, dy, flags for each animation frame
    private short[][] animFrames;
    private Image[][] images;
    private int[] alphas;
    private int palette;
    private short[] charMap;
    private int fontHeight;
    private Hashtable frameData = new Hashtable();

    private byte[] data;
    private int pos;

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int s16() {
        int v = (data[pos] & 0xFF) | (data[pos + 1] << 8);
        pos += 2;
        return v;
    }

    private int u16() {
        return s16() & 0xFFFF;
    }

    void load(byte[] d, int offset) {
        data = d;
        pos = offset;
        moduleCount = u16();
        moduleWidths = new byte[moduleCount];
        moduleHeights = new byte[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidths[m] = (byte) u8();
            moduleHeights[m] = (byte) u8();
            fontHeight = Math.max(fontHeight, moduleHeights[m] & 0xFF);
        }
        int n = u16();
        frameParts = new short[n][];
        frameRects = new short[n][];
        for (int f = 0; f < n; f++) {
            short[] parts = frameParts[f] = new short[u8() * 4];
            for (int i = 0; i < parts.length; i += 4) {
                parts[i] = (short) u16();
                parts[i + 1] = (short) s16();
                parts[i + 2] = (short) s16();
                parts[i + 3] = (short) u8();
            }
            short[] rects = frameRects[f] = new short[u8() * 4];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = (short) s16();
            }
        }
        n = u16();
        animFrames = new short[n][];
        for (int a = 0; a < n; a++) {
            short[] af = animFrames[a] = new short[u16() * 5];
            for (int i = 0; i < af.length; i += 5) {
                af[i] = (short) u16();
                af[i + 1] = (short) u8();
                af[i + 2] = (short) s16();
                af[i + 3] = (short) s16();
                af[i + 4] = (short) u8();
            }
        }
        paletteCount = u8();
        lastPalette = paletteCount - 1;
        int colours = u8();
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = u16() | (u16() << 16);
            }
        }
        pixels = new byte[moduleCount][];
        for (int m = 0; m < moduleCount; m++) {
            pixels[m] = new byte[(moduleWidths[m] & 0xFF) * (moduleHeights[m] & 0xFF)];
            System.arraycopy(data, pos, pixels[m], 0, pixels[m].length);
            pos += pixels[m].length;
        }
        data = null;
        images = new Image[paletteCount][moduleCount];
        alphas = new int[paletteCount];
        for (int p = 0; p < paletteCount; p++) {
            alphas[p] = 255;
        }
    }

    void setFrameData(int index, byte[] d) {
        frameData.put(new Integer(index), d);
    }

    // ---- palettes and images ----

    void setPalette(int p) {
        palette = p;
    }

    /** Palette target takes a copy of palette source's colours. */
    void remapPalette(int target, int source) {
        int[] copy = new int[palettes[source].length];
        System.arraycopy(palettes[source], 0, copy, 0, copy.length);
        palettes[target] = copy;
        images[target] = new Image[moduleCount];
    }

    /** Global alpha 0..255 of a palette; below 255 modules are drawn from uncached images. */
    void setAlpha(int p, int alpha) {
        alphas[p] = alpha;
    }

    /** Builds the cached images of palette p for modules first..last (-1: to the last one). */
    void buildImages(int p, int first, int last, int p4) {
        if (last < 0) {
            last = moduleCount - 1;
        }
        for (int m = first; m <= last; m++) {
            images[p][m] = buildImage(p, m);
        }
    }

    /** The pixel data is kept, so images can still be built later for other alphas. */
    void setBuffered(boolean b) {
    }

    /** Frees the cached image of module m in palette p. */
    void release(int p, int m) {
        images[p][m] = null;
    }

    /** Frees every cached image of palette n. */
    void flushLayer(int n) {
        images[n] = new Image[moduleCount];
    }

    static void configure(int banks) {
        bankCodes = new int[banks][];
        bankHandles = new GlyphBase[banks][];
    }

    /** Gives bank an empty table of the given number of slots. */
    static void resetBankPair(int bank, int slots) {
        bankCodes[bank] = new int[slots];
        bankHandles[bank] = new GlyphBase[slots];
        for (int i = 0; i < slots; i++) {
            bankCodes[bank][i] = -1;
        }
    }

    private Image buildImage(int p, int m) {
        int w = moduleWidths[m] & 0xFF, h = moduleHeights[m] & 0xFF;
        if (w == 0 || h == 0) {
            return null;
        }
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            int c = palettes[p][pixels[m][i] & 0xFF];
            if ((c & 0xFFFFFF) != 0xFF00FF) {
                rgb[i] = ((c >>> 24) * alphas[p] / 255) << 24 | (c & 0xFFFFFF);
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    private void drawModule(Graphics g, int m, int x, int y, int flags, int p) {
        Image img;
        if (alphas[p] == 255) {
            if ((img = images[p][m]) == null) {
                img = images[p][m] = buildImage(p, m);
            }
        } else {
            img = buildImage(p, m);
        }
        if (img != null) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- sprite drawing ----

    /** Draws module m with its top-left corner at (x, y), flipped in place by flags. */
    void drawFrame(Graphics g, int m, int x, int y, int flags) {
        drawModule(g, m, x, y, flags, palette);
    }

    /** Draws frame f with its origin at (x - hx, y - hy); flips mirror it about the origin. */
    void drawFrame(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
        short[] parts = frameParts[f];
        for (int i = 0; i < parts.length; i += 4) {
            int m = parts[i];
            int px = parts[i + 1];
            int py = parts[i + 2];
            if ((flags & 1) != 0) {
                px = -px - (moduleWidths[m] & 0xFF);
            }
            if ((flags & 2) != 0) {
                py = -py - (moduleHeights[m] & 0xFF);
            }
            drawModule(g, m, x - hx + px, y - hy + py, parts[i + 3] ^ flags, palette);
        }
    }

    /** Draws animation frame aframe of anim, moved by its offset (mirrored with the flip). */
    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        int flip = flags ^ frameFlags(anim, aframe);
        int dx = frameOffsetX(anim, aframe), dy = frameOffsetY(anim, aframe);
        drawFrame(g, animFrames[anim][aframe * 5], x + ((flip & 1) == 0 ? dx : -dx), y + ((flip & 2) == 0 ? dy : -dy), flip, hx, hy);
    }

    // ---- animation queries ----

    int frameCount(int anim) {
        return animFrames[anim].length / 5;
    }

    /** Duration in ticks; 0 means the animation frame does not advance. */
    int frameTime(int anim, int aframe) {
        return animFrames[anim][aframe * 5 + 1];
    }

    int frameOffsetX(int anim, int aframe) {
        return animFrames[anim][aframe * 5 + 2];
    }

    int frameOffsetY(int anim, int aframe) {
        return animFrames[anim][aframe * 5 + 3];
    }

    int frameFlags(int anim, int aframe) {
        return animFrames[anim][aframe * 5 + 4];
    }

    // ---- rectangles: io receives x, y, w, h (a missing rect gives zeros) ----

    void frameRect(int f, int rectIdx, int[] io, int flip) {
        short[] rects = frameRects[f];
        if (rectIdx * 4 >= rects.length) {
            io[0] = io[1] = io[2] = io[3] = 0;
            return;
        }
        io[0] = rects[rectIdx * 4];
        io[1] = rects[rectIdx * 4 + 1];
        io[2] = rects[rectIdx * 4 + 2] & 0xFFFF;
        io[3] = rects[rectIdx * 4 + 3] & 0xFFFF;
        if ((flip & 1) != 0) {
            io[0] = -io[0] - io[2];
        }
        if ((flip & 2) != 0) {
            io[1] = -io[1] - io[3];
        }
    }

    /** Rect rectIdx of the frame behind the animation frame, flipped by flip and its own flags. */
    void animFrameRect(int anim, int aframe, int rectIdx, int[] io, int flip, boolean b) {
        frameRect(animFrames[anim][aframe * 5], rectIdx, io, flip ^ frameFlags(anim, aframe));
    }

    /** Rect rectIdx of the animation frame as left, top, right, bottom, with its offset; b is not read. */
    void layoutBox(int[] io, int anim, int aframe, int rectIdx, int b, int flip) {
        animFrameRect(anim, aframe, rectIdx, io, flip, false);
        flip ^= frameFlags(anim, aframe);
        io[0] += (flip & 1) == 0 ? frameOffsetX(anim, aframe) : -frameOffsetX(anim, aframe);
        io[1] += (flip & 2) == 0 ? frameOffsetY(anim, aframe) : -frameOffsetY(anim, aframe);
        io[2] += io[0];
        io[3] += io[1];
    }

    // ---- text ----

    void setCharMap(short[] map) {
        charMap = map;
    }

    /** Height of the tallest module. */
    int lineHeight() {
        return fontHeight;
    }

    int lineGap() {
        return 2;
    }

    /** Pixel height of n lines. */
    int textHeight(int lines) {
        return lines <= 0 ? 0 : lines * (lineHeight() + lineGap()) - lineGap();
    }

    private int glyph(char c) {
        return charMap != null && c < charMap.length ? charMap[c] : -1;
    }

    // An unknown char advances like a space: a third of the line height.
    private int charWidth(char c) {
        int m = glyph(c);
        return m < 0 ? fontHeight / 3 : moduleWidths[m] & 0xFF;
    }

    private boolean isMarkup(String s, int i, int end) {
        return useMarkup && s.charAt(i) == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            if (isMarkup(s, i, end)) {
                i++;
            } else {
                w += charWidth(s.charAt(i));
            }
        }
        return w;
    }

    // Draws s[start..end) from (x, y) in palette p and returns the palette markup left selected.
    private int drawChars(Graphics g, String s, int start, int end, int x, int y, int p) {
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (isMarkup(s, i, end)) {
                p = s.charAt(++i) - '0';
                continue;
            }
            int m = glyph(c);
            if (m >= 0) {
                drawModule(g, m, x, y, 0, p);
            }
            x += charWidth(c);
        }
        return p;
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - h;
        }
        return y;
    }

    /** Sets lastTextWidth to the widest '\n'-separated line and lastTextHeight to the height; breaks is not read. */
    void measureText(String s, short[] breaks) {
        int lines = 0, w = 0;
        for (int start = 0, end; start <= s.length(); start = end + 1, lines++) {
            if ((end = s.indexOf('\n', start)) < 0) {
                end = s.length();
            }
            w = Math.max(w, width(s, start, end));
        }
        lastTextWidth = w;
        lastTextHeight = textHeight(lines);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor, boolean b) {
        drawText(g, s, x, y, anchor, 0, s.length());
    }

    /**
     * Draws s, split at '\n', each line placed by the anchor, and sets lastStringWidth. Only the
     * first n chars are drawn, at the places the whole text gives them; align is not read.
     */
    void drawText(Graphics g, String s, int x, int y, int anchor, int align, int n) {
        int lines = 1, w = 0;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        int p = palette;
        y = alignY(y, textHeight(lines), anchor);
        for (int start = 0, end; start <= s.length(); start = end + 1) {
            if ((end = s.indexOf('\n', start)) < 0) {
                end = s.length();
            }
            int lw = width(s, start, end);
            w = Math.max(w, lw);
            p = drawChars(g, s, start, Math.min(end, n), alignX(x, lw, anchor), y, p);
            y += lineHeight() + lineGap();
        }
        lastStringWidth = w;
    }

    /**
     * Word wrap to width. Result: [0] = line count; for line i, [2i+1] = offset where line i+1
     * starts (the break) and [2i+2] = end of line i's text. Line 0 starts at 0. A null s gives
     * {0}.
     */
    short[] wrapText(String s, int width, boolean b) {
        if (s == null) {
            return new short[1];
        }
        int len = s.length();
        short[] out = new short[len * 2 + 3];
        int lines = 0, start = 0, w = 0, space = -1;
        for (int i = 0; i <= len; i++) {
            int end = -1, next = 0;
            if (i == len || s.charAt(i) == '\n') {
                end = i;
                next = i == len ? len : i + 1;
            } else if (isMarkup(s, i, len)) {
                i++;
                continue;
            } else {
                if (s.charAt(i) == ' ') {
                    space = i;
                }
                w += charWidth(s.charAt(i));
                if (w > width && i > start) {
                    end = space > start ? space : i;
                    next = space > start ? space + 1 : i;
                }
            }
            if (end >= 0) {
                out[++lines * 2 - 1] = (short) next;
                out[lines * 2] = (short) end;
                start = next;
                i = next - 1;
                w = 0;
                space = -1;
                if (end == len) {
                    break;
                }
            }
        }
        out[0] = (short) lines;
        short[] result = new short[lines * 2 + 1];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }

    /** The text with a '\n' at every wrap. */
    String wrapText(String s, int width) {
        short[] br = wrapText(s, width, false);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < br[0]; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(s.substring(i == 0 ? 0 : br[2 * i - 1], br[2 * i + 2]));
        }
        return sb.toString();
    }

    /**
     * Draws lines firstLine.. (at most lineCount) of s as wrapped by wrapText, each placed by the
     * anchor; limit >= 0 draws only the chars before that offset. A null s draws nothing.
     */
    void drawPage(Graphics g, String s, short[] breaks, int x, int y, int firstLine, int lineCount, int anchor, int limit) {
        if (s == null) {
            return;
        }
        int last = Math.min(breaks[0], firstLine + lineCount);
        int p = palette;
        y = alignY(y, textHeight(last - firstLine), anchor);
        for (int i = firstLine; i < last; i++) {
            int start = i == 0 ? 0 : breaks[2 * i - 1];
            int end = breaks[2 * i + 2];
            int lw = width(s, start, end);
            if (limit > 0 && end > limit) {
                end = Math.max(start, limit);
            }
            p = drawChars(g, s, start, end, alignX(x, lw, anchor), y, p);
            y += lineHeight() + lineGap();
        }
    }

    /** Draws one line with its glyph spacing and line box scaled to percent; glyphs keep their size. */
    void drawScaled(Graphics g, String s, int x, int y, int anchor, int percent) {
        int w = width(s, 0, s.length());
        int left = alignX(x, w * percent / 100, anchor);
        int top = alignY(y, fontHeight * percent / 100, anchor) + (fontHeight * percent / 100 - fontHeight) / 2;
        for (int i = 0, at = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cw = charWidth(c);
            int m = glyph(c);
            if (m >= 0) {
                drawModule(g, m, left + at * percent / 100 + (cw * percent / 100 - cw) / 2, top, 0, palette);
            }
            at += cw;
        }
    }
}
