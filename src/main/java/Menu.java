import javax.microedition.lcdui.Graphics;

/**
 * The menu on screen: a title and rows of string ids. A row with several ids steps through them
 * (optionValues[row] picks the one shown). Style 0 is a vertical list, style 1 the rows side by side.
 */
public final class Menu {

    public static final int itemHeight = 24;
    public static byte[][] rows;
    public static String title;
    public static int x;
    public static int y;
    public static int style;
    public static int selectedIndex;
    public static int[] optionValues;
    public static boolean selected;
    public static boolean optionChanged;

    public static void create(byte[][] items, String text, short centreX, short centreY, int menuStyle) {
        rows = items;
        title = text;
        x = centreX;
        y = centreY;
        style = menuStyle;
        selectedIndex = 0;
        optionValues = new int[items.length];
        selected = false;
        optionChanged = false;
    }

    public static void setOption(int row, int value) {
        optionValues[row] = value;
    }

    public static void update() {
        selected = false;
        optionChanged = false;
        if (Main.isKeyPressed(style == 0 ? 0 : 2, true)) {
            selectedIndex = (selectedIndex + rows.length - 1) % rows.length;
        }
        if (Main.isKeyPressed(style == 0 ? 1 : 3, true)) {
            selectedIndex = (selectedIndex + 1) % rows.length;
        }
        if (Main.isKeyPressed(4, true)) {
            if (rows[selectedIndex].length > 1) {
                optionValues[selectedIndex] = (optionValues[selectedIndex] + 1) % rows[selectedIndex].length;
                optionChanged = true;
            } else {
                selected = true;
            }
        }
    }

    public static void draw(Graphics g) {
        // Style 0 stacks the rows centred on y; style 1 spaces them evenly across the screen
        int top = style == 0 ? y - rows.length * itemHeight / 2 : y - itemHeight / 2;
        if (!title.trim().equals("")) {
            Hud.drawText(g, 0, title, x, top - 4, 0, 9);
        }
        drawPanel(g, top, style == 0 ? rows.length * itemHeight : itemHeight);
        for (int i = 0; i < rows.length; i++) {
            String text = Main.texts[rows[i][optionValues[i]]];
            int rowX = style == 0 ? x : 240 * (i + 1) / (rows.length + 1);
            int rowY = style == 0 ? top + i * itemHeight : top;
            // Arrows on both sides point at the selected row
            if (i == selectedIndex) {
                int half = Hud.stringWidth(0, text, 0) / 2 + Hud.arrowWidth;
                g.setColor(255, 255, 255);
                for (int j = 0; j < Hud.arrowWidth / 2; j++) {
                    g.fillRect(rowX - half + j, rowY + itemHeight / 2 - Hud.arrowWidth / 2 + j, 1, Hud.arrowWidth - j * 2);
                    g.fillRect(rowX + half - j, rowY + itemHeight / 2 - Hud.arrowWidth / 2 + j, 1, Hud.arrowWidth - j * 2);
                }
            }
            Hud.drawText(g, 0, text, rowX, rowY + itemHeight / 2, 0, 17);
        }
    }

    /** The full-width panel: a dark fill with light lines at its top and bottom. */
    public static void drawPanel(Graphics g, int top, int height) {
        g.setColor(31, 37, 22);
        g.fillRect(0, top, 240, height);
        g.setColor(143, 194, 104);
        g.fillRect(0, top, 240, 1);
        g.fillRect(0, top + height, 240, 1);
    }
}
