/*
 * Loads numbered image packs from PNG resources, builds palette-recoloured variants of them, and
 * draws sprites, text and particles for the rest of the game. A pack change runs in order:
 * loadSprites names the packs, setFrames chooses each pack's variants, then commit frees what is
 * no longer named and loads or rebuilds what changed, repainting after each pack so the progress
 * fields can be drawn. paint stores the frame's Graphics, which drawSprite then draws into, so
 * sprites can only be drawn once paint has run. Text is drawn one character at a time in white,
 * and particles live in a fixed pool of 300 that drawLayer moves, ages and culls.
 */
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
    /**
     * The palette ids each pack's current variants were built from; commit compares them with the
     * wanted ids to skip a reload, and sets and clears them together with images[pack].
     */
    public static byte[][] loadedFrames = new byte[67][];
    /**
     * The palette ids wanted at the next commit, per pack; a null entry means one variant in the
     * image's own colours.
     */
    public static byte[][] frames = new byte[67][];
    /**
     * Starts empty, so a commit before any loadSprites would free every pack.
     */
    public static short[] requested = new short[0];
    /**
     * A single -1 entry: one variant that is the source image itself, not a recoloured copy.
     */
    public static final byte[] ownColours = {-1};
    /** Row 0 of the palette image holds the art's colours, row n + 1 what palette n makes them. */
    public static int[] palettes;
    /**
     * The width of the palette image, which is both the number of colours per row and the step
     * between rows in palettes.
     */
    public static int paletteSize;

    /**
     * Raised for the whole of commit; progress counts the requested packs handled so far, whether
     * or not they loaded, out of progressMax.
     */
    public static boolean isLoading;
    public static int progress;
    public static int progressMax;
    /**
     * When set, the next paint clears the 240x297 screen to black once and then lowers the flag
     * again.
     */
    public static boolean dirty;
    /**
     * The Graphics of the latest paint; drawSprite uses it instead of taking one as a parameter.
     */
    public static Graphics graphics;

    /** Rows of {pack, srcX, srcY, width, height, offsetX, offsetY}, one per sprite id. */
    public static final short[][] spriteMetrics = {
      {0, 0, 0, 240, 297, 0, 0}, // 0
      {25, 0, 0, 240, 44, 0, -44}, // 1
      {26, 0, 0, 240, 56, 0, -56}, // 2
      {27, 0, 0, 240, 36, 0, -36}, // 3
      {28, 0, 0, 240, 62, 0, -62}, // 4
      {29, 0, 0, 240, 48, 0, -48}, // 5
      {30, 0, 0, 240, 58, 0, -58}, // 6
      {7, 0, 0, 120, 80, -60, -80}, // 7
      {8, 0, 0, 40, 60, -20, -124}, // 8
      {65, 0, 0, 24, 22, 0, 0}, // 9
      {0, 0, 0, 0, 0, 0, 0}, // 10
      {66, 0, 0, 200, 80, 20, 24}, // 11
      {62, 0, 0, 240, 297, 0, 0}, // 12
      {9, 0, 0, 160, 100, 0, 0}, // 13
      {10, 0, 0, 160, 100, 0, 0}, // 14
      {4, 0, 0, 240, 297, 0, 0}, // 15
      {23, 0, 0, 30, 20, 0, 0}, // 16
      {23, 31, 0, 30, 20, 0, 0}, // 17
      {23, 62, 0, 30, 20, 0, 0}, // 18
      {23, 93, 0, 30, 20, 0, 0}, // 19
      {31, 0, 0, 6, 44, -2, -44}, // 20
      {0, 0, 0, 0, 0, 0, 0}, // 21
      {35, 0, 0, 236, 48, 0, 0}, // 22
      {36, 0, 0, 240, 297, 0, 0}, // 23
      {1, 0, 0, 236, 48, 0, 0}, // 24
      {0, 0, 0, 0, 0, 0, 0}, // 25
      {0, 0, 0, 0, 0, 0, 0}, // 26
      {59, 0, 0, 240, 170, 0, 0}, // 27
      {0, 0, 0, 0, 0, 0, 0}, // 28
      {0, 0, 0, 0, 0, 0, 0}, // 29
      {12, 0, 0, 40, 26, -20, -26}, // 30
      {12, 41, 0, 42, 26, -21, -26}, // 31
      {12, 84, 0, 44, 25, -22, -25}, // 32
      {12, 0, 27, 42, 26, -21, -26}, // 33
      {12, 43, 27, 40, 27, -20, -27}, // 34
      {12, 84, 27, 40, 30, -20, -30}, // 35
      {12, 0, 58, 44, 28, -22, -28}, // 36
      {12, 45, 58, 48, 24, -24, -24}, // 37
      {12, 0, 87, 48, 24, -24, -24}, // 38
      {12, 49, 87, 44, 26, -22, -26}, // 39
      {12, 0, 114, 42, 28, -21, -28}, // 40
      {12, 43, 114, 40, 22, -20, -22}, // 41
      {12, 84, 114, 40, 26, -20, -26}, // 42
      {12, 0, 143, 48, 14, -24, -14}, // 43
      {13, 0, 0, 14, 16, -10, -38}, // 44
      {13, 15, 0, 14, 16, -10, -38}, // 45
      {13, 30, 0, 14, 16, -10, -37}, // 46
      {13, 45, 0, 14, 16, -10, -38}, // 47
      {13, 60, 0, 14, 16, -10, -39}, // 48
      {13, 75, 0, 16, 14, -10, -40}, // 49
      {13, 92, 0, 16, 14, -10, -38}, // 50
      {13, 109, 0, 16, 14, -10, -34}, // 51
      {13, 0, 17, 16, 14, -10, -34}, // 52
      {13, 17, 17, 16, 14, -10, -36}, // 53
      {13, 34, 17, 16, 14, -10, -38}, // 54
      {13, 51, 17, 14, 16, -10, -34}, // 55
      {13, 66, 17, 14, 16, -10, -38}, // 56
      {13, 81, 17, 16, 14, -34, -56}, // 57
      {13, 98, 17, 18, 10, -44, -10}, // 58
      {14, 0, 0, 54, 6, -27, -3}, // 59
      {14, 55, 0, 40, 6, -20, -3}, // 60
      {14, 0, 7, 42, 6, -21, -3}, // 61
      {14, 43, 7, 44, 6, -22, -3}, // 62
      {14, 0, 14, 42, 6, -21, -3}, // 63
      {14, 43, 14, 40, 6, -20, -3}, // 64
      {14, 84, 14, 36, 6, -18, -3}, // 65
      {14, 0, 21, 32, 6, -16, -3}, // 66
      {14, 33, 21, 28, 6, -14, -3}, // 67
      {14, 62, 21, 28, 6, -14, -3}, // 68
      {14, 91, 21, 32, 6, -16, -3}, // 69
      {14, 0, 28, 36, 6, -18, -3}, // 70
      {14, 37, 28, 40, 6, -20, -3}, // 71
      {14, 78, 28, 40, 6, -20, -3}, // 72
      {0, 0, 0, 0, 0, 0, 0}, // 73
      {0, 0, 0, 0, 0, 0, 0}, // 74
      {0, 0, 0, 0, 0, 0, 0}, // 75
      {0, 0, 0, 0, 0, 0, 0}, // 76
      {0, 0, 0, 0, 0, 0, 0}, // 77
      {0, 0, 0, 0, 0, 0, 0}, // 78
      {0, 0, 0, 0, 0, 0, 0}, // 79
      {0, 0, 0, 0, 0, 0, 0}, // 80
      {0, 0, 0, 0, 0, 0, 0}, // 81
      {0, 0, 0, 0, 0, 0, 0}, // 82
      {0, 0, 0, 0, 0, 0, 0}, // 83
      {31, 7, 0, 20, 18, 0, 0}, // 84
      {50, 0, 0, 240, 36, 0, -36}, // 85
      {51, 0, 0, 240, 48, 0, -48}, // 86
      {52, 0, 0, 240, 28, 0, -28}, // 87
      {53, 0, 0, 240, 54, 0, -54}, // 88
      {54, 0, 0, 240, 40, 0, -40}, // 89
      {55, 0, 0, 240, 50, 0, -50}, // 90
      {17, 0, 0, 240, 108, 0, 0}, // 91
      {18, 0, 0, 240, 108, 0, 0}, // 92
      {19, 0, 0, 240, 108, 0, 0}, // 93
      {20, 0, 0, 240, 108, 0, 0}, // 94
      {6, 0, 0, 80, 124, 0, -124}, // 95
      {0, 0, 0, 0, 0, 0, 0}, // 96
      {11, 0, 0, 80, 30, 0, 0}, // 97
      {16, 0, 0, 180, 32, 0, 0}, // 98
      {21, 0, 0, 80, 124, 0, -124}, // 99
      {22, 0, 0, 80, 124, 0, -124}, // 100
      {15, 100, 0, 12, 44, -6, -132}, // 101
      {15, 113, 0, 12, 28, -6, -132}, // 102
      {15, 0, 45, 12, 28, -6, -132}, // 103
      {15, 13, 45, 12, 28, -6, -132}, // 104
      {15, 26, 45, 12, 4, -6, -132}, // 105
      {15, 45, 0, 10, 36, -5, -124}, // 106
      {15, 56, 0, 10, 28, -5, -124}, // 107
      {15, 67, 0, 10, 28, -5, -124}, // 108
      {15, 78, 0, 10, 28, -5, -124}, // 109
      {15, 89, 0, 10, 4, -5, -124}, // 110
      {15, 0, 0, 8, 30, -4, -118}, // 111
      {15, 9, 0, 8, 28, -4, -118}, // 112
      {15, 18, 0, 8, 28, -4, -118}, // 113
      {15, 27, 0, 8, 28, -4, -118}, // 114
      {15, 36, 0, 8, 4, -4, -118}, // 115
      {15, 39, 45, 30, 24, -15, -112}, // 116
      {15, 70, 45, 30, 28, -15, -112}, // 117
      {15, 0, 74, 30, 28, -15, -112}, // 118
      {15, 31, 74, 30, 28, -15, -112}, // 119
      {15, 62, 74, 30, 4, -15, -112}, // 120
      {15, 93, 74, 10, 27, -5, -115}, // 121
      {15, 104, 74, 10, 28, -5, -115}, // 122
      {15, 115, 74, 10, 28, -5, -115}, // 123
      {15, 0, 103, 10, 28, -5, -115}, // 124
      {15, 11, 103, 10, 4, -5, -115}, // 125
      {24, 100, 0, 12, 44, -6, -132}, // 126
      {24, 113, 0, 12, 28, -6, -132}, // 127
      {24, 0, 45, 12, 28, -6, -132}, // 128
      {24, 13, 45, 12, 28, -6, -132}, // 129
      {24, 26, 45, 12, 4, -6, -132}, // 130
      {24, 45, 0, 10, 36, -5, -124}, // 131
      {24, 56, 0, 10, 28, -5, -124}, // 132
      {24, 67, 0, 10, 28, -5, -124}, // 133
      {24, 78, 0, 10, 28, -5, -124}, // 134
      {24, 89, 0, 10, 4, -5, -124}, // 135
      {24, 0, 0, 8, 30, -4, -118}, // 136
      {24, 9, 0, 8, 28, -4, -118}, // 137
      {24, 18, 0, 8, 28, -4, -118}, // 138
      {24, 27, 0, 8, 28, -4, -118}, // 139
      {24, 36, 0, 8, 4, -4, -118}, // 140
      {24, 39, 45, 30, 24, -15, -112}, // 141
      {24, 70, 45, 30, 28, -15, -112}, // 142
      {24, 0, 74, 30, 28, -15, -112}, // 143
      {24, 31, 74, 30, 28, -15, -112}, // 144
      {24, 62, 74, 30, 4, -15, -112}, // 145
      {24, 93, 74, 10, 27, -5, -115}, // 146
      {24, 104, 74, 10, 28, -5, -115}, // 147
      {24, 115, 74, 10, 28, -5, -115}, // 148
      {24, 0, 103, 10, 28, -5, -115}, // 149
      {24, 11, 103, 10, 4, -5, -115}, // 150
      {32, 0, 0, 48, 32, 0, 0}, // 151
      {32, 49, 0, 48, 32, 0, 0}, // 152
      {32, 0, 33, 48, 32, 0, 0}, // 153
      {33, 39, 0, 12, 16, -6, 4}, // 154
      {33, 26, 0, 12, 16, -6, 4}, // 155
      {33, 13, 0, 12, 16, -6, 4}, // 156
      {33, 0, 0, 12, 16, -6, 4}, // 157
      {16, 0, 33, 131, 13, 0, 0}, // 158
      {37, 0, 0, 200, 110, 0, 0}, // 159
      {38, 0, 0, 200, 110, 0, 0}, // 160
      {39, 0, 0, 200, 110, 0, 0}, // 161
      {40, 0, 0, 200, 110, 0, 0}, // 162
      {41, 0, 0, 200, 110, 0, 0}, // 163
      {42, 0, 0, 200, 110, 0, 0}, // 164
      {43, 0, 0, 200, 110, 0, 0}, // 165
      {44, 0, 0, 40, 16, 0, -16}, // 166
      {45, 0, 0, 56, 20, 0, -20}, // 167
      {46, 0, 0, 36, 14, 0, -14}, // 168
      {47, 0, 0, 48, 18, 0, -18}, // 169
      {48, 0, 0, 60, 22, 0, -22}, // 170
      {49, 0, 0, 44, 16, 0, -16}, // 171
      {34, 0, 0, 12, 16, 0, 0}, // 172
      {34, 13, 0, 12, 16, 0, 0}, // 173
      {36, 0, 298, 36, 28, -18, -28}, // 174
      {36, 37, 298, 36, 28, -18, -28}, // 175
      {36, 74, 298, 36, 28, -18, -28}, // 176
      {36, 111, 298, 36, 28, -18, -28}, // 177
      {56, 0, 0, 240, 126, 0, 0}, // 178
      {57, 0, 0, 240, 126, 0, 0}, // 179
      {58, 0, 0, 240, 126, 0, 0}, // 180
      {3, 0, 0, 12, 12, -6, -6}, // 181
      {3, 13, 0, 12, 12, -6, -6}, // 182
      {3, 26, 0, 12, 12, -6, -6}, // 183
      {3, 39, 0, 12, 12, -6, -6}, // 184
      {3, 52, 0, 12, 12, -6, -6}, // 185
      {3, 65, 0, 12, 12, -6, -6}, // 186
      {60, 0, 0, 64, 96, 0, 0}, // 187
      {60, 0, 97, 64, 96, 0, 0}, // 188
      {61, 0, 0, 64, 96, 0, 0}, // 189
      {61, 0, 97, 64, 96, 0, 0}, // 190
      {0, 0, 0, 0, 0, 0, 0}, // 191
      {61, 0, 194, 64, 96, 0, 0}, // 192
      {63, 0, 0, 44, 28, -22, -28}, // 193
      {63, 45, 0, 44, 28, -22, -28}, // 194
      {63, 0, 29, 44, 28, -22, -28}, // 195
      {63, 45, 29, 44, 28, -22, -28}, // 196
    };

    /** Font 0 large, font 1 small. */
    public static final Font[] fonts = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    /**
     * Cached once, for the bottom and vertical-centre anchors of drawText.
     */
    public static final byte[] fontHeights = {(byte) fonts[0].getHeight(), (byte) fonts[1].getHeight()};
    /**
     * Menu uses this for the gap between a row's text and its arrows and for the arrows' height.
     */
    public static final byte arrowWidth = 8;
    /**
     * Set by drawLines to the number of lines laid out, including those drawn empty because they
     * lie past maxChars.
     */
    public static int lineCount;

    /** Particles, each {x, y, vx, vy, ax, ay, width, height, life, colour}. */
    public static int[][] particles = new int[300][10];
    /**
     * Live particles are particles[0] to particles[particleCount - 1]; the arrays after them are
     * spare and get reused.
     */
    public static int particleCount;

    public static void paint(Graphics g) {
        graphics = g;
        if (dirty) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 297);
            dirty = false;
        }
    }

    /**
     * Frees every pack and particle but keeps the palette table, which recolour loads only once.
     */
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
        // Wanted ids are cleared here, so setFrames must be called after loadSprites for it to
        // count at the next commit.
        frames = new byte[67][];
    }

    /** One variant per entry: -1 the image's own colours, n >= 0 recoloured by palette n. */
    public static void setFrames(int pack, byte[] paletteIds) {
        // The array is stored as given, not copied, and it later becomes loadedFrames[pack].
        frames[pack] = paletteIds;
    }

    /** Drops the packs not requested and loads the rest, showing the loading bar meanwhile. */
    public static void commit() {
        isLoading = true;
        progress = 0;
        progressMax = requested.length;
        // First pass: any pack that is not in requested is freed; a pack listed twice is simply
        // wanted.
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
            // A change in any one id rebuilds every variant of the pack: for example {-1, 6}
            // followed by {-1, 7} reloads the PNG and makes both variants again.
            if (images[pack] == null || !sameFrames(loadedFrames[pack], want)) {
                try {
                    // Pack 12, for example, is read from the resource "/12.png".
                    Image source = Image.createImage("/" + pack + ".png");
                    Object[] variants = new Object[want.length];
                    for (int v = 0; v < want.length; v++) {
                        // A negative id shares the source Image; each non-negative id makes a
                        // separate recoloured copy, even when the same id appears twice.
                        variants[v] = want[v] < 0 ? source : recolour(source, want[v]);
                    }
                    // Both fields are set only after every variant is built, so when a load fails
                    // the pack keeps its previous images and ids, and the mismatch makes the next
                    // commit try again.
                    images[pack] = variants;
                    loadedFrames[pack] = want;
                } catch (Exception e) {
                }
            }
            // Counted even when the load failed, so the bar still reaches progressMax.
            progress++;
            // serviceRepaints paints synchronously, so each step of the bar is drawn before the
            // next pack begins loading.
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
        }
        isLoading = false;
    }

    /**
     * Expects a to be non-null; commit calls this only when images[pack] is set, and
     * loadedFrames[pack] is always set along with it.
     */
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

    /**
     * Maps each opaque pixel whose RGB equals entry k of palette row 0 to entry k of row palette +
     * 1, and keeps its alpha. With paletteSize 4 and palette 6, a match on k = 2 takes its RGB
     * from palettes[7 * 4 + 2] = palettes[30].
     */
    private static Image recolour(Image source, int palette) throws Exception {
        // The table is read on first use and kept for the rest of the run; reset does not clear
        // it.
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
            // The alpha test stops fully transparent pixels from being matched, and the loop ends
            // at the first match, so a colour listed twice in row 0 only uses its first entry.
            for (int k = 0; k < paletteSize && (pixels[i] >>> 24) != 0; k++) {
                if (((pixels[i] ^ palettes[k]) & 0xffffff) == 0) {
                    pixels[i] = (pixels[i] & 0xff000000) | (palettes[(palette + 1) * paletteSize + k] & 0xffffff);
                    break;
                }
            }
        }
        // The alpha flag keeps the transparency read from the source image.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Variant indexes images[pack], so that pack must have been committed with more than variant
     * entries. The offsets move the anchor: sprite 30 drawn at (100, 200) takes its 40x26 region
     * from pack 12 and puts its top-left corner at (80, 174), so (x, y) is the frame's bottom
     * centre.
     */
    public static void drawSprite(int id, int x, int y, int variant) {
        short[] sprite = spriteMetrics[id];
        graphics.drawRegion((Image) images[sprite[0]][variant], sprite[1], sprite[2], sprite[3], sprite[4], Sprite.TRANS_NONE,
                x + sprite[5], y + sprite[6], Graphics.TOP | Graphics.LEFT);
    }

    public static int stringWidth(int font, String s, int spacing) {
        // Spacing is added after every character, the last one included, to match how far drawText
        // advances: "abc" with spacing 2 measures 6 more than the font's own width.
        return fonts[font].stringWidth(s) + spacing * s.length();
    }

    /** Anchors: 1 centre x, 2 right, 4 top, 8 bottom, 16 centre y, 0 left and top. */
    public static void drawText(Graphics g, int font, String s, int x, int y, int spacing, int anchor) {
        // The anchor bits add up: 9 is centred horizontally with y at the bottom, and 17 is
        // centred on both axes. Bit 4 changes nothing, because top is the default, and setting
        // both 1 and 2 shifts the text by one and a half widths.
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
        // Characters are drawn one by one so that spacing can be inserted between them; the colour
        // is always white.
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
        // The strings are joined with nothing between them, so any space between them has to be
        // part of the texts.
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
            // Greedy fill: characters are taken while the line's width stays within width.
            while (end < text.length() && lineWidth + fonts[font].charWidth(text.charAt(end)) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                lineWidth += fonts[font].charWidth(text.charAt(end));
                end++;
            }
            // If the text goes on and a space lies after the line's start, the line ends at the
            // last such space. With "ab cd" and a width that fits four characters, the fill
            // reaches "ab c", the break moves back to index 2, and the lines are "ab" and "cd".
            if (end < text.length() && lastSpace > start) {
                end = lastSpace;
            }
            // A character wider than the whole line would leave end equal to start and loop
            // forever, so it gets a line to itself.
            if (end == start) {
                end++;
            }
            // maxChars counts from the start of the joined text, not from each line: with 3, the
            // first line shows its first three characters and later lines draw nothing but are
            // still counted.
            int shown = maxChars < 0 ? end : Math.min(end, maxChars);
            if (shown > start) {
                drawText(g, font, text.substring(start, shown), x, y + lineCount * lineHeight, 0, anchor);
            }
            lineCount++;
            start = end;
            // The spaces at a break are skipped, so no line starts with a space.
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
    }

    /**
     * When the pool of 300 is full, the particle is dropped without notice.
     */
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
        // The loop runs from the end because a dead particle is swapped with the last live one,
        // which has already been updated and drawn in this call and is not moved again.
        for (int i = particleCount - 1; i >= 0; i--) {
            int[] p = particles[i];
            // Position moves before velocity changes at each step: with vx 2, ax 1 and 2 steps, x
            // gains 2 + 3 = 5 and vx ends at 4, while life falls by 2.
            for (int s = 0; s < steps; s++) {
                p[0] += p[2];
                p[1] += p[3];
                p[2] += p[4];
                p[3] += p[5];
                p[8]--;
            }
            if (p[8] <= 0) {
                // The dead array is put just past the live ones instead of being thrown away, so
                // addParticle can reuse it without allocating.
                particles[i] = particles[--particleCount];
                particles[particleCount] = p;
            } else {
                // The colour is a 0xRRGGBB int.
                g.setColor(p[9]);
                g.fillRect(p[0], p[1], p[6], p[7]);
            }
        }
    }
}
