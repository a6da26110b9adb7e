/*
 * An abstract base holding public fields for game objects, such as image, position, frame and
 * flags, which subclasses like Enemy read and write directly.
 */
import javax.microedition.lcdui.Image;

public abstract class Sprite
{
    public Image image;
    public byte speed;
    public byte direction;
    public short posX;
    public short posY;
    public short prevX;
    public short prevY;
    public boolean active;
    public byte state;
    public byte frame;
    public short boxWidth;
    public short boxHeight;
    public boolean canMove;
    public boolean hidden;

    Sprite() {
    }
}
