/*
 * Models one actor on a tile map: the player, enemies that patrol, chase or start battles, and
 * characters the player can talk to or trade with. The constructor and init turn a tile coordinate
 * into a pixel position, load the sprite and stats, and for some kinds build a patrol path. update
 * dispatches on kind each frame. Movement runs requestAction → applyAction → moveStep: applyAction
 * picks a direction and reserves the next tile in world.walkMask, and moveStep slides the pixel
 * position until a tile is crossed. Every method except the constructor first compares a static
 * field with a SplashCanvas.table entry and does nothing when they differ.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MapCharacter {

    boolean removed;
    /**
     * Set while a one-tile step is under way. requestAction then only queues new actions for
     * moveStep, and moveStep clears it when a step ends with nothing queued.
     */
    boolean pendingMove;
    /**
     * Queued action code: a negative direction code, a Canvas number key, or NO_ACTION. Applying
     * it does not clear it, so the same direction repeats each tile until endTurn resets it or a
     * new request replaces it.
     */
    int pendingAction;
    /**
     * Map position in pixels. Every tile test divides it by 16.
     */
    int pixelX;
    int pixelY;
    /**
     * Draw offsets written by centerCamera. They are zero or negative, so adding them to a map
     * position gives a screen position.
     */
    int offsetX;
    int offsetY;
    /**
     * Pixels covered so far in the current step. moveStep ends the step once this reaches 16.
     */
    int moveTimer;
    /**
     * Pixel delta added by moveStep each frame. It is plus or minus stepSize on one axis while
     * stepping and zero otherwise.
     */
    int addX;
    int addY;
    /**
     * When set, the next setAction call only clears this flag, leaving actionType, facing and the
     * sprite sequence unchanged.
     */
    boolean skipNextAction;
    /**
     * Set when applyAction turns a blocked move into a sideways step.
     */
    boolean dodging;
    AnimationPlayer sprite;
    boolean ignoreCollision;
    /**
     * Adjacent actor the player can act on. Character updates store themselves here on
     * world.player, and talkToPlayer reads it.
     */
    MapCharacter interactTarget;
    /**
     * Set on the player by the enemy that starts a battle. While it is non-null, no other enemy
     * can start one.
     */
    MapCharacter opponent;
    boolean besidePlayer;
    /**
     * Waypoints: path[0] holds tile x values and path[1] tile y values at matching indexes.
     */
    short path[][];
    int startDir;
    int variant;
    /**
     * When true, patrolStep advances the waypoint index upward; when false, downward.
     */
    boolean reversePath;
    int pathIndex;
    int typeId;
    int secondTypeId;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int experience;
    int nextLevelExp;
    int attackDamage;
    int frameCount;
    int lastState;
    int targetX;
    int targetY;
    int spriteWidth;
    int spriteHeight;
    /**
     * Frame id read from the sprite's sequence table for the current actionType, refreshed by
     * setAction.
     */
    int actionId;
    /**
     * Selects the behaviour in update. 0 steps on input, 1 patrols and chases, 2 waits, 3 talks
     * and turns, 4 and 6 only mark themselves as interact targets. The constructor builds hero
     * battle fighters only for kind 0.
     */
    int kind;
    /**
     * Pixels moved per frame. It is loaded from frameTable column 1, and a step lasts 16 /
     * stepSize frames.
     */
    int stepSize;
    int startIndex;
    int shapeIndex;
    int typeCode;
    int level;
    /**
     * Direction the actor faces, as set by setAction: 0 up, 1 down, 2 left, 3 right. applyAction
     * moves along these (0 gives dy -16).
     */
    int facing;
    /**
     * Current sprite sequence index. 0–3 are standing sequences and 4–7 walking sequences in the
     * same direction order.
     */
    int actionType;
    int levelIndex;
    int lastFacing;
    int attack;
    int agility;
    int constitution;
    int innerPower;
    int halfScreenWidth;
    int halfScreenHeight;
    final int NO_ACTION = 100;
    final int tileSize;
    final int DIR_DOWN = 0;
    final int DIR_DOWN_RIGHT = 1;
    final int DIR_RIGHT = 2;
    final int DIR_UP_RIGHT = 3;
    final int DIR_UP = 4;
    final int DIR_UP_LEFT = 5;
    final int DIR_LEFT = 6;
    final int DIR_DOWN_LEFT = 7;

    final int ROLE_NONE = 0;
    final int ROLE_PLAYER = 1;
    final int ROLE_FRIEND = 2;
    final int ROLE_ENEMY = 3;
    final int ROLE_BOSS = 4;

    final int SHAPE_A = 5;
    final int SHAPE_B = 6;
    final int SHAPE_C = 7;

    final int STATE_IDLE = 0;
    final int STATE_WALK = 1;
    final int STATE_FIGHT = 2;
    final int STATE_PATROL = 3;

    /**
     * Shared game state: map, walk mask, tables, the player and the battle setup. Every method
     * reads it.
     */
    GameCanvas world;

    /**
     * Compared with SplashCanvas.table entries at the top of methods; a mismatch makes that method
     * return without acting.
     */
    public static int guardSeed14 = 10706;

    public static int guardSeed15 = 60438;

    public static int guardSeed16 = 61947;

    public static int guardSeed17 = 49445;

    /**
     * Sets defaults before init runs. targetX and targetY of -1 mean no tile is reserved yet, so
     * the first clearTarget falls back to its arguments.
     */
    MapCharacter(GameCanvas world, int kind, int shapeIndex, int typeCode, int level, int typeId, int secondTypeId, int startIndex, int levelIndex, int x, int y) {
        stepSize = 8;
        targetX = -1;
        targetY = -1;
        tileSize = 16;
        this.world = null;
        this.world = world;
        init(kind, shapeIndex, typeCode, level, typeId, secondTypeId, startIndex, levelIndex, x, y);
    }

    void init(int kind, int shapeIndex, int typeCode, int level, int typeId, int secondTypeId, int startIndex, int levelIndex, int x, int y) {
        if (guardSeed16 != SplashCanvas.table[16])
            return;
        // step records how far init got. The catch prints it with the shape, and the actor then
        // stays only partly set up.
        int step = 0;
        try {
            interactTarget = null;
            opponent = null;
            path = null;
            this.typeCode = typeCode;
            this.typeId = typeId;
            this.secondTypeId = secondTypeId;
            this.shapeIndex = shapeIndex;
            // Row shapeIndex of frameTable gives the step speed (column 1), the sprite size
            // (columns 9 and 10) and the image slot (column 0, where -1 means no sprite).
            stepSize = world.frameTable[this.shapeIndex][1];
            spriteWidth = world.frameTable[this.shapeIndex][9];
            spriteHeight = world.frameTable[this.shapeIndex][10];
            this.levelIndex = levelIndex;
            step = 1;
            ignoreCollision = false;
            skipNextAction = false;
            besidePlayer = false;
            sprite = null;
            if (world.frameTable[this.shapeIndex][0] != -1)
                sprite = new AnimationPlayer(world.spriteImages[world.frameTable[this.shapeIndex][0]], world.spriteImageData[world.frameTable[this.shapeIndex][0]], world.spriteFrameSets[world.frameTable[this.shapeIndex][0]], world.spriteHitData[world.frameTable[this.shapeIndex][0]]);
            step = 2;
            skipNextAction = false;
            pendingMove = false;
            removed = false;
            dodging = false;
            reversePath = false;
            pendingAction = NO_ACTION;
            addY = 0;
            addX = 0;
            moveTimer = 0;
            // A negative startIndex marks an actor that starts removed. -1 decodes to 0 and -3 to
            // 2, so the start direction is still recovered.
            if (startIndex < 0) {
                removed = true;
                startIndex = -startIndex - 1;
            }
            step = 3;
            this.kind = kind;
            // Tile to pixel: horizontal centre of the tile, 12 px down. Tile (3, 2) becomes (56,
            // 44).
            pixelX = x * 16 + 8;
            pixelY = y * 16 + 12;
            this.startIndex = startIndex;
            step = 4;
            // startDir is kept so a path-less character can face this way again once the player
            // leaves.
            startDir = startIndex;
            setAction(startIndex);
            step = 411;
            this.level = level;
            computeStats(level);
            step = 422;
            if (this.kind == 0) {
                // Kind 0 owns the battle fighters for the hero and partner that startFight later
                // refreshes.
                world.heroFighter = new Fighter(world, 4, 0, this.level, 0, 0);
                world.partnerFighter = new Fighter(world, 5, 1, this.level, 0, 0);
            } else if (this.kind == 1) {
                // A patrolling enemy gets two waypoints two tiles either side of its start.
                // patrolStep first heads for waypoint 0, so startIndex 0 at (5, 7) yields (5, 5)
                // and (5, 9) and walks up first; 1 walks down, 2 left, 3 right.
                this.typeCode = 2;
                if (startIndex == 0) {
                    path = new short[][] {
                        new short[] { (short)x, (short)x }, new short[] { (short)(y - 2), (short)(y + 2) }
                    };
                } else
                if (startIndex == 1) {
                    path = new short[][] {
                        new short[] { (short)x, (short)x }, new short[] { (short)(y + 2), (short)(y - 2) }
                    };
                } else
                if (startIndex == 2) {
                    path = new short[][] {
                        new short[] { (short)(x - 2), (short)(x + 2) }, new short[] { (short)y, (short)y }
                    };
                } else {
                    path = new short[][] {
                        new short[] { (short)(x + 2), (short)(x - 2) }, new short[] { (short)y, (short)y }
                    };
                }
            } else
            if (this.kind == 3) {
                // Kind 3 takes its path from bonusTable and dropTable at the first levelGoal index
                // matching typeCode. With no match, path stays null and the character just holds
                // startDir.
                step = 6;
                int index = -1;
                for (int i = 0; i < world.levelGoal.length; i++)
                    if (world.levelGoal[i] == this.typeCode) {
                        path = new short[2][];
                        index = i;
                        break;
                    }

                if (index != -1) {
                    path[0] = world.bonusTable[index];
                    path[1] = world.dropTable[index];
                }
            }
            step = 8;
            // Reserves the start tile in walkMask so other movers treat it as blocked; a removed
            // actor leaves it free.
            if (!removed)
                setTarget(x, y);
            step = 9;
        } catch (Exception exception) {
            System.out.println("initCharactorErro=" + step + ",shape=" + shapeIndex);
        }
    }

    /**
     * Centres (x, y) on screen, clamped at the map edges. With a 240-px screen and a 480-px map: x
     * 100 gives 0, x 400 gives 240 - 480 = -240, x 200 gives -80.
     */
    void centerCamera(int x, int y) {
        if (guardSeed16 != SplashCanvas.table[16])
            return;
        halfScreenWidth = world.screenWidth >> 1;
        halfScreenHeight = world.screenHeight >> 1;
        if (x <= halfScreenWidth)
            offsetX = 0;
        else
        if (x >= world.camera.mapPixelWidth - halfScreenWidth)
            offsetX = world.screenWidth - world.camera.mapPixelWidth;
        else
            offsetX = -(x - halfScreenWidth);
        if (y <= halfScreenHeight)
            offsetY = 0;
        else
        if (y >= world.camera.mapPixelHeight - halfScreenHeight)
            offsetY = world.screenHeight - world.camera.mapPixelHeight;
        else
            offsetY = -(y - halfScreenHeight);
    }

    void computeStats(int level) {
        if (guardSeed15 != SplashCanvas.table[15])
            return;
        // Base stats come from statTable row typeId. computeStats then rebuilds all derived values
        // from scratch, so calling it again resets hp, mp and experience.
        constitution = world.statTable[typeId][0];
        innerPower = world.statTable[typeId][1];
        agility = world.statTable[typeId][2];
        attack = world.statTable[typeId][3];
        // Shapes below 3 add equipment bonuses and allocated points, and shape 2 shares slot 0.
        // Their damage grows with level: the loop adds level / 5 + 1 once per level, so attack 3
        // at level 5 gives 16 + 5 × 2 = 26.
        if (shapeIndex < 3) {
            int index = shapeIndex == 2 ? 0 : shapeIndex;
            world.applyActorBonus(this, world.weaponIds[index]);
            world.applyActorBonus(this, world.armorIds[index]);
            world.applyActorBonus(this, world.bootIds[index]);
            constitution += world.constitutionPoints[index];
            agility += world.agilityPoints[index];
            innerPower += world.innerPowerPoints[index];
            attack += world.attackPoints[index];
            attackDamage = attack * 5 + 1;
            for (int i = 1; i <= level; i++)
                attackDamage += level / 5 + 1;

        } else {
            // Other shapes get no equipment or level growth in damage.
            attackDamage = attack * 5;
        }
        experience = 0;
        // Level 3 needs 9 × 19 + 81 = 252 experience for the next level.
        nextLevelExp = level * level * 19 + 81;
        // constitution 4 at level 2 gives 16 + 40 = 56.
        hp = maxHp = constitution * constitution + level * 20;
        // innerPower 3 at level 2 gives 9 + 40 = 49 mp, full at start like hp.
        mp = maxMp = innerPower * innerPower + level * 20;
    }

    void draw(Graphics g, int x, int y) {
        if (guardSeed17 != SplashCanvas.table[17])
            return;
        if (removed)
            return;
        // Resets the clip to the whole screen so a clip left by earlier drawing cannot cut the
        // sprite.
        g.setClip(0, 0, world.screenWidth, world.screenHeight);
        // Nothing is drawn while screenState is 8 or without a sprite.
        if (world.screenState != 8 && sprite != null) {
            g.setColor(0x373B35);
            // The shadow ellipse goes under shape 0 only while actionType is below 8, and under
            // other shapes unless kind is 7.
            if (shapeIndex == 0 && actionType < 8 || shapeIndex != 0 && kind != 7)
                g.fillArc(x - 8, y - 7, 16, 10, 0, 360);
            sprite.paintCurrent(g, x, y);
        }
    }

    void update() {
        if (guardSeed16 != SplashCanvas.table[16])
            return;
        if (removed || world.gameOver)
            return;
        // The sprite animates every frame, even when the kind logic below returns early.
        updateSprite();
        int step = 0;
        try {
        	switch (kind) {
        		case 0:
        			// The player moves only in screenState 7 and only while a step is pending;
        			// input reaches it through requestAction.
        			if (world.screenState == 7 && pendingMove)
        				moveStep();
        			break;
        		case 1:
        			// Enemies freeze during scripts, though their animation keeps running.
        			if (world.scriptRunning)
        				return;
        			// Order matters: the player within one tile starts a battle unless another
        			// enemy is already the opponent; within two tiles the enemy chases; otherwise
        			// it keeps patrolling.
        			if (world.screenState == 7 && world.tipLines == null)
        				if (isPathClear(true) && world.player.opponent == null) {
        					step = 1;
        					world.player.opponent = this;
        					world.switchMode(world.sceneBattle);
        				} else if (isPathClear(false)) {
        					step = 2;
        					// Chases the player's current tile one step at a time. chasePoint only
        					// queues the direction, and moveStep carries it out.
        					chasePoint(world.player.pixelX / 16, world.player.pixelY / 16);
        					step = 3;
        					moveStep();
        					step = 31;
        				} else {
        					step = 4;
        					patrolStep();
        					step = 5;
        				}
        			break;
        		case 2:
        			if (world.scriptRunning)
        				return;
        			// A kind 2 enemy never moves; it starts a battle only when the player comes
        			// within one tile.
        			if (world.screenState == 7 && world.tipLines == null && isPathClear(true) && world.player.opponent == null) {
        				world.player.opponent = this;
        				world.switchMode(world.sceneBattle);
        			}
        			break;
        		case 3:
        			// Kind 3 characters of shape 1 take no part in turning or interaction.
        			if (world.scriptRunning || shapeIndex == 1)
        				break;
        			if (isNearPlayer()) {
        				// Only sprites with at least four sequences can show the standing
        				// directions that turnTowardPlayer asks for.
        				if (sprite.sequences.length > 3)
        					turnTowardPlayer();
        				besidePlayer = true;
        				// Stops any step so the character stands still while the player is beside
        				// it.
        				endTurn();
        				// Keeps an earlier target only while it is still beside the player and
        				// faces opposite to the player's facing, for example the player facing up
        				// (0) and the target facing down (1). Otherwise this character takes over.
        				if (world.player.interactTarget == null)
        					world.player.interactTarget = this;
        				else if (world.player.facing == 0 && world.player.interactTarget.facing != 1 || world.player.facing == 1 && world.player.interactTarget.facing != 0 || world.player.facing == 2 && world.player.interactTarget.facing != 3 || world.player.facing == 3 && world.player.interactTarget.facing != 2 || !world.player.interactTarget.besidePlayer) {
        					world.player.interactTarget = this;
        				}
        			} else {
        				besidePlayer = false;
        				if (path == null) {
        					// A path-less character returns to its start direction once the player
        					// walks away.
        					if (facing != startDir)
        						setAction(startDir);
        				} else {
        					patrolStep();
        				}
        			}
        			break;

        		case 4:
        			// Kind 4 becomes the player's target whenever it is adjacent and never turns
        			// or moves.
        			if (!isNearPlayer()) {
        				besidePlayer = false;
        			} else {
        				world.player.interactTarget = this;
        				besidePlayer = true;
        			}
        			break;
        		case 6:
        			// Kind 6 also counts when it is two rows directly above the player in the same
        			// column, not only when orthogonally adjacent.
        			if (isNearPlayer() || pixelX / 16 == world.player.pixelX / 16 && pixelY / 16 == world.player.pixelY / 16 - 2) {
        				world.player.interactTarget = this;
        				besidePlayer = true;
        			} else {
        				besidePlayer = false;
        			}
        			break;
        	}
        } catch (Exception exception) {
            System.out.println("charactorRunErro:" + shapeIndex + ":" + step);
            exception.printStackTrace();
        }
    }

    /**
     * True only for the four orthogonal neighbour tiles; the same tile or a diagonal gives false.
     */
    boolean isNearPlayer() {
        if (guardSeed15 != SplashCanvas.table[15])
            return false;
        if (pixelX / 16 - 1 == world.player.pixelX / 16 && pixelY / 16 == world.player.pixelY / 16)
            return true;
        if (pixelX / 16 + 1 == world.player.pixelX / 16 && pixelY / 16 == world.player.pixelY / 16)
            return true;
        if (pixelX / 16 == world.player.pixelX / 16 && pixelY / 16 + 1 == world.player.pixelY / 16)
            return true;
        return pixelX / 16 == world.player.pixelX / 16 && pixelY / 16 - 1 == world.player.pixelY / 16;
    }

    boolean isPathClear(boolean near) {
        if (guardSeed15 != SplashCanvas.table[15])
            return false;
        // Tests whether the player's tile lies in a square centred on this actor's tile: 3 × 3
        // (one tile each way) when near is true, 5 × 5 otherwise.
        if (near)
            return world.inRect(world.player.pixelX / 16, world.player.pixelY / 16, pixelX / 16 - 1, pixelY / 16 - 1, 3, 3);
        else
            return world.inRect(world.player.pixelX / 16, world.player.pixelY / 16, pixelX / 16 - 2, pixelY / 16 - 2, 5, 5);
    }

    void turnTowardPlayer() {
        if (guardSeed16 != SplashCanvas.table[16])
            return;
        // Vertical offset wins. A character above the player turns down (1), one below turns up
        // (0); in the same row it turns right (3) or left (2). On the player's own tile dir stays
        // 0.
        int dir = 0;
        if (pixelY / 16 < world.player.pixelY / 16)
            dir = 1;
        else
        if (pixelY / 16 > world.player.pixelY / 16)
            dir = 0;
        else
        if (pixelX / 16 < world.player.pixelX / 16)
            dir = 3;
        else
        if (pixelX / 16 > world.player.pixelX / 16)
            dir = 2;
        setAction(dir);
    }

    void patrolStep() {
        if (guardSeed16 != SplashCanvas.table[16])
            return;
        int step = 0;
        try {
            // The index moves only once the current waypoint tile is reached, bouncing at both
            // ends. With two waypoints and reversePath false: reaching waypoint 0 makes -1, so the
            // index becomes 1 and climbs; reaching waypoint 1 makes 2, so it drops back to 0.
            if (pixelX / 16 == path[0][pathIndex] && pixelY / 16 == path[1][pathIndex])
                if (reversePath) {
                    pathIndex++;
                    if (pathIndex == path[0].length) {
                        pathIndex = path[0].length - 2;
                        reversePath = false;
                    }
                } else {
                    pathIndex--;
                    if (pathIndex == -1) {
                        pathIndex = 1;
                        reversePath = true;
                    }
                }
            step = 1;
            // Heads one tile toward the waypoint; moveStep then advances the pixels, so a patrol
            // step and its motion happen in the same frame.
            chasePoint(path[0][pathIndex], path[1][pathIndex]);
            step = 2;
            moveStep();
        } catch (Exception exception) {
            System.out.println("automatismMoveErro=" + step);
        }
    }

    void chasePoint(int x, int y) {
        if (guardSeed14 != SplashCanvas.table[14])
            return;
        int action = NO_ACTION;
        // Direction codes match applyAction: -1 up, -2 down, -3 left, -4 right. For dx 3, dy -1: 9
        // > 1 and dx > 0, so -4.
        int dx = x - pixelX / 16;
        int dy = y - pixelY / 16;
        // The larger axis distance wins; ties go vertical. If the tile is already reached, action
        // stays NO_ACTION and applyAction ignores it.
        if (dx * dx > dy * dy) {
            if (dx > 0)
                action = -4;
            else if (dx < 0)
                action = -3;
        } else if (dy > 0)
            action = -2;
        else if (dy < 0)
            action = -1;
        // requestAction applies this at once only when the actor is not mid-step; otherwise
        // moveStep applies it at the next tile boundary.
        requestAction(action);
    }

    /**
     * Builds the battle from the player and this enemy. It fills world.foes and world.fighters and
     * copies level, hp and mp from the map actors into the battle fighters. It requires
     * world.player.opponent to be set, as update does before switching to the battle scene.
     */
    void startFight() {
        if (guardSeed15 != SplashCanvas.table[15])
            return;
        int step = 0;
        try {
            world.selectedItem = -1;
            world.targetIndex = 0;
            // Stops the player mid-step so no movement continues into the battle.
            world.player.pendingMove = false;
            world.player.endTurn();
            MapCharacter player = world.player;
            world.player.skipNextAction = false;
            player.dodging = false;
            skipNextAction = false;
            dodging = false;
            world.player.lastFacing = world.player.facing;
            world.player.opponent.lastFacing = world.player.opponent.facing;
            step = 1;
            // A second foe joins only when secondTypeId is not -1. Its shape comes from
            // levelIndex, and count picks the buttonOffsets row for positions.
            int count = 1;
            if (secondTypeId != -1)
                count = 2;
            world.foes = null;
            world.foes = new Fighter[count];
            // Layout of fighters: foes first, then partnerFighter in the second-to-last slot when
            // mode is 1, then heroFighter last.
            world.fighters = new Fighter[count + 1 + world.mode];
            step = 2;
            world.foes[0] = new Fighter(world, typeId, shapeIndex, level, world.buttonOffsets[count - 1][0], world.buttonOffsets[count - 1][1]);
            world.foes[0].setFrame(0);
            if (count == 2) {
                world.foes[1] = new Fighter(world, secondTypeId, levelIndex, level, world.buttonOffsets[count - 1][2], world.buttonOffsets[count - 1][3]);
                world.foes[1].setFrame(0);
            }
            step = 3;
            if (kind == 2) {
                // A kind 2 enemy's gauge step and hp come from its skill table instead of the
                // stats Fighter computed.
                world.foes[0].gaugeStep = world.skillTables[shapeIndex][0][1];
                world.foes[0].maxHp = world.foes[0].hp = world.skillTables[shapeIndex][0][2];
            }
            step = 3000;
            world.heroFighter.applyLevel(player.level);
            world.heroFighter.setFrame(0);
            // Map hp and mp carry into battle, while the action gauge starts empty.
            world.heroFighter.hp = player.hp;
            world.heroFighter.mp = player.mp;
            world.heroFighter.actionGauge = 0;
            step = 31111;
            if (world.mode == 1) {
                // In mode 1 the partner joins at the duo positions; in solo mode the hero stands
                // at the solo position.
                world.partnerFighter.applyLevel(world.partnerActor.level);
                world.partnerFighter.setFrame(0);
                world.partnerFighter.hp = world.partnerActor.hp;
                world.partnerFighter.mp = world.partnerActor.mp;
                world.heroFighter.curX = world.heroFighter.posX = world.duoHeroX;
                world.heroFighter.curY = world.heroFighter.posY = world.duoHeroY;
                world.partnerFighter.curX = world.partnerFighter.posX = world.duoPartnerX;
                world.partnerFighter.curY = world.partnerFighter.posY = world.duoPartnerY;
                world.fighters[world.fighters.length - 2] = world.partnerFighter;
                world.partnerFighter.actionGauge = world.heroFighter.actionGauge = world.partnerFighter.floatNumber = world.partnerFighter.floatOffset = world.partnerFighter.actionGauge = 0;
            } else {
                world.heroFighter.curX = world.heroFighter.posX = world.soloHeroX;
                world.heroFighter.curY = world.heroFighter.posY = world.soloHeroY;
            }
            step = 32222222;
            world.heroFighter.floatNumber = world.heroFighter.floatOffset = 0;
            world.fightActive = false;
            for (int i = 0; i < count; i++)
                world.fighters[i] = world.foes[i];

            world.fighters[world.fighters.length - 1] = world.heroFighter;
            Fighter temp;
            // Reorders fighters by curY, largest first: each pass swaps any later fighter with a
            // larger curY into slot i. For curY values 40, 90, 60 the result is 90, 60, 40.
            for (int i = 0; i < world.fighters.length; i++) {
                for (int j = i; j < world.fighters.length; j++)
                    if (world.fighters[j].curY > world.fighters[i].curY) {
                        temp = world.fighters[i];
                        world.fighters[i] = world.fighters[j];
                        world.fighters[j] = temp;
                    }

            }

            step = 4;
        } catch (Exception exception) {
            System.out.println("toFight:" + step);
            exception.printStackTrace();
        }
    }

    /**
     * 执行移动步进逻辑。
     * 处理角色在每一帧的移动（moveTimer 跟随步频累积，像素偏移 addX/addY 随之推进），
     * 以及移动过程中由玩家微操触发的转向动作（pendingAction）。
     * 在移动结束后，根据当前 facing 重置角色状态为站立。
     */
    void moveStep() {
        if (guardSeed17 != SplashCanvas.table[17])
            return;
        int step = 0;
        try {
            // With stepSize 8: call one takes moveTimer 0 → 8 and adds 8 px, and call two reaches
            // 16 and adds 8 more. Call three closes the step and either starts the queued step at
            // once or stops.
            if (moveTimer < 16) { // 累积步频，直到超出一个格子
                moveTimer += stepSize;
            } else { // 一帧移动结束，重置偏移与计时器
                step = 1;
                addY = 0;
                addX = 0;
                moveTimer = 0;
                if (pendingAction != NO_ACTION) { // 移动中又按了方向键：改变朝向
                    step = 2;
                    // 100 means no known direction. The default case clears pendingAction so
                    // nothing is applied.
                    int queuedFacing = 100;
                    switch (pendingAction) {
                        case -1:
                        case Canvas.KEY_NUM2:
                            queuedFacing = 0;
                            break;

                        case -2:
                        case Canvas.KEY_NUM8:
                            queuedFacing = 1;
                            break;

                        case -3:
                        case Canvas.KEY_NUM4:
                            queuedFacing = 2;
                            break;

                        case -4:
                        case Canvas.KEY_NUM6:
                            queuedFacing = 3;
                            break;

                        default:
                            pendingAction = NO_ACTION;
                            break;
                    }
                    step = 3;
                    if (pendingAction != NO_ACTION) {
                        // If the actor already shows the walking sequence for this direction,
                        // skipNextAction makes applyAction's setAction keep it running instead of
                        // restarting it.
                        if (queuedFacing == facing && facing + 4 == actionType)
                            skipNextAction = true;
                        applyAction(pendingAction);
                        // applyAction zeroed moveTimer. Setting stepSize counts this frame's pixel
                        // add, done below, as the first part of the new step.
                        moveTimer = stepSize;
                    }
                } else { // 移动结束且无待处理动作：回到站立姿态
                    step = 4;
                    // During screenState 8 or a script, the actor keeps pendingMove and its
                    // walking pose instead of settling.
                    if (world.screenState == 8 || world.scriptRunning)
                        return;
                    step = 5;
                    pendingMove = false;
                    // Switches back to the standing sequence for the current facing.
                    switch (facing) {
                        case 0:
                            setAction(0);
                            break;

                        case 1:
                            setAction(1);
                            break;

                        case 2:
                            setAction(2);
                            break;

                        case 3:
                            setAction(3);
                            break;
                    }
                }
            }
            step = 6;
            // Runs in every branch. After a step ends with nothing queued, addX and addY are zero,
            // so the position stays on the tile.
            pixelX += addX;
            pixelY += addY;
        } catch (Exception exception) {
            System.out.println("moveRunErro=" + step);
        }
    }

    void updateSprite() {
        if (guardSeed14 != SplashCanvas.table[14])
            return;
        if (sprite == null)
            return;
        sprite.advance();
    }

    void requestAction(int action) {
        if (guardSeed17 != SplashCanvas.table[17])
            return;
        // The action is stored even when it runs now. Later tile boundaries keep repeating it
        // until it is replaced or endTurn clears it.
        pendingAction = action;
        if (!pendingMove)
            applyAction(action);
    }

    void applyAction(int action) {
        if (guardSeed16 != SplashCanvas.table[16])
            return;
        int step = 0;
        try {
            int dx = 0;
            int dy = 0;
            boolean valid = true;
            // Both the negative codes and the number keys 2, 4, 6, 8 and 5 are accepted. Walking
            // sequences 4–7 also set facing, which the movement code below reads.
            switch (action) {
                case Canvas.KEY_NUM5:
                case -5:
                    // Key 5 acts on interactTarget and never moves the actor.
                    talkToPlayer();
                    valid = false;
                    break;

                case Canvas.KEY_NUM6:
                case -4:
                    setAction(7);
                    dx = 16;
                    break;

                case Canvas.KEY_NUM4:
                case -3:
                    setAction(6);
                    dx = -16;
                    break;

                case Canvas.KEY_NUM8:
                case -2:
                    setAction(5);
                    dy = 16;
                    break;

                case Canvas.KEY_NUM2:
                case -1:
                    setAction(4);
                    dy = -16;
                    break;

                default:
                    valid = false;
                    break;
            }
            if (!valid)
                return;
            step = 1;
            moveTimer = 0;
            int nextX = dx + pixelX;
            int nextY = dy + pixelY;
            // The test uses the pixel position one tile ahead, so bounds and the walk mask are
            // checked at the target tile.
            if (isBlocked(nextX, nextY)) {
                step = 2;
                // For the player, a target off the map or a tile reserved by another actor (mask
                // value 2) gives no sidestep; other kinds always try one.
                boolean noSidestep = kind == 0 && (nextY >= world.camera.mapPixelHeight || nextY <= 0 || nextX >= world.camera.mapPixelWidth || nextX <= 0 || world.walkMask[nextY / 16][nextX / 16] == 2);
                if (!noSidestep) {
                    // A sidestep needs both the tile beside the actor and the tile diagonally
                    // ahead on that side to be free. Blocked going up, it moves right if (x+16, y)
                    // and (x+16, y-16) are free, else left by the same rule.
                    if (facing == 0) {
                        if (!isBlocked(pixelX + 16, pixelY) && !isBlocked(pixelX + 16, pixelY - 16)) {
                            dodging = true;
                            applyAction(-4);
                            return;
                        }
                        if (!isBlocked(pixelX - 16, pixelY) && !isBlocked(pixelX - 16, pixelY - 16)) {
                            dodging = true;
                            applyAction(-3);
                            return;
                        }
                    } else if (facing == 1) {
                        if (!isBlocked(pixelX + 16, pixelY) && !isBlocked(pixelX + 16, pixelY + 16)) {
                            dodging = true;
                            applyAction(-4);
                            return;
                        }
                        if (!isBlocked(pixelX - 16, pixelY) && !isBlocked(pixelX - 16, pixelY + 16)) {
                            dodging = true;
                            applyAction(-3);
                            return;
                        }
                    } else if (facing == 2) {
                        if (!isBlocked(pixelX, pixelY + 16) && !isBlocked(pixelX - 16, pixelY + 16)) {
                            dodging = true;
                            applyAction(-2);
                            return;
                        }
                        if (!isBlocked(pixelX, pixelY - 16) && !isBlocked(pixelX - 16, pixelY - 16)) {
                            dodging = true;
                            applyAction(-1);
                            return;
                        }
                    } else if (facing == 3) {
                        if (!isBlocked(pixelX, pixelY + 16) && !isBlocked(pixelX + 16, pixelY + 16)) {
                            dodging = true;
                            applyAction(-2);
                            return;
                        }
                        if (!isBlocked(pixelX, pixelY - 16) && !isBlocked(pixelX + 16, pixelY - 16)) {
                            dodging = true;
                            applyAction(-1);
                            return;
                        }
                    }
                }
                // No way through: the actor has turned to face the obstacle but does not move.
                addY = 0;
                addX = 0;
            } else {
                step = 3;
                byte absoluteDx = 0;
                short absoluteDy = 0;
                pendingMove = true;
                // facing was just set by setAction above, so the step follows the requested
                // direction.
                switch (facing) {
                    case 2:
                        addX = -stepSize;
                        absoluteDx = -16;
                        break;

                    case 3:
                        addX = stepSize;
                        absoluteDx = 16;
                        break;

                    case 0:
                        addY = -stepSize;
                        absoluteDy = -16;
                        break;

                    case 1:
                        addY = stepSize;
                        absoluteDy = 16;
                        break;
                }
                step = 4;
                // Frees the tile reserved before and reserves the next one. addX / stepSize is -1,
                // 0 or 1, so the reservation lands on the adjacent tile.
                clearTarget(pixelX / 16, pixelY / 16);
                step = 5;
                setTarget(pixelX / 16 + addX / stepSize, pixelY / 16 + addY / stepSize);
                step = 6;
            }
        } catch (Exception exception) {
            System.out.println("keyPressedWalkErr=" + step);
            System.out.println("inMapX / 16=" + pixelX / 16 + ",inMapY / 16=" + pixelY / 16 + ",inMapX / 16 + addX / V=" + (pixelX / 16 + addX / stepSize) + ",inMapY / 16 + addY / V=" + (pixelY / 16 + addY / stepSize));
        }
    }

    void clearTarget(int x, int y) {
        if (guardSeed15 != SplashCanvas.table[15])
            return;
        // Prefers the stored reservation over the given tile. Only a value of 2 is reset, so walls
        // and other mask values stay intact.
        if (targetX != -1) {
            x = targetX;
            y = targetY;
        }
        if (world.walkMask[y][x] == 2)
            world.walkMask[y][x] = 0;
    }

    void setTarget(int x, int y) {
        if (guardSeed15 != SplashCanvas.table[15])
            return;
        // Kind 7 never reserves tiles, so others can walk through it.
        if (kind == 7)
            return;
        targetX = x;
        targetY = y;
        // targetX and targetY are recorded even when the cell is not free, but only a free cell
        // (0) is marked reserved.
        if (world.walkMask[y][x] == 0)
            world.walkMask[y][x] = 2;
    }

    void talkToPlayer() {
        if (guardSeed14 != SplashCanvas.table[14])
            return;
        // Acts only while the target is still beside the player, as refreshed each frame by the
        // target's update.
        if (interactTarget == null || !interactTarget.besidePlayer)
            return;
        if (interactTarget.kind == 4) {
            // A kind 4 target responds once: it switches to sequence 1 and adds item levelIndex
            // with 2 as the second argument; after that actionType 1 blocks repeats.
            if (interactTarget.actionType != 1) {
                interactTarget.setAction(1);
                world.addItem(interactTarget.levelIndex, 2);
            }
        } else if (interactTarget.kind == 6) {
            world.shopBagScroll = 0;
            world.shopCursor = 0;
            world.shopkeeperShape = interactTarget.shapeIndex;
            // Finds the tileFlags row whose last value equals the target's typeCode and uses the
            // rest as stock; row {5, 9, 12, 3} with typeCode 3 gives stock {5, 9, 12}. With no
            // match, the previous shopStock stays.
            for (int i = 0; i < world.tileFlags.length; i++)
                if (interactTarget.typeCode == world.tileFlags[i][world.tileFlags[i].length - 1]) {
                    world.shopStock = new int[world.tileFlags[i].length - 1];
                    for (int j = 0; j < world.shopStock.length; j++)
                        world.shopStock[j] = world.tileFlags[i][j];

                    break;
                }

            world.switchMode(world.sceneShop);
        } else {
            world.dialogIndex = 0;
            world.textPage = 0;
            // loadDialogueText reads this object's levelIndex, so the target's value is copied in
            // first.
            levelIndex = interactTarget.levelIndex;
            String result[][] = loadDialogueText();
            result = resolveQuestText(result);
            // Text goes through three stages: the default story text, then replacement by quest
            // completion text, then replacement by the dialogue chosen from map layer 0.
            String lines[][] = pickDialogue(result);
            world.dialogPages = lines;
            // Only the first page is shown now, cut to at most two lines; the remaining pages stay
            // in dialogPages.
            world.dialogText = new String[lines[0].length > 2 ? 2 : lines[0].length];
            for (int j = 0; j < world.dialogText.length; j++)
                world.dialogText[j] = lines[0][j];

            world.screenState = world.sceneEvent;
        }
    }

    /**
     * 加载角色对应的对话文本（带样式码偏移去除）。
     * 根据角色类型随机选取一段文本。
     *
     * @return 对话文本页数组，每页为多行字符串
     */
    String[][] loadDialogueText() {
        if (guardSeed16 != SplashCanvas.table[16])
            return null;
        // 角色种类 <4 时随机选变体，否则交替切换
        variant = kind < 4 ? (world.random.nextInt() >>> 1) % 2
                : (variant == 0 ? 1 : 0);
        // storyTexts[levelIndex] is split into variants of pages.
        String[][][] dialogueData = MainMIDlet.parseStringTable(GameStrings.storyTexts[levelIndex], 192);
        // A story with a single variant always uses variant 0.
        variant = variant >= dialogueData.length ? 0 : variant;
        String[][] result = dialogueData[variant];
        // 将首字符（样式码）存入 world.dialogCodes，并从文本中去除
        world.dialogCodes = new int[result.length];
        for (int j = 0; j < world.dialogCodes.length; j++) {
            // The first character of each page's first line is stored as an offset from 'A' ('C'
            // gives 2) and removed from the text.
            world.dialogCodes[j] = result[j][0].charAt(0) - 'A';
            result[j][0] = result[j][0].substring(1);
        }
        return result;
    }

    /**
     * 处理任务（quest）逻辑。
     * 检查玩家是否满足任务完成条件（背包中已有所需物品），如满足则完成任务并返回完成文本；
     * 否则返回原始文本。
     *
     * @param defaultText 默认对话文本页（无任务条件时返回）
     * @return 实际返回的对话文本页
     */
    String[][] resolveQuestText(String[][] defaultText) {
        if (guardSeed15 != SplashCanvas.table[15])
            return null;
        if (world.quests == null)
            return defaultText;
        // 遍历地图层2，寻找匹配当前角色的任务条目
        for (int i = 0; i < world.mapLayer[2].length; i++) {
            // Entries of map layer 2 are matched by typeCode, and i then indexes the quest, glyph
            // and text tables.
            if (interactTarget.typeCode != world.mapLayer[2][i])
                continue;
            for (int k = 0; k < world.quests[0].length; k++) {
                // Only quests for entry i with status 0 are candidates for completion here.
                if (world.quests[0][k] != i || world.quests[1][k] != 0)
                    continue;
                boolean hasItem = false;
                // 检查背包是否有所需物品
                for (int j = 0; j < world.bagItems[0].length; j++) {
                    // A required item of -1 accepts any item, yet the loop still needs at least
                    // one bag entry, so an empty bag never completes a quest.
                    if (world.mapLayer[3][i] != -1 && world.bagItems[0][j] != world.mapLayer[3][i])
                        continue;
                    hasItem = true;
                    break;
                }
                if (!hasItem)
                    continue;
                // 完成任务，返回完成对话
                world.dialogCodes = world.glyphIndex[i][2];
                world.completeQuest(i);
                return world.textPages[i][2];
            }
        }
        return defaultText;
    }

    /**
     * 根据地图状态选择角色的对话内容。
     * 依次遍历地图层0中的条目，匹配当前角色 typeCode，
     * 根据 quests 状态决定返回"未完成"对话还是"已完成"对话。
     *
     * @param defaultText 所有匹配条件均不满足时的默认对话文本
     * @return 选出的对话文本页数组
     */
    public String[][] pickDialogue(String[][] defaultText) {
        if (guardSeed15 != SplashCanvas.table[15])
            return null;
        for (byte i = 0; i < world.mapLayer[0].length; i++) {
            if (interactTarget.typeCode != world.mapLayer[0][i])
                continue;
            if (world.quests != null) {
                // 检查该对话是否应锁定未完成（有阻挡条目且条件完成为0）
                boolean locked = false;
                int k = 0;
                while (k < world.quests[0].length) {
                    // A quests entry for this index with status 0 gives the unfinished text.
                    // Any other status skips this entry.
                    if (i == world.quests[0][k]) {
                        if (world.quests[1][k] == 0) {
                            // 任务条件未满足，返回"未完成"对话
                            world.dialogCodes = world.glyphIndex[i][1];
                            return world.textPages[i][1];
                        }
                        locked = true;
                        break;
                    }
                    k++;
                }
                if (locked)
                    continue;
                // 任务已完成，返回"已完成"对话，并添加任务物品
                world.chapter = interactTarget.shapeIndex;
                // The completion text needs map layer 1 to hold -1 or to name a quest entry with
                // status 1. If no quests entry satisfies this, the loop ends and the search moves
                // on to the next entry.
                for (int j = 0; j < world.quests[0].length; j++) {
                    if (world.mapLayer[1][i] != -1
                            && (world.mapLayer[1][i] != world.quests[0][j] || world.quests[1][j] != 1))
                        continue;
                    world.dialogCodes = world.glyphIndex[i][0];
                    // addQuest runs as the text is picked, so talking again finds the new quests
                    // entry for i and gives the unfinished text.
                    world.addQuest(i);
                    return world.textPages[i][0];
                }
            } else if (world.mapLayer[1][i] == -1) {
                // 没有任务条件，直接返回默认对话并添加任务物品
                world.dialogCodes = world.glyphIndex[i][0];
                world.chapter = interactTarget.shapeIndex;
                world.addQuest(i);
                return world.textPages[i][0];
            }
        }
        return defaultText;
    }

    boolean isBlocked(int x, int y) {
        if (guardSeed14 != SplashCanvas.table[14])
            return false;
        // During scripts an actor flagged ignoreCollision passes through everything.
        if (ignoreCollision && world.scriptRunning)
            return false;
        // Coordinates are pixels. Any non-zero mask value blocks, which includes tiles reserved by
        // moving actors.
        if (x < 0 || y < 0 || x >= world.camera.mapPixelWidth || y >= world.camera.mapPixelHeight || world.walkMask[y / 16][x / 16] != 0)
            return true;
        return false;
    }

    void endTurn() {
        if (guardSeed16 != SplashCanvas.table[16])
            return;
        // Only an actor that is not mid-step snaps back to standing; a step in progress still
        // finishes in moveStep.
        if (!pendingMove)
            idleRecover();
        pendingAction = NO_ACTION;
    }

    void idleRecover() {
        if (guardSeed14 != SplashCanvas.table[14])
            return;
        // Sequences 8 and above are left playing; only standing and walking sequences are reset to
        // standing.
        if (actionType < 8)
            switch (facing) {
                case 1:
                    setAction(1);
                    break;

                case 2:
                    setAction(2);
                    break;

                case 3:
                    setAction(3);
                    break;

                case 0:
                    setAction(0);
                    break;
            }
        // A full moveTimer makes the next moveStep treat the step as finished and go straight to
        // its boundary handling.
        moveTimer = 16;
        addY = 0;
        addX = 0;
        skipNextAction = false;
    }

    void setAction(int action) {
        if (guardSeed15 != SplashCanvas.table[15])
            return;
        int step = 0;
        try {
            // Indexes the sprite does not have are ignored entirely, so facing does not change
            // either.
            if (sprite != null && action >= sprite.sequences.length)
                return;
            step = 1;
            if (!skipNextAction) {
                actionType = action;
                switch (action) {
                    case 0:
                    case 4:
                        facing = 0;
                        break;

                    case 1:
                    case 5:
                        facing = 1;
                        break;

                    case 2:
                    case 6:
                        facing = 2;
                        break;

                    case 3:
                    case 7:
                        facing = 3;
                        break;
                }
                step = 2;
                if (sprite != null)
                    sprite.setSequence(action);
            } else {
                skipNextAction = false;
            }
            step = 3;
            if (sprite != null) {
                int i = 0;
                // sequenceIndex of -1 falls back to the first frame of the sequence.
                if (sprite.sequenceIndex != -1)
                    i = sprite.sequenceIndex;
                actionId = sprite.sequences[actionType][i];
            }
        } catch (Exception exception) {
            System.out.println("setActionNum:" + step);
        }
    }

}
