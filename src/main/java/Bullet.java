/*
 * Moves a projectile across a 300x300 map of 30-pixel cells, tests it against the map edges,
 * tiles, tanks and other bullets, and then shows a short explosion. Every hit path sets hidden,
 * moves state from 0 (flying) to 1 (exploding), stamps hitTime only on that first switch, stores
 * an explosion origin through setPosition and picks hitKind -9 for an ordinary impact or -10 for a
 * destroyed tank. render draws either the flying sprite or the explosion at that origin. expire
 * later deactivates the bullet, and for a destroyed player tank it also costs a life and respawns
 * the player. Tile hits rewrite TankCanvas.map cells in place, with breakWall clearing breakable
 * cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet extends Sprite {
    /**
     * Horizontal shift into the bullet image strip, set by setOffset. render draws the strip this
     * far left under a clip, so only one frame shows.
     */
    private short offset;
    /**
     * Time of the first impact. expire measures the explosion's duration from it.
     */
    private long hitTime;
    private long elapsed;
    /**
     * Explosion origin, kept apart from posX and posY so the hit tests keep using the bullet's own
     * position.
     */
    private short explodeX;
    private short explodeY;
    /**
     * -9 marks an ordinary impact and -10 a destroyed tank. render and expire branch on it, and
     * any other value draws nothing and never expires.
     */
    private byte hitKind;
    private long lastMoveTime;
    /**
     * Gates the console traces only, and it starts out false.
     */
    private boolean debugLog = false;
    /**
     * Set by hitTank when the player's tank is destroyed. expire consumes it once the explosion
     * ends.
     */
    private boolean killedPlayer;
    /**
     * Index 0 holds the bullet strip and index 1 the explosion image, as used by render.
     */
    private Image[] images;

    Bullet() {
    }

    /** 按子弹类型设置贴图偏移 */
    public final void setOffset(byte kind) {
        // Kind 0 gives 0, kind 1 gives 6 and kind 2 gives 12, while kind 3 reuses the kind 1 frame
        // at 6.
        this.offset = kind == 3 ? (short) 6 : (short) (kind * 6);
    }

    public final void render(Graphics g) {
        if (!this.active) return;
        // The clip is the bullet's bounding box, so the left shift by offset exposes one frame. A
        // kind 2 bullet has its strip drawn 12 px left.
        if (this.state == 0) {
            g.setClip(this.posX + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), this.boxWidth, this.boxHeight);
            g.drawImage(this.images[0], this.posX - this.offset + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 0);
        } else if (this.state == 1) {
            // The explosion is clipped to one 30x30 cell at the explosion origin.
            g.setClip(this.explodeX + TankCanvas.getMapOffsetX(), this.explodeY + TankCanvas.getMapOffsetY(), 30, 30);
            if (this.hitKind == -9) {
                g.drawImage(this.images[1], this.explodeX + TankCanvas.getMapOffsetX(), this.explodeY + TankCanvas.getMapOffsetY(), 0);
            } else if (this.hitKind == -10) {
                // Drawing the image 30 px left puts its second 30-px frame under the clip, used
                // for a destroyed tank.
                g.drawImage(this.images[1], this.explodeX + TankCanvas.getMapOffsetX() - 30, this.explodeY + TankCanvas.getMapOffsetY(), 0);
            }
        }
    }

    public final void move() {
        if (this.active && this.state == 0) {
            this.lastMoveTime = System.currentTimeMillis();
            // prevX and prevY keep the position before this step. direction 0 decreases posY, 1
            // increases it, 2 decreases posX, 3 increases it, each by speed pixels.
            this.prevX = this.posX;
            this.prevY = this.posY;
            if (this.direction == 0) {
                this.posY = (short) (this.prevY - this.speed);
            } else if (this.direction == 1) {
                this.posY = (short) (this.prevY + this.speed);
            } else if (this.direction == 2) {
                this.posX = (short) (this.prevX - this.speed);
            } else if (this.direction == 3) {
                this.posX = (short) (this.prevX + this.speed);
            }
        }
        // checkHit runs on every call, but it returns at once for an inactive or hidden bullet.
        this.checkHit();
    }

    private void checkHit() {
        if (!this.active || this.hidden) return;
        // Any negative coordinate, or a box that reaches past 300, ends the bullet. Example: posY
        // 296 with boxHeight 6 gives 302 > 300.
        if (this.posY >= 0 && this.posX >= 0) {
            if (this.posY + this.boxHeight > 300) {
                if (this.debugLog) {
                    System.out.println("bullet map down");
                }
                this.hidden = true;
                this.hitKind = -9;
            } else if (this.posX + this.boxWidth > 300) {
                if (this.debugLog) {
                    System.out.println("bullet map right");
                }
                this.hidden = true;
                this.hitKind = -9;
            }
        } else {
            if (this.debugLog) {
                System.out.println("bullet map up or left");
            }
            this.hidden = true;
            this.hitKind = -9;
        }
        if (!this.hidden) {
            // The tile holding the bullet's top-left corner. Example: posX 95 and posY 40 give col
            // 3 and row 1.
            byte col = (byte) (this.posX / 30);
            byte row = (byte) (this.posY / 30);
            // Indices outside the grid return with no hit, so the bullet flies on.
            if (col < 0 || col >= TankCanvas.map.length || row < 0 || row >= TankCanvas.map[0].length) {
                return;
            }
            // Tiles 0 and 19 count as hit only when the bullet overlaps their inner 26x26 square,
            // inset 2 px. A hit always breaks them.
            if (TankCanvas.map[row][col] == 0 || TankCanvas.map[row][col] == 19) {
                this.hidden = Collision.intersects(this.posX, this.posY, this.boxWidth, this.boxHeight, (short) (col * 30 + 2), (short) (row * 30 + 2), (short) 26, (short) 26);
                if (this.hidden) {
                    if (this.debugLog) {
                        System.out.println("\u5b50\u5f39\u6253\u4e2d\u6811\u6728");
                    }
                    Bullet.breakWall(col, row);
                    this.hitKind = -9;
                }
            } else if (TankCanvas.map[row][col] != 6 && TankCanvas.map[row][col] != 8 && TankCanvas.map[row][col] != 12) {
                if (TankCanvas.map[row][col] != 14 && TankCanvas.map[row][col] != 15 && TankCanvas.map[row][col] != -4) {
                    if (TankCanvas.map[row][col] == 16) {
                        if (this.debugLog) {
                            System.out.println("\u5b50\u5f39\u7b2c\u4e00\u6b21\u6253\u4e2d\u623f\u5b50");
                        }
                        // The tile is first marked -4, so a second hit reaches the 14/15/-4 branch
                        // and breaks it. A frame 3 bullet breaks it at once.
                        TankCanvas.map[row][col] = -4;
                        if (this.frame == 3) {
                            Bullet.breakWall(col, row);
                        }
                        this.hidden = true;
                        this.hitKind = -9;
                    } else if (TankCanvas.map[row][col] == 17) {
                        if (this.debugLog) {
                            System.out.println("\u5b50\u5f39\u6253\u4e2d\u654c\u65b9\u8001\u7a9d");
                        }
                        // Only frames 0, 1 and 3 are stopped here, and a frame 2 bullet passes
                        // over this tile. The tile becomes -7 and its spawn point is reported.
                        if (this.frame == 0 || this.frame == 1 || this.frame == 3) {
                            TankCanvas.map[row][col] = -7;
                            this.hidden = true;
                            this.hitKind = -9;
                            TankCanvas.instance.markSpawnPointBlocked(col, row);
                        }
                    } else if (TankCanvas.map[row][col] == 18) {
                        if (this.debugLog) {
                            System.out.println("\u5b50\u5f39\u6253\u4e2d\u672c\u65b9\u8001\u7a9d");
                        }
                        // The tile becomes -8 and the game ends on the first hit.
                        TankCanvas.map[row][col] = -8;
                        this.hidden = true;
                        this.hitKind = -9;
                        TankCanvas.instance.setGameOver();
                    } else if (TankCanvas.map[row][col] == -11) {
                        // -11 stops the bullet, and only a frame 3 bullet also breaks it. Tile
                        // values not matched by any branch let the bullet pass.
                        this.hidden = true;
                        if (this.frame == 3) {
                            Bullet.breakWall(col, row);
                        }
                        this.hitKind = -9;
                    }
                } else {
                    if (this.debugLog) {
                        System.out.println("bullet   3");
                    }
                    this.hidden = true;
                    Bullet.breakWall(col, row);
                    this.hitKind = -9;
                }
            } else {
                // Tiles 6, 8 and 12 use the same inner-square test, but only a frame 3 bullet
                // breaks them.
                this.hidden = Collision.intersects(this.posX, this.posY, this.boxWidth, this.boxHeight, (short) (col * 30 + 2), (short) (row * 30 + 2), (short) 26, (short) 26);
                if (this.hidden) {
                    if (this.debugLog) {
                        System.out.println("\u5b50\u5f39\u6253\u4e0d\u6389\u7684\u8349");
                    }
                    if (this.frame == 3) {
                        Bullet.breakWall(col, row);
                    }
                    this.hitKind = -9;
                }
            }
        }
        if (!this.hidden) {
            return;
        }
        // hitTime is stamped only on the first switch out of state 0, so expire times the
        // explosion from the first impact.
        if (this.state == 0) {
            this.hitTime = System.currentTimeMillis();
        }
        this.state = 1;
        // The explosion origin is set back from the bullet so the 30x30 explosion clip covers the
        // impact. A bullet at (100, 50) with direction 0 explodes at (88, 38).
        if (this.direction == 0 || this.direction == 2) {
            this.setPosition((short) (this.posX - 12), (short) (this.posY - 12));
        } else if (this.direction == 1) {
            this.setPosition((short) (this.posX - 12), (short) (this.posY - 12));
        } else if (this.direction == 3) {
            this.setPosition((short) (this.posX - 10), (short) (this.posY - 12));
        }
    }

    public final void expire() {
        if (!this.active) return;
        long now = System.currentTimeMillis();
        // elapsed is computed on every call, but it is only compared while state is 1.
        this.elapsed = now - this.hitTime;
        if (this.state == 1) {
            // An ordinary impact lasts over 50 ms. A tank explosion lasts over 100 ms before the
            // bullet is freed.
            if (this.hitKind == -9) {
                if (this.elapsed > 50L) {
                    this.active = false;
                }
            } else if (this.elapsed > 100L) {
                this.active = false;
                // killedPlayer is set only when the player tank was destroyed. The upgrade is
                // reset, a life is taken and the player respawns once the explosion ends.
                if (this.killedPlayer) {
                    this.killedPlayer = false;
                    TankCanvas.upgradeLevel = 0;
                    --TankCanvas.lives;
                    TankCanvas.instance.spawnPlayer();
                }
            }
        }
    }

    /** 子弹命中坦克，坦克可多次被打 */
    public final void hitTank(Tank target) {
        if (!target.active || this.hidden || !this.active) return;
        // The hit goes ahead in two cases. A frame 2 bullet can hit a frame 0 tank while
        // bonusActive[0] is false, and a frame 0, 1 or 3 bullet can hit any tank whose frame is
        // above 0. Every other pairing is ignored.
        if (!(this.frame == 2 && target.frame == 0 && !TankCanvas.instance.bonusActive[0]) && ((this.frame != 0 && this.frame != 1 && this.frame != 3) || target.frame <= 0)) {
            return;
        }
        // The target box is raised 2 px and made 3 px shorter before the overlap test.
        this.hidden = Collision.intersects(this.posX, this.posY, this.boxWidth, this.boxHeight, target.posX, (short) (target.posY - 2), target.boxWidth, (short) (target.boxHeight - 3));
        if (!this.hidden) return;
        if (this.debugLog) {
            System.out.println(" bullet collide with tank");
        }
        if (this.state == 0) {
            this.hitTime = System.currentTimeMillis();
        }
        this.state = 1;
        // Frames 0 and 2 deal one hit, frame 1 deals two and frame 3 deals three.
        target.takeDamage();
        if (this.frame == 1) {
            target.takeDamage();
        } else if (this.frame == 3) {
            target.takeDamage();
            target.takeDamage();
        }
        // Health below zero destroys the tank. A kind 0 tank with health 0 dies in one hit (0 - 1
        // = -1), while a kind 5 tank at health 2 survives a frame 1 bullet (2 - 2 = 0).
        if (target.health < 0) {
            target.active = false;
            this.hitKind = -10;
            // The tank explosion is drawn at the tank's top-left corner.
            this.setPosition(target.posX, target.posY);
            if (target == TankCanvas.instance.playerTank) {
                this.killedPlayer = true;
            } else {
                // An enemy frees its slot and is counted by its kind before its attachment is
                // handled.
                TankCanvas.instance.releaseEnemySlot();
                TankCanvas.instance.recordKill(target.frame);
                target.updateAttachment();
            }
        } else {
            // A surviving tank gets an ordinary impact whose origin depends on the bullet's
            // direction.
            this.hitKind = -9;
            if (this.direction == 0) {
                this.setPosition((short) (this.posX - 12), (short) (this.posY - 8));
            } else if (this.direction == 2) {
                this.setPosition((short) (this.posX - 12), (short) (this.posY - 12));
            } else if (this.direction == 1) {
                this.setPosition((short) (this.posX - 12), (short) (this.posY - 12));
            } else if (this.direction == 3) {
                this.setPosition((short) (this.posX - 8), (short) (this.posY - 12));
            }
        }
    }

    /** 子弹相互抵消 */
    public final void hitBullet(Bullet other) {
        // Only a frame 2 bullet tests against frame 1 or frame 3 bullets. The other bullet is
        // switched off at once with no explosion, and only this one explodes.
        if (!other.active || !this.active || this.hidden || ((other.frame != 1 && other.frame != 3) || this.frame != 2)) {
            return;
        }
        this.hidden = Collision.intersects(other.posX, other.posY, other.boxWidth, other.boxHeight, this.posX, this.posY, this.boxWidth, this.boxHeight);
        if (!this.hidden) return;
        if (this.state == 0) {
            this.hitTime = System.currentTimeMillis();
        }
        this.state = 1;
        other.active = false;
        this.hitKind = -9;
        if (this.direction == 0 || this.direction == 2) {
            this.setPosition((short) (this.posX - 10), (short) (this.posY - 12));
        } else {
            this.setPosition((short) (this.posX - 12), (short) (this.posY - 10));
        }
    }

    /**
     * Only the explosion origin changes here, and posX and posY keep the impact point.
     */
    private void setPosition(short x, short y) {
        this.explodeX = x;
        this.explodeY = y;
    }

    /**
     * Replaces a broken cell with the cleared value for the level's terrain type: type 0 gives -1,
     * type 1 gives -3 and type 2 gives -2. Any other type leaves the cell unchanged.
     */
    private static void breakWall(byte col, byte row) {
        switch (TankCanvas.getTerrainType(TankCanvas.level)) {
            case 0: {
                TankCanvas.map[row][col] = -1;
                break;
            }
            case 1: {
                TankCanvas.map[row][col] = -3;
                break;
            }
            case 2: {
                TankCanvas.map[row][col] = -2;
                break;
            }
        }
        // Since && binds tighter than ||, this covers level 12 cells with col > 8 and row > 4, and
        // every level 17 cell with row > 4. Both end up as -1 whatever the terrain gave.
        if (TankCanvas.level == 12 && col > 8 && row > 4 || TankCanvas.level == 17 && row > 4) {
            TankCanvas.map[row][col] = -1;
        }
    }

    public final void setImages(Image[] images) {
        this.images = images;
    }
}
