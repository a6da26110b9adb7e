/*
 * Tests bullet rules on stage 1 as GameHost.stage lays it out. Most tests either place the player
 * tank and fire one step with fire then move, or lay a bullet straight onto a target and call
 * hitTank or hitBullet. Every test writes into the static TankCanvas.map and into shared canvas
 * fields, so setUp builds a fresh stage each time. The tile table records, for each tile code and
 * bullet type, what the tile becomes and whether the bullet ends hidden.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Bullets against the map's tiles, the field's edge, tanks and other bullets. */
public class BulletTest {
    private TankCanvas canvas;

    @Before
    public void setUp() {
        this.canvas = GameHost.stage();
    }

    /** The player, one tile below (col, row) and facing up, fires a bullet of a type that takes one step. */
    private Bullet fireUpAt(int type, int col, int row) {
        Tank player = this.canvas.playerTank;
        // Tiles are 30 pixels, so col 4 and row 4 give posX 120 and posY 150, one tile below the
        // target row.
        player.posX = (short) (col * 30);
        player.posY = (short) (row * 30 + 30);
        player.direction = 0;
        // Clearing active first means each call starts a new shot rather than depending on the one
        // before.
        this.canvas.playerBullet.active = false;
        player.fire((byte) type);
        this.canvas.playerBullet.move();
        return this.canvas.playerBullet;
    }

    @Test
    public void eachTileStopsOrBreaksAsItsRuleSays() {
        // tile, bullet type, tile after, bullet stopped
        int[][] cases = {
            {0, 0, -1, 1}, {19, 0, -1, 1}, {14, 0, -1, 1}, {15, 2, -1, 1},
            {16, 0, -4, 1}, {-4, 0, -1, 1}, {16, 3, -1, 1},
            {-11, 1, -11, 1}, {-11, 3, -1, 1},
            {6, 0, 6, 1}, {8, 1, 8, 1}, {12, 2, 12, 1}, {12, 3, -1, 1},
            {7, 0, 7, 0}, {9, 0, 9, 0}, {2, 0, 2, 0}, {-1, 0, -1, 0},
        };
        for (int[] c : cases) {
            // map is indexed [row][col], so this is the tile straight above the tank placed at row
            // 5.
            TankCanvas.map[4][4] = c[0];
            Bullet bullet = fireUpAt(c[1], 4, 4);
            String name = "tile " + c[0] + ", bullet " + c[1];
            assertEquals(name, c[2], TankCanvas.map[4][4]);
            // The fourth column is 1 when the hit must leave the bullet hidden.
            assertEquals(name, c[3] == 1, bullet.hidden);
        }
    }

    @Test
    public void aNestIsDestroyedByThePlayerOnlyAndItsSpawnPointCloses() {
        // map[0][0] starts as 17. A type-2 bullet, the type the enemy bullets use in these tests,
        // leaves it at 17 and the remaining count at 2, and a type-0 bullet then turns it to -7,
        // drops the count to 1 and closes spawn point 0 only.
        fireUpAt(2, 0, 0);
        assertEquals(17, TankCanvas.map[0][0]);
        assertEquals((byte) 2, GameHost.get(this.canvas, "enemyRemaining"));
        fireUpAt(0, 0, 0);
        assertEquals(-7, TankCanvas.map[0][0]);
        assertEquals((byte) 1, GameHost.get(this.canvas, "enemyRemaining"));
        assertFalse(((boolean[]) GameHost.get(this.canvas, "spawnPointOpen"))[0]);
        assertTrue(((boolean[]) GameHost.get(this.canvas, "spawnPointOpen"))[1]);
    }

    @Test
    public void theBaseHitEndsTheGame() {
        // from the left, one step short of the base
        Tank player = this.canvas.playerTank;
        // Col 5, row 9 puts the tank just left of the base tile map[9][6], and direction 3 sends
        // the shot into it, turning 18 into -8.
        player.posX = 150;
        player.posY = 270;
        player.direction = 3;
        player.fire((byte) 0);
        this.canvas.playerBullet.move();
        assertEquals(-8, TankCanvas.map[9][6]);
        assertTrue(this.canvas.gameOver);
    }

    @Test
    public void theFieldsEdgeStopsABullet() {
        // Row -1 gives posY 0, so the shot leaves the field at the top edge.
        Bullet bullet = fireUpAt(0, 4, -1);
        assertTrue(bullet.hidden);
        Tank player = this.canvas.playerTank;
        // posX 270 is col 9, the last of ten columns, so direction 3 carries this shot past the
        // side edge.
        player.posX = 270;
        player.direction = 3;
        this.canvas.playerBullet.active = false;
        player.fire((byte) 0);
        bullet.move();
        assertTrue(bullet.hidden);
    }

    private Tank enemy(int slot, int kind) {
        Tank tank = this.canvas.enemyTanks[slot];
        tank.frame = (byte) kind;
        tank.setKind((byte) kind);
        tank.active = true;
        tank.posX = 120;
        tank.posY = 120;
        return tank;
    }

    /** A fresh bullet of a type laid on the target, as if it had flown there. */
    private Bullet shot(Bullet bullet, int type, Tank target) {
        bullet.frame = (byte) type;
        bullet.active = true;
        bullet.hidden = false;
        bullet.state = 0;
        // The 12-pixel offset puts the bullet inside the target's box, so hitTank registers a hit
        // without any flight.
        bullet.posX = (short) (target.posX + 12);
        bullet.posY = (short) (target.posY + 12);
        bullet.hitTank(target);
        return bullet;
    }

    @Test
    public void thePlayersBulletsTakeOneTwoOrThreeHealthAndAKillIsCounted() {
        // A kind-3 tank survives one type-0 hit at health 0 and falls to the second, which adds to
        // killCounts[1]. A type-1 hit downs one at once, and a type-3 hit downs a kind-6 tank and
        // adds to killCounts[0].
        Tank tank = enemy(0, 3);
        shot(this.canvas.playerBullet, 0, tank);
        assertTrue(tank.active);
        assertEquals(0, tank.health);
        shot(this.canvas.playerBullet, 0, tank);
        assertFalse(tank.active);
        assertEquals(1, ((byte[]) GameHost.get(this.canvas, "killCounts"))[1]);

        tank = enemy(1, 3);
        shot(this.canvas.playerBullet, 1, tank);
        assertFalse(tank.active);

        tank = enemy(2, 6);
        shot(this.canvas.playerBullet, 3, tank);
        assertFalse(tank.active);
        assertEquals(1, ((byte[]) GameHost.get(this.canvas, "killCounts"))[0]);
        // a kind-6 tank leaves its gem where it died
        assertTrue(this.canvas.enemyBonuses[2].active);
        assertEquals(tank.posX, this.canvas.enemyBonuses[2].posX);
    }

    @Test
    public void enemyBulletsHurtOnlyThePlayerAndNotThroughTheShield() throws Exception {
        Tank other = enemy(1, 1);
        // An enemy bullet on another enemy stays visible and leaves that tank active.
        assertFalse(shot(this.canvas.enemyBullets[0], 2, other).hidden);
        assertTrue(other.active);

        Tank player = this.canvas.playerTank;
        player.posX = 120;
        player.posY = 120;
        // bonusActive[0] is the shield, so this hit must leave the player active.
        this.canvas.bonusActive[0] = true;
        assertFalse(shot(this.canvas.enemyBullets[0], 2, player).hidden);
        assertTrue(player.active);

        this.canvas.bonusActive[0] = false;
        Bullet bullet = shot(this.canvas.enemyBullets[0], 2, player);
        assertFalse(player.active);
        // the life goes once the explosion ends, and the player comes back at the start
        Thread.sleep(150);
        bullet.expire();
        assertEquals(4, TankCanvas.lives);
        assertTrue(player.active);
        assertEquals(270, player.posY);
    }

    @Test
    public void anEnemyBulletCancelsOnlyTheStrongerPlayerBullets() {
        Tank player = this.canvas.playerTank;
        Bullet enemyBullet = this.canvas.enemyBullets[0];
        Bullet playerBullet = this.canvas.playerBullet;
        // Only types 1 and 3 are cancelled by the type-2 enemy bullet laid on them; type 0 stays
        // active.
        int[] playerTypes = {0, 1, 3};
        boolean[] cancelled = {false, true, true};
        for (int i = 0; i < playerTypes.length; ++i) {
            fireUpAt(playerTypes[i], 4, 4);
            playerBullet.hidden = false;
            enemyBullet.active = true;
            enemyBullet.hidden = false;
            enemyBullet.frame = 2;
            enemyBullet.posX = playerBullet.posX;
            enemyBullet.posY = playerBullet.posY;
            enemyBullet.hitBullet(playerBullet);
            assertEquals("player bullet " + playerTypes[i], cancelled[i], !playerBullet.active);
        }
    }
}
