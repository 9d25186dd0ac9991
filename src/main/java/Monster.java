/*
 * Holds one enemy's position, facing, behaviour state and combat stats, and runs it as a small
 * state machine driven by update(). Each update first picks a state by testing the player's 18x26
 * box against two boxes centred on the monster, then runs that state's step. In patrol it wanders
 * inside its spawn rectangle, in attack it hits the player, and in chase it records reversed steps
 * in history. In retreat it pops those steps to walk back, then returns to patrol. draw() picks
 * sprite regions from state, dir, frame and timer, and reset() restores the same starting values
 * as the constructor so an instance can be reused.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy actor.
 */
public final class Monster {
    public byte zone;           // spawn point in GameLoop.enemySpawns
    public byte type;           // monster type, a row of the GameData monster tables
    public short x;
    public short y;
    public byte dir = 2;        // 0=up,1=right,2=down,3=left
    public byte state = 0;      // 0=patrol,1=attack,3=chase,4=retreat
    /**
     * Walking animation column, toggled between 0 and 1 on every step that moves.
     */
    public byte frame = 0;
    /**
     * Attack phase counter: it cycles 1 to 4, a hit lands when it is 1, and draw() chooses poses
     * by whether it is below 3 or below 5.
     */
    public byte timer;
    /**
     * Counts patrol updates; a new direction is tried whenever it reaches 2 modulo 8.
     */
    public int tick;
    /**
     * -1 means idle; set to 0 on each hit and counted up once per update until it reaches 5, when
     * it returns to -1.
     */
    public byte cooldown;
    /**
     * 1 makes the next hits use skill damage; only types 8 and above can get it, with a
     * one-in-four chance per draw.
     */
    public byte special;
    public byte[] history;      // steps taken in chase, walked back in retreat
    /**
     * Number of entries in history, used as a stack top; chase ends once it reaches history.length
     * - 1, which is 29.
     */
    public byte steps;
    public boolean active = true;
    public short defense;
    public short hp;

    public Monster(short x, short y, byte facing, byte unusedA, byte zone, byte type) {
        this.x = x;
        // y is stored 10 px above the given value, and the same shift is repeated in reset().
        this.y = (short)(y - 10);
        this.zone = zone;
        this.type = type;
        this.cooldown = -1;
        history = new byte[30];
        // -1 marks an unused history slot.
        for (int i = 0; i < history.length; i++) {
            history[i] = -1;
        }
        steps = 0;
        // Defense comes from column 2 and HP from column 1.
        defense = GameData.monsterStats[type][2];
        hp = GameData.monsterStats[type][1];
    }

    public final void reset(short x, short y, byte facing, byte unusedA, byte zone, byte type) {
        this.x = x;
        this.y = (short)(y - 10);
        this.zone = zone;
        this.type = type;
        this.dir = 2;
        this.state = 0;
        this.frame = 0;
        this.tick = 0;
        this.active = true;
        this.cooldown = -1;
        for (int i = 0; i < history.length; i++) {
            history[i] = -1;
        }
        steps = 0;
        defense = GameData.monsterStats[type][2];
        hp = GameData.monsterStats[type][1];
    }

    public final void update() {
        // Both boxes are centred on the monster centre (x+8, y+13); this one is 32x40 and triggers
        // attack, and entering attack clears timer and tick and draws special.
        if (GameLoop.rectsOverlap(x + 8 - 16, y + 13 - 20, 32, 40, Player.playerX, Player.playerY, 18, 26) && state != 1) {
            state = 1;
            timer = 0;
            tick = 0;
            special = (type < 8 || (GameLoop.random.nextInt() >>> 1) % 4 != 0) ? (byte)0 : (byte)1;
        } else if (!GameLoop.rectsOverlap(x + 8 - 16, y + 13 - 20, 32, 40, Player.playerX, Player.playerY, 18, 26) && state == 1) {
            // Losing contact resumes the chase, or turns to retreat if history is already full.
            state = (steps >= history.length - 1) ? (byte)4 : (byte)3;
        } else if (GameLoop.rectsOverlap(x + 8 - 40, y + 13 - 40, 80, 80, Player.playerX, Player.playerY, 18, 26)
                && (state == 0 || state == 2) && steps < history.length - 1) {
            // Contact within the 80x80 box starts a chase from patrol or state 2, but only while
            // history has room.
            state = 3;
        }

        if (cooldown != -1 && ++cooldown >= 5) {
            cooldown = -1;
        }

        // Patrol moves on three of every four game frames and only for types below 8; other types
        // in state 0 match no branch below and stand still.
        if (state == 0 && GameLoop.frame % 4 != 0 && type < 8) {
            // Example: tick values 2, 10 and 18 try a new direction and skip movement for that
            // update.
            if (++tick % 8 == 2) {
                chooseDirection(false);
                return;
            }

            boolean blocked = false;
            // The zone rectangle is enemySpawns[zone] columns 0 and 1 as the centre tile and
            // columns 2 and 3 as half extents in tiles. Example: centre column 5 with extent 2
            // blocks moving right once x+19 exceeds 128 and moving left once x-3 drops below 48.
            switch (dir) {
            case 0:
                if (y + 15 - 3 < (GameLoop.enemySpawns[zone][1] - GameLoop.enemySpawns[zone][3]) * 16) blocked = true;
                break;
            case 1:
                if (x + 16 + 3 > (GameLoop.enemySpawns[zone][0] + GameLoop.enemySpawns[zone][2] + 1) * 16) blocked = true;
                break;
            case 2:
                if (y + 26 + 3 > (GameLoop.enemySpawns[zone][1] + GameLoop.enemySpawns[zone][3] + 1) * 16) blocked = true;
                break;
            case 3:
                if (x - 3 < (GameLoop.enemySpawns[zone][0] - GameLoop.enemySpawns[zone][2]) * 16) blocked = true;
                break;
            }

            if (!blocked) {
                switch (dir) {
                case 0:
                    y = (short)(y - 3);
                    break;
                case 1:
                    x = (short)(x + 3);
                    break;
                case 2:
                    y = (short)(y + 3);
                    break;
                case 3:
                    x = (short)(x - 3);
                    break;
                }
                frame = (byte)(frame == 0 ? 1 : 0);
            } else {
                // When blocked, the monster keeps retrying until it finds another open direction
                // and does not move this update.
                chooseDirection(true);
            }
            return;
        }

        // timer is 0 on entry, so the first attack update already deals a hit, and after that a
        // hit lands every fourth update.
        if (state == 1) {
            faceTarget();
            timer++;
            if (timer >= 5) {
                timer = 1;
                special = (type < 8 || (GameLoop.random.nextInt() >>> 1) % 4 != 0) ? (byte)0 : (byte)1;
            }

            if (timer == 1) {
                cooldown = 0;
                int dmgBase;
                int dmgBonus;
                // Both branches give a base roll from column 3 to column 4 of monsterStats; the
                // special branch adds the skill's column-0 value on top.
                if (special == 1) {
                    dmgBase = GameData.monsterStats[type][3]
                            + (GameLoop.random.nextInt() >>> 1) % (GameData.monsterStats[type][4] - GameData.monsterStats[type][3] + 1);
                    dmgBonus = GameData.skillStats[GameData.monsterSkills[type]][0];
                } else {
                    dmgBase = (GameLoop.random.nextInt() >>> 1) % (GameData.monsterStats[type][4] - GameData.monsterStats[type][3] + 1);
                    dmgBonus = GameData.monsterStats[type][3];
                }

                // Example: base plus bonus 5 and player defense 3 give 2*5-3 = 7; a roll of 0 to 4
                // scales this to 7*8/10 = 5 up to 7*12/10 = 8, and any result below 1 becomes 1.
                int dmg = 2 * (dmgBase + dmgBonus) - GameLoop.player.defense;
                int roll = (GameLoop.random.nextInt() >>> 1) % 5;
                dmg = dmg * (8 + roll) / 10;
                if (dmg < 1) dmg = 1;
                Player.currentHp -= dmg;
                // Reaching zero HP sets GameLoop.mode to 2, subMode to 7 and restarts textTick.
                if (Player.currentHp <= 0) {
                    GameLoop.mode = 2;
                    GameLoop.subMode = 7;
                    GameLoop.textTick = 0;
                }
            }
            return;
        }

        if (state == 3) {
            byte ahead1 = 0;
            byte ahead2 = 0;
            // recordStep turns the monster toward the player and pushes the reverse direction
            // before the 3 px move below.
            recordStep();
            switch (dir) {
            case 0:
                y = (short)(y - 3);
                // Each case reads the two map tiles under the leading edge of the box after the
                // move, with the box taken as x..x+16 by y+15..y+26.
                ahead1 = GameLoop.mapData[(y + 15) / 16][x / 16];
                ahead2 = GameLoop.mapData[(y + 15) / 16][(x + 16) / 16];
                break;
            case 1:
                x = (short)(x + 3);
                ahead1 = GameLoop.mapData[(y + 15) / 16][(x + 16) / 16];
                ahead2 = GameLoop.mapData[(y + 26) / 16][(x + 16) / 16];
                break;
            case 2:
                y = (short)(y + 3);
                ahead1 = GameLoop.mapData[(y + 26) / 16][x / 16];
                ahead2 = GameLoop.mapData[(y + 26) / 16][(x + 16) / 16];
                break;
            case 3:
                x = (short)(x - 3);
                ahead1 = GameLoop.mapData[(y + 15) / 16][x / 16];
                ahead2 = GameLoop.mapData[(y + 26) / 16][x / 16];
                break;
            }

            frame = (byte)(frame == 0 ? 1 : 0);
            // The chase continues only if neither tile is in 11 to 14 or 17 to 20, history has
            // room, and the player is still inside the 80x80 box.
            if (!((ahead1 >= 11 && ahead1 <= 14) || (ahead1 >= 17 && ahead1 <= 20)
                    || (ahead2 >= 11 && ahead2 <= 14) || (ahead2 >= 17 && ahead2 <= 20))
                    && !(steps >= history.length - 1)
                    && GameLoop.rectsOverlap(x + 8 - 40, y + 13 - 40, 80, 80, Player.playerX, Player.playerY, 18, 26)) {
                return;
            }

            // Otherwise the monster switches to retreat and this update's 3 px move is undone,
            // while the step just pushed stays in history.
            state = 4;
            switch (dir) {
            case 0:
                y = (short)(y + 3);
                break;
            case 1:
                x = (short)(x - 3);
                break;
            case 2:
                y = (short)(y - 3);
                break;
            case 3:
                x = (short)(x + 3);
                break;
            }
            return;
        }

        if (state == 4) {
            // An empty history ends the retreat: slots are cleared to -1 and patrol restarts with
            // tick 0.
            if (steps < 1) {
                steps = 0;
                for (int i = 0; i < history.length; i++) history[i] = -1;
                state = 0;
                tick = 0;
                return;
            }

            // Popping the top entry gives the opposite of the last chase step, so the path is
            // retraced in reverse order.
            dir = history[steps - 1];
            steps--;
            switch (dir) {
            case 0:
                y = (short)(y - 3);
                break;
            case 1:
                x = (short)(x + 3);
                break;
            case 2:
                y = (short)(y + 3);
                break;
            case 3:
                x = (short)(x - 3);
                break;
            }
            frame = (byte)(frame == 0 ? 1 : 0);
        }
    }

    /**
     * Draws 0 to 4 and rejects 4 and the current dir. With avoidCurrent false it makes one attempt
     * and keeps dir on any rejection. With avoidCurrent true it repeats until it finds a different
     * direction that is not blocked by the zone rectangle.
     */
    private void chooseDirection(boolean avoidCurrent) {
        while (true) {
            int candidate = (GameLoop.random.nextInt() >>> 1) % 5;
            if (candidate != 4 && candidate != dir) {
                boolean blocked = false;
                switch (candidate) {
                case 0:
                    if (y + 15 - 3 < (GameLoop.enemySpawns[zone][1] - GameLoop.enemySpawns[zone][3]) * 16) blocked = true;
                    break;
                case 1:
                    if (x + 16 + 3 > (GameLoop.enemySpawns[zone][0] + GameLoop.enemySpawns[zone][2] + 1) * 16) blocked = true;
                    break;
                case 2:
                    if (y + 26 + 3 > (GameLoop.enemySpawns[zone][1] + GameLoop.enemySpawns[zone][3] + 1) * 16) blocked = true;
                    break;
                case 3:
                    if (x - 3 < (GameLoop.enemySpawns[zone][0] - GameLoop.enemySpawns[zone][2]) * 16) blocked = true;
                    break;
                }

                if (blocked) {
                    if (avoidCurrent) {
                        continue;
                    }
                    return;
                }
                dir = (byte)candidate;
                return;
            }
            if (!avoidCurrent) {
                return;
            }
        }
    }

    /**
     * Attack frames with timer below 3 use the wind-up pose: column 32 shifted 2 px toward the
     * facing for up and down. Side facings add a column-32 piece 4 px toward the facing and shift
     * the upper layer 1 px. Frames 3 and 4 draw the plain pose.
     */
    public final void draw(Graphics g) {
        if (state == 0 || state == 3 || state == 4) {
            // Lower layer is drawn 11 px down, from column frame * 16 and row dir * 15; the upper
            // layer comes from the column given by monsterSprites[type][1].
            ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                    g, x - GameLoop.camX, y + 11 - GameLoop.camY, frame * 16, dir * 15, 16, 15, 20, 0);
            ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                    g, x - GameLoop.camX, y - GameLoop.camY, 16 * GameData.monsterSprites[type][1], dir * 15, 16, 15, 20, 0);
            return;
        }
        if (state != 1) return;

        if (dir == 0) {
            if (timer < 3) {
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY + 11 - 2, 32, 0, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY - 2, 16 * GameData.monsterSprites[type][1], 0, 16, 15, 20, 0);
            } else if (timer < 5) {
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY + 11, 16, 0, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY, 16 * GameData.monsterSprites[type][1], 0, 16, 15, 20, 0);
            }
        } else if (dir == 1) {
            if (timer < 3) {
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY + 11, 0, 15, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX + 4, y - GameLoop.camY + 11, 32, 15, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX + 1, y - GameLoop.camY, 16 * GameData.monsterSprites[type][1], 15, 16, 15, 20, 0);
            } else if (timer < 5) {
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY + 11, 0, 15, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY, 16 * GameData.monsterSprites[type][1], 15, 16, 15, 20, 0);
            }
        } else if (dir == 2) {
            if (timer < 3) {
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY + 11 + 2, 32, 30, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY + 1, 16 * GameData.monsterSprites[type][1], 30, 16, 15, 20, 0);
            } else if (timer < 5) {
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY + 11, 16, 30, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY, 16 * GameData.monsterSprites[type][1], 30, 16, 15, 20, 0);
            }
        } else if (dir == 3) {
            if (timer < 3) {
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY + 11, 0, 45, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX - 4, y - GameLoop.camY + 11, 32, 45, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX - 1, y - GameLoop.camY, 16 * GameData.monsterSprites[type][1], 45, 16, 15, 20, 0);
            } else if (timer < 5) {
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY + 11, 0, 45, 16, 15, 20, 0);
                ImageDraw.drawImageRegion(ImageDraw.images[GameData.monsterSprites[type][0]],
                        g, x - GameLoop.camX, y - GameLoop.camY, 16 * GameData.monsterSprites[type][1], 45, 16, 15, 20, 0);
            }
        }
    }

    /**
     * Compares centres (monster x+8, y+13 and player x+9, y+13), and horizontal facing wins ties.
     * Example: dx = -10 and dy = 4 give dir 1.
     */
    private void faceTarget() {
        int dx = x + 8 - (Player.playerX + 9);
        int dy = y + 13 - (Player.playerY + 13);
        if (dx <= 0 && Math.abs(dx) >= Math.abs(dy)) {
            dir = 1;
        } else if (dx >= 0 && Math.abs(dx) >= Math.abs(dy)) {
            dir = 3;
        } else if (dy <= 0 && Math.abs(dx) <= Math.abs(dy)) {
            dir = 2;
        } else if (dy > 0 && Math.abs(dx) <= Math.abs(dy)) {
            dir = 0;
        }
    }

    /**
     * Compares top-left corners rather than centres, and picks vertical only when |dy| is strictly
     * larger.
     */
    private void recordStep() {
        int dx = x - Player.playerX;
        int dy = y - Player.playerY;
        if (Math.abs(dx) < Math.abs(dy)) {
            dir = (byte)(dy < 0 ? 2 : 0);
        } else {
            dir = (byte)(dx > 0 ? 3 : 1);
        }
        // The reverse direction is dir + 2 wrapped into 0 to 3; for example, 3 becomes 1.
        int rev = dir + 2;
        if (rev > 3) rev -= 4;
        history[steps] = (byte)rev;
        steps++;
    }
}
