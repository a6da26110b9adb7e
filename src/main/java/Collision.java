public final class Collision
{
    public static final short offsetX;
    public static final short offsetY;
    
    /**
     * Box test with x, y, width and height for each box. Touching edges count as a hit.
     */
    public static final boolean intersects(final short n, final short n2, final short n3, final short n4, final short n5, final short n6, final short n7, final short n8) {
        return n6 + n8 >= n2 && n6 <= n2 + n4 && n5 + n7 >= n && n5 <= n + n3;
    }
    
    static {
        offsetX = (short)((TankCanvas.getScreenWidth() - 300) / 2);
        offsetY = (short)(TankCanvas.getScreenHeight() - 300);
    }
}
