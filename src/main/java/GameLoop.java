/*
 * Runs a 128 by 128 pixel handset game on its own thread. Each 80 ms tick takes at most one key
 * event from KeyEventQueue, routes it by state to a key handler, advances that state's logic and
 * then asks MainCanvas for a repaint, whose paint call draws the same state. In play, the map
 * comes from a 16384-entry pixel buffer built from 21 tiles of 16 by 16 pixels, shifted as the
 * camera moves, with NPCs, enemies, the player and the HUD drawn on top. Entering an area or
 * resuming a save is spread over the ticks of mode 3, one step per frame value, so the map,
 * camera, tiles, enemy table and images are ready before play resumes. Player stats, items,
 * chapter, quest flags, area, camera and the seen flags are written in a fixed order to record 1
 * of the record store "s3" and read back in that same order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game as a fixed-rate thread. Everything is driven by state: 1 splash, 2 title menu, 3
 * and 4 scrolling text, 5 the game, 6 help pages, 7 about. Inside state 5, mode picks play (1), a
 * menu or popup screen chosen by subMode (2), or staged loading (3). Most fields are static and
 * shared with the other classes.
 */
public final class GameLoop extends Thread {
    /**
     * Kept so the Exit entry of the title menu can call destroyApp on the application.
     */
    private GameApp app;
    /**
     * Condition of the run loop; halt clears it, and the thread ends after its current sleep.
     */
    private boolean running;

    /**
     * While false, run keeps sleeping at the tick rate but skips update, so the game freezes
     * without the thread ending. The constructor sets it to true.
     */
    public static boolean ready;
    /**
     * State 0 means idle: run neither updates nor measures time, and paint draws nothing. halt
     * sets it to 0.
     */
    public static byte state;

    /**
     * Per-state tick counter that is reused for many purposes: the splash timer, the title
     * slide-in, the number of the current loading step in mode 3, and the blink phase of prompts
     * and icons. setState(2) sets it to -1 so the first title tick brings it to 0.
     */
    public static int frame = 0;
    public static Random random;

    /**
     * The small system font used for all text. charWidth and fontHeight are measured from it once,
     * in the constructor.
     */
    public Font font;

    /**
     * Width of one CJK character in this font. Most box widths are computed as a multiple of it,
     * so the boxes fit their Chinese labels.
     */
    public byte charWidth;
    public byte fontHeight;
    /**
     * Selected row, shared by the title menu, the pause menu and the status menu. Each place that
     * opens one of these menus resets it to 0.
     */
    public int menuIndex;
    /**
     * Index into GameData.helpTexts. handleHelpKey clamps it to the valid pages instead of
     * wrapping around.
     */
    public byte helpPage;
    /**
     * Text for the intro scroll of state 3, cut into lines of 9 characters by drawScrollText and
     * tickScroll.
     */
    public static String scrollText;
    /**
     * Top y of the first scrolled line. It starts at 100 and drops by 2 each tick. Being a byte,
     * it can only hold values from -128 to 127.
     */
    public static byte textY;
    /**
     * Tile values indexed as [row][column]. The stored values are 1-based, because drawTile and
     * scrollMap subtract 1 to pick the entry in tileImages.
     */
    public static byte[][] mapData;
    /**
     * Map size in tiles, read from the first two bytes of the map file. Multiplied by 16, these
     * give the pixel limits used for camera clamping.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * 1 is play, 2 is a menu or popup chosen by subMode, and 3 is the staged loading sequence.
     * drawScreen, updateGame and handleGameKey all switch on it.
     */
    public static byte mode;
    /**
     * Chooses the screen while mode is 2. 1 is the pause menu, 2 the status menu, 3 dialog, 4 the
     * shop, 5 the area banner, 6 a queued message, 7 the defeat notice, 8 the item list, 9 the
     * equipment slots, 10 the list of items to equip, 11 the stats page and 12 the quest page.
     */
    public static byte subMode;
    /**
     * Tells loading step 2 how to place the player. 1 uses prevAreaId to pick the entrance, 2
     * keeps the position the player already has, and 3 respawns in town with reduced HP and MP.
     */
    public static byte phase;
    /**
     * Shop page. 0 chooses between buying and selling, and 2 lists the two potions. Value 1 draws
     * nothing and ignores keys.
     */
    public static byte shopStage;
    /**
     * Either 0 or 1. Up and down simply toggle it. The row it selects is drawn in red.
     */
    public static byte shopSel;
    /**
     * Outcome of the last purchase: 0 none, 1 not enough gold, 2 one hpPotion bought, 3 one
     * mpPotion bought. Only value 1 produces a message on screen.
     */
    public static byte shopResult;
    /**
     * When true, the item list sells the selected item for gold instead of discarding it, and its
     * back key returns to the shop instead of the status menu.
     */
    public static boolean sellMode = false;
    /**
     * 0 means no message. A failed purchase sets it to 1, after which each tick in the shop counts
     * it up. Once it passes 12, it and shopResult are cleared, so the message stays for about a
     * second.
     */
    public static int errorTimer = 0;
    /**
     * Start, in fullText, of the page that advanceText will cut next.
     */
    public short textStart;
    /**
     * Read position in fullText. After each call to advanceText it points just past the text that
     * call consumed.
     */
    public short textPos;
    /**
     * Dialog page on screen, up to 2 * charsPerLine characters. drawScreen splits it into two
     * lines at charsPerLine.
     */
    public static String lineText;
    /**
     * Digit that follows an '&' in fullText. Speakers 0 and 1 also get a portrait in the dialog
     * box.
     */
    public byte speakerIndex;
    /**
     * Set once advanceText reaches the end of fullText. The next key press then closes the dialog
     * instead of paging.
     */
    public boolean textDone;
    /**
     * True while the current speaker still has text left to page through. It is false between
     * speakers, which makes advanceText read the next '&' header.
     */
    public boolean lineFull;
    /**
     * Number of characters that fit on one dialog line. With a 12 px character width it is 104 /
     * 13 = 8, so a dialog page holds 16 characters.
     */
    public byte charsPerLine;
    /**
     * Story progress, starting at 1. It selects the dialog block, the quest tip, the areas
     * unlocked, the boss that appears and whether NPC 2 is shown.
     */
    public static byte chapter;
    /**
     * Set to true when the player closes a chapter's dialog. It decides whether bosses are placed
     * and which line the quest giver says.
     */
    public static boolean questDone;
    /**
     * Dialog script in which '&' followed by a digit starts a new speaker. It is loaded per
     * chapter by loadDialog, or set directly for the quest giver's reminder.
     */
    public static String fullText;
    public static String questText;
    public static byte questCount;
    /**
     * One flag per area, 0 to 7. Loading step 9 rebuilds it from chapter, and closing a dialog
     * sets the flag of the area that chapter opens.
     */
    public static boolean[] unlocked = new boolean[8];
    /**
     * Current area. Area 0 is the town, which has NPCs and a shop but no enemies.
     */
    public static byte areaId;
    /**
     * Area the player just left, or -1 when there is none. With phase 1 it selects which entrance
     * of the new area the player appears at.
     */
    public static byte prevAreaId;
    /**
     * The background for the current view: 128 * 128 = 16384 pixels in DirectGraphics 4444 format,
     * 128 per row. renderTiles fills it, and scrollMap refreshes it from the screen after every
     * shift.
     */
    public static short[] screenPixels;
    /**
     * 21 tiles of 16 * 16 = 256 pixels each, cut from the tile sheet image and stored as rows of
     * 16 pixels.
     */
    public static short[][] tileImages;
    /**
     * Fetched lazily from the Graphics passed to the first paint in play. releaseResources clears
     * it, so it is fetched again afterwards.
     */
    public static DirectGraphics screen;
    /**
     * Camera position: the world pixel at the top-left of the 128 by 128 view, clamped so the view
     * stays inside the map.
     */
    public static short camX;
    public static short camY;
    /**
     * Camera position of the previous tick. drawScreen compares it with camX and camY to choose
     * how scrollMap shifts the buffer.
     */
    public static short lastCamX;
    public static short lastCamY;
    public static Player player;
    /**
     * Three NPCs, each stored as world x and y. An x of -1 hides that NPC. drawNpcs expects them
     * sorted by ascending y.
     */
    public static short[][] npcs;
    /**
     * One row per spawn point: tile x, tile y and two more values. spawnEnemies multiplies all
     * four by 16 before passing them to Monster.
     */
    public static byte[][] enemySpawns;
    /**
     * Eight enemy slots. A slot may be null, or hold a Monster that is inactive and waiting for
     * spawnEnemies to reuse it.
     */
    public static Monster[] enemies;
    /**
     * Separate from the enemy slots. The player's targetIndex refers to it with the value 8.
     */
    public static Monster boss;
    /**
     * One flag per entry of enemySpawns. A spawn point is used at most once until loading step 6
     * allocates a fresh array.
     */
    public static boolean[] spawned;
    /**
     * Fifty flags that are written to the save and read back from it.
     */
    public static boolean[] seen = new boolean[50];
    /**
     * Queued messages, each ended by '@'. Whenever it is not empty, play switches to subMode 6 to
     * show it, five characters at a time.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Start, in textBuffer, of the chunk currently shown.
     */
    public static byte textIndex = 0;
    /**
     * Length of the chunk drawn last. Painting sets it, and updateGame adds it to textIndex, so
     * the popup only advances in step with what has been drawn.
     */
    public byte charCount;
    public static byte textTick;
    /**
     * Selected index in Player.items, or -1 when the list has no matching item.
     */
    public byte itemSel = 0;
    /**
     * True when help or about was opened from the pause menu. The back key then resumes play
     * instead of returning to the title, and the page shows its icon from a different image slot.
     */
    public boolean fromMenu;
    /**
     * Makes setState(5) and the loading sequence read the save instead of building a new game. It
     * is cleared when that sequence finishes.
     */
    public static boolean continueGame = false;
    /**
     * While true, the pause menu shows the save confirmation instead of its entries. updateGame
     * writes the save on the second tick and clears this flag after 12 ticks.
     */
    public boolean saving = false;
    public int savingTicks;
    /**
     * Result shown over the equip list: 0 none, 1 equipped, 2 level too low. After 12 ticks
     * updateGame clears it back to 0.
     */
    public byte equipResult = 0;
    public int equipTimer;
    /**
     * Category being browsed, from 0 to 4. It equals item / 10 for the items listed in subMode 10.
     */
    public byte itemType;

    public GameLoop(GameApp gameApp, byte state) {
        app = gameApp;
        running = true;
        ready = true;
        this.state = state;

        // Face 0, style 0 and size 8 are MIDP's FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        font = Font.getFont(0, 0, 8);
        charWidth = (byte) font.stringWidth("中");
        fontHeight = (byte) font.getHeight();
        // A dialog line is 104 px wide, and each character takes its width plus a 1 px gap.
        charsPerLine = (byte) (104 / (charWidth + 1));
        random = new Random();
    }

    /**
     * Stops the loop after its current sleep. Setting state to 0 also makes any paint that comes
     * in before that draw nothing.
     */
    public final void halt() {
        running = false;
        state = 0;
    }

    /**
     * Keeps a fixed 80 ms period, about 12.5 ticks per second. The time update takes is subtracted
     * from the sleep, and when update takes 80 ms or longer the next tick starts at once.
     * Exceptions are caught inside the loop, so one failing tick does not end the thread.
     */
    public final void run() {
        while (running) {
            // Stays 0 in state 0, so an idle loop sleeps the full 80 ms.
            int elapsed = 0;
            if (state != 0) {
                long startMillis = System.currentTimeMillis();
                if (ready) {
                    try {
                        update();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A collection is requested after every update. This keeps the heap small on
                    // the handset, at the cost of some time within the 80 ms tick.
                    System.gc();
                }
                long endMillis = System.currentTimeMillis();
                elapsed = (int) (endMillis - startMillis);
            }
            if (elapsed < 80) {
                try {
                    Thread.sleep(80 - elapsed);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Draws whichever screen the current state owns. The font is set first, because several
     * drawing methods size their boxes from charWidth and fontHeight, which were measured with
     * this font.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (state) {
            case 1:
                drawSplash(graphics);
                return;
            case 2:
                drawTitleMenu(graphics);
                return;
            case 3:
            case 4:
                drawScrollText(graphics);
                return;
            case 5:
                drawScreen(graphics);
                return;
            case 6:
                drawHelpPage(graphics);
                return;
            case 7:
                drawAboutPage(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Input is handled before the state's logic, so a key press takes effect in the same tick. The
     * repaint request comes last, so the picture shows the result of both. States 6 and 7 have no
     * logic per tick and only change on key presses.
     */
    private void update() {
        dispatchEvents();
        switch (state) {
            case 1:
                tickSplash();
                break;
            case 2:
                tickTitleMenu();
                break;
            case 3:
            case 4:
                tickScroll();
                break;
            case 5:
                try {
                    updateGame();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
        }
        MainCanvas.requestRepaint();
    }

    /**
     * Consumes at most one event per tick. Type 1 is a press and type 2 a release. An event of
     * any other type is not popped here.
     */
    private void dispatchEvents() {
        if (KeyEventQueue.readIndex != KeyEventQueue.writeIndex) {
            if (KeyEventQueue.eventTypes[KeyEventQueue.readIndex] == 1) {
                handleKey(KeyEventQueue.keyCodes[KeyEventQueue.readIndex]);
            } else {
                if (KeyEventQueue.eventTypes[KeyEventQueue.readIndex] != 2) {
                    return;
                }
                handleKeyRelease(KeyEventQueue.keyCodes[KeyEventQueue.readIndex]);
            }
            KeyEventQueue.pop(true);
        }
    }

    /**
     * Dispatches a key press by state. In the splash state any key at all skips to the title.
     */
    private void handleKey(int key) {
        switch (state) {
            case 1:
                skipToTitle();
                return;
            case 2:
                handleMenuKey(key);
                return;
            case 3:
            case 4:
                handleScrollKey(key);
                return;
            case 5:
                handleGameKey(key);
                return;
            case 6:
                handleHelpKey(key);
                return;
            case 7:
                handleAboutKey(key);
                return;
        }
    }

    /**
     * Only the game reacts to key releases; it uses them to stop walking and to continue attacks.
     */
    private void handleKeyRelease(int key) {
        switch (state) {
            case 5:
                handleGameKeyRelease();
                break;
        }
    }

    /**
     * Writes the save as one record. Its field order and types must match loadGame exactly: shorts
     * for position, HP, MP and potions, ints for gold and exp, then one byte per item and per
     * equipment slot, then story state, camera and the seen flags. Any exception makes it return
     * false.
     */
    private boolean saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytes);
            dataOut.writeShort(Player.playerX);
            dataOut.writeShort(Player.playerY);
            dataOut.writeByte(Player.direction);
            dataOut.writeByte(Player.level);
            dataOut.writeShort(Player.currentHp);
            dataOut.writeShort(Player.currentMp);
            dataOut.writeInt(Player.gold);
            dataOut.writeShort(Player.hpPotions);
            dataOut.writeShort(Player.mpPotions);
            dataOut.writeInt(Player.exp);
            for (int index = 0; index < Player.items.length; index++) {
                dataOut.writeByte(Player.items[index]);
            }
            for (int index = 0; index < Player.equipSlots.length; index++) {
                dataOut.writeByte(Player.equipSlots[index]);
            }
            dataOut.writeByte(chapter);
            dataOut.writeBoolean(questDone);
            dataOut.writeByte(questCount);
            dataOut.writeByte(areaId);
            dataOut.writeShort(camX);
            dataOut.writeShort(camY);
            dataOut.writeShort(lastCamX);
            dataOut.writeShort(lastCamY);
            for (int index = 0; index < seen.length; index++) {
                dataOut.writeBoolean(seen[index]);
            }
            byte[] data = bytes.toByteArray();
            // The second argument, true, creates the store on the first save.
            RecordStore store = RecordStore.openRecordStore("s3", true);
            // An empty store gets its first record through addRecord, and MIDP numbers the first
            // record 1. Later saves overwrite record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            bytes.close();
            dataOut.close();
            store.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads the record written by saveGame, in the same order. A missing store or record returns
     * false before any field changes. A failure while reading returns false with the fields read
     * so far already replaced.
     */
    private boolean loadGame() {
        RecordStore store;
        byte[] record;
        try {
            store = RecordStore.openRecordStore("s3", false);
            record = store.getRecord(1);
        } catch (Exception ex) {
            return false;
        }

        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(bytes);
            Player.playerX = dataIn.readShort();
            Player.playerY = dataIn.readShort();
            Player.direction = dataIn.readByte();
            Player.level = dataIn.readByte();
            Player.currentHp = dataIn.readShort();
            Player.currentMp = dataIn.readShort();
            Player.gold = dataIn.readInt();
            Player.hpPotions = dataIn.readShort();
            Player.mpPotions = dataIn.readShort();
            Player.exp = dataIn.readInt();
            for (int index = 0; index < Player.items.length; index++) {
                Player.items[index] = dataIn.readByte();
            }
            for (int index = 0; index < Player.equipSlots.length; index++) {
                Player.equipSlots[index] = dataIn.readByte();
            }
            chapter = dataIn.readByte();
            questDone = dataIn.readBoolean();
            questCount = dataIn.readByte();
            areaId = dataIn.readByte();
            camX = dataIn.readShort();
            camY = dataIn.readShort();
            lastCamX = dataIn.readShort();
            lastCamY = dataIn.readShort();
            for (int index = 0; index < seen.length; index++) {
                seen[index] = dataIn.readBoolean();
            }
            dataIn.close();
            bytes.close();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Changes the state and runs that state's setup. Help and about from the game bypass this
     * method on the way back, since state 5 here starts or reloads a game.
     */
    private void setState(byte state) {
        this.state = state;
        switch (state) {
            case 2:
                // -1 so the first tick brings frame to 0 and the title image slides in again from
                // the top.
                frame = -1;
                menuIndex = 0;
                fromMenu = false;
                return;
            case 3:
                scrollText = "金朝入侵中原，武林正派人士纷纷以江河社稷为己任，投入抗金的战斗之中。整天游玩嬉戏的你，也深受恩师的嘱托，前往襄阳府协助守城宋军抗击金国入侵。";
                // The scroll starts near the bottom of the 128 px screen and moves up 2 px per
                // tick.
                textY = 100;
                return;
            case 5:
                // A new game is built here in full. A continued game is built instead on the first
                // loading tick, because that path must also read the save.
                if (!continueGame) {
                    frame = 0;
                    ImageDraw.loadGroup(1);
                    screenPixels = new short[16384];
                    // 21 tiles of 16 px side by side make a 336 by 16 sheet. Drawing it into a
                    // mutable image allows its pixels to be read through DirectGraphics.
                    Image spriteSheet = Image.createImage(336, 16);
                    spriteSheet.getGraphics().drawImage(ImageDraw.images[0], 0, 0, 20);
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(spriteSheet.getGraphics());
                    tileImages = new short[21][256];
                    for (int index = 0; index < 21; index++) {
                        // Copies tile index, the 16 by 16 block starting at x = index * 16, in
                        // 4444 format with a scan length of 16. Tile 3, for example, starts at x
                        // 48.
                        directGraphics.getPixels(tileImages[index], 0, 16, index * 16, 0, 16, 16, 4444);
                    }
                    // The sheet image is no longer needed once its pixels are copied, so its slot
                    // is cleared to free memory.
                    ImageDraw.images[0] = null;
                    // The following ticks run the staged loading sequence in updateGame, beginning
                    // at frame 1 with loadMap.
                    mode = 3;
                    enemies = new Monster[8];
                    chapter = 1;
                    questCount = 0;
                    questDone = false;
                    questText = GameData.tipMessages[chapter - 1];
                    unlocked[0] = true;
                    unlocked[1] = true;
                    // Phase 2 makes loading step 2 return without moving the player, so a new game
                    // starts at the position the new Player was created with.
                    phase = 2;
                    fullText = loadDialog();
                    areaId = 0;
                    prevAreaId = -1;
                    player = new Player();
                    // NPC 0 at (234, 44) is the shop keeper that handleGameKey checks for. The
                    // table is listed in ascending y, as drawNpcs needs.
                    npcs = new short[3][2];
                    npcs[0][0] = 234;
                    npcs[0][1] = 44;
                    npcs[1][0] = 48;
                    npcs[1][1] = 170;
                    // chapter was set to 1 just above, so a new game always starts with NPC 2
                    // hidden (-1). Only a loaded save from chapter 8 on shows it.
                    if (chapter < 8) {
                        npcs[2][0] = -1;
                        npcs[2][1] = -1;
                    } else {
                        npcs[2][0] = 75;
                        npcs[2][1] = 170;
                    }
                    return;
                }
                // continueGame stays true, so loading takes the path that rebuilds the data and
                // reads the save.
                mode = 3;
                frame = 0;
                return;
            case 6:
                helpPage = 0;
                return;
            default:
                return;
        }
    }

    /**
     * At 80 ms per tick, 37 ticks give the splash about three seconds.
     */
    private void tickSplash() {
        frame++;
        if (frame >= 37) {
            setState((byte) 2);
        }
    }

    private void drawSplash(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        // Anchor 3 is HCENTER | VCENTER, so image 0 is centered on (64, 64).
        if (frame < 37) {
            ImageDraw.drawImage(0, graphics, 64, 64, 3);
        }
        // The prompt blinks: it is shown for 5 ticks and hidden for 5.
        if (frame % 10 < 5) {
            graphics.setColor(0);
            graphics.drawString("按任意键进入", 64, 108, 17);
        }
    }

    private void skipToTitle() {
        setState((byte) 2);
    }

    private void tickTitleMenu() {
        frame++;
    }

    /**
     * For frames 0 to 8 image 2 slides down 5 px per tick, from y -45 to y -5, and from frame 9 it
     * rests at y 5. After frame 15 the menu box appears, showing only the label selected by
     * menuIndex, with two arrow images that blink on the same 5-tick rhythm as the splash prompt.
     */
    private void drawTitleMenu(Graphics graphics) {
        graphics.setColor(245, 230, 170);
        graphics.fillRect(0, 0, 128, 128);
        ImageDraw.drawImage(1, graphics, 64, 64, 3);
        graphics.setColor(0);
        graphics.drawRect(1, 1, 126, 126);
        graphics.drawRect(3, 3, 122, 122);
        if (frame < 9) {
            graphics.drawImage(ImageDraw.images[2], 2, -45 + 5 * frame, 20);
        } else {
            graphics.drawImage(ImageDraw.images[2], 2, 5, 20);
        }
        if (frame > 15) {
            ImageDraw.drawImageRegion(ImageDraw.images[3], graphics, 29, 88, 0, 0, 70, 20, 20, 0);
            graphics.setColor(245, 230, 170);
            graphics.drawString(GameData.menuLabels[menuIndex], 39, 92, 20);
            if (frame % 10 < 5) {
                ImageDraw.drawImageRegion(ImageDraw.images[3], graphics, 59, 79, 70, 0, 10, 7, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[3], graphics, 59, 112, 70, 7, 10, 7, 20, 0);
            }
        }
    }

    /**
     * Keys are ignored until frame 18, two ticks after the menu first shows, so that a key press
     * from the splash cannot also choose an entry. 53, 56 and 50 are the character codes of the
     * keypad keys 5, 8 and 2. Each of them shares its action with a negative device key code.
     */
    private void handleMenuKey(int key) {
        if (frame > 17) {
            switch (key) {
                case -6:
                case -5:
                case 53:
                    if (menuIndex == 0) {
                        setState((byte) 3);
                        return;
                    } else if (menuIndex == 1) {
                        // Stays 1 only if the "s3" store opens without being created. With no
                        // save, Continue falls back to the intro of a new game.
                        int record = 1;
                        RecordStore store = null;
                        try {
                            store = RecordStore.openRecordStore("s3", false);
                            store.closeRecordStore();
                        } catch (Exception ex) {
                            record = 0;
                        }
                        if (record != 0) {
                            continueGame = true;
                            setState((byte) 5);
                            return;
                        } else {
                            setState((byte) 3);
                            return;
                        }
                    } else if (menuIndex == 2) {
                        setState((byte) 6);
                        return;
                    } else if (menuIndex == 3) {
                        setState((byte) 7);
                        return;
                    } else if (menuIndex == 4) {
                        // Exit: destroyApp is given false, so the application may not refuse.
                        app.destroyApp(false);
                    }
                    return;
                case -2:
                case 56:
                    // Moving down past the last entry wraps to the first entry, and moving up
                    // wraps the other way.
                    menuIndex++;
                    if (menuIndex >= GameData.menuLabels.length) {
                        menuIndex = 0;
                        return;
                    }
                    return;
                case -1:
                case 50:
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = GameData.menuLabels.length - 1;
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Tests whether two axis-aligned boxes overlap. Edges are inclusive, so boxes that only touch
     * count as overlapping: a box at x 0 and width 10 against one at x 10 gives 0 + 10 < 10 as
     * false, so the result is true.
     */
    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax > bx + bw || ax + aw < bx || ay > by + bh || ay + ah < by) {
            return false;
        }
        return true;
    }

    /**
     * Draws the standard panel: a white rounded rectangle with a black outline, a second outline 2
     * px inside it, and then the body in fillColor, inset by 3 px.
     */
    private static void drawBox(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, width, height, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(x, y, width, height, 8, 8);
        graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 6, 6);
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x + 3, y + 3, width - 5, height - 5, 5, 5);
    }

    /**
     * The scroll ends once the top of the last line has risen above y -10. For a text of 27
     * characters, 27 / 9 = 3, so it ends when textY + 48 < -10, first at textY -60. State 3
     * continues into the game, and state 4 returns to the title.
     */
    private void tickScroll() {
        textY -= 2;
        if (textY + scrollText.length() / 9 * 16 < -10) {
            if (state == 3) {
                setState((byte) 5);
            } else {
                setState((byte) 2);
            }
        }
    }

    /**
     * Draws lines of 9 characters spaced 16 px apart and stops at the first line below the screen.
     * The top 8 and bottom 20 px of the background are then drawn again over the text, so the
     * lines seem to scroll inside a window.
     */
    private void drawScrollText(Graphics graphics) {
        graphics.drawImage(ImageDraw.images[4], 0, 0, 20);
        graphics.setColor(0);
        // The bound line <= length / 9 also takes the final partial line. When the length is a
        // multiple of 9, that last line is an empty string.
        for (int line = 0; textY + line * 16 < 128 && line <= scrollText.length() / 9; line++) {
            if (line * 9 + 9 <= scrollText.length()) {
                graphics.drawString(scrollText.substring(line * 9, line * 9 + 9), 8, textY + line * 16, 20);
            } else {
                graphics.drawString(scrollText.substring(line * 9, scrollText.length()), 8, textY + line * 16, 20);
            }
        }
        ImageDraw.drawImageRegion(ImageDraw.images[4], graphics, 0, 0, 0, 0, 128, 8, 20, 0);
        ImageDraw.drawImageRegion(ImageDraw.images[4], graphics, 0, 108, 0, 108, 128, 20, 20, 0);
    }

    /**
     * Key -7 skips the scroll, with the same destination as when the scroll finishes by itself.
     */
    private void handleScrollKey(int key) {
        if (key == -7) {
            if (state == 3) {
                setState((byte) 5);
            } else {
                setState((byte) 2);
            }
        }
    }

    /**
     * Scans /res/dialogContent.txt byte by byte for '#' (35) followed by a byte equal to 64 +
     * chapter, so chapter 1 is marked by 'A'. It then copies bytes up to the next '@' (64) and
     * decodes them as UTF-8. A chapter block must fit the 800-byte buffer. On failure the finally
     * block returns null.
     */
    private String loadDialog() {
        byte[] bytes = new byte[800];
        String text = null;
        InputStream stream = null;
        int length = 0;
        boolean inChapter = false;
        try {
            stream = getClass().getResourceAsStream("/res/dialogContent.txt");
            int ch;
            while ((ch = stream.read()) != -1) {
                if (ch == 35) {
                    // The byte after every '#' is consumed here, whether or not it matches, so
                    // scanning resumes right after it.
                    int idx = stream.read() - 64;
                    if (idx == chapter) {
                        inChapter = true;
                    }
                }
                if (inChapter) {
                    while ((ch = stream.read()) != 64) {
                        bytes[length] = (byte) ch;
                        length++;
                    }
                    break;
                }
            }
            text = new String(bytes, 0, length, "utf-8");
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            return text;
        }
    }

    /**
     * Finds the block in /res/enemyOut.txt that starts with '#' and the digit of areaId. The next
     * byte minus 'A' gives the number of spawn points, and each point is four letters, each minus
     * 'A'. So "#1C" followed by two entries gives area 1 with 2 points. Bytes outside 'A' to 'Z'
     * between entries are skipped, and '@' ends the block.
     */
    private void loadEnemyTable() {
        boolean inArea = false;
        int entryIndex = 0;
        try {
            InputStream stream = getClass().getResourceAsStream("/res/enemyOut.txt");
            int ch;
            while ((ch = stream.read()) != -1) {
                if (ch == 35 && stream.read() - 48 == areaId) {
                    inArea = true;
                }
                if (inArea) {
                    enemySpawns = new byte[stream.read() - 65][4];
                    while ((ch = stream.read()) != 64) {
                        // Only the first byte of an entry is checked to be a capital letter. The
                        // next three are read as they come.
                        if (ch >= 65 && ch <= 90) {
                            enemySpawns[entryIndex][0] = (byte) (ch - 65);
                            enemySpawns[entryIndex][1] = (byte) (stream.read() - 65);
                            enemySpawns[entryIndex][2] = (byte) (stream.read() - 65);
                            enemySpawns[entryIndex][3] = (byte) (stream.read() - 65);
                            entryIndex++;
                        }
                    }
                    stream.close();
                    return;
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the game screen according to mode and subMode. Most overlays first copy screenPixels
     * to the screen, so they appear over the map.
     */
    private void drawScreen(Graphics graphics) {
        if (screen == null) {
            screen = DirectUtils.getDirectGraphics(graphics);
        }
        switch (mode) {
            case 1:
                // Horizontal and vertical movement are handled separately. Each scrollMap call
                // shifts the picture and then reads it back into screenPixels, so a diagonal move
                // applies both shifts one after the other.
                if (camX > lastCamX) {
                    scrollMap((byte) 1);
                } else if (camX < lastCamX) {
                    scrollMap((byte) 3);
                }
                if (camY > lastCamY) {
                    scrollMap((byte) 2);
                } else if (camY < lastCamY) {
                    scrollMap((byte) 0);
                } else {
                    // Runs when the camera did not move vertically. If it did move horizontally,
                    // the buffer drawn here is the one scrollMap has just read back, so the
                    // picture stays the same.
                    screen.drawPixels(screenPixels, false, 0, 128, 0, 0, 128, 128, 0, 4444);
                }
                // The town has NPCs and the other areas have enemies. Both are drawn together with
                // the player in depth order.
                if (areaId == 0) {
                    drawNpcs(graphics);
                } else {
                    drawEnemies(graphics);
                }
                drawPlayerMarker(graphics);
                drawHud(graphics);
                // Slots 0..7 of targetIndex are enemies, 8 is the boss and -1 is none. The bar
                // scales hp against the type's GameData.monsterStats[...][1] to 35 px.
                // For example, 20 of 40 gives 17 px.
                if (player.targetTimer == -1 || player.targetIndex == -1 || player.targetIndex == 8) {
                    if (player.targetTimer == -1 || player.targetIndex != 8) {
                        return;
                    }
                    drawBox(graphics, 4, 2, 40, 8, 0);
                    int hpWidth = boss.hp * 35 / GameData.monsterStats[boss.type][1];
                    graphics.setColor(16711680);
                    graphics.fillRect(7, 5, hpWidth, 3);
                    return;
                }
                drawBox(graphics, 4, 2, 40, 8, 0);
                int hpWidth = enemies[player.targetIndex].hp * 35 / GameData.monsterStats[enemies[player.targetIndex].type][1];
                graphics.setColor(16711680);
                graphics.fillRect(7, 5, hpWidth, 3);
                return;
            case 2:
                if (subMode == 1) {
                    screen.drawPixels(screenPixels, false, 0, 128, 0, 0, 128, 128, 0, 4444);
                    if (!saving) {
                        // The pause menu box is six characters plus 10 px wide and two rows taller
                        // than its entries. With charWidth 12 it is 82 px wide, which puts its
                        // left edge at x 23. Rows are fontHeight + 4 apart, and the selected row
                        // is red.
                        int menuW = charWidth * 6 + 10;
                        int menuH = fontHeight * (GameData.pauseMenuLabels.length + 2) + 14;
                        drawBox(graphics, (128 - menuW) / 2, (128 - menuH) / 2, menuW, menuH, 4268810);
                        for (int idx = 0; idx < GameData.pauseMenuLabels.length; idx++) {
                            if (idx == menuIndex) {
                                graphics.setColor(16711680);
                            } else {
                                graphics.setColor(16115370);
                            }
                            graphics.drawString(GameData.pauseMenuLabels[idx], (128 - menuW) / 2 + 15, (128 - menuH) / 2 + (fontHeight + 4) * idx + 8, 20);
                        }
                    } else {
                        // The confirmation box shown after the save key. It replaces the menu
                        // entries until updateGame clears saving.
                        int menuW = charWidth * 6;
                        int menuH = fontHeight + 14;
                        drawBox(graphics, (128 - menuW) / 2, (128 - menuH) / 2, menuW, menuH, 4268810);
                        graphics.setColor(16115370);
                        graphics.drawString("存档成功", (128 - menuW) / 2 + 10, (128 - menuH) / 2 + 5, 20);
                    }
                    // Label boxes for the two soft keys: bottom left for confirm (-6) and bottom
                    // right for back (-7), matching the pause menu handler.
                    int btnW = charWidth * 2 + 10;
                    int btnH = fontHeight + 10;
                    drawBox(graphics, 2, 128 - btnH - 2, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("确定", 7, 128 - btnH + 2, 20);
                    drawBox(graphics, 128 - btnW - 2, 128 - btnH - 2, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("返回", 128 - btnW - 2 + 5, 128 - btnH - 2 + 4, 20);
                } else if (subMode == 2) {
                    screen.drawPixels(screenPixels, false, 0, 128, 0, 0, 128, 128, 0, 4444);
                    int infoW = charWidth * 6 + 10;
                    // The status menu uses the same layout as the pause menu, with 4 px less
                    // height, and the same two soft-key labels.
                    int infoH = fontHeight * (GameData.statusMenuLabels.length + 2) + 10;
                    drawBox(graphics, (128 - infoW) / 2, (128 - infoH) / 2, infoW, infoH, 4268810);
                    for (int idx = 0; idx < GameData.statusMenuLabels.length; idx++) {
                        if (idx == menuIndex) {
                            graphics.setColor(16711680);
                        } else {
                            graphics.setColor(16115370);
                        }
                        graphics.drawString(GameData.statusMenuLabels[idx], (128 - infoW) / 2 + 15, (128 - infoH) / 2 + (fontHeight + 4) * idx + 8, 20);
                    }
                    int btnW = charWidth * 2 + 10;
                    int btnH = fontHeight + 10;
                    drawBox(graphics, 2, 128 - btnH - 2, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("确定", 7, 128 - btnH + 2, 20);
                    drawBox(graphics, 128 - btnW - 2, 128 - btnH - 2, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("返回", 128 - btnW - 2 + 5, 128 - btnH - 2 + 4, 20);
                } else if (subMode == 3) {
                    screen.drawPixels(screenPixels, false, 0, 128, 0, 0, 128, 128, 0, 4444);
                    drawNpcs(graphics);
                    // The name box sits just above the two-line text box. With fontHeight 12 its
                    // top is 118 - 30 - 22 = 66. Its width grows by charWidth + 2 per character of
                    // the speaker's name, after 26 px left for the portrait.
                    drawBox(graphics, 1, 118 - (fontHeight + 3) * 2 - 1 - 6 - 15, 26 + (charWidth + 2) * GameData.characterNames[speakerIndex].length(), 21, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString(GameData.characterNames[speakerIndex], 24, 118 - (fontHeight + 3) * 2 - 1 - 6 - 15 + 3 + (15 - fontHeight) / 2 - 1, 20);
                    // Only speakers 0 and 1 have portraits, taken from image slots 1 and 2. Other
                    // speakers show their name alone.
                    if (speakerIndex == 0) {
                        ImageDraw.drawImageRegion(ImageDraw.images[1], graphics, 4, 118 - (fontHeight + 3) * 2 - 1 - 6 - 15 + 3, 90, 30, 18, 15, 20, 0);
                    } else if (speakerIndex == 1) {
                        ImageDraw.drawImageRegion(ImageDraw.images[2], graphics, 4, 118 - (fontHeight + 3) * 2 - 1 - 6 - 15 + 3, 80, 30, 16, 15, 20, 0);
                    }
                    drawBox(graphics, 1, 118 - (fontHeight + 3) * 2, 126, (fontHeight + 3) * 2 + 3 + 6, 4268810);
                    graphics.setColor(16115370);
                    // A page longer than charsPerLine is split over two lines. advanceText keeps
                    // each page at 2 * charsPerLine characters or fewer, so two lines are enough.
                    if (lineText.length() <= charsPerLine) {
                        graphics.drawString(lineText, 16, 124 - (fontHeight + 3) * 2 - 2, 20);
                    } else {
                        graphics.drawString(lineText.substring(0, charsPerLine), 16, 124 - (fontHeight + 3) * 2 - 2, 20);
                        graphics.drawString(lineText.substring(charsPerLine, lineText.length()), 16, 124 - (fontHeight + 3), 20);
                    }
                } else if (subMode == 4) {
                    // The shop's first page: a full-screen panel with the welcome text and two
                    // buttons. The button that shopSel selects is drawn in red.
                    if (shopStage == 0) {
                        graphics.setColor(16115370);
                        graphics.fillRect(0, 0, 128, 128);
                        graphics.setColor(0);
                        graphics.drawRoundRect(1, 1, 126, 126, 8, 8);
                        graphics.drawRoundRect(3, 3, 122, 122, 6, 6);
                        int btnW = charWidth * 2 + 10;
                        int btnH = fontHeight + 10;
                        drawBox(graphics, 5, 128 - btnH - 5, btnW, btnH, 4268810);
                        graphics.setColor(16115370);
                        graphics.drawString("选择", 10, 128 - btnH - 1, 20);
                        drawBox(graphics, 128 - btnW - 5, 128 - btnH - 5, btnW, btnH, 4268810);
                        graphics.setColor(16115370);
                        graphics.drawString("返回", 128 - btnW - 2 + 2, 128 - btnH - 2 + 1, 20);
                        graphics.setColor(0);
                        graphics.drawString("欢迎繁荣剑侠世界", (128 - charWidth * 8) / 2, 5, 20);
                        graphics.drawString("的市场，您需要：", (128 - charWidth * 8) / 2, 8 + fontHeight, 20);
                        drawBox(graphics, 44, 50, 40, 23, 4268810);
                        // shopSel 0 puts Buy in red and shopSel 1 puts Sell in red. The same rule
                        // colors the potion rows on page 2.
                        if (shopSel == 1) {
                            graphics.setColor(16115370);
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.drawString("购买", (128 - charWidth * 2) / 2, 56, 20);
                        drawBox(graphics, 44, 78, 40, 23, 4268810);
                        if (shopSel == 0) {
                            graphics.setColor(16115370);
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.drawString("卖出", (128 - charWidth * 2) / 2, 84, 20);
                    } else if (shopStage == 2) {
                        graphics.setColor(16115370);
                        graphics.fillRect(0, 0, 128, 128);
                        graphics.setColor(0);
                        graphics.drawRoundRect(1, 1, 126, 126, 8, 8);
                        graphics.drawRoundRect(3, 3, 122, 122, 6, 6);
                        int btnW = charWidth * 2 + 10;
                        int btnH = fontHeight + 10;
                        drawBox(graphics, 5, 128 - btnH - 5, btnW, btnH, 4268810);
                        graphics.setColor(16115370);
                        graphics.drawString("选择", 10, 128 - btnH - 1, 20);
                        drawBox(graphics, 128 - btnW - 5, 128 - btnH - 5, btnW, btnH, 4268810);
                        graphics.setColor(16115370);
                        graphics.drawString("返回", 128 - btnW - 2 + 2, 128 - btnH - 2 + 1, 20);
                        graphics.setColor(0);
                        graphics.drawString("购买", (128 - charWidth * 2) / 2, 5, 20);
                        drawBox(graphics, 41, 30, 45, 23, 4268810);
                        if (shopSel == 1) {
                            graphics.setColor(16115370);
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.drawString("金创药", (128 - charWidth * 3) / 2, 36, 20);
                        drawBox(graphics, 41, 58, 45, 23, 4268810);
                        if (shopSel == 0) {
                            graphics.setColor(16115370);
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.drawString("凝神丹", (128 - charWidth * 3) / 2, 64, 20);
                        graphics.setColor(0);
                        // shopSel 0 shows the count of hpPotions and 1 that of mpPotions,
                        // matching the prices in handleGameKey.
                        if (shopSel == 0 && shopResult != 1) {
                            graphics.drawString("现有数量:" + Player.hpPotions, (128 - charWidth * 8) / 2 + 10, 85, 20);
                        } else if (shopSel == 1 && shopResult != 1) {
                            graphics.drawString("现有数量:" + Player.mpPotions, (128 - charWidth * 8) / 2 + 10, 85, 20);
                        }
                        graphics.setColor(0);
                        // The 'not enough gold' line is drawn only while errorTimer is counting
                        // and shopResult is 1. While it shows, the stock line above is suppressed.
                        if (errorTimer > 0) {
                            switch (shopResult) {
                                case 1:
                                    graphics.drawString("钱不够，无法购买", (128 - charWidth * 8) / 2, 90, 20);
                                    return;
                                default:
                                    return;
                            }
                        }
                    } else if (shopStage == 1) {
                        return;
                    } else {
                        return;
                    }
                } else if (subMode == 5) {
                    screen.drawPixels(screenPixels, false, 0, 128, 0, 0, 128, 128, 0, 4444);
                    if (areaId == 0) {
                        drawNpcs(graphics);
                    }
                    // The area banner: the area's name centered in a box sized to the measured
                    // text, drawn over the map for the few ticks of subMode 5.
                    int strW = font.stringWidth(GameData.regionNames[areaId]);
                    drawBox(graphics, (128 - (strW + 12)) / 2, (128 - (fontHeight + 10)) / 2, strW + 10, fontHeight + 12, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString(GameData.regionNames[areaId], (128 - strW) / 2, (128 - fontHeight) / 2, 20);
                } else if (subMode == 6) {
                    // The box is sized from a fixed five-character string, because at most five
                    // characters of a message are shown at once.
                    int textW = font.stringWidth("五字符宽度");
                    drawBox(graphics, (128 - (textW + 12)) / 2, (128 - (fontHeight + 10)) / 2, textW + 10, fontHeight + 12, 4268810);
                    graphics.setColor(16115370);
                    // '@' separates the message chunks; show at most five characters of the current one
                    if (textBuffer.charAt(textIndex) == '@') {
                        textIndex++;
                    }
                    int count;
                    for (count = 0; textBuffer.charAt(textIndex + count) != '@' && count < 5; count++) {
                    }
                    graphics.drawString(textBuffer.toString().substring(textIndex, textIndex + count), (128 - textW) / 2, (128 - fontHeight) / 2, 20);
                    // Passes the chunk length to updateGame, which uses it to move textIndex to
                    // the next chunk.
                    charCount = (byte) count;
                    drawHud(graphics);
                } else if (subMode == 7) {
                    // Defeat notice: two centered lines in one box over the last picture, with the
                    // HUD still drawn. updateGame ends it after 12 ticks by reloading the town.
                    int textW = font.stringWidth("身负重伤");
                    drawBox(graphics, (128 - (textW + 12)) / 2, (128 - (fontHeight * 2 + 10)) / 2, textW + 10, fontHeight * 2 + 12, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("身负重伤", (128 - textW) / 2, (128 - (fontHeight * 2 + 10)) / 2 + 4, 20);
                    graphics.drawString("回襄阳府", (128 - textW) / 2, (128 - (fontHeight * 2 + 10)) / 2 + 6 + fontHeight, 20);
                    drawHud(graphics);
                } else if (subMode == 8 || subMode == 10) {
                    // The item list and the equip list share this page. Only the left soft-key
                    // label differs: discard, sell or equip.
                    graphics.setColor(16115370);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.drawRoundRect(1, 1, 126, 126, 8, 8);
                    graphics.drawRoundRect(3, 3, 122, 122, 6, 6);
                    int btnW = charWidth * 2 + 10;
                    int btnH = fontHeight + 10;
                    drawBox(graphics, 5, 128 - btnH - 5, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    if (subMode == 8) {
                        if (!sellMode) {
                            graphics.drawString("丢弃", 10, 128 - btnH - 1, 20);
                        } else {
                            graphics.drawString("卖出", 10, 128 - btnH - 1, 20);
                        }
                    } else if (subMode == 10) {
                        graphics.drawString("装备", 10, 128 - btnH - 1, 20);
                    }
                    drawBox(graphics, 128 - btnW - 5, 128 - btnH - 5, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("返回", 128 - btnW - 2 + 2, 128 - btnH - 2 + 1, 20);
                    // In the equip list a pending equipResult replaces the item details with a
                    // result box. The discard list has no such result and falls through to the
                    // details.
                    if (equipResult != 0 && subMode != 8) {
                        if (subMode == 10 && equipResult != 0) {
                            int infoW = charWidth * 6;
                            int infoH = fontHeight * 4;
                            drawBox(graphics, (128 - infoW) / 2, (128 - infoH) / 2, infoW, infoH, 4268810);
                            graphics.setColor(16115370);
                            if (equipResult == 1) {
                                graphics.drawString("装备成功", (128 - infoW) / 2 + 8, (128 - infoH) / 2 + 8, 20);
                            } else if (equipResult == 2) {
                                graphics.drawString("等级不够", (128 - infoW) / 2 + 8, (128 - infoH) / 2 + 8, 20);
                            }
                        }
                    } else {
                        int infoW = charWidth * 9;
                        int infoH = fontHeight * 6;
                        drawBox(graphics, (128 - infoW) / 2, 5, infoW, infoH, 4268810);
                        graphics.setColor(16115370);
                        // -1 means no item matched, either because the inventory is empty or
                        // because no item has the chosen category.
                        if (itemSel == -1) {
                            graphics.drawString("没有装备", (128 - infoW) / 2 + 6, 10, 20);
                        } else {
                            String label = "";
                            byte item = Player.items[itemSel];
                            // An item id encodes its category in the tens digit (0 to 4) and its
                            // tier in the ones digit. Item 23, for example, is category 2, tier 3.
                            switch (item / 10) {
                                case 0:
                                    label = "武器:";
                                    break;
                                case 1:
                                    label = "服装:";
                                    break;
                                case 2:
                                    label = "帽子:";
                                    break;
                                case 3:
                                    label = "玉佩:";
                                    break;
                                case 4:
                                    label = "鞋子:";
                                    break;
                            }
                            graphics.drawString(label, (128 - infoW) / 2 + 6, 10, 20);
                            graphics.drawString(GameData.itemNames[Player.items[itemSel]], (128 - infoW) / 2 + 6 + charWidth * 3, 10, 20);
                            // GameData.itemStats[item][0] is the required level and [1] the bonus.
                            // Categories 2 and 4 share one label, and they both raise player.maxHp
                            // when equipped.
                            graphics.drawString(GameData.itemStats[Player.items[itemSel]][0] + "级", (128 - infoW) / 2 + 6, 17 + fontHeight, 20);
                            switch (item / 10) {
                                case 0:
                                    label = "攻+" + GameData.itemStats[item][1];
                                    break;
                                case 1:
                                    label = "防+" + GameData.itemStats[item][1];
                                    break;
                                case 2:
                                case 4:
                                    label = "命+" + GameData.itemStats[item][1];
                                    break;
                                case 3:
                                    label = "魔+" + GameData.itemStats[item][1];
                                    break;
                            }
                            graphics.drawString(label, (128 - infoW) / 2 + 6 + charWidth * 3, 17 + fontHeight, 20);
                            // The price is (tier + 1) * 1000, so item 23 shows 4000. The sell key
                            // pays out the same amount.
                            graphics.drawString("价格:" + (item % 10 + 1) * 1000, (128 - infoW) / 2 + 6, 24 + fontHeight * 2, 20);
                        }
                    }
                    if (sellMode) {
                        graphics.setColor(4268810);
                        graphics.drawString("现有金钱：" + Player.gold, 20, 88, 20);
                    }
                    // A blinking icon below the details: 3 ticks on, 3 ticks off.
                    if (frame % 6 < 3) {
                        graphics.drawImage(ImageDraw.images[9], 59, 107, 20);
                    }
                } else if (subMode == 9) {
                    graphics.setColor(16115370);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.drawRoundRect(1, 1, 126, 126, 8, 8);
                    graphics.drawRoundRect(3, 3, 122, 122, 6, 6);
                    int btnW = charWidth * 2 + 10;
                    int btnH = fontHeight + 10;
                    drawBox(graphics, 5, 128 - btnH - 5, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("选择", 10, 128 - btnH - 1, 20);
                    drawBox(graphics, 128 - btnW - 5, 128 - btnH - 5, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("返回", 128 - btnW - 2 + 2, 128 - btnH - 2 + 1, 20);
                    String typeName = "";
                    // Lists the five categories, with the one in itemType in red. Next to each is
                    // the item worn in that slot.
                    for (int idx = 0; idx < 5; idx++) {
                        if (itemType == idx) {
                            graphics.setColor(16711680);
                        } else {
                            graphics.setColor(4268810);
                        }
                        switch (idx) {
                            case 0:
                                typeName = "武器";
                                break;
                            case 1:
                                typeName = "服装";
                                break;
                            case 2:
                                typeName = "帽子";
                                break;
                            case 3:
                                typeName = "玉佩";
                                break;
                            case 4:
                                typeName = "鞋子";
                                break;
                        }
                        graphics.drawString(typeName, 10, 10 + idx * (fontHeight + 7), 20);
                        String equipName;
                        // An equipment slot holds -1 when empty. In slot 0, a 0 means the default
                        // weapon, which has its own name. Any other value is the item id + 1,
                        // hence the - 1 when looking up GameData.itemNames.
                        if (idx == 0) {
                            if (Player.equipSlots[0] == -1) {
                                equipName = "无";
                            } else if (Player.equipSlots[0] == 0) {
                                equipName = "铁匕首";
                            } else {
                                equipName = GameData.itemNames[Player.equipSlots[0] - 1];
                            }
                        } else if (Player.equipSlots[idx] == -1) {
                            equipName = "无";
                        } else {
                            equipName = GameData.itemNames[Player.equipSlots[idx] - 1];
                        }
                        typeName = equipName;
                        graphics.drawString(typeName, 10 + charWidth * 4, 10 + idx * (fontHeight + 7), 20);
                    }
                } else if (subMode == 11) {
                    graphics.setColor(16115370);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.drawRoundRect(1, 1, 126, 126, 8, 8);
                    graphics.drawRoundRect(3, 3, 122, 122, 6, 6);
                    // The stats page: two portrait pieces, the level, HP, MP, attack, defense,
                    // gold and the experience still missing to the next level, which is expNeeded
                    // - exp.
                    ImageDraw.drawImageRegion(ImageDraw.images[1], graphics, 20, 26, 0, 30, 18, 15, 20, 0);
                    ImageDraw.drawImageRegion(ImageDraw.images[1], graphics, 20, 15, 90, 30, 18, 15, 20, 0);
                    graphics.setColor(0);
                    graphics.drawString("等级：" + Player.level, 5, 5 + (fontHeight + 5) * 3, 20);
                    graphics.drawString("生命：" + Player.currentHp, 64, 5, 20);
                    graphics.drawString("魔力：" + Player.currentMp, 64, 5 + fontHeight + 5, 20);
                    graphics.drawString("攻击：" + player.attack, 64, 5 + (fontHeight + 5) * 2, 20);
                    graphics.drawString("防御：" + player.defense, 64, 5 + (fontHeight + 5) * 3, 20);
                    graphics.drawString("金钱：" + Player.gold, 5, 5 + (fontHeight + 5) * 4, 20);
                    graphics.drawString("升级经验：" + (player.expNeeded - Player.exp), 5, 5 + (fontHeight + 5) * 5, 20);
                    int btnW = charWidth * 2 + 10;
                    int btnH = fontHeight + 10;
                    drawBox(graphics, 128 - btnW - 5, 128 - btnH - 5, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("返回", 128 - btnW - 2 + 2, 128 - btnH - 2 + 1, 20);
                } else if (subMode == 12) {
                    graphics.setColor(16115370);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.drawRoundRect(1, 1, 126, 126, 8, 8);
                    graphics.drawRoundRect(3, 3, 122, 122, 6, 6);
                    graphics.setColor(0);
                    int idx = 0;
                    // The quest text is wrapped at 8 characters per line, with any remainder on
                    // its own line.
                    while (idx < questText.length() / 8) {
                        graphics.drawString(questText.substring(idx * 8, idx * 8 + 8), 7, 7 + idx * (fontHeight + 5), 20);
                        idx++;
                    }
                    if (idx * 8 < questText.length()) {
                        graphics.drawString(questText.substring(idx * 8, questText.length()), 7, 7 + idx * (fontHeight + 5), 20);
                    }
                    String statusStr;
                    if (questDone) {
                        statusStr = "当前已完成" + questCount + "个";
                    } else {
                        statusStr = "任务已经完成";
                    }
                    graphics.drawString(statusStr, 7, 7 + (idx + 2) * (fontHeight + 5), 20);
                    int btnW = charWidth * 2 + 10;
                    int btnH = fontHeight + 10;
                    drawBox(graphics, 128 - btnW - 5, 128 - btnH - 5, btnW, btnH, 4268810);
                    graphics.setColor(16115370);
                    graphics.drawString("返回", 128 - btnW - 2 + 2, 128 - btnH - 2 + 1, 20);
                }
                return;
            case 3:
                // Shown for all of mode 3. drawScreen draws nothing else while the loading steps
                // run.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(16777215);
                graphics.drawString("地图加载中...", 30, 80, 20);
                return;
        }
    }

    /**
     * Advances the game by one tick. frame is counted first, so the loading steps in mode 3 run on
     * frames 1, 2, 3 and so on.
     */
    private void updateGame() {
        frame++;
        switch (mode) {
            case 1:
                // A queued message interrupts play before the player moves. The popup then starts
                // at the beginning of the buffer.
                if (textBuffer.length() != 0) {
                    mode = 2;
                    subMode = 6;
                    textIndex = 0;
                    textTick = 0;
                } else {
                    // The camera is saved before the player moves, so drawScreen can compare the
                    // two positions and shift the background by the difference.
                    lastCamX = camX;
                    lastCamY = camY;
                    try {
                        player.update();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (state != 4) {
                        // Keeps the player 55 px from the left and 51 px from the top of the view,
                        // clamped to the map edges. 73 is 128 - 55. With a map 24 tiles wide (384
                        // px), playerX 350 is beyond 311, so camX becomes 256.
                        if (Player.playerX < 55) {
                            camX = 0;
                        } else if (Player.playerX > mapWidth * 16 - 73) {
                            camX = (short) (mapWidth * 16 - 128);
                        } else {
                            camX = (short) (Player.playerX - 55);
                        }
                        if (Player.playerY < 51) {
                            camY = 0;
                        } else if (Player.playerY > mapHeight * 16 - 77) {
                            camY = (short) (mapHeight * 16 - 128);
                        } else {
                            camY = (short) (Player.playerY - 51);
                        }
                        // Outside the town, one more spawn is tried every 50 ticks, about every 4
                        // seconds, on the ticks where frame % 50 is 2.
                        if (frame % 50 == 2 && areaId != 0) {
                            spawnEnemies();
                        }
                        // Inactive monsters remain in their slots but are skipped until
                        // spawnEnemies reuses them.
                        for (int index = 0; index < enemies.length; index++) {
                            if (enemies[index] != null && enemies[index].active) {
                                enemies[index].update();
                            }
                        }
                        if (boss != null && boss.active) {
                            boss.update();
                        }
                    }
                }
                return;
            case 2:
                if (subMode == 1) {
                    // The save key set saving with savingTicks at 0. The write happens on the
                    // second tick, after the confirmation has had a repaint, and the box is
                    // removed after 12 ticks.
                    if (saving) {
                        savingTicks++;
                        if (savingTicks > 12) {
                            saving = false;
                            savingTicks = 0;
                        } else if (savingTicks == 2) {
                            // A failed write takes the confirmation down at once.
                            saving = saveGame();
                        }
                    }
                    return;
                } else if (subMode == 2) {
                    return;
                } else if (subMode == 3) {
                    return;
                } else if (subMode == 4) {
                    // errorTimer only counts once a failed purchase has set it to 1. After 12
                    // ticks the message is cleared.
                    if (errorTimer > 0) {
                        errorTimer++;
                    }
                    if (errorTimer > 12) {
                        errorTimer = 0;
                        shopResult = 0;
                    }
                    return;
                } else if (subMode == 5) {
                    // frame was already increased at the top of updateGame, so the banner advances
                    // two steps per tick and lasts about 6 ticks.
                    frame++;
                    if (frame > 12) {
                        frame = 0;
                        // In chapter 1, before the quest is taken, the chapter dialog opens by
                        // itself after the banner. Otherwise play resumes.
                        if (chapter == 1 && !questDone) {
                            subMode = 3;
                            textPos = 0;
                            textDone = false;
                            lineFull = false;
                            advanceText();
                        } else {
                            mode = 1;
                        }
                    }
                    return;
                } else if (subMode == 6) {
                    // A new chunk is shown every 12 ticks, the first time at tick 10. When the
                    // chunk just shown reaches the last character, the buffer is emptied and play
                    // resumes.
                    textTick++;
                    if (textTick % 12 == 10) {
                        if (textIndex + charCount >= textBuffer.length() - 1) {
                            mode = 1;
                            textBuffer.delete(0, textBuffer.length());
                        } else {
                            textIndex += charCount;
                        }
                    }
                    return;
                } else if (subMode == 7) {
                    // After 12 ticks the player is taken back to the town with phase 3, so loading
                    // step 2 respawns them with reduced HP and MP.
                    textTick++;
                    if (textTick > 12) {
                        mode = 3;
                        phase = 3;
                        prevAreaId = areaId;
                        areaId = 0;
                        // Player state 1 is the one in which handleGameKey accepts movement and
                        // commands. No target remains selected afterwards.
                        player.setState((byte) 1, (byte) 0);
                        player.targetIndex = -1;
                        player.targetTimer = -1;
                        frame = 0;
                    }
                    return;
                } else if (subMode == 10 && equipResult != 0) {
                    // The equip result stays on screen for 12 ticks.
                    equipTimer++;
                    if (equipTimer > 12) {
                        equipResult = 0;
                        frame = 0;
                    }
                    return;
                } else {
                    return;
                }
            case 3:
                // Loading steps for a new game or a change of area. Frame 1 reads the map, 2
                // places the player, 3 sets the camera, 4 renders tiles, 5 clears the enemy slots,
                // 6 reads the spawn table, 7 loads images and 8 places enemies and the boss.
                // Frames 9 to 18 are idle, and after frame 18 the area banner follows.
                if (!continueGame) {
                    if (frame > 18) {
                        frame = 0;
                        mode = 2;
                        subMode = 5;
                    } else if (frame == 1) {
                        loadMap(areaId);
                    } else if (frame == 2) {
                        // Each area places the player according to the area they came from. Coming
                        // from area 2 into area 1, for example, puts them at (350, 112) with
                        // direction 3, on the side that borders area 2.
                        if (phase == 1) {
                            switch (areaId) {
                                case 0:
                                    player.setPosition(48, 17, (byte) 2);
                                    break;
                                case 1:
                                    if (prevAreaId == 2) {
                                        player.setPosition(350, 112, (byte) 3);
                                    } else if (prevAreaId == 3) {
                                        player.setPosition(20, 208, (byte) 1);
                                    } else if (prevAreaId == 0) {
                                        player.setPosition(96, 336, (byte) 0);
                                    }
                                    break;
                                case 2:
                                    if (prevAreaId == 1) {
                                        player.setPosition(17, 112, (byte) 1);
                                    } else if (prevAreaId == 5) {
                                        player.setPosition(176, 17, (byte) 2);
                                    }
                                    break;
                                case 3:
                                    if (prevAreaId == 4) {
                                        player.setPosition(17, 96, (byte) 1);
                                    } else if (prevAreaId == 1) {
                                        player.setPosition(350, 128, (byte) 3);
                                    }
                                    break;
                                case 4:
                                    player.setPosition(350, 112, (byte) 3);
                                    break;
                                case 5:
                                    if (prevAreaId == 2) {
                                        player.setPosition(160, 336, (byte) 0);
                                    } else if (prevAreaId == 6) {
                                        player.setPosition(176, 17, (byte) 2);
                                    }
                                    break;
                                case 6:
                                    if (prevAreaId == 5) {
                                        player.setPosition(176, 336, (byte) 0);
                                    } else if (prevAreaId == 7) {
                                        player.setPosition(176, 17, (byte) 2);
                                    }
                                    break;
                                case 7:
                                    player.setPosition(176, 336, (byte) 0);
                                    break;
                            }
                        } else if (phase == 2) {
                            return;
                        } else if (phase == 3) {
                            // The respawn point in the town, with one fifth of each maximum. A
                            // maxHp of 120 gives 24 HP.
                            Player.playerX = 48;
                            Player.playerY = 190;
                            Player.direction = 0;
                            Player.currentHp = (short) (player.maxHp / 5);
                            Player.currentMp = (short) (player.maxMp / 5);
                        }
                    } else if (frame == 3) {
                        if (Player.playerX < 55) {
                            camX = 0;
                        } else if (Player.playerX > mapWidth * 16 - 73) {
                            camX = (short) (mapWidth * 16 - 128);
                        } else {
                            camX = (short) (Player.playerX - 55);
                        }
                        if (Player.playerY < 51) {
                            camY = 0;
                        } else if (Player.playerY > mapHeight * 16 - 77) {
                            camY = (short) (mapHeight * 16 - 128);
                        } else {
                            camY = (short) (Player.playerY - 51);
                        }
                        // Both positions are made equal so the first frame of play copies the
                        // buffer without shifting it.
                        lastCamX = camX;
                        lastCamY = camY;
                    } else if (frame == 4) {
                        // Depends on the map and camera from steps 1 and 3.
                        renderTiles();
                    } else if (frame == 5) {
                        // All slots become null, so spawnEnemies creates fresh monsters for the
                        // new area instead of reusing old ones.
                        for (int index = 0; index < 8; index++) {
                            enemies[index] = null;
                        }
                    } else if (frame == 6) {
                        if (areaId != 0) {
                            loadEnemyTable();
                            // One cleared flag per spawn point. Step 8 depends on this table and
                            // on these flags.
                            spawned = new boolean[enemySpawns.length];
                        }
                    } else if (frame == 7) {
                        loadAreaImages();
                    } else if (frame == 8) {
                        // In the town, every enemy and the boss are made inactive, and no spawns
                        // happen.
                        if (areaId == 0) {
                            for (int index = 0; index < 8; index++) {
                                if (enemies[index] != null) {
                                    enemies[index].active = false;
                                }
                            }
                            if (boss != null) {
                                boss.active = false;
                            }
                            return;
                        }
                        for (int index = 0; index < 8; index++) {
                            if (enemies[index] != null) {
                                enemies[index].active = false;
                            }
                        }
                        if (boss != null) {
                            boss.active = false;
                        }
                        // Each call fills at most one slot and then returns, so eight calls can
                        // fill all eight slots when there are enough free spawn points outside the
                        // view.
                        for (int index = 0; index < 8; index++) {
                            spawnEnemies();
                        }
                        // After taking certain quests, a boss waits in a specific area: chapter 2
                        // in area 1, then chapters 5, 7, 9, 11, 13 and 15 in areas 2 to 7, with
                        // boss types 8 to 14. Only chapter 2 creates the Monster. The later
                        // chapters reset the boss object that already exists.
                        if (questDone) {
                            switch (chapter) {
                                case 2:
                                    if (areaId == 1) {
                                        if (boss == null) {
                                            boss = new Monster((short) 16, (short) 64, (byte) 0, (byte) 0, (byte) -1, (byte) 8);
                                        } else {
                                            boss.reset((short) 16, (short) 64, (byte) 0, (byte) 0, (byte) -1, (byte) 8);
                                        }
                                    } else if (boss == null) {
                                        return;
                                    } else {
                                        boss.active = false;
                                    }
                                    break;
                                case 5:
                                    if (areaId == 2) {
                                        boss.reset((short) 240, (short) 80, (byte) 0, (byte) 0, (byte) -1, (byte) 9);
                                    } else {
                                        boss.active = false;
                                    }
                                    break;
                                case 7:
                                    if (areaId == 3) {
                                        boss.reset((short) 336, (short) 48, (byte) 0, (byte) 0, (byte) -1, (byte) 10);
                                    } else {
                                        boss.active = false;
                                    }
                                    break;
                                case 9:
                                    if (areaId == 4) {
                                        boss.reset((short) 32, (short) 64, (byte) 0, (byte) 0, (byte) -1, (byte) 11);
                                    } else {
                                        boss.active = false;
                                    }
                                    break;
                                case 11:
                                    if (areaId == 5) {
                                        boss.reset((short) 336, (short) 48, (byte) 0, (byte) 0, (byte) -1, (byte) 12);
                                    } else {
                                        boss.active = false;
                                    }
                                    break;
                                case 13:
                                    if (areaId == 6) {
                                        boss.reset((short) 48, (short) 320, (byte) 0, (byte) 0, (byte) -1, (byte) 13);
                                    } else {
                                        boss.active = false;
                                    }
                                    break;
                                case 15:
                                    if (areaId == 7) {
                                        boss.reset((short) 288, (short) 224, (byte) 0, (byte) 0, (byte) -1, (byte) 14);
                                    } else {
                                        boss.active = false;
                                    }
                                    break;
                                // In other chapters the boss stays inactive, as set just above.
                                default:
                                    return;
                            }
                        }
                    }
                } else if (frame > 18) {
                    // The continued game goes straight to play without the area banner and clears
                    // continueGame, so later area changes use the new-game steps.
                    frame = 0;
                    mode = 1;
                    continueGame = false;
                } else if (frame == 1) {
                    // Rebuilds the tile pixels and the objects in the same way as setState does
                    // for a new game. The load must happen before the loop ends this tick.
                    ImageDraw.loadGroup(1);
                    screenPixels = new short[16384];
                    Image spriteSheet = Image.createImage(336, 16);
                    spriteSheet.getGraphics().drawImage(ImageDraw.images[0], 0, 0, 20);
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(spriteSheet.getGraphics());
                    tileImages = new short[21][256];
                    for (int index = 0; index < 21; index++) {
                        directGraphics.getPixels(tileImages[index], 0, 16, index * 16, 0, 16, 16, 4444);
                    }
                    ImageDraw.images[0] = null;
                    enemies = new Monster[8];
                    prevAreaId = -1;
                    player = new Player();
                    // The save supplies areaId, chapter and the camera, so it must be read before
                    // NPC 2 is placed by chapter and before the map and tile steps on the
                    // following ticks.
                    loadGame();
                    npcs = new short[3][2];
                    npcs[0][0] = 234;
                    npcs[0][1] = 44;
                    npcs[1][0] = 48;
                    npcs[1][1] = 170;
                    if (chapter < 8) {
                        npcs[2][0] = -1;
                        npcs[2][1] = -1;
                    } else {
                        npcs[2][0] = 75;
                        npcs[2][1] = 170;
                    }
                } else if (frame == 2) {
                    // Reads the map of the area stored in the save.
                    loadMap(areaId);
                } else if (frame == 3) {
                    // Uses the camera position read from the save, not one computed from the
                    // player's position.
                    renderTiles();
                } else if (frame == 5) {
                    for (int index = 0; index < 8; index++) {
                        enemies[index] = null;
                    }
                } else if (frame == 6) {
                    if (areaId != 0) {
                        loadEnemyTable();
                        spawned = new boolean[enemySpawns.length];
                    }
                } else if (frame == 7) {
                    loadAreaImages();
                } else if (frame == 8) {
                    // The boss object is created here if needed, so the chapter cases below can
                    // reset it without a null check.
                    if (boss == null) {
                        boss = new Monster((short) 16, (short) 64, (byte) 0, (byte) 0, (byte) -1, (byte) 8);
                        boss.active = false;
                    }
                    if (areaId == 0) {
                        return;
                    }
                    for (int index = 0; index < 8; index++) {
                        if (enemies[index] != null) {
                            enemies[index].active = false;
                        }
                    }
                    if (boss != null) {
                        boss.active = false;
                    }
                    for (int index = 0; index < 8; index++) {
                        spawnEnemies();
                    }
                    if (questDone) {
                        switch (chapter) {
                            case 2:
                                if (areaId == 1) {
                                    boss.reset((short) 16, (short) 64, (byte) 0, (byte) 0, (byte) -1, (byte) 8);
                                } else if (boss == null) {
                                    return;
                                } else {
                                    boss.active = false;
                                }
                                break;
                            case 5:
                                if (areaId == 2) {
                                    boss.reset((short) 240, (short) 80, (byte) 0, (byte) 0, (byte) -1, (byte) 9);
                                } else {
                                    boss.active = false;
                                }
                                break;
                            case 7:
                                if (areaId == 3) {
                                    boss.reset((short) 336, (short) 48, (byte) 0, (byte) 0, (byte) -1, (byte) 10);
                                } else {
                                    boss.active = false;
                                }
                                break;
                            case 9:
                                if (areaId == 4) {
                                    boss.reset((short) 32, (short) 64, (byte) 0, (byte) 0, (byte) -1, (byte) 11);
                                } else {
                                    boss.active = false;
                                }
                                break;
                            case 11:
                                if (areaId == 5) {
                                    boss.reset((short) 336, (short) 48, (byte) 0, (byte) 0, (byte) -1, (byte) 12);
                                } else {
                                    boss.active = false;
                                }
                                break;
                            case 13:
                                if (areaId == 6) {
                                    boss.reset((short) 48, (short) 320, (byte) 0, (byte) 0, (byte) -1, (byte) 13);
                                } else {
                                    boss.active = false;
                                }
                                break;
                            case 15:
                                if (areaId == 7) {
                                    boss.reset((short) 288, (short) 224, (byte) 0, (byte) 0, (byte) -1, (byte) 14);
                                } else {
                                    boss.active = false;
                                }
                                break;
                            default:
                                return;
                        }
                    }
                } else if (frame == 9) {
                    // Attack is 4 + 2 * level with the default weapon (slot value 0). Otherwise it
                    // is 3 + 2 * level + the weapon's bonus. At level 3 the default gives 10, and
                    // a weapon with bonus 8 gives 17.
                    player.attack = (short) ((Player.equipSlots[0] == 0 ? 4 : (3 + 2 * Player.level)) + (Player.equipSlots[0] == 0 ? 2 * Player.level : GameData.itemStats[Player.equipSlots[0] - 1][1]));
                    // Defense is 5 + 2 * level with no clothing (-1), plus the item's bonus when
                    // clothing is worn. At level 3 it is 11.
                    player.defense = (short) ((Player.equipSlots[1] == -1 ? 5 : (5 + 2 * Player.level)) + (Player.equipSlots[1] == -1 ? 2 * Player.level : GameData.itemStats[Player.equipSlots[1] - 1][1]));
                    // Maximum HP comes from attack and defense, plus the bonuses of slots 2 and 4.
                    // With attack 10 and defense 11 it is 5 * (20 - 11) = 45.
                    player.maxHp = (short) (5 * (2 * player.attack - player.defense));
                    // A slot value above 0 means a real item, since slots store the item id + 1.
                    if (Player.equipSlots[2] > 0) {
                        player.maxHp = (short) (player.maxHp + GameData.itemStats[Player.equipSlots[2] - 1][1]);
                    }
                    if (Player.equipSlots[4] > 0) {
                        player.maxHp = (short) (player.maxHp + GameData.itemStats[Player.equipSlots[4] - 1][1]);
                    }
                    // Maximum MP is 5 * (2 * level + 3), plus the bonus of slot 3. At level 3 it
                    // is 45.
                    player.maxMp = (short) (5 * (2 * Player.level + 3));
                    if (Player.equipSlots[3] > 0) {
                        player.maxMp = (short) (player.maxMp + GameData.itemStats[Player.equipSlots[3] - 1][1]);
                    }
                    // Experience for the next level is 2 * L * L * (L + 1). At level 3 it is 2 * 9
                    // * 4 = 72.
                    player.expNeeded = 2 * Player.level * Player.level * (Player.level + 1);
                    // tipMessages is indexed by chapter - 1. Chapter 16 and above keep the
                    // previous text.
                    if (chapter < 16) {
                        questText = GameData.tipMessages[chapter - 1];
                    }
                    for (int index = 0; index < unlocked.length; index++) {
                        unlocked[index] = false;
                    }
                    // later chapters fall through to unlock every earlier area as well
                    switch (chapter) {
                        case 1:
                        case 2:
                            break;
                        case 14:
                        case 15:
                            unlocked[7] = true;
                        case 12:
                        case 13:
                            unlocked[6] = true;
                        case 10:
                        case 11:
                            unlocked[5] = true;
                        case 8:
                        case 9:
                            unlocked[4] = true;
                        case 6:
                        case 7:
                            unlocked[3] = true;
                        case 3:
                        case 4:
                        case 5:
                            unlocked[2] = true;
                            break;
                        default:
                            return;
                    }
                    unlocked[1] = true;
                    unlocked[0] = true;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles a key press during the game. The result depends on mode and, in play, on
     * player.state: state 0 (walking) ignores presses, state 1 accepts commands, and state 2
     * (acting) lets another press continue the action.
     */
    private void handleGameKey(int key) {
        switch (mode) {
            case 1:
                switch (player.state) {
                    case 0:
                        return;
                    case 1:
                        switch (key) {
                            // Right soft key opens the status menu, and left soft key opens the
                            // pause menu. Both start at the first entry.
                            case -7:
                                mode = 2;
                                subMode = 2;
                                menuIndex = 0;
                                return;
                            case -6:
                                mode = 2;
                                subMode = 1;
                                menuIndex = 0;
                                return;
                            case -5:
                            case 53:
                                if (areaId == 0) {
                                    // The shop opens when the player faces NPC 0. Facing up,
                                    // the boxes must overlap. Facing left or right, the player
                                    // must stand in the same tile row, one tile beside it. For
                                    // NPC 0 at (234, 44) that is tile column (234 + 9) / 16 =
                                    // 15 and row (44 + 15) / 16 = 3, so facing right needs
                                    // (playerX + 9) / 16 == 14.
                                    if ((Player.direction == 0 && rectsOverlap(Player.playerX + 4, Player.playerY, 9, 13, npcs[0][0], npcs[0][1], 18, 26)) || (Player.direction == 1 && (Player.playerY + 15) / 16 == (npcs[0][1] + 15) / 16 && (Player.playerX + 9) / 16 == (npcs[0][0] + 9) / 16 - 1) || (Player.direction == 3 && (Player.playerY + 15) / 16 == (npcs[0][1] + 15) / 16 && (Player.playerX + 9) / 16 == (npcs[0][0] + 9) / 16 + 1)) {
                                        mode = 2;
                                        subMode = 4;
                                        shopStage = 0;
                                        shopSel = 0;
                                        return;
                                    } else if (!questDone && rectsOverlap(Player.playerX, Player.playerY, 18, 26, GameData.questGiverArea[0], GameData.questGiverArea[1], GameData.questGiverArea[2], GameData.questGiverArea[3])) {
                                        // The NPC area is GameData.questGiverArea. Before the
                                        // chapter quest is taken, the chapter's dialog is loaded
                                        // fresh, since the chapter may have changed since the last
                                        // load.
                                        if (chapter < 16) {
                                            questText = GameData.tipMessages[chapter - 1];
                                            mode = 2;
                                            subMode = 3;
                                            textPos = 0;
                                            textDone = false;
                                            lineFull = false;
                                            fullText = loadDialog();
                                            advanceText();
                                            return;
                                        }
                                        return;
                                    } else if (questDone && rectsOverlap(Player.playerX, Player.playerY, 18, 26, GameData.questGiverArea[0], GameData.questGiverArea[1], GameData.questGiverArea[2], GameData.questGiverArea[3])) {
                                        mode = 2;
                                        subMode = 3;
                                        textPos = 0;
                                        textDone = false;
                                        lineFull = false;
                                        if (chapter < 8) {
                                            fullText = "&1你的任务还没有完成吧？独孤大哥，拜托你了~";
                                        } else {
                                            fullText = "&1你的任务还没有完成吧？独孤大哥，拜托你了~&2独孤大哥加油呀！";
                                        }
                                        advanceText();
                                        return;
                                    } else {
                                        // Fire away from the shop and the quest giver starts an
                                        // attack with action type 1.
                                        player.setState((byte) 2, (byte) 1);
                                        return;
                                    }
                                } else {
                                    player.setState((byte) 2, (byte) 1);
                                    return;
                                }
                            // Direction keys set walking state 0 and a facing: 6 faces right (1),
                            // 4 left (3), 8 down (2) and 2 up (0). Releasing the key returns the
                            // player to state 1.
                            case -4:
                            case 54:
                                player.setState((byte) 0, (byte) 0);
                                Player.direction = 1;
                                return;
                            case -3:
                            case 52:
                                player.setState((byte) 0, (byte) 0);
                                Player.direction = 3;
                                return;
                            case -2:
                            case 56:
                                player.setState((byte) 0, (byte) 0);
                                Player.direction = 2;
                                return;
                            case -1:
                            case 50:
                                player.setState((byte) 0, (byte) 0);
                                Player.direction = 0;
                                return;
                            case 49:
                                // Key 1 drinks one of the hpPotions, bought for 100 gold. The +50
                                // to Player.currentHp is clamped to the cap, player.maxHp.
                                if (Player.hpPotions > 0) {
                                    Player.hpPotions--;
                                    Player.currentHp = (short) (Player.currentHp + 50);
                                    if (Player.currentHp > player.maxHp) {
                                        Player.currentHp = player.maxHp;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case 51:
                                // Key 3 is the same for MP, using the mpPotions bought for 150
                                // gold.
                                if (Player.mpPotions > 0) {
                                    Player.mpPotions--;
                                    Player.currentMp = (short) (Player.currentMp + 50);
                                    if (Player.currentMp > player.maxMp) {
                                        Player.currentMp = player.maxMp;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case 55:
                                // Key 7 needs a real weapon (slot value above 0, not the default 0
                                // or empty -1). It also needs at least that weapon's
                                // GameData.skillStats[...][1] in current MP, which is then spent.
                                if (Player.equipSlots[0] > 0 && Player.currentMp >= GameData.skillStats[Player.equipSlots[0] - 1][1]) {
                                    player.setState((byte) 2, (byte) 0);
                                    Player.currentMp = (short) (Player.currentMp - GameData.skillStats[Player.equipSlots[0] - 1][1]);
                                    if (Player.currentMp < 0) {
                                        Player.currentMp = 0;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 2:
                        // A press during an action moves action type 1 on to 2 and type 2 on to 3.
                        // Type 3 and others ignore the press, so the chain has at most three
                        // steps.
                        if (player.actionType == 1) {
                            player.setState((byte) 2, (byte) 2);
                            return;
                        } else if (player.actionType != 2) {
                            return;
                        } else {
                            player.setState((byte) 2, (byte) 3);
                            return;
                        }
                    default:
                        return;
                }
            case 2:
                // Pause menu entries: 0 resume, 1 save, 2 help, 3 about, 4 save and return to the
                // title.
                if (subMode == 1) {
                    switch (key) {
                        case -7:
                            mode = 1;
                            menuIndex = 0;
                            return;
                        case -6:
                        case 53:
                            switch (menuIndex) {
                                case 0:
                                    mode = 1;
                                    menuIndex = 0;
                                    return;
                                case 1:
                                    // Only the confirmation starts here. updateGame writes the
                                    // save on its second tick.
                                    saving = true;
                                    savingTicks = 0;
                                    return;
                                case 2:
                                    // fromMenu makes the back key on these pages resume play
                                    // instead of going to the title.
                                    fromMenu = true;
                                    setState((byte) 6);
                                    return;
                                case 3:
                                    fromMenu = true;
                                    setState((byte) 7);
                                    return;
                                case 4:
                                    // Saves first, since releaseResources then drops the player,
                                    // map and buffers. The title's images are reloaded, and slot 0
                                    // is cleared again after loading.
                                    saveGame();
                                    releaseResources();
                                    setState((byte) 2);
                                    ImageDraw.loadGroup(0);
                                    ImageDraw.images[0] = null;
                                    return;
                            }
                            return;
                        case -2:
                        case 56:
                            menuIndex++;
                            if (menuIndex >= GameData.pauseMenuLabels.length) {
                                menuIndex = 0;
                                return;
                            }
                            return;
                        case -1:
                        case 50:
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = GameData.pauseMenuLabels.length - 1;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else if (subMode == 2) {
                    switch (key) {
                        case -7:
                            mode = 1;
                            menuIndex = 0;
                            return;
                        case -6:
                        case 53:
                            switch (menuIndex) {
                                case 0:
                                    // The item list opens on the first non-empty inventory slot,
                                    // or on -1 when there is none.
                                    subMode = 8;
                                    itemSel = -1;
                                    for (int index = 0; index < Player.items.length; index++) {
                                        if (Player.items[index] != -1) {
                                            itemSel = (byte) index;
                                            return;
                                        }
                                    }
                                    return;
                                case 1:
                                    subMode = 9;
                                    itemType = 0;
                                    return;
                                case 2:
                                    subMode = 11;
                                    return;
                                case 3:
                                    subMode = 12;
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 56:
                            menuIndex++;
                            if (menuIndex >= GameData.statusMenuLabels.length) {
                                menuIndex = 0;
                                return;
                            }
                            return;
                        case -1:
                        case 50:
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = GameData.statusMenuLabels.length - 1;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else if (subMode == 3) {
                    // A key on the last page closes the dialog and marks the quest taken. In
                    // chapters 3, 6, 8, 10, 12 and 14 it also unlocks the next area, matching the
                    // chapter switch in loading step 9.
                    if (textDone) {
                        mode = 1;
                        questDone = true;
                        if (chapter != 1) {
                            switch (chapter) {
                                case 3:
                                    unlocked[2] = true;
                                    return;
                                case 6:
                                    unlocked[3] = true;
                                    return;
                                case 8:
                                    unlocked[4] = true;
                                    return;
                                case 10:
                                    unlocked[5] = true;
                                    return;
                                case 12:
                                    unlocked[6] = true;
                                    return;
                                case 14:
                                    unlocked[7] = true;
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    advanceText();
                    return;
                } else if (subMode == 4) {
                    if (shopStage == 0) {
                        switch (key) {
                            case -7:
                                mode = 1;
                                return;
                            case -6:
                            case 53:
                                // Buy opens the potion page with the first potion selected. Sell
                                // opens the item list in sell mode.
                                if (shopSel == 0) {
                                    shopStage = 2;
                                    shopSel = 0;
                                    shopResult = 0;
                                    return;
                                }
                                sellMode = true;
                                subMode = 8;
                                itemSel = -1;
                                for (int index = 0; index < Player.items.length; index++) {
                                    if (Player.items[index] != -1) {
                                        itemSel = (byte) index;
                                        return;
                                    }
                                }
                                return;
                            case -2:
                            case -1:
                            case 50:
                            case 56:
                                if (shopSel == 0) {
                                    shopSel = 1;
                                    return;
                                } else {
                                    shopSel = 0;
                                    return;
                                }
                            default:
                                return;
                        }
                    } else if (shopStage == 1) {
                        return;
                    } else {
                        if (shopStage == 2) {
                            switch (key) {
                                case -7:
                                    shopStage = 0;
                                    shopSel = 0;
                                    return;
                                case -6:
                                case 53:
                                    // Each potion count is capped at 99, so the HUD's two digits
                                    // can show it. At the cap the key does nothing. Otherwise,
                                    // either 100 or 150 gold is paid, or a failure is recorded
                                    // that errorTimer shows for 12 ticks.
                                    if (shopSel == 0 && Player.hpPotions < 99) {
                                        if (Player.gold >= 100) {
                                            Player.hpPotions++;
                                            Player.gold -= 100;
                                            shopResult = 2;
                                            return;
                                        }
                                        shopResult = 1;
                                        errorTimer = 1;
                                        return;
                                    } else if (shopSel != 0 && Player.mpPotions < 99) {
                                        if (Player.gold >= 150) {
                                            Player.mpPotions++;
                                            Player.gold -= 150;
                                            shopResult = 3;
                                            return;
                                        }
                                        shopResult = 1;
                                        errorTimer = 1;
                                        return;
                                    } else {
                                        return;
                                    }
                                case -2:
                                case -1:
                                case 50:
                                case 56:
                                    if (shopSel == 0) {
                                        shopSel = 1;
                                        return;
                                    } else {
                                        shopSel = 0;
                                        return;
                                    }
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                } else if (subMode == 5) {
                    return;
                } else if (subMode == 6) {
                    return;
                } else if (subMode == 8 || subMode == 10) {
                    switch (key) {
                        case -7:
                            // Back from the sell list returns to the shop, from the discard list
                            // to the status menu, and from the equip list to the slot overview.
                            if (subMode == 8) {
                                if (sellMode) {
                                    subMode = 4;
                                    sellMode = false;
                                    return;
                                }
                                subMode = 2;
                                return;
                            } else if (subMode != 10) {
                                return;
                            } else {
                                subMode = 9;
                                return;
                            }
                        case -6:
                            if (subMode == 8) {
                                // Selling pays the price shown on the item page, then removes the
                                // item just as discarding does.
                                if (itemSel != -1 && sellMode) {
                                    Player.gold += (Player.items[itemSel] % 10 + 1) * 1000;
                                }
                                if (itemSel != -1) {
                                    Player.items[itemSel] = -1;
                                    boolean found = false;
                                    // The selection moves to the next occupied slot, wrapping at
                                    // the end of the list. With 10 slots, itemSel 8 and step 3
                                    // give 11 - 10 = 1. In the discard list the category test does
                                    // not apply.
                                    for (int index = 1; index < Player.items.length; index++) {
                                        int nextIndex = itemSel + index >= Player.items.length ? itemSel + index - Player.items.length : itemSel + index;
                                        if ((Player.items[nextIndex] != -1 && Player.items[nextIndex] / 10 == itemType && subMode == 10) || (Player.items[nextIndex] != -1 && subMode == 8)) {
                                            itemSel = (byte) nextIndex;
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        itemSel = -1;
                                    }
                                    return;
                                }
                                return;
                            } else if (subMode == 10 && equipResult == 0 && itemSel != -1) {
                                byte item = Player.items[itemSel];
                                // GameData.itemStats[item][0] is the level required and [1] the
                                // bonus the item gives.
                                if (Player.level >= GameData.itemStats[item][0]) {
                                    // An empty slot, or slot 0 holding the default weapon, simply
                                    // takes the item, and the item leaves the inventory. Items of
                                    // categories 2 and 4 raise maxHp, and category 3 raises maxMp,
                                    // by their bonus.
                                    if (Player.equipSlots[item / 10] == -1 || (item / 10 == 0 && Player.equipSlots[item / 10] == 0)) {
                                        Player.equipSlots[item / 10] = (byte) (item + 1);
                                        Player.items[itemSel] = -1;
                                        if (item / 10 == 2 || item / 10 == 4) {
                                            player.maxHp = (short) (player.maxHp + GameData.itemStats[item][1]);
                                        }
                                        if (item / 10 == 3) {
                                            player.maxMp = (short) (player.maxMp + GameData.itemStats[item][1]);
                                        }
                                        boolean found = false;
                                        // Moves to the next item of the same category, since the
                                        // equip list shows only that category.
                                        for (int index = 1; index < Player.items.length; index++) {
                                            int nextIndex = itemSel + index >= Player.items.length ? itemSel + index - Player.items.length : itemSel + index;
                                            if (Player.items[nextIndex] != -1 && Player.items[nextIndex] / 10 == itemType) {
                                                itemSel = (byte) nextIndex;
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            itemSel = -1;
                                        }
                                    } else {
                                        // With the slot occupied, the worn item goes back into the
                                        // inventory slot the new item came from, and the caps trade
                                        // its bonus for the new item's.
                                        byte worn = (byte) (Player.equipSlots[item / 10] - 1);
                                        Player.items[itemSel] = worn;
                                        Player.equipSlots[item / 10] = (byte) (item + 1);
                                        if (item / 10 == 2 || item / 10 == 4) {
                                            player.maxHp = (short) (player.maxHp + GameData.itemStats[item][1] - GameData.itemStats[worn][1]);
                                        }
                                        if (item / 10 == 3) {
                                            player.maxMp = (short) (player.maxMp + GameData.itemStats[item][1] - GameData.itemStats[worn][1]);
                                        }
                                    }
                                    // Attack and defense are computed with the same formulas as
                                    // loading step 9, so they reflect the new weapon or clothing
                                    // at once.
                                    player.attack = (short) ((Player.equipSlots[0] == 0 ? 4 : (3 + 2 * Player.level)) + (Player.equipSlots[0] == 0 ? 2 * Player.level : GameData.itemStats[Player.equipSlots[0] - 1][1]));
                                    player.defense = (short) ((Player.equipSlots[1] == -1 ? 5 : (5 + 2 * Player.level)) + (Player.equipSlots[1] == -1 ? 2 * Player.level : GameData.itemStats[Player.equipSlots[1] - 1][1]));
                                    equipResult = 1;
                                } else {
                                    equipResult = 2;
                                }
                                // Restarts the 12-tick display of the result. A new equip press is
                                // refused while the result is still shown.
                                equipTimer = 0;
                                return;
                            } else {
                                return;
                            }
                        case -2:
                        case 56:
                            if (itemSel != -1) {
                                if (subMode == 10) {
                                    // Down and 8 move to the next matching item, wrapping around
                                    // the inventory. If none is found, the selection stays where
                                    // it is.
                                    for (int index = 1; index < Player.items.length; index++) {
                                        int nextIndex = itemSel + index >= Player.items.length ? itemSel + index - Player.items.length : itemSel + index;
                                        if (Player.items[nextIndex] != -1 && Player.items[nextIndex] / 10 == itemType) {
                                            itemSel = (byte) nextIndex;
                                            return;
                                        }
                                    }
                                    return;
                                } else if (subMode == 8) {
                                    for (int index = 1; index < Player.items.length; index++) {
                                        int nextIndex = itemSel + index >= Player.items.length ? itemSel + index - Player.items.length : itemSel + index;
                                        if (Player.items[nextIndex] != -1) {
                                            itemSel = (byte) nextIndex;
                                            return;
                                        }
                                    }
                                    return;
                                } else {
                                    return;
                                }
                            }
                            return;
                        case -1:
                        case 50:
                            if (itemSel != -1) {
                                if (subMode == 10) {
                                    for (int index = 1; index < Player.items.length; index++) {
                                        // Up and 2 search backwards in the same way. Going back 3
                                        // from itemSel 1 in 10 slots gives 1 - 3 + 10 = 8.
                                        int nextIndex = itemSel - index < 0 ? itemSel - index + Player.items.length : itemSel - index;
                                        if (Player.items[nextIndex] != -1 && Player.items[nextIndex] / 10 == itemType) {
                                            itemSel = (byte) nextIndex;
                                            return;
                                        }
                                    }
                                    return;
                                } else if (subMode == 8) {
                                    for (int index = 1; index < Player.items.length; index++) {
                                        int nextIndex = itemSel - index < 0 ? itemSel - index + Player.items.length : itemSel - index;
                                        if (Player.items[nextIndex] != -1) {
                                            itemSel = (byte) nextIndex;
                                            return;
                                        }
                                    }
                                    return;
                                } else {
                                    return;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                } else if (subMode == 9) {
                    switch (key) {
                        case -7:
                            subMode = 2;
                            return;
                        case -6:
                            subMode = 10;
                            itemSel = -1;
                            // Opens the equip list on the first item whose tens digit matches the
                            // chosen category, or on -1 when there is none.
                            for (int index = 0; index < Player.items.length; index++) {
                                if (Player.items[index] != -1 && Player.items[index] / 10 == itemType) {
                                    itemSel = (byte) index;
                                    return;
                                }
                            }
                            return;
                        case -2:
                        case 56:
                            // The category wraps from 4 to 0 and from 0 to 4.
                            itemType++;
                            if (itemType > 4) {
                                itemType = 0;
                                return;
                            }
                            return;
                        case -1:
                        case 50:
                            itemType--;
                            if (itemType < 0) {
                                itemType = 4;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else if (subMode == 11 || subMode == 12) {
                    switch (key) {
                        case -7:
                            subMode = 2;
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void handleGameKeyRelease() {
        switch (mode) {
            case 1:
                // A key released during an action sets keyReleased. From state 0 it moves the
                // player to state 1.
                if (player.state == 2) {
                    player.keyReleased = true;
                } else if (player.state == 0) {
                    player.setState((byte) 1, (byte) 0);
                }
                return;
        }
    }

    /**
     * Reads /res/map/<area>.map: one byte of width, one of height, then width * height tile bytes
     * row by row. With width 24, byte 50 goes to row 2, column 2. Any error is printed and leaves
     * the map arrays as they are.
     */
    private void loadMap(byte area) {
        try {
            InputStream stream = getClass().getResourceAsStream("/res/map/" + area + ".map");
            mapWidth = stream.read();
            mapHeight = stream.read();
            mapData = new byte[mapHeight][mapWidth];
            for (int index = 0; index < mapWidth * mapHeight; index++) {
                mapData[index / mapWidth][index % mapWidth] = (byte) stream.read();
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills screenPixels pixel by pixel for the 128 by 128 view, clipped at the map's right and
     * bottom edges. It is used when loading. scrollMap updates the buffer during play.
     */
    private void renderTiles() {
        for (int worldX = camX; worldX < camX + 128 && worldX < 16 * mapWidth; worldX++) {
            for (int worldY = camY; worldY < camY + 128 && worldY < 16 * mapHeight; worldY++) {
                drawTile(worldX, worldY);
            }
        }
    }

    /**
     * Copies one world pixel from its tile into the buffer. For world (37, 20) with the camera at
     * (16, 0): tile row 1, column 2, target index 128 * 20 + 21 = 2581 and source index 4 * 16 + 5
     * = 69.
     */
    private void drawTile(int worldX, int worldY) {
        int tileId = mapData[worldY / 16][worldX / 16] - 1;
        int dstIndex = 128 * (worldY - camY) + (worldX - camX);
        int srcIndex = worldY % 16 * 16 + worldX % 16;
        screenPixels[dstIndex] = tileImages[tileId][srcIndex];
    }

    /**
     * Each NPC is drawn as two 16 by 15 pieces, the lower one 11 px below the upper one, which
     * makes a 26 px tall figure at its world position relative to the camera.
     */
    private void drawNpc(Graphics graphics, byte index) {
        switch (index) {
            case 0:
                ImageDraw.drawImageRegion(ImageDraw.images[3], graphics, npcs[index][0] - camX, npcs[index][1] - camY + 26 - 15, 16, 30, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[3], graphics, npcs[index][0] - camX, npcs[index][1] - camY, 64, 30, 16, 15, 20, 0);
                break;
            case 1:
                ImageDraw.drawImageRegion(ImageDraw.images[2], graphics, npcs[index][0] - camX, npcs[index][1] - camY + 26 - 15, 16, 30, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[2], graphics, npcs[index][0] - camX, npcs[index][1] - camY, 80, 30, 16, 15, 20, 0);
                break;
            case 2:
                ImageDraw.drawImageRegion(ImageDraw.images[4], graphics, npcs[index][0] - camX, npcs[index][1] - camY + 26 - 15, 16, 30, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[4], graphics, npcs[index][0] - camX, npcs[index][1] - camY, 48, 30, 16, 15, 20, 0);
                break;
        }
    }

    /**
     * Cuts the next dialog page into lineText. When no speaker is active, it expects textPos on an
     * '&', reads the digit after it as speakerIndex and starts the page after that digit. It then
     * takes up to 2 * charsPerLine characters and stops early at the next '&' or at the end, which
     * sets textDone.
     */
    private void advanceText() {
        if (!lineFull) {
            while (fullText.charAt(textPos) != '&') {
            }
            textPos++;
            speakerIndex = (byte) (fullText.charAt(textPos) - 48);
            lineFull = true;
            textPos++;
            textStart = textPos;
        }
        if (lineFull) {
            // With charsPerLine 2, "&1ABCDE&0XY" gives pages "ABCD" and "E" for speaker 1, then
            // "XY" for speaker 0 with textDone set.
            for (int index = 0; index < charsPerLine * 2; index++) {
                if (textPos >= fullText.length()) {
                    lineFull = false;
                    textDone = true;
                    break;
                } else if (fullText.charAt(textPos) == '&') {
                    lineFull = false;
                    break;
                } else {
                    textPos++;
                    // If a full page ends right before an '&', the next call starts the new
                    // speaker directly instead of showing an empty page.
                    if (index == charsPerLine * 2 - 1 && fullText.charAt(textPos) == '&') {
                        lineFull = false;
                    }
                }
            }
            lineText = fullText.substring(textStart, textPos);
            textStart = textPos;
        }
    }

    /**
     * Draws in depth order. The player is drawn just before the first NPC that is level with or
     * below them, so nearer NPCs cover the player. NPCs must therefore stay in ascending y
     * order.
     */
    private void drawNpcs(Graphics graphics) {
        boolean drawPlayer = true;
        for (int index = 0; index < 3; index++) {
            if (drawPlayer && Player.playerY <= npcs[index][1]) {
                player.draw(graphics);
                drawPlayer = false;
            }
            // An NPC at x -1 is hidden, but its y still takes part in the order check above.
            if (npcs[index][0] != -1) {
                drawNpc(graphics, (byte) index);
            }
        }
        if (drawPlayer) {
            player.draw(graphics);
        }
    }

    /**
     * Uses the same depth order as drawNpcs, but the player is drawn early only in front of an
     * overlapping enemy. Without overlap the order does not matter.
     */
    private void drawEnemies(Graphics graphics) {
        boolean drawPlayer = true;
        for (int index = 0; index < enemies.length; index++) {
            if (enemies[index] != null && enemies[index].active) {
                if (drawPlayer && Player.playerY <= enemies[index].y && rectsOverlap(Player.playerX, Player.playerY, 18, 26, enemies[index].x, enemies[index].y, 16, 26)) {
                    player.draw(graphics);
                    drawPlayer = false;
                }
                enemies[index].draw(graphics);
            }
        }
        if (boss != null && boss.active) {
            if (drawPlayer && Player.playerY <= boss.y && rectsOverlap(Player.playerX, Player.playerY, 18, 26, boss.x, boss.y, 16, 26)) {
                player.draw(graphics);
                drawPlayer = false;
            }
            boss.draw(graphics);
        }
        if (drawPlayer) {
            player.draw(graphics);
        }
    }

    /**
     * Moves the visible picture by the camera's change and redraws the newly exposed tiles.
     * Direction 0 means the camera moved up, 1 right, 2 down and 3 left. It repaints the edge row
     * or column of tiles, plus the one next to it when the camera crossed a tile boundary, and
     * then reads the screen back into screenPixels.
     */
    private void scrollMap(byte direction) {
        switch (direction) {
            case 0:
                // Moving up from camY 40 to 36 draws the old picture 4 px lower. Tile row 36 / 16
                // = 2 is then drawn at y -4, covering the 4 exposed rows of pixels. Both positions
                // lie in tile row 2, so no second row is needed.
                screen.drawPixels(screenPixels, false, 0, 128, 0, lastCamY - camY, 128, 128 - (lastCamY - camY), 0, 4444);
                int startTileX = camX / 16;
                int startTileY = camY / 16;
                for (int tileX = startTileX; tileX < startTileX + 9 && tileX < mapWidth; tileX++) {
                    screen.drawPixels(tileImages[mapData[startTileY][tileX] - 1], false, 0, 16, tileX * 16 - camX, startTileY * 16 - camY, 16, 16, 0, 4444);
                    if (camY / 16 != lastCamY / 16) {
                        screen.drawPixels(tileImages[mapData[startTileY + 1][tileX] - 1], false, 0, 16, tileX * 16 - camX, startTileY * 16 - camY + 16, 16, 16, 0, 4444);
                    }
                }
                break;
            case 1:
                screen.drawPixels(screenPixels, false, 0, 128, lastCamX - camX, 0, 128, 128, 0, 4444);
                // The tile column under the view's rightmost pixel, x camX + 127, is the one the
                // move exposed.
                int rightTile = (camX + 128 - 1) / 16;
                int topTileY = camY / 16;
                for (int tileY = topTileY; tileY < topTileY + 9 && tileY < mapHeight; tileY++) {
                    screen.drawPixels(tileImages[mapData[tileY][rightTile] - 1], false, 0, 16, rightTile * 16 - camX, tileY * 16 - camY, 16, 16, 0, 4444);
                    if (camX / 16 != lastCamX / 16) {
                        screen.drawPixels(tileImages[mapData[tileY][rightTile - 1] - 1], false, 0, 16, rightTile * 16 - camX - 16, tileY * 16 - camY, 16, 16, 0, 4444);
                    }
                }
                break;
            case 2:
                screen.drawPixels(screenPixels, false, 0, 128, 0, lastCamY - camY, 128, 128, 0, 4444);
                int leftTileX = camX / 16;
                int bottomTileY = (camY + 128 - 1) / 16;
                for (int tileX = leftTileX; tileX < leftTileX + 9 && tileX < mapWidth; tileX++) {
                    screen.drawPixels(tileImages[mapData[bottomTileY][tileX] - 1], false, 0, 16, tileX * 16 - camX, bottomTileY * 16 - camY, 16, 16, 0, 4444);
                    if (camY / 16 != lastCamY / 16) {
                        screen.drawPixels(tileImages[mapData[bottomTileY - 1][tileX] - 1], false, 0, 16, tileX * 16 - camX, bottomTileY * 16 - camY - 16, 16, 16, 0, 4444);
                    }
                }
                break;
            case 3:
                screen.drawPixels(screenPixels, false, 0, 128, lastCamX - camX, 0, 128 - (lastCamX - camX), 128, 0, 4444);
                int leftTileX2 = camX / 16;
                int topTileY2 = camY / 16;
                for (int tileY = topTileY2; tileY < topTileY2 + 9 && tileY < mapHeight; tileY++) {
                    screen.drawPixels(tileImages[mapData[tileY][leftTileX2] - 1], false, 0, 16, leftTileX2 * 16 - camX, tileY * 16 - camY, 16, 16, 0, 4444);
                    if (camX / 16 != lastCamX / 16) {
                        screen.drawPixels(tileImages[mapData[tileY][leftTileX2 + 1] - 1], false, 0, 16, leftTileX2 * 16 - camX + 16, tileY * 16 - camY, 16, 16, 0, 4444);
                    }
                }
                break;
            default:
                break;
        }
        // The screen now holds the shifted picture, so it becomes the buffer for the next shift
        // and for the plain copies in drawScreen.
        screen.getPixels(screenPixels, 0, 128, 0, 0, 128, 128, 4444);
    }

    /**
     * Puts one monster into the first slot that is empty or inactive, then returns, whether or not
     * a spawn succeeded. Up to 10 random spawn points are tried. A point qualifies only if it is
     * unused and its 16 by 26 box lies fully outside the view, so monsters appear off screen.
     * spawnType is the monster type of the area, and area 2 uses type 1 in chapter 3.
     */
    private void spawnEnemies() {
        int totalSpawns = enemySpawns.length;
        int spawnType = 0;
        switch (areaId) {
            case 1:
                spawnType = 0;
                break;
            case 2:
                spawnType = chapter == 3 ? 1 : 2;
                break;
            case 3:
                spawnType = 3;
                break;
            case 4:
                spawnType = 4;
                break;
            case 5:
                spawnType = 5;
                break;
            case 6:
                spawnType = 6;
                break;
            case 7:
                spawnType = 7;
                break;
        }
        for (int slot = 0; slot < 8; slot++) {
            if (enemies[slot] == null) {
                for (int attempt = 0; attempt < 10; attempt++) {
                    // The unsigned shift drops the sign bit, so the remainder is a valid index
                    // from 0 to totalSpawns - 1.
                    int spawnIndex = (random.nextInt() >>> 1) % totalSpawns;
                    if (!rectsOverlap(enemySpawns[spawnIndex][0] * 16, enemySpawns[spawnIndex][1] * 16 - 10, 16, 26, camX, camY, 128, 128) && !spawned[spawnIndex]) {
                        // A null slot gets a new Monster. An inactive one is reset below with the
                        // same values, which reuses the object.
                        enemies[slot] = new Monster((short) (enemySpawns[spawnIndex][0] * 16), (short) (enemySpawns[spawnIndex][1] * 16), (byte) (enemySpawns[spawnIndex][2] * 16), (byte) (enemySpawns[spawnIndex][3] * 16), (byte) spawnIndex, (byte) spawnType);
                        spawned[spawnIndex] = true;
                        return;
                    }
                }
                return;
            } else if (!enemies[slot].active) {
                for (int attempt = 0; attempt < 10; attempt++) {
                    int spawnIndex = (random.nextInt() >>> 1) % totalSpawns;
                    if (!rectsOverlap(enemySpawns[spawnIndex][0] * 16, enemySpawns[spawnIndex][1] * 16 - 10, 16, 26, camX, camY, 128, 128) && !spawned[spawnIndex]) {
                        enemies[slot].reset((short) (enemySpawns[spawnIndex][0] * 16), (short) (enemySpawns[spawnIndex][1] * 16), (byte) (enemySpawns[spawnIndex][2] * 16), (byte) (enemySpawns[spawnIndex][3] * 16), (byte) spawnIndex, (byte) spawnType);
                        spawned[spawnIndex] = true;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Area 0 must fill image slots 2–4, because drawNpc reads all three for its NPCs.
     */
    private void loadAreaImages() {
        // Loads each area's sprite sheets into image slots 2 and up before play. Slots used by
        // drawHud and drawPlayerMarker are not replaced here.
        switch (areaId) {
            case 0:
                ImageDraw.loadImage(6, 2);
                ImageDraw.loadImage(7, 3);
                ImageDraw.loadImage(9, 4);
                return;
            case 1:
                ImageDraw.loadImage(6, 2);
                return;
            case 2:
                ImageDraw.loadImage(7, 2);
                ImageDraw.loadImage(8, 3);
                return;
            case 3:
                ImageDraw.loadImage(8, 2);
                ImageDraw.loadImage(9, 3);
                return;
            case 4:
                ImageDraw.loadImage(10, 2);
                return;
            case 5:
                ImageDraw.loadImage(10, 2);
                return;
            case 6:
                ImageDraw.loadImage(10, 2);
                return;
            case 7:
                ImageDraw.loadImage(9, 2);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the HUD panel at the bottom. The HP bar is 60 px at full HP, so 45 of 90 HP gives 30
     * px. The MP bar is scaled the same way. Each potion count is shown as two digits, cut as 5 px
     * wide cells from image 8 at x = digit * 5.
     */
    private void drawHud(Graphics graphics) {
        graphics.drawImage(ImageDraw.images[7], 0, 109, 20);
        int hpWidth = 60 * Player.currentHp / player.maxHp;
        graphics.setColor(16711680);
        graphics.fillRect(24, 117, hpWidth, 2);
        int mpWidth = 60 * Player.currentMp / player.maxMp;
        graphics.setColor(255);
        graphics.fillRect(24, 124, mpWidth, 1);
        int hpPotionTens = Player.hpPotions / 10;
        int hpPotionOnes = Player.hpPotions % 10;
        ImageDraw.drawImageRegion(ImageDraw.images[8], graphics, 97, 120, hpPotionTens * 5, 0, 5, 7, 20, 0);
        ImageDraw.drawImageRegion(ImageDraw.images[8], graphics, 102, 120, hpPotionOnes * 5, 0, 5, 7, 20, 0);
        int mpPotionTens = Player.mpPotions / 10;
        int mpPotionOnes = Player.mpPotions % 10;
        ImageDraw.drawImageRegion(ImageDraw.images[8], graphics, 117, 120, mpPotionTens * 5, 0, 5, 7, 20, 0);
        ImageDraw.drawImageRegion(ImageDraw.images[8], graphics, 122, 120, mpPotionOnes * 5, 0, 5, 7, 20, 0);
        ImageDraw.drawImageRegion(ImageDraw.images[1], graphics, 3, 112, 91, 32, 15, 13, 20, 0);
    }

    /**
     * Flashes a hit overlay on the player while any active enemy, or else the boss, has a cooldown
     * other than -1 and 0. It is shown for two ticks out of four, and only once even if several
     * enemies qualify. The selected target gets a marker that switches between two frames as
     * targetTimer counts, and is hidden for two ticks out of four.
     */
    private void drawPlayerMarker(Graphics graphics) {
        boolean hasAttacker = false;
        for (int index = 0; index < enemies.length; index++) {
            if (enemies[index] != null && enemies[index].active && enemies[index].cooldown != -1 && enemies[index].cooldown != 0 && (enemies[index].cooldown - 1) % 4 < 2) {
                ImageDraw.drawImageRegion(ImageDraw.images[5], graphics, Player.playerX - camX + 3, Player.playerY - camY + 3, 0, 0, 12, 21, 20, 0);
                hasAttacker = true;
                break;
            }
        }
        if (!hasAttacker && boss != null && boss.active && boss.cooldown != -1 && boss.cooldown != 0 && (boss.cooldown - 1) % 4 < 2) {
            ImageDraw.drawImageRegion(ImageDraw.images[5], graphics, Player.playerX - camX + 3, Player.playerY - camY + 3, 0, 0, 12, 21, 20, 0);
        }
        if (player.targetTimer == -1 || player.targetTimer == 0 || player.targetIndex == -1 || player.targetIndex == 8) {
            if (player.targetTimer == -1 || player.targetTimer == 0 || player.targetIndex != 8) {
                return;
            }
            // A targetTimer of 5 gives (5 - 1) % 4 = 0, so the first marker frame is shown. A
            // timer of 6 gives the second, and timers of 7 and 8 show neither.
            if ((player.targetTimer - 1) % 4 < 1) {
                ImageDraw.drawImageRegion(ImageDraw.images[5], graphics, boss.x - camX, boss.y - camY + 6, 12, 0, 18, 21, 20, 0);
            } else if ((player.targetTimer - 1) % 4 < 2) {
                ImageDraw.drawImageRegion(ImageDraw.images[5], graphics, boss.x - camX, boss.y - camY + 6, 30, 0, 18, 21, 20, 0);
            }
        } else if ((player.targetTimer - 1) % 4 < 1) {
            ImageDraw.drawImageRegion(ImageDraw.images[5], graphics, enemies[player.targetIndex].x - camX, enemies[player.targetIndex].y - camY + 6, 12, 0, 18, 21, 20, 0);
        } else if ((player.targetTimer - 1) % 4 < 2) {
            ImageDraw.drawImageRegion(ImageDraw.images[5], graphics, enemies[player.targetIndex].x - camX, enemies[player.targetIndex].y - camY + 6, 30, 0, 18, 21, 20, 0);
        }
    }

    /**
     * Draws one help page, with lines spaced fontHeight + 5 apart. The back icon is the same 12 by
     * 9 region, taken from image slot 5 on the title path or slot 9 in the game.
     */
    private void drawHelpPage(Graphics graphics) {
        graphics.setColor(245, 230, 170);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.drawRect(1, 1, 126, 126);
        graphics.drawRect(3, 3, 122, 122);
        for (int line = 0; line < GameData.helpTexts[helpPage].length; line++) {
            graphics.drawString(GameData.helpTexts[helpPage][line], 10, 14 + (fontHeight + 5) * line, 20);
        }
        if (!fromMenu) {
            ImageDraw.drawImageRegion(ImageDraw.images[5], graphics, 113, 115, 0, 9, 12, 9, 20, 0);
        } else {
            ImageDraw.drawImageRegion(ImageDraw.images[9], graphics, 113, 115, 0, 9, 12, 9, 20, 0);
        }
    }

    private void handleHelpKey(int key) {
        switch (key) {
            // From the title, back returns to the title menu. From the game, state and mode are
            // set directly, so the game data stays as it was and play resumes.
            case -7:
                if (!fromMenu) {
                    setState((byte) 2);
                    return;
                } else {
                    state = 5;
                    mode = 1;
                    return;
                }
            case -2:
            case 56:
                helpPage++;
                if (helpPage >= GameData.helpTexts.length) {
                    helpPage = (byte) (GameData.helpTexts.length - 1);
                    return;
                }
                return;
            case -1:
            case 50:
                helpPage--;
                if (helpPage < 0) {
                    helpPage = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Uses the same layout as the help page, with GameData.creditLines as its text.
     */
    private void drawAboutPage(Graphics graphics) {
        graphics.setColor(245, 230, 170);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.drawRect(1, 1, 126, 126);
        graphics.drawRect(3, 3, 122, 122);
        for (int line = 0; line < GameData.creditLines.length; line++) {
            graphics.drawString(GameData.creditLines[line], 10, 14 + (fontHeight + 5) * line, 20);
        }
        if (!fromMenu) {
            ImageDraw.drawImageRegion(ImageDraw.images[5], graphics, 113, 115, 0, 9, 12, 9, 20, 0);
        } else {
            ImageDraw.drawImageRegion(ImageDraw.images[9], graphics, 113, 115, 0, 9, 12, 9, 20, 0);
        }
    }

    private void handleAboutKey(int key) {
        switch (key) {
            case -7:
                if (!fromMenu) {
                    setState((byte) 2);
                    return;
                } else {
                    // The state is written directly for the same reason as on the help page:
                    // setState(5) would start a new game instead of resuming this one.
                    state = 5;
                    mode = 1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Drops the references to the game's data, so the collector can reclaim the map, buffers and
     * monsters before the title is shown. Story fields such as chapter and areaId are left
     * untouched. screen is cleared, so the next game fetches a new DirectGraphics.
     */
    public static void releaseResources() {
        screenPixels = null;
        tileImages = null;
        enemies = null;
        player = null;
        npcs = null;
        mapData = null;
        lineText = null;
        fullText = null;
        questText = null;
        screen = null;
        enemySpawns = null;
        boss = null;
        spawned = null;
        System.gc();
    }
}
