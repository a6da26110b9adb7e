/*
 * A splash canvas driven by its own thread, which steps through the static state: -1 loads images,
 * 1 plays a logo animation, 2 shows a music on/off screen with a bobbing image, and 3 frees the
 * images and hands over to GameMidlet.showWorld. Key presses arrive on the UI thread, change state
 * or TankCanvas.musicOn, and are picked up on the loop's next pass. Each drawing state repaints
 * and then calls serviceRepaints, so paint sees the frame and imageY just set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable {
    /**
     * Static and shared by the run thread, paint and keyPressed; the constructor resets it to -1
     * for each new splash.
     */
    static byte state = 0;
    private short width;
    private short height;
    private short imageY;
    private short frame;
    private boolean running;
    private Thread thread;
    private Image[] logoImages;
    private Image musicImage;
    private Image musicRightImage;
    private Image onOffImage;
    
    SplashScreen() {
        this.frame = 0;
        this.logoImages = new Image[2];
        this.width = (short)this.getWidth();
        this.height = (short)this.getHeight();
        // The state is set before the thread starts, so the first loop pass loads the images.
        SplashScreen.state = -1;
        this.running = true;
        (this.thread = new Thread(this)).start();
    }
    
    public final void run() {
        try {
            while (this.running) {
                if (SplashScreen.state == -1) {
                    this.loadImages();
                    SplashScreen.state = 1;
                }
                else if (SplashScreen.state == 1) {
                    // The frame counts 1 to 13 at 100 ms each, about 1.3 s. paint draws the first
                    // logo image for frames 1 to 4 and the second for 5 to 12. At 13 the state
                    // switches before the repaint, so that repaint already draws the music screen.
                    ++this.frame;
                    Thread.sleep(100L);
                    if (this.frame > 12) {
                        // In state 2, frame becomes a direction flag: 0 moves the image down and 1
                        // moves it up. imageY therefore swings between 101 and 113, one pixel
                        // every 50 ms.
                        this.imageY = 102;
                        this.frame = 0;
                        SplashScreen.state = 2;
                    }
                    this.repaint();
                    this.serviceRepaints();
                }
                else if (SplashScreen.state == 2) {
                    if (this.frame == 0) {
                        ++this.imageY;
                        if (this.imageY > 112) {
                            this.frame = 1;
                        }
                    }
                    else {
                        --this.imageY;
                        if (this.imageY < 102) {
                            this.frame = 0;
                        }
                    }
                    Thread.sleep(50L);
                    this.repaint();
                    this.serviceRepaints();
                }
                else {
                    if (SplashScreen.state != 3) {
                        continue;
                    }
                    // The images are released before the handover, and clearing running makes this
                    // the last pass of the loop.
                    this.releaseImages();
                    this.running = false;
                    GameMidlet.instance.showWorld();
                }
            }
        }
        catch (Exception e) {
            // Any exception, including an interrupted sleep, ends the loop here, and showWorld is
            // then not called.
            System.out.println("first run error...");
        }
    }
    
    protected final void paint(final Graphics graphics) {
        if (SplashScreen.state == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            if (this.frame < 5) {
                // Anchor 3 combines the horizontal and vertical centre flags, so the logo is
                // centred on the screen point.
                graphics.drawImage(this.logoImages[0], this.width / 2, this.height / 2, 3);
            }
            else {
                graphics.drawImage(this.logoImages[1], this.width / 2, this.height / 2, 3);
            }
        }
        else if (SplashScreen.state == 2) {
            // 16777215 is 0xFFFFFF, a white background.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.drawImage(this.musicImage, 11, this.imageY, 0);
            graphics.drawImage(this.onOffImage, 133, 139, 0);
            // The selector image marks on at x 139 and off at x 175, read from the shared static
            // on every repaint.
            if (TankCanvas.musicOn) {
                graphics.drawImage(this.musicRightImage, 139, 162, 0);
            }
            else {
                graphics.drawImage(this.musicRightImage, 175, 162, 0);
            }
        }
    }
    
    protected final void keyPressed(final int keyCode) {
        if (SplashScreen.state == 2) {
            // Raw key codes are checked first: -5 confirms like FIRE, -3 turns music on like LEFT,
            // and -4 turns it off like RIGHT.
            if (keyCode == -5) {
                SplashScreen.state = 3;
            }
            else {
                boolean musicOn;
                if (keyCode == -3) {
                    musicOn = true;
                }
                else if (keyCode == -4) {
                    musicOn = false;
                }
                else {
                    // Other keys go through their game action; keys without a matching case return
                    // with nothing changed.
                    switch (this.getGameAction(keyCode)) {
                        case Canvas.LEFT: {
                            musicOn = true;
                            break;
                        }
                        case Canvas.RIGHT: {
                            musicOn = false;
                            break;
                        }
                        case Canvas.FIRE: {
                            SplashScreen.state = 3;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // The change appears on screen at the next 50 ms repaint of the run loop.
                TankCanvas.musicOn = musicOn;
            }
        }
    }


    /**
     * loaded counts the images loaded before a failure, and the images after it stay null.
     */
    private void loadImages() {
        int loaded = 0;
        try {
            this.logoImages[0] = Image.createImage("/res/logo_flash.png");
            loaded = 1;
            this.logoImages[1] = Image.createImage("/res/logo.png");
            loaded = 2;
            this.musicImage = Image.createImage("/res/music.png");
            loaded = 3;
            this.musicRightImage = Image.createImage("/res/music_right.png");
            loaded = 4;
            this.onOffImage = Image.createImage("/res/on_off.png");
        }
        catch (Exception ex) {
            System.out.println("load first img error...  " + loaded);
        }
    }
    

    /**
     * All image references and the array are dropped so the collector can reclaim them; paint
     * draws nothing afterwards because state is already 3.
     */
    private void releaseImages() {
        this.logoImages[0] = null;
        this.logoImages[1] = null;
        this.logoImages = null;
        this.musicImage = null;
        this.musicRightImage = null;
        this.onOffImage = null;
        System.gc();
    }
}
