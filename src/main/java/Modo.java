import javax.microedition.lcdui.Graphics;

/**
 * A mode of the game: the front end (GameScreen) or a race (GameState). Main.StartMode makes one
 * current and calls init; the game loop calls update and the canvas paint and handleInput.
 */
public abstract class Modo {

    public abstract void init();

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void handleInput();
}
