/*
 * Runs one 30x30 tank on the 300x300 map: it steps the tank on a timer, tests the cells ahead for
 * walls, bounces it off other tanks, animates the two-frame kinds and fires its single Bullet.
 * setKind sets health, speed, step interval and sprite offsets, and setBullet and setAttachment
 * supply the Bullet and Enemy that fire and updateAttachment use. move saves the previous position
 * and advances the tank. computeTiles and checkTileCollision then raise hidden, or the edge tests
 * raise blocked, and move turns either flag into a rollback and a new random direction.
 * resolveCollision also falls back to the saved position. Bullet.hitTank lowers health through
 * takeDamage and calls updateAttachment when an enemy dies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tank extends Sprite {
    /**
     * Set only for kinds 2, 4 and 6. updateAttachment does nothing without it.
     */
    public boolean hasSpecial = false;
    private boolean turnPhase = false;
    /**
     * Hits the tank can still take. Bullet.hitTank destroys it once this drops below zero.
     */
    public byte health;
    /**
     * x offsets of the two animation frames in the tank image strip. frameToggle chooses between
     * them.
     */
    private short[] frameOffsets = new short[2];
    /**
     * Column and row of the cells ahead that computeTiles hands to checkTileCollision.
     */
    private byte tileLeft;
    private byte tileTop;
    private byte tileRight;
    private byte tileBottom;
    public boolean frameToggle = false;
    private boolean overlapping = false;
    /**
     * True when the tank spans two cells across its heading, so a second cell must be tested.
     */
    private boolean straddles = false;
    /**
     * Set when a step would leave the map. computeTiles skips its tile tests while it is set, and
     * move clears it after rolling back.
     */
    private boolean blocked = false;
    private long lastToggleTime;
    private long toggleElapsed;
    private long lastMoveTime;
    private long moveElapsed;
    /**
     * Minimum number of milliseconds between steps, set by setKind. Kind 0 leaves it unchanged.
     */
    private long moveInterval;
    /**
     * The tank's only bullet. fire does nothing while it is active, so one shot at most is in
     * flight.
     */
    private Bullet bullet;
    private Enemy attachment;

    Tank() {
    }

    public final void render(Graphics g) {
        if (!this.active) return;
        // Nothing is drawn once state leaves 0.
        if (this.state != 0) return;
        g.setClip(this.posX + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), this.boxWidth, this.boxHeight);
        if (!this.frameToggle) {
            if (this.direction == 0) {
                // The art faces direction 0. The others draw a 30x30 region with MIDP
                // transforms 3 (TRANS_ROT180), 6 (TRANS_ROT270) and 5 (TRANS_ROT90).
                g.drawImage(this.image, this.posX - this.frameOffsets[0] + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 0);
            } else if (this.direction == 1) {
                g.drawRegion(this.image, this.frameOffsets[0], 0, 30, 30, 3, this.posX + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 0);
            } else if (this.direction == 2) {
                g.drawRegion(this.image, this.frameOffsets[0], 0, 30, 30, 6, this.posX + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 0);
            } else if (this.direction == 3) {
                g.drawRegion(this.image, this.frameOffsets[0], 0, 30, 30, 5, this.posX + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 0);
            }
        } else if (this.direction == 0) {
            // frameToggle switches to the second frame offset with the same per-direction
            // transforms.
            g.drawImage(this.image, this.posX - this.frameOffsets[1] + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 0);
        } else if (this.direction == 1) {
            g.drawRegion(this.image, this.frameOffsets[1], 0, 30, 30, 3, this.posX + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 0);
        } else if (this.direction == 2) {
            g.drawRegion(this.image, this.frameOffsets[1], 0, 30, 30, 6, this.posX + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 0);
        } else if (this.direction == 3) {
            g.drawRegion(this.image, this.frameOffsets[1], 0, 30, 30, 5, this.posX + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 0);
        }
    }

    public final void move() {
        byte tryDir;
        this.moveElapsed = System.currentTimeMillis() - this.lastMoveTime;
        // A step happens only when more than moveInterval ms have passed. With interval 50, a call
        // 40 ms after the last step returns.
        if (this.moveElapsed <= this.moveInterval || !this.active) return;
        this.lastMoveTime = System.currentTimeMillis();
        // The previous position is saved before the canMove and state check, so it is refreshed
        // even for a tank that does not move this call.
        this.prevX = this.posX;
        this.prevY = this.posY;
        if (!this.canMove || this.state != 0) return;

        if (this.direction == 0) {
            this.posY = (short) (this.prevY - this.speed);
            // Each edge test checks the 30-px box against 0..300. Example: posY 272 moving in
            // direction 1 at speed 3 gives 275 + 30 = 305 > 300.
            if (this.posY < 0) this.blocked = true;
        } else if (this.direction == 1) {
            this.posY = (short) (this.prevY + this.speed);
            if (this.posY + 30 > 300) this.blocked = true;
        } else if (this.direction == 2) {
            this.posX = (short) (this.prevX - this.speed);
            if (this.posX < 0) this.blocked = true;
        } else if (this.direction == 3) {
            this.posX = (short) (this.prevX + this.speed);
            if (this.posX + 30 > 300) this.blocked = true;
        }
        // Sets hidden when a cell ahead is solid. Returns at once if blocked was already set.
        this.computeTiles();

        // A map or edge collision undoes the step and picks a new direction. The loop repeats
        // until rollRandom returns something other than the current direction.
        if (this.hidden || this.blocked) {
            this.posX = this.prevX;
            this.posY = this.prevY;
            this.blocked = false;
            this.hidden = false;
            // 随机选一个与当前不同的方向
            while ((tryDir = TankCanvas.instance.rollRandom((byte) 4)) == this.direction) {
            }
            this.direction = tryDir;
        }

        // Kinds 3 and 4 use a lower threshold of 115, and all others use 120. The tank fires a
        // type 2 bullet when the roll beats it.
        byte shootChance = 120;
        if (this.frame > 2 && this.frame < 5) shootChance = 115;
        if (TankCanvas.instance.rollRandom((byte) 2) > shootChance) {
            this.fire((byte) 2);
        }
        // Turns alternate between two rule sets through turnPhase, and the new direction is not
        // checked against the map until the next move. With turnPhase now false, a tank at x 200
        // heads along direction 1.
        if (TankCanvas.instance.rollRandom((byte) 5) > 95) {
            this.turnPhase = !this.turnPhase;
            if (this.turnPhase) {
                // 270 is the top of the bottom 30-pixel row, so only a tank above that row turns
                // to direction 1.
                if (this.posY < 270) {
                    this.direction = 1;
                } else if (this.posX < 180) {
                    this.direction = 3;
                } else {
                    this.direction = 2;
                }
            } else if (this.posX < 180) {
                this.direction = 3;
            } else if (this.posX > 240) {
                this.direction = 2;
            } else {
                this.direction = 1;
            }
        }
    }

    public final void computeTiles() {
        if (this.blocked) return;
        // tileRight and tileBottom are only refreshed when the tank straddles two cells. Otherwise
        // they keep old values, which are used only when straddles is true.
        this.straddles = false;
        if (this.direction == 0) {
            // Only the tiles just ahead of the tank are tested. With direction 1 at y 45 the row is
            // (45+30)/30 = 2. At x 45 the tank spans cols 1 and 2, so both are tested.
            this.tileLeft = (byte) (this.posX / 30);
            if (this.posX % 30 != 0) {
                this.tileRight = (byte) (this.tileLeft + 1);
                this.straddles = true;
            }
            this.tileTop = this.tileBottom = (byte) (this.posY / 30);
        } else if (this.direction == 1) {
            this.tileLeft = (byte) (this.posX / 30);
            if (this.posX % 30 != 0) {
                this.tileRight = (byte) (this.tileLeft + 1);
                this.straddles = true;
            }
            this.tileTop = this.tileBottom = (byte) ((this.posY + 30) / 30);
        } else if (this.direction == 2) {
            // Direction 2 tests the column holding posX, and direction 3 tests the column just
            // past the right edge. At x 60 heading 3, that is (60 + 30) / 30 = 3.
            this.tileLeft = this.tileRight = (byte) (this.posX / 30);
            this.tileTop = (byte) (this.posY / 30);
            if (this.posY % 30 != 0) {
                this.tileBottom = (byte) (this.tileTop + 1);
                this.straddles = true;
            }
        } else if (this.direction == 3) {
            this.tileLeft = this.tileRight = (byte) ((this.posX + 30) / 30);
            this.tileTop = (byte) (this.posY / 30);
            if (this.posY % 30 != 0) {
                this.tileBottom = (byte) (this.tileTop + 1);
                this.straddles = true;
            }
        }
        this.checkTileCollision(this.tileLeft, this.tileTop);
        // The second cell is tested only if the first gave no hit, so a hit is never overwritten.
        if (this.straddles && !this.hidden) {
            this.checkTileCollision(this.tileRight, this.tileBottom);
        }
    }

    private void checkTileCollision(byte col, byte row) {
        // Cells outside the grid leave hidden as it is.
        if (col < 0 || col >= TankCanvas.map.length || row < 0 || row >= TankCanvas.map[0].length) {
            return;
        }
        if (TankCanvas.map[row][col] == 0 || TankCanvas.map[row][col] == 19) {
            // The tank uses its inner 26x26 box, inset 2 px, in every test.
            this.hidden = Collision.intersects((short) (this.posX + 2), (short) (this.posY + 2), (short) 26, (short) 26, (short) (col * 30 + 2), (short) (row * 30 + 2), (short) 26, (short) 26);
        } else if (TankCanvas.map[row][col] == 6 || TankCanvas.map[row][col] == 8 || TankCanvas.map[row][col] == 12) {
            // Tiles 6, 8 and 12 block a band 30 wide and 22 high, starting 3 px below the cell
            // top.
            this.hidden = Collision.intersects((short) (this.posX + 2), (short) (this.posY + 2), (short) 26, (short) 26, (short) (col * 30 + 0), (short) (row * 30 + 3), (short) 30, (short) 22);
        } else if (TankCanvas.map[row][col] == 15 || TankCanvas.map[row][col] == 16 || TankCanvas.map[row][col] == 7 || TankCanvas.map[row][col] == 9 || TankCanvas.map[row][col] == 14 || TankCanvas.map[row][col] == 18 || TankCanvas.map[row][col] == -4 || TankCanvas.map[row][col] == -11) {
            // The listed tiles block the full 30x30 cell.
            this.hidden = Collision.intersects((short) (this.posX + 2), (short) (this.posY + 2), (short) 26, (short) 26, (short) (col * 30 + 0), (short) (row * 30 + 0), (short) 30, (short) 30);
        } else if (TankCanvas.map[row][col] == 17 && this.frame == 0) {
            // Tile 17 blocks only a frame 0 tank, and any other value leaves hidden unchanged.
            this.hidden = Collision.intersects((short) (this.posX + 2), (short) (this.posY + 2), (short) 26, (short) 26, (short) (col * 30 + 0), (short) (row * 30 + 0), (short) 30, (short) 30);
        }
    }

    public final boolean resolveCollision(Tank other) {
        if (!other.active || !this.active) return false;
        // Both boxes are shifted 2 px up and left and shrunk by 3 px before the test.
        this.overlapping = Collision.intersects((short) (this.posX - 2), (short) (this.posY - 2), (short) (this.boxWidth - 3), (short) (this.boxHeight - 3), (short) (other.posX - 2), (short) (other.posY - 2), (short) (other.boxWidth - 3), (short) (other.boxHeight - 3));
        // Only a tank with frame above 0 steps back and reverses, and it then returns false. A
        // frame 0 tank stays in place and returns true. Example: an overlapping enemy heading in
        // direction 2 returns to prevX, prevY and turns to direction 3.
        if (this.overlapping && this.frame > 0) {
            this.overlapping = false;
            this.posX = this.prevX;
            this.posY = this.prevY;
            if (this.direction == 0) {
                this.direction = 1;
            } else if (this.direction == 1) {
                this.direction = 0;
            } else if (this.direction == 2) {
                this.direction = 3;
            } else if (this.direction == 3) {
                this.direction = 2;
            }
        }
        return this.overlapping;
    }

    public final void animate() {
        if (this.active) {
            // Only kinds 2, 4 and 6 animate, flipping frameToggle every 500 ms while state is 0.
            if ((this.frame == 2 || this.frame == 4 || this.frame == 6) && this.state == 0) {
                this.toggleElapsed = System.currentTimeMillis() - this.lastToggleTime;
                if (this.toggleElapsed > 500L) {
                    this.frameToggle = !this.frameToggle;
                    this.lastToggleTime = System.currentTimeMillis();
                }
            }
        } else {
            // An inactive tank passes to updateAttachment, which does work only when hasSpecial is
            // set.
            this.updateAttachment();
        }
    }

    public final void fire(byte bulletType) {
        if (this.bullet.active) return;
        // The type sets both the image offset and the frame, and Bullet uses the frame to choose
        // its damage and what it can hit.
        this.bullet.setOffset(bulletType);
        this.bullet.frame = bulletType;
        this.bullet.active = true;
        this.bullet.canMove = true;
        this.bullet.hidden = false;
        this.bullet.state = 0;
        this.bullet.direction = this.direction;
        // The bullet starts 12 px in from the side, at the tank's leading edge: direction 1 at
        // y+25, direction 3 at x+27.
        if (this.direction == 0) {
            this.bullet.posX = (short) (this.posX + 12);
            this.bullet.posY = this.posY;
        } else if (this.direction == 1) {
            this.bullet.posX = (short) (this.posX + 12);
            this.bullet.posY = (short) (this.posY + 30 - 5);
        } else if (this.direction == 2) {
            this.bullet.posX = this.posX;
            this.bullet.posY = (short) (this.posY + 12);
        } else if (this.direction == 3) {
            this.bullet.posX = (short) (this.posX + 30 - 3);
            this.bullet.posY = (short) (this.posY + 12);
        }
    }

    public final void setKind(byte kind) {
        // A kind outside 0..6 changes nothing but these two resets.
        this.frameToggle = false;
        this.hasSpecial = false;
        // health is the number of hits survived and speed the pixels per step. Kinds 1/2 move 2
        // px per 100 ms (20 px/s), 3/4 move 3 px per 50 ms (60 px/s), and 5/6 move 3 px per 80 ms
        // (37.5 px/s). Kinds 2, 4 and 6 also get hasSpecial and a second frame 30 px left of the
        // first.
        switch (kind) {
            case 0: {
                this.health = 0;
                this.speed = 3;
                this.frameOffsets[0] = 0;
                break;
            }
            case 1:
            case 2: {
                this.health = 0;
                this.speed = 2;
                this.frameOffsets[0] = 60;
                this.moveInterval = 100L;
                if (kind == 2) {
                    this.hasSpecial = true;
                    this.frameOffsets[1] = 30;
                    this.lastToggleTime = System.currentTimeMillis();
                }
                break;
            }
            case 3:
            case 4: {
                this.health = 1;
                this.speed = 3;
                this.frameOffsets[0] = 120;
                this.moveInterval = 50L;
                if (kind == 4) {
                    this.hasSpecial = true;
                    this.frameOffsets[1] = 90;
                    this.lastToggleTime = System.currentTimeMillis();
                }
                break;
            }
            case 5:
            case 6: {
                this.health = 2;
                this.speed = 3;
                this.frameOffsets[0] = 180;
                this.moveInterval = 80L;
                if (kind == 6) {
                    this.hasSpecial = true;
                    this.frameOffsets[1] = 150;
                    this.lastToggleTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    public final void setAttachment(Enemy e) {
        this.attachment = e;
    }

    public final void setBullet(Bullet b) {
        this.bullet = b;
    }

    public final void updateAttachment() {
        // The attachment appears at the tank's top-left corner with a random frame and fresh
        // timers.
        if (this.hasSpecial) {
            this.attachment.active = true;
            this.attachment.hidden = false;
            this.attachment.randomizeFrame();
            this.attachment.posX = this.posX;
            this.attachment.posY = this.posY;
            this.attachment.resetTimers();
        }
    }

    public final void takeDamage() {
        // Bullet.hitTank calls this one to three times per hit, depending on the bullet's frame.
        --this.health;
    }
}
