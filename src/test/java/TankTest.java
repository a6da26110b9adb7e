/*
 * JUnit tests that take a canvas from GameHost.stage(), put the player or the first enemy slot at
 * fixed pixel positions, and check the outcome of computeTiles, move, resolveCollision and
 * setKind. GameHost.get and GameHost.set reach fields such as lastMoveTime and moveInterval by
 * name.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Tanks against the map's tiles, the field's edge and each other, and the kinds' speed and health. */
public class TankTest {
    private TankCanvas canvas;

    @Before
    public void setUp() {
        this.canvas = GameHost.stage();
    }

    /**
     * Always reuses enemyTanks[0], so each call rewrites the tank an earlier call returned. Both
     * frame and setKind take the same kind.
     */
    private Tank enemy(int kind, int x, int y, int direction) {
        Tank tank = this.canvas.enemyTanks[0];
        tank.frame = (byte) kind;
        tank.setKind((byte) kind);
        tank.active = true;
        tank.posX = (short) x;
        tank.posY = (short) y;
        tank.direction = (byte) direction;
        return tank;
    }

    @Test
    public void tilesBlockAsTheirRulesSay() {
        // tile, 1 where it stops the player (kind 0), 1 where it stops an enemy
        int[][] cases = {
            {0, 1, 1}, {19, 1, 1}, {6, 1, 1}, {8, 1, 1}, {12, 1, 1}, {7, 1, 1}, {9, 1, 1},
            {14, 1, 1}, {15, 1, 1}, {16, 1, 1}, {18, 1, 1}, {-4, 1, 1}, {-11, 1, 1},
            {17, 1, 0}, {2, 0, 0}, {-1, 0, 0},
        };
        for (int[] c : cases) {
            TankCanvas.map[4][4] = c[0];
            for (int kind = 0; kind < 2; ++kind) {
                // facing up, 10 px into the tile below it
                Tank tank = kind == 0 ? this.canvas.playerTank : enemy(1, 120, 0, 0);
                tank.posX = 120;
                tank.posY = 140;
                tank.direction = 0;
                // Cleared first so that hidden reflects only this computeTiles call, not the
                // previous case.
                tank.hidden = false;
                tank.computeTiles();
                // For example, tile 17 expects true for the player and false for the enemy.
                assertEquals("tile " + c[0] + ", kind " + kind, c[1 + kind] == 1, tank.hidden);
            }
        }
    }

    @Test
    public void theFieldsEdgeTurnsAnEnemyBack() {
        Tank tank = enemy(1, 120, 0, 0);
        // The enemy faces up at posY 0, so it must not go past the edge and must turn.
        tank.move();
        assertEquals(0, tank.posY);
        assertNotEquals(0, tank.direction);
        tank = enemy(1, 120, 120, 1);
        // Zeroing lastMoveTime lets this move happen; kind 1 steps 2, taking posY from 120 to 122.
        GameHost.set(tank, "lastMoveTime", 0L);
        tank.move();
        assertEquals(122, tank.posY);
    }

    @Test
    public void anEnemyRunningIntoThePlayerBacksOffAndThePlayerIsStopped() {
        Tank player = this.canvas.playerTank;
        player.posX = 120;
        player.posY = 150;
        Tank tank = enemy(3, 120, 125, 1);
        tank.prevX = 120;
        tank.prevY = 110;
        // The enemy returns to prevY 110 and faces up, and the call reports false.
        assertFalse(tank.resolveCollision(player));
        assertEquals(110, tank.posY);
        assertEquals(0, tank.direction);

        tank.posY = 125;
        // At posY 125 the two tanks overlap and the player is stopped; at 100 they do not.
        assertTrue(player.resolveCollision(tank));
        tank.posY = 100;
        assertFalse(player.resolveCollision(tank));
    }

    @Test
    public void eachKindHasItsSpeedHealthAndSecondFrame() {
        int[] health = {0, 0, 1, 1, 2, 2};
        int[] step = {2, 2, 3, 3, 3, 3};
        long[] interval = {100, 100, 50, 50, 80, 80};
        // Arrays are indexed by kind - 1: kind 3 expects health 1, speed 3 and interval 50.
        for (int kind = 1; kind <= 6; ++kind) {
            Tank tank = enemy(kind, 0, 0, 1);
            assertEquals("kind " + kind, health[kind - 1], tank.health);
            assertEquals("kind " + kind, step[kind - 1], tank.speed);
            assertEquals("kind " + kind, interval[kind - 1], GameHost.get(tank, "moveInterval"));
            assertEquals("kind " + kind, kind % 2 == 0, tank.hasSpecial);
        }
    }
}
