package lib.engine.world.combat;

import lib.engine.anim.effect.Effect;

/**
 * One side of the beetle cheer battle: a beetle with its stamina slots ("Thể lực", getSize and
 * getFilled), its cheer count ("Cổ vũ", getHp) and its animation state. States: 0 idle, 1-4 the
 * attacks of skills 0-3, 5 hit, 6 heavy hit. Poses (startAction 0-3: cheered, charging, recovered,
 * victory) show while the state is 0 and survive setState(0).
 * Kinds: 0 the player's beetle, 1 the village quest beetle, 2-3 wild beetles, 4 the boss, 5 the
 * player's beetle in a boss battle.
 * Animations are runs of Gfx sheet 8 (see Effect) from frame 20 + kind * 120 + anim * 10, anim
 * 0 idle, 1-4 attacks, 5 hit, 6 heavy hit, 7-10 poses 0-3, 11 knocked out; each run is drawn
 * with its bottom centre at x, y, mirrored for facing 2.
 */
public final class Team {
    // Level from which each skill (row of raw entry 12) is unlocked; skill i is attack state i + 1.
    public static int[] unlockLevels = {1, 3, 5, 7};
    // Cheers each skill spends; skill i takes i + 1 stamina slots.
    private static final int[] SKILL_CHEERS = {3, 5, 7, 8};
    // Per kind: stamina slots above the level, enemy cheer chance (percent), gold for a win,
    // portrait (Gfx sheet 9 frame of the beetle's owner).
    private static final int[] KIND_SLOTS = {2, 1, 2, 3, 4, 2};
    private static final int[] KIND_CHEER = {40, 30, 40, 50, 60, 40};
    private static final int[] KIND_GOLD = {100, 200, 150, 300, 1000, 100};
    private static final int[] KIND_PORTRAIT = {0, 1, 2, 3, 4, 0};
    private static final int MAX_HP = 8;
    private static final int ATTACK_FRAMES = 12;
    // The attack frame that lands the blow (isReady).
    private static final int IMPACT_FRAME = 6;
    private static final int HIT_FRAMES = 8;
    private static final int HEAVY_HIT_FRAMES = 14;
    private static final int POSE_FRAMES = 10;
    private static final int KNOCKOUT_FRAMES = 20;

    private final int kind;
    private final int level;
    private final int size;
    private int filled;
    private int hp;
    private int x;
    private int y;
    private int facing = 1;
    private int state;
    private int timer;
    private int pose = -1;
    private int poseTimer;
    // Stamina slots the current blow takes: the attacker's skill, copied to the defender.
    private int target = 1;
    private boolean done;
    private int knockoutTimer;
    private int shown = -1;
    private Effect anim;

    private Team(int kind, int level, int hp) {
        this.kind = kind;
        this.level = level;
        this.size = Math.min(10, level + KIND_SLOTS[kind]);
        this.filled = this.size;
        this.hp = hp;
    }

    /**
     * The player's beetle: level (1-8), experience (0-99, it does not change the team) and the
     * cheers it starts with.
     */
    public static Team createTeam(int level, int exp, int cheers) {
        return new Team(0, level, cheers);
    }

    /**
     * The player's beetle for the boss battle: as createTeam, drawn with the kind 5 frames.
     */
    public static Team createBossTeam(int level, int exp, int cheers) {
        return new Team(5, level, cheers);
    }

    public static Team createEnemy(byte kind, int level) {
        return new Team(kind, level, 0);
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Stamina slots left; 0 means the battle is lost.
     */
    public final int getFilled() {
        return this.filled;
    }

    public final int getHp() {
        return this.hp;
    }

    public final int getMaxHp() {
        return MAX_HP;
    }

    public final void setHp(int hp) {
        this.hp = Math.max(0, Math.min(MAX_HP, hp));
    }

    public final int getX() {
        return this.x;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setY(int y) {
        this.y = y;
    }

    /**
     * 1 faces right (the left side), 2 faces left (the right side, drawn mirrored).
     */
    public final void setFacing(int facing) {
        this.facing = facing;
    }

    public final int getTarget() {
        return this.target;
    }

    public final void setTarget(int target) {
        this.target = target;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Starts state 0-6; 5 and 6 take the target's stamina slots. A non-idle state ends the pose.
     */
    public final void setState(int state) {
        this.state = state;
        this.timer = 0;
        if (state != 0) {
            this.pose = -1;
        }
        if (state == 5 || state == 6) {
            this.filled = Math.max(0, this.filled - this.target);
        }
    }

    /**
     * Pose 0 cheered, 1 charging a skill (held), 2 recovered from a hit, 3 victory (held).
     */
    public final void startAction(int pose) {
        this.pose = pose;
        this.poseTimer = 0;
    }

    /**
     * Fires the strongest unlocked skill the cheers pay for: spends its cheers and attacks.
     */
    public final void triggerSkill() {
        int skill = 0;
        while (skill < 3 && this.hp >= SKILL_CHEERS[skill + 1] && this.level >= unlockLevels[skill + 1]) {
            skill++;
        }
        this.setHp(this.hp - SKILL_CHEERS[skill]);
        this.target = skill + 1;
        this.setState(skill + 1);
    }

    /**
     * True on the one frame an attack lands.
     */
    public final boolean isReady() {
        return this.state >= 1 && this.state <= 4 && this.timer == IMPACT_FRAME;
    }

    /**
     * Marks the team as beaten: from now on it shows its knock-out animation.
     */
    public final void setDone(boolean done) {
        this.done = done;
        this.knockoutTimer = 0;
    }

    /**
     * True while the knock-out of a beaten team plays.
     */
    public final boolean isDefeated() {
        return this.done && this.knockoutTimer < KNOCKOUT_FRAMES;
    }

    /**
     * One frame of the knock-out; 5 skips the rest of it.
     */
    public final void act(int key) {
        this.knockoutTimer = key == -5 || key == 103 ? KNOCKOUT_FRAMES : this.knockoutTimer + 1;
    }

    /**
     * Advances the state (attacks and hits end in state 0) and the timed poses 0 and 2.
     */
    public final void update() {
        if (this.state != 0) {
            int length = this.state <= 4 ? ATTACK_FRAMES : this.state == 5 ? HIT_FRAMES : HEAVY_HIT_FRAMES;
            if (++this.timer >= length) {
                this.setState(0);
            }
        }
        if ((this.pose == 0 || this.pose == 2) && ++this.poseTimer >= POSE_FRAMES) {
            this.pose = -1;
        }
    }

    /**
     * Draws the beetle at x + dx, y + dy: an attack lunges up to 30 px toward the other side and
     * a hit pushes it back. animate advances the animation.
     */
    public final void draw(int dx, int dy, boolean animate) {
        int toward = this.facing == 1 ? 1 : -1;
        int shift = 0;
        if (this.state >= 1 && this.state <= 4) {
            shift = 5 * Math.min(this.timer, ATTACK_FRAMES - this.timer);
        } else if (this.state == 5) {
            shift = -4 * (this.timer % 2);
        } else if (this.state == 6) {
            shift = -2 * Math.min(this.timer, HEAVY_HIT_FRAMES - this.timer);
        }
        Effect effect = this.getAnimation();
        effect.draw(this.x + dx + toward * shift, this.y + dy, 33, this.facing == 1 ? 0 : 2, -1);
        if (animate) {
            effect.nextFrame();
        }
    }

    /**
     * The animation shown now (knock-out, state, pose or idle); Effect.draw loops it.
     */
    public final Effect getAnimation() {
        int run = this.done ? 11 : this.state != 0 ? this.state : this.pose >= 0 ? 7 + this.pose : 0;
        if (run != this.shown) {
            this.shown = run;
            this.anim = new Effect(8, 20 + this.kind * 120 + run * 10);
        }
        return this.anim;
    }

    public final int getPortrait() {
        return KIND_PORTRAIT[this.kind];
    }

    /**
     * Chance in percent that this side's cheer succeeds in a round.
     */
    public final int getCheerChance() {
        return KIND_CHEER[this.kind];
    }

    /**
     * Beetle experience for beating this team.
     */
    public final int getLevelBonus() {
        return 10 + 2 * this.level;
    }

    /**
     * Gold for beating this team.
     */
    public final int getKindBonus() {
        return KIND_GOLD[this.kind];
    }
}
