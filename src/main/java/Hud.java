import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Graphics and text: the image packs with their palette variants, the sprite table, the device's
 * fonts and the particles.
 */
public final class Hud {

    /** images[pack][variant]: variant v of a pack is coloured by the v-th entry of setFrames. */
    public static Object[][] images = new Object[67][];
    public static byte[][] loadedFrames = new byte[67][];
    public static byte[][] frames = new byte[67][];
    public static short[] requested = new short[0];
    public static final byte[] ownColours = {-1};
    /** Row 0 of the palette image holds the art's colours, row n + 1 what palette n makes them. */
    public static int[] palettes;
    public static int paletteSize;

    public static boolean isLoading;
    public static int progress;
    public static int progressMax;
    public static boolean dirty;
    public static Graphics graphics;

    /** Rows of {pack, srcX, srcY, width, height, offsetX, offsetY}, one per sprite id. */
    public static final short[][] spriteMetrics = new short[197][7];

    /** Font 0 large, font 1 small. */
    public static final Font[] fonts = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    public static final byte[] fontHeights = {(byte) fonts[0].getHeight(), (byte) fonts[1].getHeight()};
    public static final byte arrowWidth = 8;
    public static int lineCount;

    /** Particles, each {x, y, vx, vy, ax, ay, width, height, life, colour}. */
    public static int[][] particles = new int[300][10];
    public static int particleCount;

    public static void paint(Graphics g) {
        graphics = g;
        if (dirty) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 297);
            dirty = false;
        }
    }

    public static void reset() {
        images = new Object[67][];
        loadedFrames = new byte[67][];
        frames = new byte[67][];
        requested = new short[0];
        particleCount = 0;
    }

    /** The packs the next commit must hold, each with its own colours until setFrames. */
    public static void loadSprites(short[] packs) {
        requested = packs;
        frames = new byte[67][];
    }

    /** One variant per entry: -1 the image's own colours, n >= 0 recoloured by palette n. */
    public static void setFrames(int pack, byte[] paletteIds) {
        frames[pack] = paletteIds;
    }

    /** Drops the packs not requested and loads the rest, showing the loading bar meanwhile. */
    public static void commit() {
        isLoading = true;
        progress = 0;
        progressMax = requested.length;
        for (int pack = 0; pack < images.length; pack++) {
            boolean wanted = false;
            for (int i = 0; i < requested.length; i++) {
                wanted |= requested[i] == pack;
            }
            if (!wanted) {
                images[pack] = null;
                loadedFrames[pack] = null;
            }
        }
        for (int i = 0; i < requested.length; i++) {
            int pack = requested[i];
            byte[] want = frames[pack] == null ? ownColours : frames[pack];
            if (images[pack] == null || !sameFrames(loadedFrames[pack], want)) {
                try {
                    Image source = Image.createImage("/" + pack + ".png");
                    Object[] variants = new Object[want.length];
                    for (int v = 0; v < want.length; v++) {
                        variants[v] = want[v] < 0 ? source : recolour(source, want[v]);
                    }
                    images[pack] = variants;
                    loadedFrames[pack] = want;
                } catch (Exception e) {
                }
            }
            progress++;
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
        }
        isLoading = false;
    }

    private static boolean sameFrames(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private static Image recolour(Image source, int palette) throws Exception {
        if (palettes == null) {
            Image table = Image.createImage("/palettes.png");
            paletteSize = table.getWidth();
            palettes = new int[paletteSize * table.getHeight()];
            table.getRGB(palettes, 0, paletteSize, 0, 0, paletteSize, table.getHeight());
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            for (int k = 0; k < paletteSize && (pixels[i] >>> 24) != 0; k++) {
                if (((pixels[i] ^ palettes[k]) & 0xffffff) == 0) {
                    pixels[i] = (pixels[i] & 0xff000000) | (palettes[(palette + 1) * paletteSize + k] & 0xffffff);
                    break;
                }
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static void drawSprite(int id, int x, int y, int variant) {
        short[] sprite = spriteMetrics[id];
        graphics.drawRegion((Image) images[sprite[0]][variant], sprite[1], sprite[2], sprite[3], sprite[4], Sprite.TRANS_NONE,
                x + sprite[5], y + sprite[6], Graphics.TOP | Graphics.LEFT);
    }

    public static int stringWidth(int font, String s, int spacing) {
        return fonts[font].stringWidth(s) + spacing * s.length();
    }

    /** Anchors: 1 centre x, 2 right, 4 top, 8 bottom, 16 centre y, 0 left and top. */
    public static void drawText(Graphics g, int font, String s, int x, int y, int spacing, int anchor) {
        if ((anchor & 1) != 0) {
            x -= stringWidth(font, s, spacing) / 2;
        }
        if ((anchor & 2) != 0) {
            x -= stringWidth(font, s, spacing);
        }
        if ((anchor & 8) != 0) {
            y -= fontHeights[font];
        }
        if ((anchor & 16) != 0) {
            y -= fontHeights[font] / 2;
        }
        g.setFont(fonts[font]);
        g.setColor(255, 255, 255);
        for (int i = 0; i < s.length(); i++) {
            g.drawChar(s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            x += fonts[font].charWidth(s.charAt(i)) + spacing;
        }
    }

    /**
     * Joins the strings of ids, wraps them at spaces to width and draws a line per lineHeight,
     * showing the first maxChars characters (-1 all, 0 none: it only measures). Sets lineCount.
     */
    public static void drawLines(Graphics g, int font, int[] ids, int x, int y, int width, int lineHeight, int anchor, int maxChars) {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            joined.append(Main.texts[ids[i]]);
        }
        String text = joined.toString();
        lineCount = 0;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < text.length() && lineWidth + fonts[font].charWidth(text.charAt(end)) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                lineWidth += fonts[font].charWidth(text.charAt(end));
                end++;
            }
            if (end < text.length() && lastSpace > start) {
                end = lastSpace;
            }
            if (end == start) {
                end++;
            }
            int shown = maxChars < 0 ? end : Math.min(end, maxChars);
            if (shown > start) {
                drawText(g, font, text.substring(start, shown), x, y + lineCount * lineHeight, 0, anchor);
            }
            lineCount++;
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
    }

    public static void addParticle(int x, int y, byte vx, byte vy, byte ax, byte ay, byte width, byte height, byte life, int colour) {
        if (particleCount < particles.length) {
            int[] p = particles[particleCount++];
            p[0] = x;
            p[1] = y;
            p[2] = vx;
            p[3] = vy;
            p[4] = ax;
            p[5] = ay;
            p[6] = width;
            p[7] = height;
            p[8] = life;
            p[9] = colour;
        }
    }

    /** Moves and ages the particles by steps, drops the dead ones and draws the rest. */
    public static void drawLayer(Graphics g, int steps) {
        for (int i = particleCount - 1; i >= 0; i--) {
            int[] p = particles[i];
            for (int s = 0; s < steps; s++) {
                p[0] += p[2];
                p[1] += p[3];
                p[2] += p[4];
                p[3] += p[5];
                p[8]--;
            }
            if (p[8] <= 0) {
                particles[i] = particles[--particleCount];
                particles[particleCount] = p;
            } else {
                g.setColor(p[9]);
                g.fillRect(p[0], p[1], p[6], p[7]);
            }
        }
    }
}
