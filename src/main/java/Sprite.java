import javax.microedition.lcdui.Image;

/**
 * Shared position, size, frame and visibility state for drawable objects. Subclasses do their own
 * drawing.
 */
public abstract class Sprite
{
    public Image image;
    public byte columns;
    public byte rows;
    public short posX;
    public short posY;
    public short width;
    public short height;
    public boolean active;
    public byte variant;
    public byte frame;
    public short hitOffsetX;
    public short hitOffsetY;
    public boolean flipX;
    public boolean hidden;

    Sprite() {
    }
}
