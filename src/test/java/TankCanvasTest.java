/*
 * Tests stage rules directly on a stage built by GameHost.stage, calling private steps such as
 * spawnEnemy and updateBonusTimers by reflection instead of waiting for the game loop. The spawn
 * helper zeroes lastSpawnTime so the 5 s wait counts as over, then finds which of the nine enemy
 * slots became active. Wherever a test frees a tank it clears active and calls releaseEnemySlot as
 * a pair.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The stage's rules on TankCanvas: spawning, the stage's end, bonuses, lives. */
public class TankCanvasTest {
    private TankCanvas canvas;

    @Before
    public void setUp() {
        this.canvas = GameHost.stage();
    }

    /** Runs the spawn step with its 5 s wait over, and returns the slot of a new tank, or -1. */
    private int spawn() {
        // Snapshots the nine slots so the new tank is the one that turned active.
        boolean[] before = new boolean[9];
        for (int i = 0; i < 9; ++i) {
            before[i] = this.canvas.enemyTanks[i].active;
        }
        GameHost.set(this.canvas, "lastSpawnTime", 0L);
        GameHost.call(this.canvas, "spawnEnemy");
        for (int i = 0; i < 9; ++i) {
            if (this.canvas.enemyTanks[i].active && !before[i]) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void tanksComeInTurnAtOpenNestsUpToTheFieldsLimit() {
        // The first call spawns at once at the col-0 nest, and an immediate second call spawns
        // nothing because the wait has not passed.
        GameHost.call(this.canvas, "spawnEnemy");
        assertTrue("the first tank comes at once", this.canvas.enemyTanks[0].active);
        assertEquals(0, this.canvas.enemyTanks[0].posX);
        GameHost.call(this.canvas, "spawnEnemy");
        assertFalse("the next waits 5 s", this.canvas.enemyTanks[1].active);
        assertEquals(270, this.canvas.enemyTanks[spawn()].posX);
        // With the col-0 nest blocked, new tanks come at col 9 (posX 270). After one tank at 0 and
        // four more, the fifth tank on the field fills the limit, so the next spawn gives -1.
        this.canvas.markSpawnPointBlocked((byte) 0, (byte) 0);
        assertEquals(270, this.canvas.enemyTanks[spawn()].posX);
        assertEquals(270, this.canvas.enemyTanks[spawn()].posX);
        assertTrue(spawn() >= 0);
        assertEquals("five on the field at most", -1, spawn());
        for (int i = 0; i < 9; ++i) {
            this.canvas.enemyTanks[i].active = false;
            this.canvas.releaseEnemySlot();
        }
        ((byte[]) GameHost.get(this.canvas, "killCounts"))[2] = 19;
        assertTrue(spawn() >= 0);
        assertEquals("twenty tanks a stage", -1, spawn());
        this.canvas.enemyTanks[0].active = false;
        this.canvas.releaseEnemySlot();
        // Both nests are now blocked, so even with kills reset no tank spawns.
        this.canvas.markSpawnPointBlocked((byte) 9, (byte) 0);
        ((byte[]) GameHost.get(this.canvas, "killCounts"))[2] = 0;
        assertEquals("none once every nest is gone", -1, spawn());
    }

    @Test
    public void everyKindComesAmongAStagesSpawns() {
        boolean[] seen = new boolean[7];
        // 600 spawns, each freed at once, must produce every kind from 1 to 6 at least once; frame
        // holds the kind.
        for (int i = 0; i < 600; ++i) {
            int slot = spawn();
            seen[this.canvas.enemyTanks[slot].frame] = true;
            this.canvas.enemyTanks[slot].active = false;
            this.canvas.releaseEnemySlot();
        }
        for (int kind = 1; kind <= 6; ++kind) {
            assertTrue("kind " + kind, seen[kind]);
        }
    }

    @Test
    public void theStageEndsAtTwentyKillsOrWithEveryNestGoneAndTheFieldClear() {
        byte[] kills = (byte[]) GameHost.get(this.canvas, "killCounts");
        // 5 + 5 + 9 = 19 kills leave the wave open, while 20 set waveCleared on the next spawn
        // step.
        kills[0] = 5;
        kills[1] = 5;
        kills[2] = 9;
        spawn();
        assertEquals(false, GameHost.get(this.canvas, "waveCleared"));
        kills[2] = 10;
        spawn();
        assertEquals(true, GameHost.get(this.canvas, "waveCleared"));

        // On a fresh stage, one tank is on the field and both nests are blocked: the wave stays
        // open until that tank is freed.
        this.canvas = GameHost.stage();
        int slot = spawn();
        this.canvas.markSpawnPointBlocked((byte) 0, (byte) 0);
        this.canvas.markSpawnPointBlocked((byte) 9, (byte) 0);
        spawn();
        assertEquals("a tank is still on the field", false, GameHost.get(this.canvas, "waveCleared"));
        this.canvas.enemyTanks[slot].active = false;
        this.canvas.releaseEnemySlot();
        spawn();
        assertEquals(true, GameHost.get(this.canvas, "waveCleared"));
    }

    @Test
    public void eachBonusTakesEffectAndTheTimedOnesRunOut() {
        int slot = spawn();
        byte lives = TankCanvas.lives;
        // One of each bonus 0 to 4 gives 500 points, upgrade level 1, one extra life, the shield,
        // steel walls (-11) beside the base while the base stays 18, and frozen enemies.
        for (byte bonus = 0; bonus < 5; ++bonus) {
            this.canvas.onBonusPicked(bonus);
        }
        assertEquals(500, GameHost.get(this.canvas, "score"));
        assertEquals(1, TankCanvas.upgradeLevel);
        assertEquals(lives + 1, TankCanvas.lives);
        assertTrue("shield", this.canvas.bonusActive[0]);
        assertEquals("steel", -11, TankCanvas.map[8][5]);
        assertEquals("steel", -11, TankCanvas.map[9][7]);
        assertEquals("the base stays", 18, TankCanvas.map[9][6]);
        assertFalse("freeze", this.canvas.enemyTanks[slot].canMove);

        // Start times a minute back make updateBonusTimers end each timed bonus: the shield drops,
        // map[8][5] returns to 16, and the tank can move again.
        long past = System.currentTimeMillis() - 60000;
        GameHost.set(this.canvas, "shieldStartTime", past);
        GameHost.set(this.canvas, "steelStartTime", past);
        GameHost.set(this.canvas, "freezeStartTime", past);
        GameHost.call(this.canvas, "updateBonusTimers");
        assertFalse(this.canvas.bonusActive[0]);
        assertEquals(16, TankCanvas.map[8][5]);
        assertTrue(this.canvas.enemyTanks[slot].canMove);
    }

    @Test
    public void aGemIsTakenOnTouchAndGoesAfterTenSeconds() {
        Tank player = this.canvas.playerTank;
        Enemy gem = this.canvas.enemyBonuses[0];
        byte lives = TankCanvas.lives;
        // Pass 0 is a fresh gem on the player, and pass 1 is backdated 10001 ms so update hides
        // it; both end hidden, but only the first adds a life.
        for (int age = 0; age < 2; ++age) {
            gem.active = true;
            gem.hidden = false;
            gem.frame = 4;
            gem.posX = player.posX;
            gem.posY = player.posY;
            gem.resetTimers();
            if (age == 1) {
                GameHost.set(gem, "spawnTime", System.currentTimeMillis() - 10001);
            }
            gem.update();
            // its image is not loaded beside the title, so a gem that drew would throw here
            if (age == 1) {
                gem.draw(GameHost.graphics());
            }
            gem.checkHit(player);
            assertTrue(gem.hidden);
        }
        assertEquals("only the fresh gem is taken", lives + 1, TankCanvas.lives);
    }

    @Test
    public void thePlayerRespawnsWhileLivesLastThenTheGameIsOver() {
        Tank player = this.canvas.playerTank;
        player.active = false;
        player.posX = 0;
        // Respawning resets upgrade level 5 to 0, puts the tank at (120, 270) and makes it
        // invincible. With lives at 0 it stays down and the game is over.
        TankCanvas.upgradeLevel = 5;
        this.canvas.spawnPlayer();
        assertTrue(player.active);
        assertEquals(120, player.posX);
        assertEquals(270, player.posY);
        assertEquals(0, TankCanvas.upgradeLevel);
        assertEquals(true, GameHost.get(this.canvas, "invincible"));
        assertFalse(this.canvas.gameOver);

        player.active = false;
        TankCanvas.lives = 0;
        this.canvas.spawnPlayer();
        assertFalse(player.active);
        assertTrue(this.canvas.gameOver);
    }
}
