/*
 * Checks Collision.intersects on two 10-by-10 boxes, each given as x, y, width, height. Boxes
 * whose edges meet, as at 0 and 10, count as a hit in either argument order, while a one-pixel gap
 * at 11 is a miss.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CollisionTest {

    @Test
    public void touchingEdgesHitAndAGapMisses() {
        short s = 10;
        assertTrue(Collision.intersects((short) 0, (short) 0, s, s, (short) 10, (short) 0, s, s));
        assertTrue(Collision.intersects((short) 0, (short) 0, s, s, (short) 0, (short) 10, s, s));
        assertTrue(Collision.intersects((short) 10, (short) 10, s, s, (short) 0, (short) 0, s, s));
        assertFalse(Collision.intersects((short) 0, (short) 0, s, s, (short) 11, (short) 0, s, s));
        assertFalse(Collision.intersects((short) 0, (short) 0, s, s, (short) 0, (short) 11, s, s));
        assertFalse(Collision.intersects((short) 0, (short) 11, s, s, (short) 0, (short) 0, s, s));
    }
}
