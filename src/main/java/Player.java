/*
 * Holds the player's stats, inventory and position, and drives what the player does each tick.
 * update either walks through move, idles, or runs an action cycle: it locks onto a nearby enemy
 * or the boss, turns toward it with faceTarget and applies damage through attack on fixed timer
 * ticks. attack removes hp, then grants gold, exp, levels, quest progress and item drops, and on
 * the final boss kill sets GameLoop.state to 4 to end the game. draw renders the body frame, an
 * overlay frame and any action effect, each offset by the camera. Most progress fields are static
 * and shared with GameLoop, while the stat caps and animation fields belong to the instance.
 * States should be entered through setState, which primes the timers and frames that update and
 * draw read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The static fields below are shared by every instance, so constructing another Player resets them
 * for the whole game.
 */
public final class Player {

    // ================== 类字段 ==================
    public short attack;
    /**
     * In this class it is read only by the maxHp formula, where a larger value lowers maxHp.
     */
    public short defense;
    /**
     * Static and starts at 1. The level-up check in attack stops raising it once it reaches 30.
     */
    public static byte level;
    /**
     * Recomputed only in the constructor and on level-up, and currentHp is set to it both times.
     */
    public short maxHp;
    public short maxMp;
    /**
     * Static. In this class only the constructor and level-up write it, both times to maxHp.
     */
    public static short currentHp;
    public static short currentMp;
    /**
     * Starts at 500, and attack adds the gold reward for each kill to it.
     */
    public static int gold;
    public static short hpPotions;
    public static short mpPotions;
    /**
     * Threshold for the next level: 4 at level 1, 24 at level 2 and 72 at level 3.
     */
    public int expNeeded;   // exp needed
    /**
     * Reset to 0 on each level-up, so any exp beyond expNeeded is not carried over.
     */
    public static int exp;
    /**
     * Drops are written into the first -1 slot. When every slot is filled, drop placement finds no
     * slot and nothing is added.
     */
    public static byte[] items;    // inventory[99], -1=empty
    /**
     * A bonus is read from GameData.itemStats[id - 1][1], so an id stored here is one more than
     * its itemStats row.
     */
    public static byte[] equipSlots; // equipped item IDs, -1=empty: [0]→attack [1]→defense [2]/[4]→maxHp [3]→maxMp

    // 位置与朝向
    public static short playerX, playerY;
    /**
     * 0 up, 1 right, 2 down, 3 left, matching the DIR_ constants and the sprite row that draw
     * picks.
     */
    public static byte direction;
    /**
     * Set through setState. update reads it to choose between move, idling and the action cycle.
     */
    public byte state; // 0=walking,1=stand,2=action
    public byte animFrame; // 行走帧/攻守帧
    /**
     * Advanced once per move call, and its values 1 to 4 pick walk frames 1, 0, 2 and 0.
     */
    public byte animStep;  // 1..4 循环，用于取走路帧
    /**
     * Sets the cycle in update: types 0 and 1 run ticks 1 to 4 and hit on tick 1, type 2 runs
     * ticks 3 to 7 and type 3 ticks 3 to 10, both hitting on tick 3.
     */
    public byte actionType; // 动作类型 0..3
    /**
     * Incremented at the start of each action tick, so setState's start values 0 or 2 make the
     * first tick 1 or 3.
     */
    public byte actionTimer;
    /**
     * Cleared by setState when an action starts. If it is true when a cycle ends, the player
     * returns to standing; otherwise the action goes on.
     */
    public boolean keyReleased;

    // 当前目标索引，-1 表示无，8 表示 boss
    public byte targetIndex = -1;
    /**
     * Counts 0 to 4 while a target is locked. On reaching 5 it restarts at 0 during an action and
     * goes back to -1 otherwise.
     */
    public byte targetTimer = -1; // 锁定目标后的计数

    /**
     * Puts both the instance stats and every static progress field into a new-game state, so a
     * second Player also wipes gold, exp, inventory and position.
     */
    public Player() {
        // Starting position in map pixels, facing up (0) and standing.
        playerX = 48;
        playerY = 190;
        direction = 0;
        state = 1;      // standing
        animFrame = 0;
        level = 1;
        gold = 500;
        hpPotions = 10;
        mpPotions = 10;

        // exp needed = 2 * level^2 * (level + 1)
        expNeeded = 2 * level * level * (level + 1);
        exp = 0;

        // inventory[99], 初始为全-1
        items = new byte[99];
        // All 99 inventory slots start empty.
        for (int i = 0; i < items.length; i++) items[i] = -1;
        // equipSlots, -1=empty
        equipSlots = new byte[5];
        for (int i = 0; i < equipSlots.length; i++) equipSlots[i] = -1;
        // Slot 0 starts at 0, not -1. The == 0 test below then uses the base formula, so
        // itemStats is not indexed with -1.
        equipSlots[0] = 0;

        // 属性计算
        if (equipSlots[0] == 0) {
            // 4 + 2 * level, which is 6 at level 1. The equipped branch instead uses a base of 3
            // plus the item bonus.
            attack = (short) (4 + 2 * level);
        } else {
            attack = (short) (3 + 2 * level + GameData.itemStats[equipSlots[0] - 1][1]);
        }

        // The defense slot tests -1 for empty, while slot 0 above tests 0.
        if (equipSlots[1] == -1) {
            defense = (short) (5 + 2 * level);
        } else {
            defense = (short) (5 + 2 * level + GameData.itemStats[equipSlots[1] - 1][1]);
        }

        // Example at level 1: maxHp is 5 * (12 - 7) = 25, and maxMp is 5 * 5 = 25.
        maxHp = (short) (5 * (2 * attack - defense));
        // Slots 2 and 4 both add to maxHp, and the > 0 test skips both -1 and 0.
        if (equipSlots[2] > 0) maxHp = (short) (maxHp + GameData.itemStats[equipSlots[2] - 1][1]); // HP bonus
        if (equipSlots[4] > 0) maxHp = (short) (maxHp + GameData.itemStats[equipSlots[4] - 1][1]); // HP bonus

        // maxMp depends only on level and slot 3: 5 * (2 * level + 3).
        maxMp = (short) (5 * (2 * level + 3));
        if (equipSlots[3] > 0) maxMp = (short) (maxMp + GameData.itemStats[equipSlots[3] - 1][1]); // MP bonus

        // The current values copy the freshly computed caps, so the constructor starts at full HP
        // and MP.
        currentHp = maxHp;
        currentMp = maxMp;
    }

    // ================== 绘制 ==================
    public final void draw(Graphics g) {
        // 身体（图片组1）
        ImageDraw.drawImageRegion(ImageDraw.images[1], g, playerX - GameLoop.camX, playerY - GameLoop.camY + 15 - 4,
                PLAYER_FRAME_W * animFrame, PLAYER_FRAME_H * direction, PLAYER_FRAME_W, PLAYER_FRAME_H, Graphics.TOP | Graphics.LEFT, 0);

        // 攻击/施法叠加
        if (this.state == 2 && animFrame != 0) {
            // 用动作帧覆盖身体帧（位置稍移一格）
            switch (direction) {
                // On an action frame the column-5 overlay shifts one pixel toward the facing
                // direction, so facing up draws it at y - 1.
                case 0: // UP
                    ImageDraw.drawImageRegion(ImageDraw.images[1], g, playerX - GameLoop.camX, playerY - GameLoop.camY - 1,
                            PLAYER_FRAME_W * 5, PLAYER_FRAME_H * direction, PLAYER_FRAME_W, PLAYER_FRAME_H, Graphics.TOP | Graphics.LEFT, 0);
                    break;
                case 1: // RIGHT
                    ImageDraw.drawImageRegion(ImageDraw.images[1], g, playerX - GameLoop.camX + 1, playerY - GameLoop.camY,
                            PLAYER_FRAME_W * 5, PLAYER_FRAME_H * direction, PLAYER_FRAME_W, PLAYER_FRAME_H, Graphics.TOP | Graphics.LEFT, 0);
                    break;
                case 2: // DOWN
                    ImageDraw.drawImageRegion(ImageDraw.images[1], g, playerX - GameLoop.camX, playerY - GameLoop.camY + 1,
                            PLAYER_FRAME_W * 5, PLAYER_FRAME_H * direction, PLAYER_FRAME_W, PLAYER_FRAME_H, Graphics.TOP | Graphics.LEFT, 0);
                    break;
                case 3: // LEFT
                    ImageDraw.drawImageRegion(ImageDraw.images[1], g, playerX - GameLoop.camX - 1, playerY - GameLoop.camY,
                            PLAYER_FRAME_W * 5, PLAYER_FRAME_H * direction, PLAYER_FRAME_W, PLAYER_FRAME_H, Graphics.TOP | Graphics.LEFT, 0);
                    break;
            }
        } else {
            // 其余状态：画第 5 列帧
            ImageDraw.drawImageRegion(ImageDraw.images[1], g, playerX - GameLoop.camX, playerY - GameLoop.camY,
                    PLAYER_FRAME_W * 5, PLAYER_FRAME_H * direction, PLAYER_FRAME_W, PLAYER_FRAME_H, Graphics.TOP | Graphics.LEFT, 0);
        }

        // 攻击/施法特效（图片组6）
        if (this.state == 2) {
            // Effects appear only when (actionTimer - 1) % 4 is 0 or 1, that is on ticks 1, 2, 5,
            // 6, 9 and 10. A remainder of 0 picks the first sprite and 1 the second. Types 2 and 3
            // start at tick 3, so their first effect is on tick 5.
            if (actionType != 0 && (actionTimer - 1) % 4 < 2) {
                // 动作类型 1~3 的特效
                switch (direction) {
                    case 0: // UP
                        if ((actionTimer - 1) % 4 == 0) {
                            // Each call names a source rectangle in image group 6 as x, y, width
                            // and height, then the anchor, then a last value of 0, 90, 180 or 270.
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX + 7, playerY - GameLoop.camY - 8,
                                    14 * 2 + 8, 14 + 1, 14, 13, Graphics.TOP | Graphics.LEFT, 180);
                        } else {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX - 5, playerY - GameLoop.camY - 8,
                                    8 + 4, 14, 14 + 10, 14, Graphics.TOP | Graphics.LEFT, 180);
                        }
                        break;
                    case 1: // RIGHT
                        if ((actionTimer - 1) % 4 == 0) {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX + 16, playerY - GameLoop.camY + 15,
                                    14 * 2 + 8, 7, 14, 8, Graphics.TOP | Graphics.LEFT, 180);
                        } else {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX + 15, playerY - GameLoop.camY + 9,
                                    8 + 11, 2, 16, 11, Graphics.TOP | Graphics.LEFT, 180);
                        }
                        break;
                    case 2: // DOWN
                        if ((actionTimer - 1) % 4 == 0) {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX - 7, playerY - GameLoop.camY + 21,
                                    0, 0, 14, 13, Graphics.TOP | Graphics.LEFT, 0);
                        } else {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX - 5, playerY - GameLoop.camY + 18,
                                    14, 0, 14 + 10, 14, Graphics.TOP | Graphics.LEFT, 0);
                        }
                        break;
                    case 3: // LEFT
                        if ((actionTimer - 1) % 4 == 0) {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX - 13, playerY - GameLoop.camY + 10,
                                    0, 13, 15, 9, Graphics.TOP | Graphics.LEFT, 0);
                        } else {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX - 13, playerY - GameLoop.camY + 12,
                                    15, 14, 16, 12, Graphics.TOP | Graphics.LEFT, 0);
                        }
                        break;
                }
            } else if (actionType == 0 && (actionTimer - 1) % 4 < 2) {
                // ========== 动作类型 0 的特效 ==========
                switch (direction) {
                    // Facing up, type 0 draws only on the first tick of each pair, so its second
                    // tick shows no effect.
                    case 0: // UP
                        if ((actionTimer - 1) % 4 == 0) {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX - 1, playerY - GameLoop.camY - 10,
                                    0, 0, 15 + 4, 11 + 4, Graphics.TOP | Graphics.LEFT, 180);
                        }
                        break;
                    case 1: // RIGHT
                        if ((actionTimer - 1) % 4 == 0) {
                            // Type 0 passes 90 for right and 270 for left as the last value, where
                            // types 1 to 3 pass 180 and 0.
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX + 18, playerY - GameLoop.camY + 7,
                                    0, 1, 9 + 4, 7 + 4, Graphics.TOP | Graphics.LEFT, 90);
                        } else {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX + 17, playerY - GameLoop.camY + 3,
                                    9 + 4, 0, 11 + 4, 15 + 4, Graphics.TOP | Graphics.LEFT, 90);
                        }
                        break;
                    case 2: // DOWN
                        if ((actionTimer - 1) % 4 == 0) {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX + 3, playerY - GameLoop.camY + 23,
                                    18 + 20, 0, 7 + 4, 9 + 4, Graphics.TOP | Graphics.LEFT, 0);
                        } else {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX - 1, playerY - GameLoop.camY + 22,
                                    15 + 16, 9 + 4, 11 + 8, 15, Graphics.TOP | Graphics.LEFT, 0);
                        }
                        break;
                    case 3: // LEFT
                        if ((actionTimer - 1) % 4 == 0) {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX - 13, playerY - GameLoop.camY + 7,
                                    15, 18 + 20, 9 + 4, 7 + 4, Graphics.TOP | Graphics.LEFT, 270);
                        } else {
                            ImageDraw.drawImageRegion(ImageDraw.images[6], g, playerX - GameLoop.camX - 14, playerY - GameLoop.camY + 3,
                                    0, 15 + 16, 11 + 4, 15 + 4, Graphics.TOP | Graphics.LEFT, 270);
                        }
                        break;
                }
            }
        }
    }

    // ================== 更新 ==================
    public final void update() {
        // 目标有效性检查
        if ((this.targetIndex != -1 && this.targetIndex != 8
                && !GameLoop.rectsOverlap(
                GameLoop.enemies[this.targetIndex].x, GameLoop.enemies[this.targetIndex].y, 16, 26,
                playerX + 9 - 16, playerY + 13 - 20, 32, 40))
                || (this.targetIndex == 8
                && !GameLoop.rectsOverlap(
                GameLoop.boss.x, GameLoop.boss.y, 16, 26,
                playerX + 9 - 16, playerY + 13 - 20, 32, 40))) {
            // The reach box is 32 by 40, starting at (x - 7, y - 7) and so centred on the player
            // centre (x + 9, y + 13). A locked target whose 16 by 26 box no longer overlaps it is
            // released here, before any timing or attack runs.
            this.targetIndex = -1;
            this.targetTimer = -1;
        }

        // 目标计时
        if (targetTimer != -1 && targetIndex != -1) {
            // The timer runs only while both a target and a timer are set.
            targetTimer++;
            if (targetTimer >= 5) {
                // Example: a timer of 4 becomes 5 and is then reset to 0 during an action, or to
                // -1 otherwise.
                targetTimer = (state == 2) ? (byte) 0 : (byte) -1;
            }
        }

        // Walking moves on every tick, standing does nothing, and state 2 runs target finding, the
        // action timer and turning to face the target.
        switch (this.state) {
            case 0: // walking
                move(direction);
                break;
            case 1: // standing
                break;
            case 2: // action
                // 若当前无目标，扫描敌人
                if (targetIndex == -1) {
                    // Stays true while no enemy has been locked, and that is what lets the boss be
                    // tried after the loop.
                    boolean foundTarget = true;
                    int i;

                    // Array order decides: the first active enemy that overlaps the reach box is
                    // locked, even when another one is closer.
                    for (i = 0; i < GameLoop.enemies.length; i++) {
                        if (GameLoop.enemies[i] != null && GameLoop.enemies[i].active) {
                            Monster en = GameLoop.enemies[i];
                            if (GameLoop.rectsOverlap(
                                    en.x, en.y, 16, 26,
                                    playerX + 9 - 16, playerY + 13 - 20, 32, 40
                            )) {
                                targetIndex = (byte) i;
                                targetTimer = 0;
                                foundTarget = false;
                                break;
                            }
                        }
                    }
                    // The boss is checked only when no regular enemy was locked, and it is locked
                    // as index 8.
                    if (foundTarget && GameLoop.boss != null && GameLoop.boss.active) {
                        Monster en = GameLoop.boss;
                        if (GameLoop.rectsOverlap(
                                en.x, en.y, 16, 26,
                                playerX + 9 - 16, playerY + 13 - 20, 32, 40
                        )) {
                            targetIndex = 8;
                            targetTimer = 0;
                        }
                    }
                } else {
                    // 已锁定目标但计时未开始
                    if (targetTimer == -1) {
                        // A target kept from an earlier cycle restarts its timer at 0.
                        targetTimer = 0;
                    }
                }

                switch (actionType) {
                    case 0: {
                        actionTimer++;
                        // After tick 4 the cycle either ends in standing or wraps to tick 1. When
                        // it ends, actionTimer stays at 5, so neither the frame mapping nor the
                        // hit below fires.
                        if (actionTimer > 4) {
                            if (keyReleased) {
                                // DIR_RIGHT equals 1, the standing state. With keyReleased set the
                                // action ends after one cycle; without it, actionTimer restarts at
                                // 1 and the action loops.
                                setState(DIR_RIGHT, (byte) 0);
                            } else {
                                actionTimer = 1;
                            }
                        }
                        // 动画帧映射
                        if (actionTimer == 1 || actionTimer == 2) animFrame = 3;
                        else if (actionTimer == 3 || actionTimer == 4) animFrame = 0;

                        // attack(true) indexes skillStats with equipSlots[0] - 1, so it is only
                        // called when that slot is nonzero.
                        if (actionTimer == 1 && targetIndex != -1 && equipSlots[0] != 0) {
                            // One hit per cycle, on tick 1, with the slot 0 bonus added.
                            attack(true);
                            // attack sets state 4 on the final boss kill, and update then returns
                            // at once, skipping the turn toward the target.
                            if (GameLoop.state == 4) return; // 通关时直接返回
                        }
                        break;
                    }
                    case 1: {
                        actionTimer++;
                        if (actionTimer > 4) {
                            if (keyReleased) {
                                setState(DIR_RIGHT, (byte) 0);
                            } else {
                                actionTimer = 1;
                            }
                        }
                        if (actionTimer == 1 || actionTimer == 2) animFrame = 3;
                        else if (actionTimer == 3 || actionTimer == 4) animFrame = 0;

                        // Same 4-tick cycle as type 0, but the hit uses plain attack with no slot
                        // 0 bonus.
                        if (actionTimer == 1 && targetIndex != -1) {
                            attack(false);
                            if (GameLoop.state == 4) return;
                        }
                        break;
                    }
                    case 2: {
                        actionTimer++;
                        // Ticks run from 3 to 7 because setState starts the timer at 2. After tick
                        // 7 the player either stands or goes on as action type 1.
                        if (actionTimer > 7) {
                            if (keyReleased) {
                                setState(DIR_RIGHT, (byte) 0);
                            } else {
                                // DIR_DOWN is 2, the action state, so the action restarts as type
                                // 1 with actionTimer 0 rather than repeating type 2.
                                setState(DIR_DOWN, (byte) 1);
                            }
                        }
                        // Ticks 1 and 2 are not reached for this type, since its cycle starts at
                        // tick 3. Ticks 3 to 5 show frame 4 and ticks 6 and 7 show frame 0.
                        if (actionTimer == 1 || actionTimer == 2) animFrame = 3;
                        else if (actionTimer == 3 || actionTimer == 4 || actionTimer == 5) animFrame = 4;
                        else if (actionTimer == 6 || actionTimer == 7) animFrame = 0;

                        // The hit lands on the first tick of the cycle, tick 3.
                        if (actionTimer == 3 && targetIndex != -1) {
                            attack(false);
                            if (GameLoop.state == 4) return;
                        }
                        break;
                    }
                    case 3: {
                        actionTimer++;
                        // Type 3 stretches type 2 to ten ticks and shows frame 4 again on ticks 8
                        // to 10, still with a single hit on tick 3.
                        if (actionTimer > 10) {
                            if (keyReleased) {
                                setState(DIR_RIGHT, (byte) 0);
                            } else {
                                setState(DIR_DOWN, (byte) 1);
                            }
                        }
                        if (actionTimer == 1 || actionTimer == 2) animFrame = 3;
                        else if (actionTimer == 3 || actionTimer == 4 || actionTimer == 5) animFrame = 4;
                        else if (actionTimer == 6 || actionTimer == 7) animFrame = 0;
                        else if (actionTimer == 8 || actionTimer == 9 || actionTimer == 10) animFrame = 4;

                        if (actionTimer == 3 && targetIndex != -1) {
                            attack(false);
                            if (GameLoop.state == 4) return;
                        }
                        break;
                    }
                }

                // 锁定目标后朝向目标
                if (targetIndex != -1) {
                    // Runs after any hit, so a kill that cleared targetIndex skips it. Otherwise
                    // direction turns toward the target on each action tick.
                    faceTarget();
                }
                break;
        }
    }

    // ================== 移动 ==================
    private void move(byte moveDir) {
        // 地图碰撞（图块 11~14、17~20 阻挡），随后处理阻挡物与怪物
        switch (moveDir) {
            // Each direction steps WALK_STEP pixels and clamps to the map edge. It then tests the
            // two tiles under the leading edge of the feet box against the blocking tile IDs 11 to
            // 14 and 17 to 20.
            case 0: { // UP
                playerY = (short) (playerY - WALK_STEP);
                if (playerY < 0) playerY = 0;
                // row1 is the tile row of the feet top. row2 and row3 are the columns of the left
                // and right feet edges, and mapData is indexed [row][column].
                int row1 = (playerY + 15) / 16, row2 = playerX / 16, row3 = (playerX + 18) / 16;
                boolean blocked1 = (GameLoop.mapData[row1][row2] >= 11 && GameLoop.mapData[row1][row2] <= 14) || (GameLoop.mapData[row1][row2] >= 17 && GameLoop.mapData[row1][row2] <= 20);
                boolean blocked2 = (GameLoop.mapData[row1][row3] >= 11 && GameLoop.mapData[row1][row3] <= 14) || (GameLoop.mapData[row1][row3] >= 17 && GameLoop.mapData[row1][row3] <= 20);
                // Corner slide: if only the left tile blocks and x is at least 6 pixels into its
                // tile, x snaps to the next tile boundary and the vertical step is undone.
                // Example: x = 40 gives 40 >= 32 + 6, so x becomes 48.
                if (blocked1 && !blocked2 && playerX >= playerX / 16 * 16 + 16 - 10) {
                    playerX = (short) (playerX / 16 * 16 + 16);
                    playerY += WALK_STEP;
                } else if (blocked2 && !blocked1 && playerX + 18 <= (playerX + 18) / 16 * 16 + 10) {
                    playerX = (short) ((playerX + 18) / 16 * 16 - 18 - 1);
                    playerY += WALK_STEP;
                } else if (blocked1 || blocked2) {
                    // Otherwise the feet top is pushed to the start of the next tile row. Example:
                    // y = 92 puts the feet top at 107 in row 6, so y becomes 96 + 16 - 15 = 97 and
                    // the feet top moves to 112.
                    playerY = (short) ((playerY + 15) / 16 * 16 + 16 - 15);
                }
                // 阻挡物与怪物
                if (GameLoop.areaId == 0) {
                    for (int i = 0; i < GameLoop.npcs.length; i++) {
                        // An x of -1 marks an unused NPC entry.
                        if (GameLoop.npcs[i][0] != -1
                                && GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.npcs[i][0], GameLoop.npcs[i][1], 16, 26)) {
                            // Pushes the feet top to NPC y + 27, which is just below the
                            // 26-pixel-tall NPC box.
                            playerY = (short) (GameLoop.npcs[i][1] + 11 + 1);
                            break;
                        }
                    }
                } else {
                    // Only the first overlapping enemy pushes the player, and the boss is then
                    // checked against the updated position.
                    for (int i = 0; i < GameLoop.enemies.length; i++) {
                        if (GameLoop.enemies[i] != null && GameLoop.enemies[i].active &&
                                GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.enemies[i].x, GameLoop.enemies[i].y + 15, 16, 11)) {
                            playerY = (short) (GameLoop.enemies[i].y + 11 + 1);
                            break;
                        }
                    }
                    if (GameLoop.boss != null && GameLoop.boss.active &&
                            GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.boss.x, GameLoop.boss.y + 15, 16, 11)) {
                        playerY = (short) (GameLoop.boss.y + 11 + 1);
                    }
                }
            }
            break;

            case 1: { // RIGHT
                playerX = (short) (playerX + WALK_STEP);
                // Keeps x + 18 below mapWidth * 16. On a 20-tile map, for example, x is capped at
                // 301.
                if (playerX >= GameLoop.mapWidth * 16 - 18) playerX = (short) (GameLoop.mapWidth * 16 - 18 - 1);
                // Here row1 and row3 are the rows of the feet top and bottom, and row2 is the
                // column of the right edge.
                int row1 = (playerY + 15) / 16, row2 = (playerX + 18) / 16, row3 = (playerY + 26) / 16;
                boolean blocked1 = (GameLoop.mapData[row1][row2] >= 11 && GameLoop.mapData[row1][row2] <= 14) || (GameLoop.mapData[row1][row2] >= 17 && GameLoop.mapData[row1][row2] <= 20);
                boolean blocked2 = (GameLoop.mapData[row3][row2] >= 11 && GameLoop.mapData[row3][row2] <= 14) || (GameLoop.mapData[row3][row2] >= 17 && GameLoop.mapData[row3][row2] <= 20);
                // Slides down past a corner when only the upper tile blocks and the feet top is at
                // least 6 pixels into its row, and undoes the horizontal step.
                if (blocked1 && !blocked2 && playerY + 15 >= (playerY + 15) / 16 * 16 + 16 - 10) {
                    playerY = (short) ((playerY + 15) / 16 * 16 + 16 - 15);
                    playerX -= WALK_STEP;
                } else if (blocked2 && !blocked1 && playerY + 26 <= (playerY + 26) / 16 * 16 + 10) {
                    playerY = (short) ((playerY + 26) / 16 * 16 - 26 - 1);
                    playerX -= WALK_STEP;
                } else if (blocked1 || blocked2) {
                    // Otherwise the right edge goes one pixel left of the blocking column.
                    // Example: x + 18 = 100 is in column 6, so x = 96 - 19 = 77.
                    playerX = (short) ((playerX + 18) / 16 * 16 - 18 - 1);
                }
                if (GameLoop.areaId == 0) {
                    for (int i = 0; i < GameLoop.npcs.length; i++) {
                        if (GameLoop.npcs[i][0] != -1
                                && GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.npcs[i][0], GameLoop.npcs[i][1], 16, 26)) {
                            // Leaves the player's right edge, x + 18, one pixel short of the NPC's
                            // x.
                            playerX = (short) (GameLoop.npcs[i][0] - 18 - 1);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < GameLoop.enemies.length; i++) {
                        if (GameLoop.enemies[i] != null && GameLoop.enemies[i].active
                                && GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.enemies[i].x, GameLoop.enemies[i].y + 15, 16, 11)) {
                            playerX = (short) (GameLoop.enemies[i].x - 18 - 1);
                            break;
                        }
                    }
                    if (GameLoop.boss != null && GameLoop.boss.active &&
                            GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.boss.x, GameLoop.boss.y + 15, 16, 11)) {
                        playerX = (short) (GameLoop.boss.x - 18 - 1);
                    }
                }
            }
            break;

            case 2: { // DOWN
                playerY = (short) (playerY + WALK_STEP);
                // Keeps y + 26 below mapHeight * 16.
                if (playerY >= GameLoop.mapHeight * 16 - 26) playerY = (short) (GameLoop.mapHeight * 16 - 26 - 1);
                int row1 = (playerY + 26) / 16, row2 = playerX / 16, row3 = (playerX + 18) / 16;
                boolean blocked1 = (GameLoop.mapData[row1][row2] >= 11 && GameLoop.mapData[row1][row2] <= 14) || (GameLoop.mapData[row1][row2] >= 17 && GameLoop.mapData[row1][row2] <= 20);
                boolean blocked2 = (GameLoop.mapData[row1][row3] >= 11 && GameLoop.mapData[row1][row3] <= 14) || (GameLoop.mapData[row1][row3] >= 17 && GameLoop.mapData[row1][row3] <= 20);
                if (blocked1 && !blocked2 && playerX >= playerX / 16 * 16 + 16 - 10) {
                    playerX = (short) (playerX / 16 * 16 + 16);
                    playerY -= WALK_STEP;
                } else if (blocked2 && !blocked1 && playerX + 18 <= (playerX + 18) / 16 * 16 + 10) {
                    playerX = (short) ((playerX + 18) / 16 * 16 - 18 - 1);
                    playerY -= WALK_STEP;
                } else if (blocked1 || blocked2) {
                    // The feet bottom goes one pixel above the blocking row. Example: y + 26 = 130
                    // is in row 8, so y = 128 - 27 = 101.
                    playerY = (short) ((playerY + 26) / 16 * 16 - 26 - 1);
                }
                if (GameLoop.areaId == 0) {
                    for (int i = 0; i < GameLoop.npcs.length; i++) {
                        if (GameLoop.npcs[i][0] != -1
                                && GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.npcs[i][0], GameLoop.npcs[i][1], 16, 26)) {
                            // Puts the feet bottom, y + 26, one pixel above the NPC's y.
                            playerY = (short) (GameLoop.npcs[i][1] - 26 - 1);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < GameLoop.enemies.length; i++) {
                        if (GameLoop.enemies[i] != null && GameLoop.enemies[i].active
                                && GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.enemies[i].x, GameLoop.enemies[i].y + 15, 16, 11)) {
                            // Puts the feet bottom one pixel above the enemy's feet top at its y +
                            // 15.
                            playerY = (short) (GameLoop.enemies[i].y + 15 - 26 - 1);
                            break;
                        }
                    }
                    if (GameLoop.boss != null && GameLoop.boss.active
                            && GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.boss.x, GameLoop.boss.y + 15, 16, 11)) {
                        playerY = (short) (GameLoop.boss.y + 15 - 26 - 1);
                    }
                }
            }
            break;

            case 3: { // LEFT
                playerX = (short) (playerX - WALK_STEP);
                // Clamps at the left map edge.
                if (playerX < 0) playerX = 0;
                int row1 = (playerY + 15) / 16, row2 = playerX / 16, row3 = (playerY + 26) / 16;
                boolean blocked1 = (GameLoop.mapData[row1][row2] >= 11 && GameLoop.mapData[row1][row2] <= 14) || (GameLoop.mapData[row1][row2] >= 17 && GameLoop.mapData[row1][row2] <= 20);
                boolean blocked2 = (GameLoop.mapData[row3][row2] >= 11 && GameLoop.mapData[row3][row2] <= 14) || (GameLoop.mapData[row3][row2] >= 17 && GameLoop.mapData[row3][row2] <= 20);
                if (blocked1 && !blocked2 && playerY + 15 >= (playerY + 15) / 16 * 16 + 16 - 10) {
                    playerY = (short) ((playerY + 15) / 16 * 16 + 16 - 15);
                    playerX += WALK_STEP;
                } else if (blocked2 && !blocked1 && playerY + 26 <= (playerY + 26) / 16 * 16 + 10) {
                    playerY = (short) ((playerY + 26) / 16 * 16 - 26 - 1);
                    playerX += WALK_STEP;
                } else if (blocked1 || blocked2) {
                    // The left edge moves to the start of the next column, clear of the blocking
                    // tile.
                    playerX = (short) (playerX / 16 * 16 + 16);
                }
                if (GameLoop.areaId == 0) {
                    for (int i = 0; i < GameLoop.npcs.length; i++) {
                        if (GameLoop.npcs[i][0] != -1
                                && GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.npcs[i][0], GameLoop.npcs[i][1], 16, 26)) {
                            // The left edge goes one pixel past the right side of the 16-pixel NPC
                            // box.
                            playerX = (short) (GameLoop.npcs[i][0] + 16 + 1);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < GameLoop.enemies.length; i++) {
                        if (GameLoop.enemies[i] != null && GameLoop.enemies[i].active
                                && GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.enemies[i].x, GameLoop.enemies[i].y + 15, 16, 11)) {
                            playerX = (short) (GameLoop.enemies[i].x + 16 + 1);
                            break;
                        }
                    }
                    if (GameLoop.boss != null && GameLoop.boss.active
                            && GameLoop.rectsOverlap(playerX, playerY + 15, 18, 11, GameLoop.boss.x, GameLoop.boss.y + 15, 16, 11)) {
                        playerX = (short) (GameLoop.boss.x + 16 + 1);
                    }
                }
            }
            break;
        }

        // 区域转场检测
        for (int i = 0; i < GameData.spriteRects[GameLoop.areaId].length; i++) {
            // Each spriteRects entry is an x, y, w, h box. The matching mapNeighbors entry is
            // the area it leads to, taken only if that area is unlocked. The first match wins.
            if (GameLoop.rectsOverlap(playerX, playerY, 18, 26,
                    GameData.spriteRects[GameLoop.areaId][i][0], GameData.spriteRects[GameLoop.areaId][i][1],
                    GameData.spriteRects[GameLoop.areaId][i][2], GameData.spriteRects[GameLoop.areaId][i][3])
                    && GameLoop.unlocked[GameData.mapNeighbors[GameLoop.areaId][i]]) {
                // This test uses the full 18 by 26 box, not the feet box.
                GameLoop.mode = 3;
                GameLoop.phase = 1;
                // prevAreaId has to be written before areaId is overwritten, because it reads the
                // old value.
                GameLoop.prevAreaId = GameLoop.areaId;
                GameLoop.areaId = GameData.mapNeighbors[GameLoop.areaId][i];
                // DIR_RIGHT is 1, which is also the standing state, so entering a new area stops the
                // walk.
                setState(DIR_RIGHT, (byte) 0);
                GameLoop.frame = 0;
                // The scan has to stop here, because the loop condition and spriteRects index
                // would now read the new areaId.
                break;
            }
        }

        // 步态帧
        animStep++;
        // Example: step 4 becomes 5, wraps to 1 and shows frame 1.
        if (animStep == 5) animStep = 1;
        switch (animStep) {
            case 1:         animFrame = 1; break;
            case 2: case 4: animFrame = 0; break;
            case 3:         animFrame = 2; break;
        }
    }

    // ================== 状态/动作 ==================
    public final void setState(byte newState, byte newActionType) {
        // The walking and standing states leave actionType, actionTimer and keyReleased untouched.
        state = newState;
        // Only state 2 uses newActionType. For states 0 and 1 it is ignored.
        switch (state) {
            case 0: // walking start
                // Walking restarts the gait at step 1, so the first move advances it to 2 and
                // shows frame 0.
                animStep = 1;
                animFrame = 1;
                break;
            case 1: // standing
                animFrame = 0;
                break;
            case 2: // action
                actionType = newActionType;
                switch (actionType) {
                    // Types 0 and 1 start at timer 0, so their first tick is 1. Types 2 and 3
                    // start at 2, so their first tick is 3, and they keep the current animFrame
                    // until then.
                    case 0: actionTimer = 0; keyReleased = false; animFrame = 3; break;
                    case 1: actionTimer = 0; keyReleased = false; animFrame = 3; break;
                    case 2: actionTimer = 2; keyReleased = false; break;
                    case 3: actionTimer = 2; keyReleased = false; break;
                }
                break;
        }
    }

    /**
     * Places the player directly, with no clamping, collision check or state change. dir takes the
     * same 0 to 3 values as direction.
     */
    public final void setPosition(int x, int y, int dir) {
        playerX = (short) x;
        playerY = (short) y;
        direction = (byte) dir;
    }

    // ================== 朝向目标 ==================
    private void faceTarget() {
        // Compares the target centre (x + 8, y + 13) with the player centre (x + 9, y + 13).
        // Horizontal wins ties, and dx = dy = 0 gives left. Example: dx = -5, dy = 3 picks left,
        // and dx = 2, dy = -7 picks up.
        if (targetIndex != 8) {
            int dx = GameLoop.enemies[targetIndex].x + 16 / 2 - (playerX + 18 / 2);
            int dy = GameLoop.enemies[targetIndex].y + 26 / 2 - (playerY + 26 / 2);
            if (dx <= 0 && Math.abs(dx) >= Math.abs(dy)) {
                direction = DIR_LEFT;
            } else if (dx >= 0 && Math.abs(dx) >= Math.abs(dy)) {
                direction = DIR_RIGHT;
            } else if (dy <= 0 && Math.abs(dx) <= Math.abs(dy)) {
                direction = DIR_UP;
            } else if (dy > 0 && Math.abs(dx) <= Math.abs(dy)) {
                direction = DIR_DOWN;
            }
        } else {
            // Same rule for the boss at index 8.
            int dx = GameLoop.boss.x + 16 / 2 - (playerX + 18 / 2);
            int dy = GameLoop.boss.y + 26 / 2 - (playerY + 26 / 2);
            if (dx <= 0 && Math.abs(dx) >= Math.abs(dy)) {
                direction = DIR_LEFT;
            } else if (dx >= 0 && Math.abs(dx) >= Math.abs(dy)) {
                direction = DIR_RIGHT;
            } else if (dy <= 0 && Math.abs(dx) <= Math.abs(dy)) {
                direction = DIR_UP;
            } else if (dy > 0 && Math.abs(dx) <= Math.abs(dy)) {
                direction = DIR_DOWN;
            }
        }
    }

    // ================== 攻击结算 ==================
    private void attack(boolean melee) {
        // Empties the shared text buffer first, so it ends up holding only this hit's messages,
        // each ending in '@'.
        GameLoop.textBuffer.delete(0, GameLoop.textBuffer.length());

        // nextInt() >>> 1 is never negative, so the ratio runs from 8 to 12 and scales damage
        // between 0.8 and 1.2 times.
        int rndRatio = (GameLoop.random.nextInt() >>> 1) % 5 + 8;
        int dmg;

        // Melee adds skillStats[slot 0 id - 1][0] to attack before doubling. Both forms subtract
        // the target's defense and apply the ratio with integer division.
        if (!melee) {
            if (targetIndex != 8) {
                // Example: attack 6, defense 4 and ratio 8 give (12 - 4) * 8 / 10 = 6, using
                // integer division.
                dmg = (2 * attack - GameLoop.enemies[targetIndex].defense) * rndRatio / 10;
            } else {
                dmg = (2 * attack - GameLoop.boss.defense) * rndRatio / 10;
            }
        } else {
            // 考虑 equipSlots[0] 的加成
            if (targetIndex != 8) {
                // The melee bonus comes from skillStats, not itemStats, indexed by the equipped
                // slot 0 item minus one.
                dmg = (2 * (attack + GameData.skillStats[equipSlots[0] - 1][0]) - GameLoop.enemies[targetIndex].defense) * rndRatio / 10;
            } else {
                // Example: attack 6, bonus 3, defense 4 and ratio 12 give (18 - 4) * 12 / 10 = 16.
                dmg = (2 * (attack + GameData.skillStats[equipSlots[0] - 1][0]) - GameLoop.boss.defense) * rndRatio / 10;
            }
        }
        // At least 1 damage always lands, however high defense is.
        if (dmg < 1) dmg = 1;

        // A kill is decided only by hp dropping to 0 or below.
        if (targetIndex != 8) GameLoop.enemies[targetIndex].hp -= dmg;
        else GameLoop.boss.hp -= dmg;

        // 击杀判定与后续奖励
        if ((targetIndex != 8 && GameLoop.enemies[targetIndex].hp <= 0)
                || (targetIndex == 8 && GameLoop.boss.hp <= 0)) {
            // 任务进度
            switch (GameLoop.chapter) {
                // Chapters 1, 3, 10 and 12 count kills of enemy types 0, 1, 5 and 6. Chapters 2,
                // 5, 7, 9, 11 and 13 count boss kills, and other chapters add nothing here.
                case 1:  if (GameLoop.enemies[targetIndex].type == 0) GameLoop.questCount++; break;
                case 2:  if (targetIndex == 8) GameLoop.questCount++; break;
                case 3:  if (GameLoop.enemies[targetIndex].type == 1) GameLoop.questCount++; break;
                case 5:  if (targetIndex == 8) GameLoop.questCount++; break;
                case 7:  if (targetIndex == 8) GameLoop.questCount++; break;
                case 9:  if (targetIndex == 8) GameLoop.questCount++; break;
                case 10: if (GameLoop.enemies[targetIndex].type == 5) GameLoop.questCount++; break;
                case 11: if (targetIndex == 8) GameLoop.questCount++; break;
                case 12: if (GameLoop.enemies[targetIndex].type == 6) GameLoop.questCount++; break;
                case 13: if (targetIndex == 8) GameLoop.questCount++; break;
                case 15: if (targetIndex == 8) {
                    // 通关
                    GameLoop.state = 4;
                    // A boss kill in chapter 15 switches to state 4 with the ending scroll text,
                    // releases resources, then reloads image group 0 and clears its slot.
                    GameLoop.scrollText = "五色教到底和金国在进行什么样的阴谋？宋金两国的战事将如何发展？独孤剑与两位红尘知己又将有怎样的故事？敬请期待！";
                    GameLoop.textY = 100;
                    GameLoop.releaseResources();

                    ImageDraw.loadGroup(0);
                    ImageDraw.images[0] = null;
                    // Returning here skips deactivation, rewards, drops and the return to
                    // standing, and update sees state 4 and returns too.
                    return;
                }

                break;
            }

            // 目标失效
            if (targetIndex != 8) {
                // A dead enemy is deactivated and the spawned flag for its zone is cleared. The
                // boss is only deactivated.
                GameLoop.enemies[targetIndex].active = false;
                GameLoop.spawned[GameLoop.enemies[targetIndex].zone] = false;
            } else {
                GameLoop.boss.active = false;
            }

            // 基础经验/金币
            int baseReward = (targetIndex != 8)
                    ? GameData.monsterStats[GameLoop.enemies[targetIndex].type][0]
                    : GameData.monsterStats[GameLoop.boss.type][0];

            // Gold is added on 4 of the 5 outcomes of this roll, as (base + base / 3) * 10, so
            // base 9 gives 120. Exp always grows by 2 * base.
            if ((GameLoop.random.nextInt() >>> 1) % 5 < 4) {
                gold += (baseReward + baseReward / 3) * 10;
            }
            exp += baseReward * 2;

            // 升级
            if (exp >= expNeeded && level != 30) {
                // At most one level is gained per kill, whatever the surplus, and none once level
                // is 30.
                GameLoop.textBuffer.append("升级了@");
                level += 1;
                exp = 0;
                // Level 2 example: expNeeded 24, attack 8, defense 9, maxHp 5 * (16 - 9) = 35 and
                // maxMp 35.
                expNeeded = 2 * level * level * (level + 1);

                // Same stat rules as the constructor. currentHp and currentMp are reset to the
                // fresh caps.
                if (equipSlots[0] == 0) {
                    attack = (short) (4 + 2 * level);
                } else {
                    attack = (short) (3 + 2 * level + GameData.itemStats[equipSlots[0] - 1][1]);
                }

                if (equipSlots[1] == -1) {
                    defense = (short) (5 + 2 * level);
                } else {
                    defense = (short) (5 + 2 * level + GameData.itemStats[equipSlots[1] - 1][1]);
                }

                maxHp = (short) (5 * (2 * attack - defense));
                if (equipSlots[2] > 0) maxHp = (short) (maxHp + GameData.itemStats[equipSlots[2] - 1][1]);  // HP bonus
                if (equipSlots[4] > 0) maxHp = (short) (maxHp + GameData.itemStats[equipSlots[4] - 1][1]);  // HP bonus
                maxMp = (short) (5 * (2 * level + 3));
                if (equipSlots[3] > 0) maxMp = (short) (maxMp + GameData.itemStats[equipSlots[3] - 1][1]);  // MP bonus

                currentHp = maxHp;
                currentMp = maxMp;
            }

            // 任务物品与掉落（分章节/概率）
            byte enemyType = (targetIndex != 8) ? GameLoop.enemies[targetIndex].type : GameLoop.boss.type;

            // The else-if chain gives at most one item per kill. A failed quest roll still falls
            // through to the later branches and the normal drop roll.
            if (GameLoop.chapter == 4 && enemyType == 2 && (GameLoop.random.nextInt() >>> 1) % 100 < 20) {
                GameLoop.questCount++;
                GameLoop.textBuffer.append("得到玄铁石@");
            } else if (GameLoop.chapter == 6 && enemyType == 3 && (GameLoop.random.nextInt() >>> 1) % 100 < 15) {
                GameLoop.questCount++;
                GameLoop.textBuffer.append("得到匪刀@");
            } else if (GameLoop.chapter == 8 && enemyType == 4 && (GameLoop.random.nextInt() >>> 1) % 100 < 10) {
                GameLoop.questCount++;
                GameLoop.textBuffer.append("得到粮草@");
            } else if (GameLoop.chapter == 14 && enemyType == 7 && (GameLoop.random.nextInt() >>> 1) % 100 < 5) {
                GameLoop.questCount++;
                GameLoop.textBuffer.append("得到教令@");
            } else if ((GameLoop.random.nextInt() >>> 1) % 100 < GameData.dropChances[enemyType]) {
                // dropChances[enemyType] is used here as a drop percentage.
                int slot;
                // 最多尝试 10 次，挑一件尚未获得的物品放入背包空位
                for (int i = 0; i < 10; i++) {
                    // slot stays 0 while nothing has happened, becomes 1 once an item is placed
                    // and 2 when every slot is taken; either non-zero value ends the retries.
                    slot = 0;
                    int pick = (GameLoop.random.nextInt() >>> 1) % GameData.dropTables[enemyType].length;
                    // Items already marked in GameLoop.seen are skipped, so each item drops at
                    // most once. If all ten picks hit seen items, nothing drops.
                    if (GameLoop.seen[GameData.dropTables[enemyType][pick]]) continue;

                    // The item goes into the first empty slot and is marked as seen.
                    for (int j = 0; j < items.length; j++) {
                        if (items[j] == -1) {
                            items[j] = GameData.dropTables[enemyType][pick];
                            GameLoop.seen[GameData.dropTables[enemyType][pick]] = true;
                            slot = 1;
                            GameLoop.textBuffer.append("得到" + GameData.itemNames[GameData.dropTables[enemyType][pick]] + "@");
                            break;
                        } else if (j == items.length - 1) {
                            // Reached only when the last slot is also taken and no empty one was
                            // found.
                            slot = 2;
                        }
                    }
                    if (slot >= 1) {
                        break;
                    }
                }
            }

            // 清除锁定
            targetIndex = -1;
            // With the lock cleared, the next action tick scans for a new target.
            targetTimer = -1;

            // 章节推进
            boolean advance = false;
            // A questTargets entry of -1 means the chapter never advances through kill counts.
            // Otherwise it is the questCount needed.
            if (GameData.questTargets[GameLoop.chapter - 1] != -1
                    && GameData.questTargets[GameLoop.chapter - 1] <= GameLoop.questCount) {
                advance = true;
            }
            if (advance) {
                // questCount restarts for the new chapter and questDone is cleared. The check runs
                // once per kill, so at most one chapter is gained per kill.
                GameLoop.chapter += 1;
                // From chapter 8 onward NPC 2 is moved to (75, 170).
                if (GameLoop.chapter >= 8) {
                    GameLoop.npcs[2][0] = 75;
                    GameLoop.npcs[2][1] = 170;
                }
                GameLoop.questCount = 0;
                GameLoop.questDone = false;
                GameLoop.textBuffer.append("任务完成！@");
            }

            // 回到待机
            setState(DIR_RIGHT, (byte) 0);
        }
    }
// ================== 常量 ==================
    private static final byte DIR_RIGHT = 1;
    /**
     * Direction values also pick the sprite row (PLAYER_FRAME_H * direction). DIR_RIGHT and DIR_DOWN
     * are also passed to setState as state values 1 and 2.
     */
    private static final byte DIR_UP    = 0;
    private static final byte DIR_DOWN  = 2;
    private static final byte DIR_LEFT  = 3;

    /**
     * Pixels per walking tick, and also the amount undone when a corner slide cancels the step.
     */
    private static final int WALK_STEP = 8;

    // 角色帧尺寸
    private static final int PLAYER_FRAME_W = 18;
    /**
     * The width of 18 matches the collision boxes, and 15 plus the body's 11-pixel draw offset
     * reaches the 26-pixel box height.
     */
    private static final int PLAYER_FRAME_H = 15;

}
