/*
 * Models one battle combatant. initFighter builds its body and optional effect animation players
 * from the shape's frameTable row, then applyLevel derives stats from statTable, kind and level.
 * setTarget starts a stepped move that update carries out each frame after tick advances the
 * animations. render draws the body at curX/curY, but draws the health bar, speed label and
 * floating number at posX/posY, which movement does not change. The effect player may be null, so
 * every use checks it.
 */
import javax.microedition.lcdui.Graphics;

public class Fighter {

    GameCanvas game = null;
    AnimationPlayer body;
    /**
     * Stays null unless column 6 of the shape's frameTable row is not -1.
     */
    AnimationPlayer effect;
    boolean dead;
    //角色类型
    int kind;
    //角色外形
    int shape;
    //等级
    int level;
    //速度
    int attack;
    //防御
    int agility;
    //攻击
    int constitution;
    int innerPower;
    //血量
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int attackDamage;
    /**
     * Set by applyLevel from agility.
     */
    int gaugeStep,
            //攻击范围
            attackRange;
    int actionGauge;
    //位置
    int posX,
            posY;
    //战斗位置坐标
    int curX,
            curY;
    //每步需要增加的坐标
    int stepX,
            stepY;
    //要去到的坐标
    int targetX,
            targetY;
    //是否移动中 / 速度是否改变
    boolean moving,
            speedChanged;
    /**
     * Read from frameTable column 7. It is the height above posY where render draws the health
     * bar.
     */
    int barOffset;
    int halfWidth;
    int extra;
    //动画动作
    int frameIndex,
            //动作
            animFrame;
    /**
     * floatNumber is the value that rises above the fighter, and 0 means none is shown.
     * floatOffset is how far it has risen so far.
     */
    int floatNumber,
            //浮动偏移
            floatOffset;

    //创建战斗角色
    Fighter(GameCanvas canvas, int kind, int shape, int level, int curX, int curY) {
        game = canvas;
        initFighter(kind, shape, level, curX, curY);
    }

    //角色信息
    void initFighter(int kind, int shape, int level, int curX, int curY) {
        int step = 0;
        try {
            floatNumber = floatOffset = 0;
            this.kind = kind;
            this.shape = shape;
            posX = this.curX = curX;
            posY = this.curY = curY;
            step = 1;
            effect = null;
            body = null;
            // Column 3 of the frameTable row picks the sprite image. Column 5 picks the frame
            // data, frame sets and hit data.
            body = new AnimationPlayer(game.spriteImages[game.frameTable[this.shape][3]], game.spriteImageData[game.frameTable[this.shape][5]], game.spriteFrameSets[game.frameTable[this.shape][5]], game.spriteHitData[game.frameTable[this.shape][5]]);
            step = 2;
            if (game.frameTable[this.shape][6] != -1) {
                effect = new AnimationPlayer(game.spriteImages[game.effectImageIndex], game.spriteImageData[game.frameTable[this.shape][6]], game.spriteFrameSets[game.frameTable[this.shape][6]], game.spriteHitData[game.frameTable[this.shape][6]]);
            }
            step = 3;
            dead = false;
            step = 4;
            // Must follow building body, because setFrame reads body.sequences.
            setFrame(0);
            step = 5;
            this.level = level;
            // Reads kind and shape, so it must come after both are assigned.
            applyLevel(level);
            step = 6;
            attackRange = game.frameTable[this.shape][4];
            barOffset = game.frameTable[this.shape][7];
            halfWidth = game.frameTable[this.shape][8];
            step = 7;
        } catch (Exception exception) {
            // step records the last init step reached, so the log shows which table lookup or
            // constructor failed; the fighter is left partly built rather than the exception being
            // passed on.
            System.out.println("initFightCharactorErro=" + step + ",shape=" + shape);
            exception.printStackTrace();
        }

    }

    //按等级计算角色属性
    void applyLevel(int level) {
        speedChanged = false;
        constitution = game.statTable[kind][0];
        innerPower = game.statTable[kind][1];
        agility = game.statTable[kind][2];
        attack = game.statTable[kind][3];
        // Shapes 0 and 1 get equipment bonuses and per-shape point arrays, and their damage grows
        // per level. Other shapes grow by fixed rules for each kind.
        if (shape < 2) {
            game.applyStatsBonus(this, game.weaponIds[shape]);
            game.applyStatsBonus(this, game.armorIds[shape]);
            game.applyStatsBonus(this, game.bootIds[shape]);
            constitution += game.constitutionPoints[shape];
            agility += game.agilityPoints[shape];
            innerPower += game.innerPowerPoints[shape];
            attack += game.attackPoints[shape];
            attackDamage = attack * 5 + 1;
            // Adds level / 5 + 1 once per level, so this part is level * (level / 5 + 1); level 6
            // with attack 2 gives 11 + 6 * 2 = 23.
            for (int i = 1; i <= level; i++) {
                attackDamage += level / 5 + 1;
            }

        } else {
            if (this.kind == 0) {
                // Halved growth rounds down, so level 7 adds 3 and level 1 adds nothing. A kind
                // outside 0 to 3 gets no growth.
                constitution += (level - 1) >> 1;
                attack += (level - 1) >> 1;
                agility += (level - 1);
            } else if (this.kind == 1) {
                constitution += (level - 1) >> 1;
                attack += (level - 1);
                agility += (level - 1) >> 1;
            } else if (this.kind == 2) {
                constitution += (level - 1);
                attack += (level - 1) >> 1;
                agility += (level - 1) >> 1;
            } else if (this.kind == 3) {
                constitution += (level - 1) >> 1;
                attack += (level - 1) >> 1;
                agility += (level - 1) >> 1;
            }
            attackDamage = attack * 5;
        }
        // Grows with the square of the stat, so constitution 5 at level 3 gives 25 + 60 = 85.
        hp = maxHp = constitution * constitution + level * 20;
        mp = maxMp = innerPower * innerPower + level * 20;
        // Agility 4 gives 18 + 2 + 1 = 21; the + 1 keeps it at least 1 when agility is 0.
        gaugeStep = (agility * 45) / 10 + agility / 2 + 1;
    }

    //设置角色坐标
    void setTarget(int old_x, int old_y, int x, int y) {
        targetX = x;
        targetY = y;
        // Each step is a quarter of the distance, made positive and at least 1. Moving from 0 to
        // 10 gives step 2, and the clamp in update ends it on 10 after 5 updates. A move of 3
        // gives step 0, which is raised to 1.
        stepX = (x - old_x) / 4;
        stepY = (y - old_y) / 4;
        if (stepX < 0) {
            stepX = -stepX;
        }
        if (stepY < 0) {
            stepY = -stepY;
        }
        if (stepX == 0) {
            stepX = 1;
        }
        if (stepY == 0) {
            stepY = 1;
        }
        moving = true;
        // Switches to sequence 3 only if the body has that many sequences.
        setFrame(3);
    }

    //绘制角色动画信息
    void render(Graphics g) {
        if (dead) {
            return;
        }
        body.paintCurrent(g, curX, curY);
        //绘制小方块的血量bar
        if (shape > 2) {
            int bw = 30;
            if (speedChanged) {
                MainMIDlet.drawOutlinedText(g, "被降速", 16711680, 12715544, posX - bw / 2 - 2, posY - barOffset - 5, Graphics.TOP | Graphics.RIGHT, 2);
            }
            g.setColor(8421504);
            g.fillRect(posX - bw / 2, posY - barOffset, bw, 4);
            g.setColor(16711680);
            // Fill width is proportional to hp, so 50 of 100 fills 15 pixels.
            g.fillRect(posX - bw / 2, posY - barOffset, hp * bw / maxHp, 4);
            g.setColor(0);
            g.drawRect(posX - bw / 2, posY - barOffset, bw, 4);
            game.drawNumber(g, posX - bw / 2, posY - barOffset, hp + "|" + maxHp, 2);
        } else if (speedChanged) {
            if (shape == 0) {
                MainMIDlet.drawOutlinedText(g, "已加速", 65280, 0x4a804, 0, game.screenHeight - 48, Graphics.BOTTOM | Graphics.LEFT, 2);
            } else {
                MainMIDlet.drawOutlinedText(g, "已加速", 65280, 0x4a804, game.screenWidth, game.screenHeight - 48, Graphics.BOTTOM | Graphics.RIGHT, 2);
            }
        }
        //“+”或“-”的伤害动画
        if (floatNumber != 0) {
            // Rises 5 pixels per render call, so a number is drawn 8 times, up to an offset of 40.
            // The next call then clears it.
            if (floatOffset < 40) {
                floatOffset += 5;
                // Negative values keep their own sign and use style 2. Positive ones get a "+"
                // prefix and style 1.
                if (floatNumber < 0) {
                    game.drawNumber(g, posX - 8, posY - floatOffset, "" + floatNumber, 2);
                } else {
                    game.drawNumber(g, posX - 8, posY - floatOffset, "+" + floatNumber, 1);
                }
            } else {
                floatNumber = floatOffset = 0;
            }
        }
    }

    //绘制角色当前动画信息
    void renderEffect(Graphics g, int x, int y) {
        if (dead) {
            return;
        }
        if (effect != null) {
            effect.paintCurrent(g, x, y);
        }
    }

    //更新角色动画信息
    void update() {
        // Runs before the dead and frozen check, so animations keep advancing while movement is
        // paused.
        tick();
        if (dead || game.frozen) {
            return;
        }
        if (moving) {
            if (targetX > curX) {
                // Each axis moves on its own and is clamped to the target, so it never overshoots.
                curX = curX + stepX >= targetX ? targetX : curX + stepX;
            } else //向左移动
            if (targetX < curX) {
                curX = curX - stepX <= targetX ? targetX : curX - stepX;
            }
            if (targetY > curY) {
                curY = curY + stepY >= targetY ? targetY : curY + stepY;
            } else //向上移动
            if (targetY < curY) {
                curY = curY - stepY <= targetY ? targetY : curY - stepY;
            }
        }
    }

    //帧动画
    void tick() {
        body.advance();
        if (effect != null) {
            effect.advance();
        }
    }

    //设置动画帧
    void setFrame(int animFrame) {
        // An out-of-range sequence is ignored and the current one stays.
        if (animFrame >= body.sequences.length) {
            return;
        }
        this.animFrame = animFrame;
        body.setSequence(animFrame);
        if (effect != null) {
            effect.setSequence(animFrame);
        }
        // Records which frame sits at the body's current position in the sequence. A position of
        // -1 is read as the first entry.
        frameIndex = body.sequences[this.animFrame][body.frameIndex == -1 ? 0 : body.frameIndex];
    }
}
