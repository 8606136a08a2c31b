/*
 * Runs a two-sided card-matching game on a MIDP GameCanvas. One integer state decides what paint()
 * draws, keyPressed() reacts to keys, and run() loops with a 20 ms pause per pass to step the
 * splash screens and redraw the table. A round opens with a stake picked from three coin frames.
 * One card is then dealt face up and its frame becomes the target, and the player's FIRE and the
 * loop's next pass take turns drawing until a frame matches; whoever matches collects both stakes.
 * Chips and the chosen avatar go to a record store when the canvas is hidden or Exit runs, and are
 * read back at construction for Continue. The flags suspended, dealPending, playerDrawn and
 * bettingPhase are shared by the key handler and the loop and decide whose move comes next.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The canvas is also the Runnable whose run() loop advances the logo screens, redraws the table
 * and plays the opponent's draws.
 */
public final class CardGameCanvas extends GameCanvas implements Runnable {
    Thread thread = null;
    // current screen; menu entries 1..6 map directly onto states
    private static int state;
    /**
     * keyPressed copies the menu cursor straight into state, so SOUND, HELP and ABOUT must keep 3,
     * 4 and 5, their menu positions counted from 1. The other constants only need to stay clear of
     * 1 to 6 and of the literal states 7, 8, 11, 12 and 13 used in paint and run.
     */
    private final static int STATE_LOGO = 0x000e;
    private final static int STATE_LOGOS = 0x000f;
    private final static int PLAY_GAME = 0x0011;
    private final static int HELP = 0x0004;
    private final static int ABOUT = 0x0005;
    private final static int MENU = 0x0009;
    private final static int SOUND = 0x0003;
    private final static int SELECT_PLAYER = 0x0012;
    /**
     * Used for menu text, and its height sets the height of the menu's selection box.
     */
    private Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_LARGE);
    /**
     * Receives destroyApp and notifyDestroyed when the Exit entry runs.
     */
    private EMidlet midlet;
    /**
     * Avatar frame picked on the selection screen; it is saved as the third record and used as the
     * frame for the avatar on the table.
     */
    private int playerIndex = 0;
    private Image logoImage = null;
    private Image menuImage = null;
    private Image heartImage, spadeImage, diamondImage, cleverImage,
            backCardImage, gunImage, youWonImage, youLostImage, playerImage,
            compImage, volumeOffImage, volumeOnImage, bulletImage, startImage,coinImage;
    private Image arrowLeftImage, arrowRightImage, placeBetImage, gameOverImage;
    private Sprite cardSprite, firstCardSprite, pickedCardSprite, drawnCardSprite,
            betSelectSprite, betSlideSprite, backCardSprite, bulletSprite,
            deckSprite,playerSelectSprite;

    /**
     * Entry i is drawn on row i. Entry 2's text is switched between the two sound labels on the
     * sound screen.
     */
    private String[] menuItems = {"Continue", "New Game", "Sound On", "Help","About", "Exit"};
    /**
     * Row i is drawn at menuTop + menuSpacing * i. On a 320-pixel-high screen menuTop is 80, so
     * New Game (i = 1) sits at y 110.
     */
    private int menuTop, menuSpacing = 30;
    private int screenWidth, screenHeight;
    /**
     * suspended pauses the run loop and also marks a game that can be resumed. bettingPhase is
     * true before the first FIRE of a round. playerDrawn is true once the first card is on the
     * table. dealPending says whose draw comes next: true means run() draws the next card, false
     * means the key handler does. wasSuspended keeps suspended while the canvas is hidden.
     */
    private boolean suspended,running,soundOn,dealPending,playerDrawn,bettingPhase,wasSuspended;
    /**
     * volumeLevel runs 0 to 5 and is multiplied by 20 for the 0 to 100 VolumeControl scale, so
     * level 3 plays at 60. volumeChanged becomes 1 after LEFT or RIGHT changes the level on the
     * sound screen, so the FIRE that leaves that screen keeps sound on instead of turning it off.
     */
    private int volumeLevel = 5, volumeChanged=0,randomIndex;
    /**
     * expectedFrame holds the frame of the face-up first card; a later card wins only if its frame
     * equals it. Both stacks start at 200, and betAmount is the stake each side pays when the
     * first card is dealt.
     */
    private int expectedFrame = -1, compChips = 200, playerChips = 200, betAmount;
    /**
     * Strings read back from the record store. A non-empty vector, like suspended, makes the menu
     * offer Continue.
     */
    private Vector savedData;
    private Player gunPlayer,winPlayer,losePlayer;
    private VolumeControl gunVolume,winVolume,loseVolume;
                
    private Random random;
    /**
     * Menu cursor, counted from 1 like the state values. Position 2 is New Game.
     */
    private int menuIndex = 1;
    private RecordStoreManager store;
    /**
     * Undrawn card sprites. Each draw removes one, and startRound builds a fresh set of 40.
     */
    private Vector cardDeck;

    /**
     * Loads images and sounds, builds the first round and reads any saved game. A failed image
     * load prints the error and leaves that image and every image after it in the list null.
     */
    public CardGameCanvas(EMidlet parent) {
        super(false);
        midlet = parent;
        savedData = new Vector();
        suspended = false;
        random = new Random();
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight cover
        // the whole display.
        setFullScreenMode(true);
        store = new RecordStoreManager();
        screenWidth = getWidth();
        screenHeight = getHeight();

        menuTop = getHeight() / 4;
        state = STATE_LOGO;
        running = true;

        try {
            logoImage = Image.createImage("/logo2.png");
            menuImage = Image.createImage("/menu2.png");
            playerImage = Image.createImage("/player.png");
            compImage = Image.createImage("/comp.png");
            backCardImage = Image.createImage("/backcard.png");
            youWonImage = Image.createImage("/uwon.png");
            youLostImage = Image.createImage("/pwon.png");
            bulletImage = Image.createImage("/bullet.png");
            gunImage = Image.createImage("/gun.png");
            heartImage = Image.createImage("/heart.png");
            spadeImage = Image.createImage("/spade.png");
            cleverImage = Image.createImage("/clever.png");
            diamondImage = Image.createImage("/diamond.png");
            startImage = Image.createImage("/start.png");
            coinImage = Image.createImage("/coin.png");
            volumeOffImage = Image.createImage("/vol0.png");
            volumeOnImage = Image.createImage("/vol1.png");
            arrowLeftImage = Image.createImage("/arrleft.png");
            arrowRightImage = Image.createImage("/arrright.png");
            placeBetImage = Image.createImage("/placebet.png");
            gameOverImage = Image.createImage("/gameover.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        random = new Random();

        // startRound replaces savedData with an empty vector, so it must run before the records
        // are read, or the loaded game would be lost.
        startRound();
        // The same store name is used by hideNotify, showNotify and the Continue, New Game and
        // Exit states in paint.
        store.open("mankatha");
        // When records exist, element 0 holds the opponent's chips, element 1 the player's chips
        // and element 2 the player index, in the order written by hideNotify and the exit state.
        savedData = store.readRecords();
        store.close();
        soundOn =true;
        volumeChanged=0;
        // The gun sound is a WAV file and the win and lose sounds are MIDI; the MIME types passed
        // below must match those formats.
        InputStream gunInputStream = getClass().getResourceAsStream("/sound/gunshots.wav");
        InputStream winInputStream = getClass().getResourceAsStream("/sound/youWin.mid");
        InputStream loseInputStream = getClass().getResourceAsStream("/sound/youLose.mid");
        // Realizing the players at startup keeps that work out of the later start() calls. If any
        // step fails, the remaining players and volume controls stay null. The play code checks
        // the players for null, and the volume keys in the SOUND state check the controls.
        try {
            gunPlayer = Manager.createPlayer(gunInputStream,"audio/x-wav");
            gunPlayer.realize();
            winPlayer = Manager.createPlayer(winInputStream,"audio/midi");
            winPlayer.realize();
            losePlayer = Manager.createPlayer(loseInputStream,"audio/midi");
            losePlayer.realize();
            gunVolume = (VolumeControl)gunPlayer.getControl("VolumeControl");
            winVolume = (VolumeControl)winPlayer.getControl("VolumeControl");
            loseVolume = (VolumeControl)losePlayer.getControl("VolumeControl");
            // The starting level 5 gives the VolumeControl level 100.
            gunVolume.setLevel(volumeLevel * 20);
            winVolume.setLevel(volumeLevel * 20);
            loseVolume.setLevel(volumeLevel * 20);
        } catch (Exception e) {
            System.out.println(""+e);
        }

    }

    /**
     * Resets the per-round flags and rebuilds the deck and every sprite, giving play the sprites
     * that clearSprites drops. An exception during sprite creation is printed and leaves the round
     * partly built.
     */
    private void startRound() {
        try {
            cardDeck = new Vector();
            savedData = new Vector();
            // With playerDrawn false no draw is due yet. run() draws only once playerDrawn is set,
            // and the key handler takes the betting FIRE and then the first-card FIRE.
            dealPending = true;
            bettingPhase = true;
            playerDrawn = false;
            // 10 is the stake for coin frame 0, the frame the coin starts on.
            betAmount = 10;
            createSprites();
            // savedData has just been emptied, so this sets the cursor to 2 (New Game) on every
            // call.
            if (savedData.size() <= 0 || suspended == false) {
                menuIndex = 2;
            }
            // Clearing suspended lets run() draw the table again, and after a win or a loss this
            // is what restarts the loop's drawing.
            suspended = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds every sprite from the loaded images. The frame sizes cut each image strip into 40x40
     * frames for avatars and coins, 50x90 for the card back and 60x90 for card faces.
     */
    private void createSprites() {
        try {
        
            playerSelectSprite = new Sprite(playerImage, 40,40);
            playerSelectSprite.setPosition((getWidth() - playerSelectSprite.getWidth()) / 2,
                    (getHeight() - playerSelectSprite.getHeight()) / 2-20);
            // Coin frames 0, 1 and 2 are the stakes 10, 20 and 50 in keyPressed. The coin stays
            // hidden until the betting FIRE.
            betSelectSprite = new Sprite(coinImage,40,40);
            betSelectSprite.setPosition((getWidth() - betSelectSprite.getWidth()) / 2,
                    (getHeight() - betSelectSprite.getHeight()) / 2+5);
            betSelectSprite.setVisible(false);
            // Carries the neighbouring coin in from off screen while the stake is being changed.
            betSlideSprite = new Sprite(coinImage,40,40);
            betSlideSprite.setPosition((getWidth() - betSlideSprite.getWidth()) / 2,
                    (getHeight() - betSlideSprite.getHeight()) / 2+5);
            betSlideSprite.setVisible(false);
            // Starts at the gun's muzzle, the spot where run() draws the gun image, and is moved
            // back there after each shot.
            bulletSprite = new Sprite(bulletImage);
            bulletSprite.setPosition(getWidth() - 30,
                    getHeight() - gunImage.getHeight() - 10);
            bulletSprite.setVisible(false);
            // backCardSprite is the card back that moves on each draw, while deckSprite stays in
            // place as the pile; both start at the bottom centre.
            backCardSprite = new Sprite(backCardImage,50,90);
            deckSprite = new Sprite(backCardImage,50,90);
            deckSprite.setPosition((getWidth() - deckSprite.getWidth()) / 2,
                    getHeight() - deckSprite.getHeight());
            backCardSprite.setPosition((getWidth() - backCardSprite.getWidth()) / 2,
                    getHeight() - backCardSprite.getHeight());
            
            // Four suit strips of ten 60x90 frames give 40 cards. A card's value is its frame
            // index 0 to 9, and matching compares frames only, so each value occurs four times.
            for (int i = 0; i < 10; i++) {
                cardSprite = new Sprite(heartImage, 60, 90);
                cardSprite.setFrame(i);
                // These top-of-screen positions do not last, because every draw sets the chosen
                // card's position before painting it.
                cardSprite.setPosition((getWidth() - cardSprite.getWidth()) / 2, 0);
                cardDeck.addElement(cardSprite);
            }
            for (int i = 0; i < 10; i++) {
                cardSprite = new Sprite(spadeImage, 60, 90);
                cardSprite.setFrame(i);
                cardSprite.setPosition((getWidth() - heartImage.getHeight()) / 2, 0);
                cardDeck.addElement(cardSprite);
            }
            for (int i = 0; i < 10; i++) {
                cardSprite = new Sprite(cleverImage, 60, 90);
                cardSprite.setFrame(i);
                cardSprite.setPosition((getWidth() - heartImage.getHeight()) / 2, 0);
                cardDeck.addElement(cardSprite);
            }
            for (int i = 0; i < 10; i++) {
                cardSprite = new Sprite(diamondImage, 60, 90);
                cardSprite.setFrame(i);
                cardSprite.setPosition((getWidth() - heartImage.getHeight()) / 2, 0);
                cardDeck.addElement(cardSprite);
            }
    
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the screen for the current state. States 1, 2 and 6 come from the menu and do their
     * work on the next paint, then move to another state, so this method changes state as well as
     * drawing.
     */
    public void paint(Graphics g) {
        switch (state) {
            case STATE_LOGO:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, getWidth() >> 1, getHeight() >> 1,
                        Graphics.VCENTER | Graphics.HCENTER);
                
                break;

            // Continue calls deleteStore on the saved store. It then unpauses a game left with the
            // pound key, or on a fresh start reloads the chips and avatar read by the constructor;
            // with neither, it starts a new 200-chip game.
            case 0x0001:
                try {
                    RecordStoreManager.deleteStore("mankatha");
                    store.close();
                    state = PLAY_GAME;
                    if (suspended ==true) {
                        suspended = false;
                        repaint();
                        flushGraphics();
                    } else {
                        if (savedData.size() > 0) {
                            compChips = Integer.parseInt(savedData.elementAt(0).toString());
                            playerChips = Integer.parseInt(savedData.elementAt(1).toString());
                            playerIndex = Integer.parseInt(savedData.elementAt(2).toString());
                            
                        } else {
                            clearSprites();
                            startRound();
                            compChips = playerChips = 200;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // New Game calls deleteStore on the saved store, sets both stacks to 200, rebuilds the
            // round and moves to avatar selection.
            case 0x0002:
                store.open("mankatha");
                store.close();
                RecordStoreManager.deleteStore("mankatha");
                state = SELECT_PLAYER;
                compChips = playerChips = 200;
                clearSprites();
                startRound();
                break;
            // The sound screen is the menu drawn with the sound entry in white. Its keys are
            // handled in keyPressed.
            case SOUND:
                drawMenu(g, true);
                break;
            case HELP:
                try {
                    System.out.println("help");
                    // The image is created again on each paint. If that fails, the error is
                    // printed and nothing is drawn for this screen.
                    g.drawImage(Image.createImage("/help.png"), getWidth() >> 1,
                            getHeight() >> 1, Graphics.VCENTER|Graphics.HCENTER);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ABOUT:
                try {
                    System.out.println("help");
                    g.drawImage(Image.createImage("/about.png"), getWidth() >> 1,
                            getHeight() >> 1, Graphics.VCENTER|Graphics.HCENTER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Exit saves and ends the MIDlet. While the first card is out, each stack is saved
            // with betAmount added back: 180 and 180 with a 20 stake are stored as 200 and 200,
            // returning the stake of the unfinished round.
            case 0x0006:
                try {
                    store.open("mankatha");
                    if (playerDrawn ==false) {
                        store.addRecord(String.valueOf(compChips));
                        store.addRecord(String.valueOf(playerChips));
                    } else {
                        store.addRecord(String.valueOf(compChips + betAmount));
                        store.addRecord(String.valueOf(playerChips + betAmount));
                    }
                    store.addRecord(String.valueOf(playerIndex));
                    store.close();
                    clearSprites();
                    gunPlayer = winPlayer = losePlayer = null;
                    gunVolume=winVolume=loseVolume = null;
                    // Clearing running makes run() leave its loop after the pass it is in.
                    running = false;
                    midlet.destroyApp(false);
                } catch (Exception ex) {
                    System.out.println("ERROR-------->>>>>"+ex);
                }
                // This sits after the catch, so the MIDlet is ended even if saving throws.
                midlet.notifyDestroyed();
                break;
            case 0x0008:
                g.drawImage(menuImage, getWidth() >> 1,
                        getHeight() >> 1, Graphics.VCENTER|Graphics.HCENTER);
                break;
            case MENU:
                drawMenu(g, false);
                break;
            case 11:
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.drawString("YOU LOST", getWidth() >> 1, getHeight() >> 1,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case 12:
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x00c800);
                g.drawString("LEVEL COMPLETED", getWidth() >> 1, getHeight() >> 1,
                        Graphics.TOP | Graphics.HCENTER);
                break;

            case 13:
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.drawString("YOU WON", getWidth() >> 1, getHeight() >> 1,
                        Graphics.TOP | Graphics.HCENTER);
                break;

            case STATE_LOGOS:
                try {
                    System.out.println("draw mankatha logo");
                    g.drawImage(Image.createImage("/mankatha.png"), getWidth() >> 1,
                            getHeight() >> 1, Graphics.VCENTER|Graphics.HCENTER);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // During play run() and keyPressed() draw the table into the off-screen buffer, and
            // flushGraphics() reaches the screen through here.
            case PLAY_GAME:
                super.paint(g);
                break;
            // run() repaints this state on every pass, so avatar changes from LEFT and RIGHT
            // appear within one loop pause.
            case SELECT_PLAYER:
                try {
                    System.out.println("select player");
                    g.drawImage(Image.createImage("/selectPlayer.png"), getWidth() >> 1, getHeight() >> 1,
                            Graphics.VCENTER | Graphics.HCENTER);
                    g.setFont(menuFont);
                    g.setColor(0x00ff00);
                    playerSelectSprite.paint(g);
                    backCardSprite.paint(g);
                    g.drawImage(startImage, (getWidth() - startImage.getWidth()) / 2,
                            (getHeight() - startImage.getHeight()), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Draws the main menu, or the sound screen when sound is true. Continue, entry 0, is drawn
     * only when a saved or paused game exists, the same test keyPressed uses for the cursor range.
     */
    private void drawMenu(Graphics g, boolean sound) {
        try {
            g.drawImage(Image.createImage("/menu.png"), screenWidth / 2,
                    screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.setFont(menuFont);
            g.setColor(0xFDC672);

            if (savedData.size() <= 0 && suspended == false) {
                for (int i = 1; i < menuItems.length; i++) {
                    if (sound == true && i == 2) {
                        g.setColor(0xffffff);

                    } else {
                        g.setColor(0xFDC672);
                    }
                    g.drawString(menuItems[i], screenWidth / 2, menuTop + menuSpacing * i,
                            Graphics.TOP | Graphics.HCENTER);
                }
                // The box sits one spacing above row menuIndex because rows count from 0 and the
                // cursor from 1: menuIndex 2 boxes row 1, New Game.
                g.drawRect(screenWidth / 4, menuTop - menuSpacing + menuSpacing * menuIndex,
                        screenWidth / 2, menuFont.getHeight());
            } else {
                for (int i = 0; i < menuItems.length; i++) {
                    if (sound == true && i == 2) {
                        g.setColor(0xffffff);

                    } else {
                        g.setColor(0xFDC672);
                    }
                    g.drawString(menuItems[i], screenWidth / 2, menuTop + menuSpacing * i,
                            Graphics.TOP | Graphics.HCENTER);
                }
                g.drawRect(screenWidth / 4, menuTop - menuSpacing + menuSpacing * menuIndex,
                        screenWidth / 2, menuFont.getHeight());

            }
            // The volume bar is the whole 'off' image with the 'on' image clipped to 5 pixels per
            // level, so level 3 shows 15 pixels of it. Its coordinates are fixed rather than taken
            // from the screen size.
            if (soundOn==true) {
                g.drawImage(volumeOffImage, 172, 143, Graphics.TOP | Graphics.LEFT);
                g.setClip(181, 144, 5 * volumeLevel, 15);
                g.drawImage(volumeOnImage, 181, 144, Graphics.TOP | Graphics.LEFT);
            }
            // Asking for another repaint from inside paint keeps the menu and sound screens
            // redrawing without run(). It is also how a state chosen from the menu reaches paint,
            // since keyPressed returns without repainting.
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the sprite references and empties the deck and savedData.
     */
    private void clearSprites() {
        // After this, play needs startRound to rebuild the sprites. The game-over paths stop at
        // MENU, and both New Game and a Continue with nothing saved call startRound before play.
        if (cardDeck != null && cardDeck.size() > 0) {
            cardDeck.removeAllElements();
        }
        drawnCardSprite = null;
        cardSprite = null;
        firstCardSprite = null;
        playerSelectSprite = null;
        pickedCardSprite = null;
        bulletSprite = null;
        backCardSprite = null;
        deckSprite = null;
        betSelectSprite = null;
        betSlideSprite = null;
        if (savedData.size()> 0) {
            savedData.removeAllElements();
        }
    }

    /**
     * Saves chips and avatar each time the canvas is hidden, with the same stake refund as the
     * Exit state, and pauses run(). wasSuspended records whether the game was already paused so
     * that showNotify can restore it.
     */
    protected void hideNotify() {
        wasSuspended = suspended;
        suspended = true;
        store.open("mankatha");
        if (playerDrawn ==false) {
            store.addRecord(String.valueOf(compChips));
            store.addRecord(String.valueOf(playerChips));
        } else {
            store.addRecord(String.valueOf(compChips + betAmount));
            store.addRecord(String.valueOf(playerChips + betAmount));
        }
        store.addRecord(String.valueOf(playerIndex));
        store.close();
    }

    /**
     * Deletes the saved record when the canvas returns. Only the in-memory fields carry the game
     * on from there, and a game paused from the menu stays paused.
     */
    protected void showNotify() {
        store.open("mankatha");
        store.close();
        RecordStoreManager.deleteStore("mankatha");
        suspended = wasSuspended;
    }

    /**
     * Called by the system for each key press. In play it also runs the animations and the
     * player's draw itself, sleeping between frames, so a press returns only when its animation
     * ends. Drawing goes to the off-screen buffer from getGraphics and is shown by the partial
     * flushGraphics calls.
     */
    public void keyPressed(int key) {
        int translated = getGameAction(key);
       Graphics g = getGraphics();
       try {
        // Pound opens the menu from any state and pauses a game in play, so Continue resumes it.
        // The switch below then handles the same key as a menu key.
        if (key == KEY_POUND) {
            if (state ==PLAY_GAME) {
                suspended = true;
            }
            state = MENU;
            repaint();
        }
        switch (state) {
            case SOUND:
                if (translated == FIRE || key==KEY_NUM5) {
                    // FIRE switches sound off only when no volume step has happened since the
                    // screen was last left. After a step it just returns to the menu, or turns
                    // sound on if it was off.
                    if (soundOn==true && volumeChanged==0) {
                        menuItems[2]="Sound Off";
                        soundOn = false;
                    } else if (soundOn ==false) {
                         menuItems[2]="Sound On";
                        soundOn = true;
                    }
                    volumeChanged=0;
                    state=MENU;
                    repaint();
                }
                // LEFT or raw key 4 lowers the level to no less than 0, and RIGHT or raw key 32
                // raises it to no more than 5. Each sets every volume control that exists, and
                // nothing changes while sound is off.
                if (translated ==LEFT || key==4) {
                    if (soundOn==true) {
                        if (volumeLevel > 0) {
                            volumeLevel--;
                        }
                        if (gunVolume != null) {
                            gunVolume.setLevel(volumeLevel * 20);
                        }
                        if (winVolume != null) {
                            winVolume.setLevel(volumeLevel * 20);
                        }
                        if (loseVolume != null) {
                            loseVolume.setLevel(volumeLevel * 20);
                        }
                        volumeChanged = 1;
                    }

                    state = SOUND;
                    repaint();
                } else if (translated ==RIGHT ||key == 32) {
                    if (soundOn ==true) {
                        if (volumeLevel < 5) {
                            volumeLevel++;
                        }
                        if (gunVolume != null) {
                            gunVolume.setLevel(volumeLevel * 20);
                        }
                        if (winVolume != null) {
                            winVolume.setLevel(volumeLevel * 20);
                        }
                        if (loseVolume != null) {
                            loseVolume.setLevel(volumeLevel * 20);
                        }
                        volumeChanged = 1;
                    }
                    state = SOUND;
                    repaint();
                }
                break;
            case HELP:
                if (translated == FIRE || key==KEY_NUM5) {
                    state=MENU;
                    repaint();
                }
                break;
            case ABOUT:
                if (translated == FIRE || key==KEY_NUM5) {
                    state=MENU;
                    repaint();
                }
                break;
            case MENU:
                // Without a saved or paused game the cursor cycles 2 to 6, otherwise 1 to 6. The >
                // 5 test catches 6, so DOWN from 6 wraps to 2 or to 1.
                if (translated == DOWN) {
                    if (savedData.size() <= 0 && suspended == false) {
                        if (menuIndex > 5) {
                            menuIndex = 2;
                        } else {
                            menuIndex++;
                        }
                    } else {
                        if (menuIndex > 5) {
                            menuIndex = 1;
                        } else {
                            menuIndex++;
                        }
                    }
                }
                // UP from the lowest position wraps to 6, the Exit entry.
                if (translated == UP) {
                    menuIndex--;
                    if (savedData.size() <= 0 && suspended == false) {
                        if (menuIndex < 2) {
                            menuIndex = 6;
                        }
                    } else {
                        if (menuIndex <= 0) {
                            menuIndex = 6;
                        }
                    }
                }
                if (translated == FIRE || key==KEY_NUM5) {
                    // The cursor becomes the state. paint does the work for 1, 2 and 6 on its next
                    // call, and 3, 4 and 5 are SOUND, HELP and ABOUT.
                    state = menuIndex;
                    return;
                }
                break;
            case PLAY_GAME:
                // The stake can change only after the betting FIRE and before the first card. The
                // coin for the next stake starts just off the left edge and moves 10 px every 30
                // ms for up to 20 steps. Once it touches the current coin, the current coin slides
                // 20 steps of 10 px while the incoming coin moves 6 steps of 5 px.
                if (translated == RIGHT && playerDrawn ==false && bettingPhase !=true) {
                    betSlideSprite.setPosition(-betSelectSprite.getWidth(),(getHeight() - betSelectSprite.getHeight()) / 2);
                    betSlideSprite.setVisible(true);
                    // Frames wrap over 0 to 2, so from frame 2 the incoming coin shows frame 0.
                    int frameIndex = betSelectSprite.getFrame() + 1;
                    if (frameIndex > 2) {
                        frameIndex = 0;
                    }
                    betSlideSprite.setFrame(frameIndex);
                    for (int slide = 0; slide < 20; slide++) {

                        if (betSelectSprite.collidesWith(betSlideSprite, false)) {
                            for (int step = 0; step < 20; step++) {
                                if(step<6) {
                                    betSlideSprite.move(5, 0);
                                    betSlideSprite.paint(g);
                                    flushGraphics(betSlideSprite.getX(),betSlideSprite.getY(),betSlideSprite.getWidth(),betSlideSprite.getHeight());
                                }
                                betSelectSprite.move(10, 0);
                                betSelectSprite.paint(g);
                                flushGraphics(betSelectSprite.getX(),betSelectSprite.getY(),betSelectSprite.getWidth(),betSelectSprite.getHeight());
                                Thread.sleep(30);
                            }
                            betSlideSprite.setVisible(false);
                            // The frame changes only here; the sliding coin was just a picture of
                            // the next stake.
                            betSelectSprite.nextFrame();
                            betSelectSprite.setPosition((getWidth() - betSelectSprite.getWidth()) / 2,
                                    (getHeight() - betSelectSprite.getHeight()) / 2);
                            betSelectSprite.paint(g);
                            break;
                        } else {
                            betSlideSprite.move(10, 0);
                            betSlideSprite.paint(g);
                            flushGraphics(betSlideSprite.getX(), betSlideSprite.getY(), betSlideSprite.getWidth(), betSlideSprite.getHeight());
                            Thread.sleep(30);
                        }
                    }

                } else if (translated == LEFT && playerDrawn ==false && bettingPhase !=true) {
                    betSlideSprite.setPosition(getWidth(),(getHeight() - betSelectSprite.getHeight()) / 2);
                    betSlideSprite.setVisible(true);
                    int frameIndex = betSelectSprite.getFrame() - 1;
                    if (frameIndex < 0) {
                        frameIndex = 2;
                    }
                    betSlideSprite.setFrame(frameIndex);
                    for (int slide = 0; slide <= 20; slide++) {

                        if (betSelectSprite.collidesWith(betSlideSprite, false)) {
                            for (int step = 0; step < 20; step++) {
                                if(step<6) {
                                betSlideSprite.move(-5, 0);
                                betSlideSprite.paint(g);
                                flushGraphics(betSlideSprite.getX(),betSlideSprite.getY(),betSlideSprite.getWidth(),betSlideSprite.getHeight());
                                }
                                betSelectSprite.move(-10, 0);
                                betSelectSprite.paint(g);
                                flushGraphics(betSelectSprite.getX(),betSelectSprite.getY(),betSelectSprite.getWidth(),betSelectSprite.getHeight());
                                Thread.sleep(30);
                            }
                            betSlideSprite.setVisible(false);
                            betSelectSprite.prevFrame();
                            betSelectSprite.setPosition((getWidth() - betSelectSprite.getWidth()) / 2,
                                    (getHeight() - betSelectSprite.getHeight()) / 2);
                            betSelectSprite.paint(g);
                            
                            break;
                        } else {
                            betSlideSprite.move(-10, 0);
                            betSlideSprite.paint(g);
                            flushGraphics(betSlideSprite.getX(),betSlideSprite.getY(),betSlideSprite.getWidth(),betSlideSprite.getHeight());
                            Thread.sleep(30);
                        }
                    }
                }
                // FIRE serves three moves in order: leaving the betting phase, dealing the first
                // card with its stakes, and drawing the player's card.
                if (translated == FIRE || key ==KEY_NUM5) {
                    if (bettingPhase==true) {
                        bettingPhase = false;
                        if (state==PLAY_GAME && playerDrawn ==false) {
                            betSelectSprite.setVisible(true);
                            betSlideSprite.setVisible(true);
                        }
                    } else {
                        // The first card's frame becomes expectedFrame, and the card is removed so
                        // it cannot be drawn again.
                        if ((playerDrawn ==false && bettingPhase ==false)) {
                            betSelectSprite.setVisible(true);
                            // The generator is reseeded from the clock before each draw. The
                            // absolute value of the remainder lies in 0 to size - 1, so 40 cards
                            // give an index from 0 to 39.
                            random.setSeed(System.currentTimeMillis());
                            randomIndex = Math.abs(random.nextInt()%cardDeck.size());
                            firstCardSprite = (Sprite) cardDeck.elementAt(randomIndex);
                            expectedFrame = firstCardSprite.getFrame();
                            firstCardSprite.setPosition((getWidth() - firstCardSprite.getWidth()) / 2, 0);
                            cardDeck.removeElementAt(randomIndex);
                            firstCardSprite.paint(g);
                            // Only one of these blocks takes chips, because a downgrade only
                            // lowers the frame to a block that has already been checked. Frame 0
                            // takes betAmount as startRound left it, 10.
                            if (betSelectSprite.getFrame() == 0) {
                                playerChips -= betAmount;
                                compChips -= betAmount;
                            }
                            if (betSelectSprite.getFrame() == 1) {
                                if (playerChips >= 20 && compChips >= 20) {
                                    betAmount = 20;
                                } else {
                                    betAmount = 10;
                                    betSelectSprite.setFrame(0);
                                }
                                playerChips -= betAmount;
                                compChips -= betAmount;
                            }
                            // The stake steps down until both sides can cover it. With frame 2, 40
                            // player chips and 200 opponent chips, the 50 test fails and the 20
                            // test passes, so betAmount becomes 20, the coin shows frame 1 and the
                            // stacks become 20 and 180.
                            if (betSelectSprite.getFrame() == 2) {
                                if (playerChips >= 50 && compChips >= 50) {
                                    betAmount = 50;
                                } else {
                                    if (playerChips >= 20 && compChips >= 20) {
                                        betAmount = 20;
                                        betSelectSprite.setFrame(1);
                                    } else {
                                        betAmount = 10;
                                        betSelectSprite.setFrame(0);
                                    }
                                }
                                playerChips -= betAmount;
                                compChips -= betAmount;
                            }
                        flushGraphics(firstCardSprite.getX(),firstCardSprite.getY(),firstCardSprite.getWidth(),firstCardSprite.getHeight());
                            Thread.sleep(500);
                            // Setting playerDrawn ends the bet overlay, which run() draws only
                            // while it is false, and dealPending false gives the next draw to the
                            // player's FIRE.
                            playerDrawn = true;
                            dealPending = false;
                        } else if (playerDrawn ==true && dealPending ==false) {
                            random.setSeed(System.currentTimeMillis());
                            randomIndex =Math.abs( random.nextInt()%cardDeck.size());
                            bulletSprite.setVisible(true);
                            bulletSprite.setPosition(getWidth() - 30,
                                    getHeight() - gunImage.getHeight() - 10);
                           // shot fired
                            if(gunPlayer!=null && soundOn==true) {
                                try {
                                gunPlayer.stop();
                                gunPlayer.start();
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // 25 steps of 5 px move the bullet 125 px left from the gun.
                            for (int i = 0; i < 25; i++) {
                                bulletSprite.move(-5, 0);
                                bulletSprite.paint(g);
                               flushGraphics(bulletSprite.getX(),bulletSprite.getY(),bulletSprite.getWidth(),bulletSprite.getHeight());
                                Thread.sleep(10);
                            }
                             bulletSprite.setPosition(getWidth() - 30,
                                    getHeight() - gunImage.getHeight() - 10);
                            bulletSprite.setVisible(false);

                            // Ten 10 px steps lift the card back 100 px, then steps of i for i =
                            // 10 to 14 shift it 60 px right. It is put back on the deck
                            // afterwards.
                            for (int i = 0; i < 15; i++) {
                                if(i<10) {
                                    backCardSprite.move(0, -10);
                                } else {
                                    backCardSprite.move(i, 0);
                                }
                                backCardSprite.paint(g);
                                backCardSprite.nextFrame();
                                flushGraphics(backCardSprite.getX(),backCardSprite.getY(),backCardSprite.getWidth(),backCardSprite.getHeight());
                                Thread.sleep(20);

                            }
                            backCardSprite.setPosition((getWidth() - backCardSprite.getWidth()) / 2,
                                    getHeight() - backCardSprite.getHeight());
                            drawnCardSprite = (Sprite) cardDeck.elementAt(randomIndex);
                            cardDeck.removeElementAt(randomIndex);
                            // The player's cards sit 10 px from the right edge at y 90, and the
                            // opponent's at x 10.
                            drawnCardSprite.setPosition((getWidth() - drawnCardSprite.getWidth() - 10), 90);
                            drawnCardSprite.paint(g);
                            flushGraphics(drawnCardSprite.getX(),drawnCardSprite.getY(),drawnCardSprite.getWidth(),drawnCardSprite.getHeight());
                            for (int i = 0; i < 15; i++) {
                                if(i<10) {
                                    backCardSprite.move(0, -10);
                                } else {
                                    backCardSprite.move(-i, 0);
                                }
                                backCardSprite.paint(g);
                                backCardSprite.nextFrame();
                                flushGraphics(backCardSprite.getX(),backCardSprite.getY(),backCardSprite.getWidth(),backCardSprite.getHeight());
                                Thread.sleep(20);

                            }
                            backCardSprite.setPosition((getWidth() - backCardSprite.getWidth()) / 2,
                                    getHeight() - backCardSprite.getHeight());
                            Thread.sleep(100);
                            if (expectedFrame == drawnCardSprite.getFrame()) {
                                // suspended stops run() from drawing over the result, and from
                                // taking the opponent's turn, while this thread sleeps.
                                suspended = true;
                                // Both sides paid betAmount at the first card, so adding twice
                                // that returns the player's stake plus the opponent's. With a 20
                                // stake, 180 becomes 220, and the two stacks still total 400.
                                playerChips += betAmount << 1;
                                if(soundOn==true && winPlayer!=null) {
                                    winPlayer.start();
                                }
                                // The win screen follows the opponent's stack reaching exactly 0.
                                // Chips are only ever lowered in steps of the bet, so any other
                                // low value does not end the game.
                                if (compChips ==0) {
                                    g.drawImage(gameOverImage, (getWidth() - gameOverImage.getWidth()) / 2,
                                            (getHeight() - gameOverImage.getHeight()) / 2-20, 0);

                                    g.drawImage(youWonImage, (getWidth() - youWonImage.getWidth()) / 2,
                                            (getHeight() - youWonImage.getHeight()) / 2, 0);
                                    flushGraphics();
                                    Thread.sleep(2000);
                                    clearSprites();
                                    if(soundOn==true && winPlayer!=null) {
                                         winPlayer.stop();
                                    }
                                    state =MENU;
                                    compChips =200;
                                    playerChips =200;
                                    playerDrawn = false;
                                    repaint();
                                    suspended = false;
                                    return;
                                } else {
                                    g.drawImage(youWonImage, (getWidth() - youWonImage.getWidth()) / 2, (getHeight() - youWonImage.getHeight()) / 2, 0);

                                    flushGraphics();
                                    Thread.sleep(2000);
                                    clearSprites();
                                    if(soundOn==true && winPlayer !=null) {
                                         winPlayer.stop();
                                    }
                                    repaint();
                                    startRound();
                                }
                            }
                            // Gives the next draw to run(). After a reset playerDrawn is false, so
                            // run() still waits for a new first card.
                            dealPending = true;
                        }
                    }
                }
                break;
                // LEFT and RIGHT step through the avatar frames. FIRE stores the frame as
                // playerIndex and starts play.
                case SELECT_PLAYER:
                    if (translated ==RIGHT) {
                        playerSelectSprite.nextFrame();
                    }
                    if(translated==LEFT) {
                        playerSelectSprite.prevFrame();
                    }
                if (translated == FIRE || key ==KEY_NUM5) {
                        playerIndex=playerSelectSprite.getFrame();
                        state = PLAY_GAME;
                        return;
                }
                break;
        }
       } catch(Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * The game action is worked out and then discarded, so holding a key repeats nothing.
     */
    public void keyRepeated(int keyCode) {
        getGameAction(keyCode);
    }

    /**
     * Loops until running is cleared, pausing 20 ms per pass. While suspended only the pause runs,
     * which holds the table still for result screens and the pound-key pause.
     */
    public void run() {
        Graphics g = getGraphics();
        while (running) {
            try {
                if (!suspended) {
                    // State 7 goes to STATE_LOGO, which starts the splash sequence again.
                    if (state == 7) {
                        state = STATE_LOGO;
                        Thread.sleep(2000);
                        repaint();
                    }
                    // These tests run in sequence within one pass, so STATE_LOGO reaches MENU
                    // after 6 seconds in a single pass, with a repaint in between so the second
                    // logo is shown.
                    if (state == STATE_LOGO) {
                        Thread.sleep(3000);
                        state = STATE_LOGOS;
                        repaint();
                    }
                    if (state == STATE_LOGOS) {
                        Thread.sleep(3000);
                        state = MENU;
                        repaint();
                    }
                    if (state == SELECT_PLAYER) {
                        repaint();
                    }
                    // Redraws the whole table into the off-screen buffer on every pass:
                    // background, avatars and chip counts, the deck, any dealt cards and the card
                    // back, then the start prompt, the gun or the bet overlay depending on the
                    // phase.
                    if (state == PLAY_GAME) {
                        try {
                            g.drawImage(menuImage, 0, 0, 0);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            g.setColor(0xffffff);
                            // The selection sprite is reused as the table avatar, moved here from
                            // its centred spot on the selection screen.
                            playerSelectSprite.setPosition(getWidth()-playerSelectSprite.getWidth(), getHeight() - 90);
                            playerSelectSprite.setFrame(playerIndex);
                            playerSelectSprite.paint(g);
                            g.drawImage(compImage, 0, getHeight() - 90, 0);
                            g.drawString("" + compChips, 0, getHeight() - 50, 0);
                            g.drawString("" + playerChips, getWidth() - 40, getHeight() - 50, 0);
                            deckSprite.paint(g);
                            if (firstCardSprite != null) {
                                firstCardSprite.paint(g);
                            }
                            if (drawnCardSprite != null) {
                                drawnCardSprite.paint(g);
                            }
                            if (pickedCardSprite != null) {
                                pickedCardSprite.paint(g);
                            }
                            if (backCardSprite != null) {
                                backCardSprite.paint(g);
                            }
                            // The start prompt shows until the betting FIRE; the gun and bullet
                            // show once the first card is out.
                            if ((playerDrawn ==false && bettingPhase ==true)) {
                                g.drawImage(startImage, (getWidth() - startImage.getWidth()) / 2, (getHeight() - startImage.getHeight()), 0);
                            } else {
                                if (playerDrawn ==true && bettingPhase == false) {
                                    g.drawImage(gunImage, getWidth() - 30, getHeight() - gunImage.getHeight() - 10, 0);
                                    bulletSprite.paint(g);
                                }
                            }
                            // The stake prompt and arrows show while the coin is visible and no
                            // card has been dealt.
                            if (betSelectSprite.isVisible() == true && playerDrawn ==false) {
                                g.drawImage(placeBetImage, (getWidth() - placeBetImage.getWidth()) / 2,
                                        (getHeight() - placeBetImage.getHeight()) / 2-30, 0);
                                g.drawImage(arrowLeftImage, ((getWidth() - betSelectSprite.getWidth()) / 2)-25,
                                        ((getHeight() - betSelectSprite.getHeight()) / 2) + 20, 0);
                                g.drawImage(arrowRightImage, ((getWidth() - betSelectSprite.getWidth()) / 2)+55,
                                        ((getHeight() - betSelectSprite.getHeight()) / 2) + 20, 0);
                                
                                g.drawImage(startImage, (getWidth() - startImage.getWidth()) / 2,
                                        (getHeight() - startImage.getHeight()), 0);
                            }
                            betSelectSprite.paint(g);
                            betSlideSprite.paint(g);
                            // The alternate draw. A matching frame here means the opponent collects
                            // twice the bet, with the lose sound and image. After a match, the
                            // round resets unless the player's stack is at 0, which ends the
                            // game and returns to the menu.
                            if (playerDrawn == true && dealPending == true) {
                                // Same draw as the player's, without the animation; this card
                                // lands at x 10.
                                random.setSeed(System.currentTimeMillis());
                                randomIndex = Math.abs(random.nextInt()%cardDeck.size());
                                pickedCardSprite = (Sprite) cardDeck.elementAt(randomIndex);
                                cardDeck.removeElementAt(randomIndex);
                                pickedCardSprite.setPosition(10, 90);
                                pickedCardSprite.paint(g);
                                flushGraphics(pickedCardSprite.getX(),pickedCardSprite.getY(),pickedCardSprite.getWidth(),pickedCardSprite.getHeight());
                                // The pause keeps the card on screen before the result image
                                // covers it.
                                Thread.sleep(200);
                                if (expectedFrame == pickedCardSprite.getFrame()) {
                                    suspended = true;
                                    // The opponent collects both stakes, just as the player does
                                    // in keyPressed.
                                    compChips += betAmount << 1;
                                    if(soundOn==true && losePlayer!=null) {
                                         losePlayer.start();
                                    }
                                    if (playerChips ==0) {
                                        g.drawImage(gameOverImage, (getWidth() - gameOverImage.getWidth()) / 2,
                                                (getHeight() - gameOverImage.getHeight()) / 2-20, 0);

                                        g.drawImage(youLostImage, (getWidth() - youLostImage.getWidth()) / 2, (getHeight() - youLostImage.getHeight()) / 2, 0);
                                        flushGraphics();
                                        Thread.sleep(2000);
                                        if (soundOn==true && losePlayer!=null) {
                                            losePlayer.stop();
                                        }
                                        clearSprites();
                                        state = MENU;
                                        repaint();
                                        suspended = false;
                                        compChips = 200;
                                        playerChips = 200;
                                        playerDrawn = false;
                                    } else {
                                        g.drawImage(youLostImage, (getWidth() - youLostImage.getWidth()) / 2, (getHeight() - youLostImage.getHeight()) / 2, 0);
                                        flushGraphics();
                                        Thread.sleep(2000);
                                        if(soundOn==true &&losePlayer!=null) {
                                            losePlayer.stop();
                                        }
                                        clearSprites();
                                        repaint();
                                        startRound();
                                    }
                                }
                                // Gives the turn back to the player's FIRE. After a reset
                                // playerDrawn is false, so the next FIRE is again the betting
                                // FIRE.
                                dealPending = false;
                            }
                        }catch (Exception ex) {
                             
                        }
                        // One full flush per pass puts the redrawn table on screen.
                        flushGraphics();
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

}
