/*
 * A timed pickup that draws one 30-pixel cell from a horizontal image strip and alternates every
 * 100 ms between column frame and column frame+5. It hides itself 10 s after resetTimers, or as
 * soon as the tank's box overlaps it, and then reports its frame to TankCanvas.onBonusPicked. Call
 * resetTimers and randomizeFrame before showing it, because the expiry check measures from
 * spawnTime.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite
{
    private long spawnTime;
    private long lastToggle;
    private long now;
    private boolean flipped = true;

    Enemy() {
    }
    
    public final void draw(final Graphics graphics) {
        if (this.active && !this.hidden) {
            // The clip limits drawing to one 30x30 cell, and shifting the image left by column*30
            // puts the wanted cell inside it; with frame 2, this draws column 2 when flipped and
            // column 7 otherwise.
            graphics.setClip(this.posX + TankCanvas.getMapOffsetX(), this.posY + TankCanvas.getMapOffsetY(), 30, 30);
            if (this.flipped) {
                graphics.drawImage(this.image, this.posX + TankCanvas.getMapOffsetX() - this.frame * 30, this.posY + TankCanvas.getMapOffsetY(), 0);
            }
            else {
                graphics.drawImage(this.image, this.posX + TankCanvas.getMapOffsetX() - (5 + this.frame) * 30, this.posY + TankCanvas.getMapOffsetY(), 0);
            }
        }
    }
    
    public final void update() {
        if (this.active && !this.hidden) {
            this.now = System.currentTimeMillis();
            // An untaken gem goes 10 s after it appears.
            if (this.now - this.spawnTime > 10000L) {
                this.hidden = true;
            }
            // The toggle makes the drawn cell blink between its two columns at about ten switches
            // per second.
            if (this.now - this.lastToggle > 100L) {
                this.flipped = !this.flipped;
                this.lastToggle = System.currentTimeMillis();
            }
        }
    }
    
    public final void checkHit(final Tank tank) {
        if (this.active && !this.hidden) {
            // Both boxes are inset by 2 pixels, and the overlap result is stored straight into
            // hidden, so a miss keeps the pickup visible and a hit hides it and reports once.
            this.hidden = Collision.intersects((short)(this.posX + 2), (short)(this.posY + 2), (short)26, (short)26, (short)(tank.posX + 2), (short)(tank.posY + 2), (short)28, (short)28);
            if (this.hidden) {
                TankCanvas.instance.onBonusPicked(this.frame);
            }
        }
    }
    
    public final void resetTimers() {
        // Without this call spawnTime stays 0, and the first update would hide the pickup at once.
        this.spawnTime = (this.lastToggle = System.currentTimeMillis());
    }
    
    public final void randomizeFrame() {
        this.frame = TankCanvas.instance.rollRandom((byte)3);
    }
}
