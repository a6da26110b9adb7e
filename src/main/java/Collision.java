/**
 * Tests whether two axis-aligned boxes overlap, and on class load computes offsets that centre a
 * 300-pixel-wide area horizontally and align a 300-pixel-tall area with the screen bottom.
 */
public final class Collision
{
    public static final short offsetX;
    public static final short offsetY;
    
    public static final boolean intersects(final short x1, final short y1, final short width1, final short height1, final short x2, final short y2, final short width2, final short height2) {
        // Every comparison is inclusive, so boxes that only touch count as overlapping; for
        // example, x 0 width 10 against x 10 returns true.
        return y2 + height2 >= y1 && y2 <= y1 + height1 && x2 + width2 >= x1 && x2 <= x1 + width1;
    }
    
    static {
        offsetX = (short)((TankCanvas.getScreenWidth() - 300) / 2);
        offsetY = (short)(TankCanvas.getScreenHeight() - 300);
    }
}
