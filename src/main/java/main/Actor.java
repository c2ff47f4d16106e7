/*
 * Simulates one game object held in the shared GameState.actors table, with actor 0 treated as the
 * player throughout. load fills an actor from a row of level shorts. Each frame, updateMove moves
 * it by its fixed-point velocity (8 fractional bits) through applyVelocity's tile and solid-actor
 * collision, updateAI runs a per-type state machine chosen by type and state, and draw renders the
 * current frame. State changes go through setState, which reloads the frame, hit box, velocity and
 * acceleration from anim, so behaviours steer motion mostly by picking states. flags[3] marks a
 * slot as live: updates return false when it is clear, and the spawn helpers fill clear slots.
 * Contact types written by the collision methods feed the AI predicates, and the attack helpers
 * trade damage with actor 0 through ItemStore.
 */
package main;

/**
 * Instances are reused rather than reallocated: resetState and load reinitialise a slot, and the
 * spawn helpers overwrite the fields of an existing slot whose flags[3] is clear.
 */
public class Actor {

    /**
     * Animation table shared by every actor of the same type, taken from GameState.anims[type]. It
     * supplies frame lists and durations per state, four motion ints per state (velX, velY,
     * accelX, accelY) and eight box shorts per frame. resetState nulls it, so setState and
     * advanceFrame need load or setType to run first.
     */
    AnimData anim;

    /**
     * Per-actor Mover created by load. Damage, heal and item popups are queued on it, and draw
     * renders it right after the sprite.
     */
    Mover effects;

    /**
     * Slot index handed over at load or by the spawner; it need not equal this actor's own index.
     * Spawned children carry the spawner's slot, so hitPlayer turns actor 0 toward
     * GameState.actors[slot], updateBehavior state 8 damages that owner, and the solid-actor
     * checks skip obstacles with the same slot.
     */
    int slot;

    /**
     * Selects both the anim set and the branch of updateAI; change it through setType so anim
     * stays in step with it.
     */
    int type;

    /**
     * First short of the level row, with 34 and 47 both folded into 46. updateBehavior later calls
     * setType with it to bring a hidden actor back to its loaded type.
     */
    private int spawnCode;

    /**
     * Read from the level row; updateSpawnGroup switches on it to pick how its trigger fires.
     */
    private int triggerKind;

    /**
     * Level bit 0x20. When set, updateMove does not call applyVelocity, and updateAI runs only a
     * three-state proximity sequence and skips the per-type switch.
     */
    boolean stationary;

    /**
     * Level bit 0x40; when set, load takes hp from ItemStore.enemyMaxHp.
     */
    boolean usesStat;

    /**
     * Level bit 0x100. It turns off both tile collision probes, and together with a positive
     * spawnParam it makes load set the live flag from an event counter.
     */
    boolean scripted;

    /**
     * Four flags. [0] mirrors horizontal motion and the hit box, and isFacing reads true as facing
     * toward smaller X. [1] mirrors vertical motion. [2] must be set on actor 0 for pushPlayer to
     * move it. [3] is the live flag checked by every update and by the spawn helpers.
     */
    boolean[] flags;

    /**
     * Body box of the current frame as pixel offsets from the position: [0] left, [1] top, [2]
     * right, [3] bottom. updateHitBox(true) rebuilds it and updateHitBox(false) only returns it,
     * so it is not refreshed when advanceFrame moves to a new frame; only setState and setFacing
     * rebuild it.
     */
    int[] hitBox;

    /**
     * Second box of the frame, taken from the last four shorts, and filled by computeBoundsFor
     * when another actor tests against this one; it is the attacking side of every hit test.
     */
    private int[] cachedBox;

    /**
     * Signed horizontal step: baseStep negated when facing toward smaller X, and setFacing flips
     * it together with the velocity.
     */
    int moveStep;

    int baseStep;

    /**
     * Copy of hitBox[1] taken at each setState; type 36 uses actor 0's value to find actor 0's top
     * edge.
     */
    int topOffset;

    /**
     * Positions are fixed point with 8 fractional bits, so 256 units are one pixel; posX >> 8 is
     * the pixel column used against tiles and the camera.
     */
    int posX;

    int posY;

    /**
     * Added to the position once per updateMove; setState reloads it from anim.motion and
     * setFacing negates it.
     */
    int velX;

    int velY;

    /**
     * Added to the velocity after each move, so a change in acceleration shows in the position one
     * frame later.
     */
    int accelX;

    int accelY;

    /**
     * Pixel X that story command 7 waits for; it is shifted into fixed point before the
     * comparison.
     */
    int targetX;

    /**
     * Story command 31 finishes when state equals targetState and type equals targetDir.
     */
    int targetState;

    int targetDir;

    /**
     * Row of GameState.storyEvents this actor is executing, or -1 for none.
     */
    int scriptIndex;

    /**
     * Last short of the level row; type 52 sets it to 110 when it turns into type 45.
     */
    int waitTime;

    /**
     * Index handed to ItemStore for enemy stats, event counters and the isDoorOpened lookup of
     * type 35. Type 28 also reads it as an item id, or, at 26 or more, as a mark that spawnArg is
     * an amount.
     */
    int spawnParam;

    /**
     * Hit points; applyDamage subtracts from it, and several AIs treat hp <= 0 as defeat.
     */
    int hp;

    /**
     * Spawn argument whose meaning depends on the type. The collision probes also read it: an
     * actor in the solid range blocks others only while spawnArg is non-zero, and types 27 and 45
     * set it to 1 at certain state changes.
     */
    int spawnArg;

    /**
     * Frames left before attackHero can register another hit on this actor. A hit sets it to 2 and
     * updateMove counts it down. hitPlayer uses actor 0's copy and sets that to 3.
     */
    int cooldown;

    /**
     * When true, both updates return false, freezing movement and AI.
     */
    boolean paused;

    /**
     * When false, both collision probes and snapToTile return immediately, so the actor moves
     * through tiles; several type 43 and 40 states clear it during sweeps.
     */
    private boolean moveEnabled;

    /**
     * When true, a downward probe also stops on tile 4 and the half-slope pass also considers
     * codes 7 and 8. Some AI states clear it so the actor falls through those.
     */
    private boolean canPass;

    /**
     * When false, draw uses the position directly as screen coordinates.
     */
    boolean cameraRelative;

    /**
     * isAnimFinished only reports completion while this is true.
     */
    boolean active;

    /**
     * Current frame id from anim.frameAt. A value of -1 stops advanceFrame and makes both updates
     * return false.
     */
    int frame;

    /**
     * Ticks spent on the current frame; a negative value stops advanceFrame.
     */
    private byte frameTick;

    int state;

    /**
     * Position in the current state's frame list.
     */
    private int frameIndex;

    /**
     * When true, running past the end holds the last frame instead of wrapping to the first;
     * setState clears it.
     */
    boolean loops;

    /**
     * Set when the frame list runs out and cleared only by setState, so it stays true for the rest
     * of that state.
     */
    private boolean animDone;

    /**
     * Contact tile types written by the collision probes: applyVelocity clears them to -1 before
     * probing, and 3 is the blocking code in both directions. floorType also takes the slope codes
     * found by snapToTile, and isAirborne treats any floorType other than 1 as airborne.
     */
    private byte ceilingType;

    byte floorType;

    byte wallLeftType;

    byte wallRightType;

    /**
     * While positive, vertical probes and the half-slope pass are skipped. attackHero and
     * hitPlayer clear it, and type 34 state 15 counts it down.
     */
    byte lockTimer;

    /**
     * Counter behind tickTimer, shared by every timed step of this actor; type 9 also reads it
     * directly to fade an effect.
     */
    private long idleTimer;

    /**
     * Limit passed to tickTimer in updateBehavior states 2 and 4.
     */
    private int attackTimer;

    /**
     * Two values from the level row whose meaning depends on the type, such as reward kind and
     * amount, event ids, or a spawn count and side.
     */
    int[] params;

    int reservedCount;

    /**
     * Per-type counter or one-shot flag, for example whether a code is shown for this slot or how
     * many pairs type 43 has spawned.
     */
    int stepCount;

    /**
     * Per-type sub-step. spawnActorAt copies it to the child, which updateBehavior uses to pass a
     * pattern index.
     */
    int subState;

    /**
     * When positive, several AIs idle on tickTimer before choosing an action, then clear it; load
     * starts it at 1.
     */
    private int waitFlag;

    /**
     * Y saved by type 45 when it jumps to the top of the view, used to tell when it has fallen
     * back.
     */
    private int savedY;

    /**
     * Set on actor 0 by attackHero when a type 3 actor 0 is bounced into type 0 state 7.
     */
    boolean hasHit;

    /**
     * Level bit 0x80. It is passed to the ItemStore stat lookups, resets the boss counters at
     * load, and lets types 40 and 43 count bossTimer.
     */
    boolean reversed;

    /**
     * Frames walked since pickIdleDelay; tickIdle ends the walk when the count reaches idleLimit.
     */
    int idleCount;

    private int idleLimit;

    boolean pressHeld;

    /**
     * Toggled by updateBehavior each time the actor leaves the level vertically, choosing which
     * side it re-enters from.
     */
    private boolean turnedAround;

    /**
     * Defaults for a fresh slot. state stays 0 and anim stays null, so load or setType must run
     * before any update or draw.
     */
    public Actor() {
        moveStep = 32;
        baseStep = 32;
        topOffset = -44;
        targetX = 0;
        targetState = 0;
        targetDir = 0;
        paused = false;
        moveEnabled = true;
        canPass = true;
        cameraRelative = true;
        active = true;
        hasHit = false;
        idleCount = 0;
        idleLimit = 0;
        pressHeld = false;
        turnedAround = false;
        flags = new boolean[4];
        hitBox = new int[4];
        cachedBox = new int[4];
        params = new int[2];
    }

    /**
     * Returns the slot to an empty, non-live state. state -1 and a null anim mean setState cannot
     * run until setType or load supplies anim. moveStep, baseStep, hp, params and spawnParam keep
     * their old values.
     */
    final void resetState() {
        anim = null;
        effects = null;
        posX = 0;
        posY = 0;
        targetX = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        stepCount = 0;
        idleTimer = 0L;
        for (int i = 0; i < 4; i++) {
            flags[i] = false;
            hitBox[i] = 0;
            cachedBox[i] = 0;
        }
        frame = 0;
        frameTick = 0;
        state = -1;
        frameIndex = 0;
        type = 0;
        triggerKind = 0;
        lockTimer = 0;
        subState = 0;
        waitFlag = 0;
        attackTimer = 0;
        loops = false;
        animDone = false;
        active = true;
        cooldown = 0;
        scriptIndex = -1;
        moveEnabled = true;
        canPass = true;
        cameraRelative = true;
        stationary = false;
        usesStat = false;
        reversed = false;
    }

    /**
     * Reads one level row of eleven shorts starting at offset: code, state, flag bits, spawnParam,
     * spawnArg, two params, X and Y in pixels, triggerKind and waitTime. Types in the early-return
     * list stop after the code and stay non-live with no anim. Every other type ends in setState
     * with the loaded state.
     */
    void load(short[] data, int offset, int slot) {
        effects = new Mover();
        effects.reset();
        this.slot = slot;
        spawnCode = data[offset++];
        // Codes 34 and 47 are stored as 46, so they take the shared ground AI branch under code
        // 46.
        if (spawnCode == 34 || spawnCode == 47) {
            spawnCode = 46;
        }
        type = spawnCode;
        // These types are left non-live and without anim here. They can still become live later
        // when a spawner or updateBehavior calls setType on the slot.
        if (type >= 10 && type <= 23 || type == 30 || type == 31 || type == 32 || type == 33 || type == 41 || type == 38 || type == 39 || type == 42
                || type == 48 || type >= 60) {
            flags[3] = false;
            return;
        }
        anim = GameState.anims[type];
        state = data[offset++];
        short bits = data[offset++];
        flags[0] = (bits & 1) != 0;
        flags[1] = (bits & 2) != 0;
        flags[2] = (bits & 4) != 0;
        flags[3] = (bits & 8) != 0;
        stationary = (bits & 0x20) != 0;
        usesStat = (bits & 0x40) != 0;
        reversed = (bits & 0x80) != 0;
        scripted = (bits & 0x100) != 0;
        // Facing toward smaller X makes the step negative; baseStep 32 gives -32.
        moveStep = flags[0] ? -baseStep : baseStep;
        spawnParam = data[offset++];
        spawnArg = data[offset++];
        params[0] = data[offset++];
        params[1] = data[offset++];
        // Pixel coordinates become fixed point: X 100 is stored as 25600.
        posX = data[offset++] << 8;
        posY = data[offset++] << 8;
        triggerKind = data[offset++];
        waitTime = data[offset];
        scriptIndex = -1;
        stepCount = 0;
        subState = 0;
        waitFlag = 1;
        // Scripted actors with a positive spawnParam are live only while the event counter at
        // spawnParam equals spawnArg, so story progress can hide or reveal them. Otherwise
        // flags[3] keeps bit 0x8 of the row.
        if (scripted && spawnParam > 0) {
            flags[3] = ItemStore.eventCounters[spawnParam] == spawnArg;
        }
        if (usesStat) {
            // Reversed actors reset the shared bossTimer and bossDamage to zero before reading hp.
            // This lets bossTimer count again and bossDamage accumulate in applyDamage.
            if (reversed) {
                ItemStore.bossTimer = 0L;
                ItemStore.bossDamage = 0;
            }
            hp = ItemStore.enemyMaxHp(spawnParam, reversed);
        }
        // When ItemStore.isDoorOpened reports this entry, states 1, 3 and 5 step down to 0, 2 and
        // 4, and state 6 moves to 7; other states stay as loaded.
        if (type == 35 && ItemStore.isDoorOpened(GameState.levelId, spawnParam)) {
            switch (state) {
                case 1:
                    state = 0;
                    break;
                case 3:
                    state = 2;
                    break;
                case 5:
                    state = 4;
                    break;
                case 6:
                    state = 7;
                    break;
                default:
                    break;
            }
        }
        if (type == 63) {
            moveEnabled = false;
        }
        // setState loads the first frame, the box and the motion for the loaded state.
        setState(state, true);
    }

    /**
     * Draws at the pixel position minus the camera unless cameraRelative is false. The sprite is
     * drawn 6 pixels below the position, and the Mover's popups are drawn only together with it.
     */
    void draw(int cameraX, int cameraY) {
        // Type 59 never draws and never advances its frame here.
        if (type == 59) {
            return;
        }
        if (Collider.isVisible(this)) {
            int screenX, screenY;
            if (cameraRelative) {
                screenX = (posX >> 8) - cameraX;
                screenY = (posY >> 8) - cameraY;
            } else {
                screenX = posX >> 8;
                screenY = posY >> 8;
            }
            anim.draw(screenX, screenY + 6, flags[0], flags[1], frame);
            effects.draw(this);
        }
        // In state 7 animation advances during drawing instead of in the update.
        if (GameState.state == 7) {
            advanceFrame(false);
        }
    }

    /**
     * Counts ticks on the current frame and moves to the next frame once the tick reaches
     * anim.frameDuration for it. Running past the last frame wraps to index 0, or holds the last
     * index when loops is set, and sets animDone either way. For a state of 3 frames lasting 2
     * ticks each, the animation reports done on the 6th call. Returns the frame id, or -1 when
     * type 4, frame -1 or a negative tick stops it.
     */
    final int advanceFrame(boolean loop) {
        if (type == 4) {
            return -1;
        }
        if (frame == -1) {
            return -1;
        }
        if (frameTick < 0) {
            return -1;
        }
        frameTick += 1;
        if (frameTick < anim.frameDuration(state, frameIndex)) {
            return frame;
        }
        frameIndex += 1;
        if (frameIndex >= anim.frameCounts[state]) {
            if (loops) {
                frameIndex -= 1;
            } else {
                frameIndex = 0;
            }
            animDone = true;
        }
        frame = anim.frameAt(state, frameIndex);
        frameTick = 0;
        return frame;
    }

    /**
     * Needs active as well, so an inactive actor never reports its animation finished.
     */
    final boolean isAnimFinished() {
        if (animDone && active) {
            return true;
        }
        return false;
    }

    /**
     * True only on the tick a frame is entered, so a caller polling every frame acts once; offset
     * counts back from the frame count. With 8 frames and offset 4, this is the first tick of
     * index 4. An offset equal to the count matches right after setState.
     */
    final boolean isLastFrame(int offset) {
        if (frameIndex == anim.frameCounts[state] - offset && frameTick == 0) {
            return true;
        }
        return false;
    }

    /**
     * Like isLastFrame, but true on the final tick of that frame, one tick before it changes; with
     * a duration of 3 that is tick 2.
     */
    private boolean isFrameEnd(int offset) {
        if (frameIndex == anim.frameCounts[state] - offset && frameTick == anim.frameDuration(state, frameIndex) - 1) {
            return true;
        }
        return false;
    }

    /**
     * Starts a new walk length of 10 plus five times nextInt(5); a result of 2 gives 20 frames.
     */
    private void pickIdleDelay() {
        idleCount = 0;
        idleLimit = Engine.KeyInput.nextInt(5) * 5 + 10;
    }

    /**
     * Ends a walk when idleLimit is reached, or at once whenever AI is disabled, resetting the
     * count either way.
     */
    private boolean tickIdle() {
        idleCount += 1;
        if (idleCount >= idleLimit || !GameState.aiEnabled) {
            idleCount = 0;
            return true;
        }
        return false;
    }

    /**
     * right=true tests the box's left edge against the level's right limit plus the 240-pixel view
     * width; false tests the right edge against the left limit. So it is true only once the whole
     * box has left the level on that side.
     */
    private boolean isBeyondEdge(int x, boolean right) {
        int edge = x + (right ? updateHitBox(false)[0] : updateHitBox(false)[2]);
        if (edge >= Collider.maxX + 240 && right || edge <= Collider.minX && !right) {
            return true;
        }
        return false;
    }

    /**
     * The argument true checks the left wall type and false the right one. Callers pass flags[0]
     * or velX < 0, so it checks the side the actor faces or moves toward. Only tile type 3 counts.
     */
    final boolean isBlockedSide(boolean right) {
        if (wallLeftType == 3 && right || wallRightType == 3 && !right) {
            return true;
        }
        return false;
    }

    /**
     * True when the box overlaps the 240 by 320 view at the camera; edges touching count as on
     * screen.
     */
    final boolean isOnScreen() {
        if ((posX >> 8) + hitBox[2] >= GameState.cameraX && (posX >> 8) + hitBox[0] <= GameState.cameraX + 240 && (posY >> 8) + hitBox[3] >= GameState.cameraY
                && (posY >> 8) + hitBox[1] <= GameState.cameraY + 320) {
            return true;
        }
        return false;
    }

    /**
     * True when the box is within a pixel of the view's left or right edge and still moving
     * outward; zero velocity gives false.
     */
    final boolean isAtHorizontalEdge() {
        if ((posX >> 8) + hitBox[2] >= GameState.cameraX + 240 - 1 && velX > 0 || (posX >> 8) + hitBox[0] <= GameState.cameraX + 1 && velX < 0) {
            return true;
        }
        return false;
    }

    /**
     * The same test against the top and bottom of the view.
     */
    private boolean isAtVerticalEdge() {
        if ((posY >> 8) + hitBox[3] >= GameState.cameraY + 320 - 1 && velY > 0 || (posY >> 8) + hitBox[1] <= GameState.cameraY + 1 && velY < 0) {
            return true;
        }
        return false;
    }

    /**
     * Turning is due when the side it faces has a blocking wall, or when the position has left the
     * level on that side.
     */
    private boolean canTurnAround() {
        if (!isBlockedSide(flags[0]) && !isBeyondEdge(posX >> 8, !flags[0])) {
            return false;
        }
        return true;
    }

    /**
     * An other actor to the right needs flags[0] clear, otherwise flags[0] must be set; equal X
     * counts as the other being on the left.
     */
    private boolean isFacing(Actor other) {
        if (posX - other.posX < 0 ? !flags[0] : flags[0]) {
            return true;
        }
        return false;
    }

    /**
     * Rejects the listed states of types 0, 1 and 3, and type 7 in any state; any other type is
     * valid.
     */
    private static boolean isTargetValid(Actor other) {
        if (other.type == 0) {
            if (other.state >= 10 && other.state <= 16 || other.state == 29 || other.state == 31 || other.state == 33) {
                return false;
            }
        } else if (other.type == 1) {
            if (other.state >= 15 && other.state <= 23) {
                return false;
            }
        } else if (other.type == 3) {
            if (other.state == 1) {
                return false;
            }
        } else if (other.type == 7) {
            return false;
        }
        return true;
    }

    /**
     * Targets actor 0 only: it must be within x and y pixels, in front of this actor and in a
     * valid state.
     */
    private boolean isNearTarget(int x, int y) {
        Actor target = GameState.actors[0];
        if (isWithinX(x, 0) && isWithinY(y, 0) && isFacing(target) && isTargetValid(target)) {
            return true;
        }
        return false;
    }

    /**
     * The second argument is the new state. anim is swapped only when the type really changes.
     */
    final void setType(int newType, int offset) {
        if (type == newType) {
            setState(offset, true);
            return;
        }
        type = newType;
        anim = GameState.anims[type];
        setState(offset, true);
    }

    /**
     * Finds the first non-live slot from id upward by recursion and turns it into a copy of this
     * actor's flags and position, with type kind and state arg. applyVelocity(true) then settles
     * collision and contact types at once. Kinds 2 and 8 are refused. The copied flags[3] is the
     * spawner's own, so a spawn from a live actor is live. Returns the slot, or -1.
     */
    final int spawnActor(int slot, int id, int kind, int arg) {
        if (kind != 2 && kind != 8) {
            // The search gives up once id passes 21; the message is only printed.
            if (id > 21) {
                System.out.println(new StringBuffer().append("not creat ID=(").append(id).append(")Actor! so All Actor useing.").toString());
                return -1;
            }
            if (GameState.actors[id].flags[3]) {
                return spawnActor(slot, id + 1, kind, arg);
            }
            GameState.actors[id].slot = slot;
            GameState.actors[id].flags[0] = flags[0];
            GameState.actors[id].flags[1] = flags[1];
            GameState.actors[id].flags[2] = flags[2];
            GameState.actors[id].flags[3] = flags[3];
            GameState.actors[id].posX = posX;
            GameState.actors[id].posY = posY;
            GameState.actors[id].spawnArg = spawnArg;
            GameState.actors[id].subState = subState;
            GameState.actors[id].setType(kind, arg);
            GameState.actors[id].applyVelocity(true);
            return id;
        }
        return -1;
    }

    /**
     * Same slot search as spawnActor, but it stops at 21 and places the child dx, dy pixels from
     * this actor with the given facing. It also copies spawnParam, spawnArg, reversed, subState
     * and canPass. Callers start at 7, so a success is at least 7, and tests like spawned > 0
     * separate it from -1.
     */
    final int spawnActorAt(int slot, int id, int kind, int arg, boolean facing, int dx, int dy) {
        if (kind != 2 && kind != 8) {
            if (id >= 21) {
                System.out.println(new StringBuffer().append("out of creat ID=(").append(id).append(")Actor! so All Actor useing.").toString());
                return -1;
            }
            if (GameState.actors[id].flags[3]) {
                return spawnActorAt(slot, id + 1, kind, arg, facing, dx, dy);
            }
            GameState.actors[id].slot = slot;
            GameState.actors[id].flags[0] = facing;
            GameState.actors[id].flags[1] = flags[1];
            GameState.actors[id].flags[2] = flags[2];
            GameState.actors[id].flags[3] = flags[3];
            // Pixel offsets are shifted into fixed point; a dy of -52 puts the child 52 pixels
            // above.
            GameState.actors[id].posX = posX + (dx << 8);
            GameState.actors[id].posY = posY + (dy << 8);
            GameState.actors[id].spawnParam = spawnParam;
            GameState.actors[id].spawnArg = this.spawnArg;
            GameState.actors[id].reversed = reversed;
            GameState.actors[id].subState = subState;
            GameState.actors[id].canPass = canPass;
            GameState.actors[id].setType(kind, arg);
            GameState.actors[id].applyVelocity(true);
            System.out.println(new StringBuffer().append("creat ID=(").append(id).append(")Actor!").toString());
            return id;
        }
        return -1;
    }

    /**
     * Writes into exactly slot id without searching, and leaves it alone if it is live. The child
     * copies flags and position, enters state 0 and starts its timer from zero.
     */
    final void spawnHidden(int slot, int id, int kind, int arg) {
        if (kind != 2 && kind != 8) {
            if (GameState.actors[id].flags[3]) {
                return;
            }
            GameState.actors[id].slot = slot;
            GameState.actors[id].flags[0] = flags[0];
            GameState.actors[id].flags[1] = flags[1];
            GameState.actors[id].flags[2] = flags[2];
            GameState.actors[id].flags[3] = flags[3];
            GameState.actors[id].posX = posX;
            GameState.actors[id].posY = posY;
            GameState.actors[id].setType(kind, 0);
            GameState.actors[id].applyVelocity(true);
            GameState.actors[id].idleTimer = 0L;
            return;
        }
    }

    /**
     * Physics step. It runs only when the actor is live, animated and not paused, nothing is
     * frozen, no HUD event is pending, no dialog selection is open, and Collider.isActive agrees.
     * The move uses the current velocity and acceleration is added afterwards, so velY 0 with
     * accelY 64 moves nothing on the first frame and a quarter pixel on the second.
     */
    boolean updateMove() {
        if (!flags[3]) {
            return false;
        }
        if (frame == -1) {
            return false;
        }
        if (paused) {
            return false;
        }
        if (!GameState.frozen && !GameCanvas.flowerHud.hasPending && GameCanvas.dialogSelect < 0) {
            if (!Collider.isActive(this)) {
                return false;
            }
            // This countdown is what re-enables attackHero after a hit.
            if (cooldown > 0) {
                cooldown -= 1;
            }
            // Stationary actors still gain velocity from acceleration, but their position never
            // changes here.
            if (!stationary) {
                applyVelocity(false);
            }
            velX += accelX;
            velY += accelY;
            return true;
        }
        return false;
    }

    /**
     * Decision step. updateScript runs before the Collider.isActive and freeze checks, so story
     * commands can complete even then. Stationary actors use a short proximity sequence, and all
     * others dispatch on type. Returns true when a behaviour ran.
     */
    boolean updateAI() {
        if (!flags[3]) {
            return false;
        }
        if (frame == -1) {
            return false;
        }
        updateScript();
        if (!Collider.isActive(this)) {
            return false;
        }
        if (!GameState.frozen && !GameCanvas.flowerHud.hasPending && GameCanvas.dialogSelect < 0) {
            if (paused) {
                return false;
            }
            // Stationary sequence: state 0 waits for the target within 120 by 160 pixels, 1 plays
            // through, and 2 stays. Types 26 and 50 do nothing here. Type 30 measures against
            // actor 26 instead of actor 0, because the second isWithinX argument is an actor
            // index.
            if (stationary) {
                switch (type) {
                    case 26:
                    case 50:
                        break;
                    case 30:
                        switch (state) {
                            case 0:
                                if (isWithinX(120, 26) && isWithinY(160, 26)) {
                                    setState(1, true);
                                }
                                break;
                            case 1:
                                if (isAnimFinished()) {
                                    setState(2, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        switch (state) {
                            case 0:
                                if (isWithinX(120, 0) && isWithinY(160, 0)) {
                                    setState(1, true);
                                }
                                break;
                            case 1:
                                if (isAnimFinished()) {
                                    setState(2, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
                return true;
            }
            // Per-type behaviours; break behaviour leaves the whole switch, which some branches
            // use to skip a shared tail step.
            behaviour: switch (type) {
                // Type 5 sits on GameState.actors[slot] and waits for the key its state names: 0
                // up, 1 down, 2 left, 3 right, 4 fire. The right key sets sceneRunner.status to 1
                // and removes it. Otherwise a wall of type 3 on the side sceneRunner names, or any
                // other key, sets status 2. The expected key is tested first, and break behaviour
                // skips the failure check.
                case 5:
                    posX = GameState.actors[slot].posX;
                    // Y is the owner's Y plus its top offset, so this rides on the owner's top
                    // edge.
                    posY = GameState.actors[slot].posY + (GameState.actors[slot].updateHitBox(false)[1] << 8);
                    switch (state) {
                        case 0:
                            if (GameCanvas.upKeyState(true)) {
                                GameCanvas.resetInput(0);
                                GameCanvas.sceneRunner.status = 1;
                                GameCanvas.sceneRunner.busy = false;
                                flags[3] = false;
                                break behaviour;
                            }
                            break;
                        case 1:
                            if (GameCanvas.downKeyState(true)) {
                                GameCanvas.resetInput(0);
                                GameCanvas.sceneRunner.status = 1;
                                GameCanvas.sceneRunner.busy = false;
                                flags[3] = false;
                                break behaviour;
                            }
                            break;
                        case 2:
                            if (GameCanvas.leftKeyState(true)) {
                                GameCanvas.resetInput(0);
                                GameCanvas.sceneRunner.status = 1;
                                GameCanvas.sceneRunner.busy = false;
                                flags[3] = false;
                                break behaviour;
                            }
                            break;
                        case 3:
                            if (GameCanvas.rightKeyState(true)) {
                                GameCanvas.resetInput(0);
                                GameCanvas.sceneRunner.status = 1;
                                GameCanvas.sceneRunner.busy = false;
                                flags[3] = false;
                                break behaviour;
                            }
                            break;
                        case 4:
                            if (GameCanvas.fireKeyState(true)) {
                                GameCanvas.resetInput(0);
                                GameCanvas.sceneRunner.status = 1;
                                GameCanvas.sceneRunner.busy = false;
                                flags[3] = false;
                                break behaviour;
                            }
                            break;
                        default:
                            break;
                    }
                    if (isBlockedSide(GameCanvas.sceneRunner.blockSide) || GameState.keyPressed != 0) {
                        GameCanvas.resetInput(0);
                        GameCanvas.sceneRunner.status = 2;
                        flags[3] = false;
                        GameCanvas.sceneRunner.busy = false;
                    }
                    break;
                // One-shot types removed once their animation finishes.
                case 6:
                case 8:
                case 37:
                case 64:
                case 65:
                case 66:
                    if (isAnimFinished()) {
                        flags[3] = false;
                    }
                    break;
                // Fades the effect level from 50 toward 0 as idleTimer climbs. tickTimer(15000)
                // fires after 300 ticks, so at idleTimer 150 the level is 25. When the timer
                // fires, the actor is removed and the effect is turned off.
                case 9:
                    ItemStore.setEffectLevel((int) (50L - 50L * idleTimer / 300L));
                    if (tickTimer(15000)) {
                        flags[3] = false;
                        ItemStore.setEffectEnabled(false);
                    }
                    break;
                // These four types share updateThrow.
                case 10:
                case 11:
                case 21:
                case 22:
                    updateThrow();
                    break;
                // Starts when actor 0 is within 60 by 80 pixels, plays its animation, and moves to
                // state 3 once its box is off screen.
                case 23:
                case 24:
                case 25:
                    switch (state) {
                        case 0:
                            if (isWithinX(60, 0) && isWithinY(80, 0)) {
                                setState(1, true);
                            }
                            break;
                        case 1:
                            if (isAnimFinished()) {
                                setState(2, true);
                            }
                            break;
                        case 2:
                            if (!isOnScreen()) {
                                setState(3, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // States come in two sets offset by 4, 0-3 and 4-7, that behave alike. 0 probes
                // down until floorType is 1. 1 waits until isAirborne reports true, then sets
                // spawnArg 1 so the solid checks see it. 2 returns to its start when hp remains or
                // moves on when not, and 3 pays out and removes itself. A hit in attackHero jumps
                // to 2 or 6.
                case 27:
                    switch (state) {
                        case 0:
                        case 4:
                            attackHero();
                            checkVerticalMove(1, true);
                            if (floorType == 1) {
                                setState(state + 1, true);
                            }
                            break;
                        case 1:
                        case 5:
                            attackHero();
                            if (isAirborne()) {
                                setState(state + 1, true);
                                spawnArg = 1;
                            }
                            break;
                        case 2:
                        case 6:
                            attackHero();
                            if (isAnimFinished()) {
                                if (hp > 0) {
                                    setState(state - 2, true);
                                } else {
                                    setState(state + 1, true);
                                }
                            }
                            break;
                        case 3:
                        case 7:
                            if (isAnimFinished()) {
                                // params[0] picks the payout. 1 and 2 call spawnSouls with that
                                // kind and params[1] at the box centre. 3 drops a type 28 actor
                                // with spawnParam 26 and spawnArg params[1]. 4 drops a type 28
                                // actor holding item params[1], and in state 7 only once per slot,
                                // recorded through ItemStore.markCollected.
                                switch (params[0]) {
                                    case 1:
                                        GameCanvas.flowerHud.spawnSouls(1, (posX >> 8) + (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (posY >> 8)
                                                + (updateHitBox(false)[1] + updateHitBox(false)[3]) / 2, params[1], 0);
                                        break;
                                    case 2:
                                        GameCanvas.flowerHud.spawnSouls(2, (posX >> 8) + (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (posY >> 8)
                                                + (updateHitBox(false)[1] + updateHitBox(false)[3]) / 2, params[1], 0);
                                        break;
                                    case 3: {
                                        // Dropped at horizontal offset 0 and at the vertical
                                        // middle of this box.
                                        int spawned = spawnActorAt(slot, 7, 28, 0, false, 0,
                                                (updateHitBox(false)[1] + updateHitBox(false)[3]) / 2);
                                        if (spawned > 0) {
                                            GameState.actors[spawned].spawnParam = 26;
                                            GameState.actors[spawned].spawnArg = params[1];
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (state == 7) {
                                            if (ItemStore.isCollected(slot)) {
                                                break;
                                            }
                                            ItemStore.markCollected(slot);
                                        }
                                        int spawned = spawnActorAt(slot, 7, 28, 2, false, 0, (updateHitBox(false)[1] + updateHitBox(false)[3]) / 2);
                                        if (spawned > 0) {
                                            GameState.actors[spawned].spawnParam = params[1];
                                            GameState.actors[spawned].spawnArg = 1;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                flags[3] = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Type 28 in state 5 follows actor 0 and vanishes when its animation ends. In
                // other states it exists only within 360 by 480 pixels of actor 0. Touching actor
                // 0 hands over its content and switches to state 4, which vanishes when finished.
                case 28: {
                    Actor player = GameState.actors[0];
                    if (state == 5) {
                        posX = player.posX;
                        posY = player.posY;
                        if (isAnimFinished()) {
                            flags[3] = false;
                        }
                        break;
                    }
                    if (isWithinX(360, 0) && isWithinY(480, 0)) {
                        if (state == 4) {
                            if (isAnimFinished()) {
                                flags[3] = false;
                            }
                            break;
                        }
                        if (isOverlappingPlayer()) {
                            // A spawnParam of 26 or more means spawnArg is an amount for
                            // addCrystals, shown negated. A smaller value is an item id added
                            // once.
                            if (spawnParam >= 26) {
                                player.effects.showItem(player, -spawnArg);
                                ItemStore.addCrystals(spawnArg);
                            } else {
                                player.effects.showItem(player, spawnParam);
                                ItemStore.addItem(spawnParam, 1);
                            }
                            setState(4, true);
                            break;
                        }
                        // States 0 and 2 become 1 and 3 when isAirborne reports true. 1 and 3
                        // probe downward and return to 0 and 2 once floorType becomes 1.
                        switch (state) {
                            case 0:
                            case 2:
                                if (isAirborne()) {
                                    setState(state + 1, true);
                                }
                                break;
                            case 1:
                            case 3:
                                checkVerticalMove(1, true);
                                if (floorType == 1) {
                                    setState(state - 1, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Too far from actor 0: removed.
                    flags[3] = false;
                    break;
                }
                // Ground AI shared by types 34, 46, 47 and 48. Most states first call attackHero
                // and act only when it reports no hit this frame, and several call pushPlayer to
                // keep actor 0 out of the body. State 0 chooses, 1 walks, 17 attacks and 18
                // recovers. States 4 through 13 are hit and knockdown sequences entered from
                // attackHero.
                case 34:
                case 46:
                case 47:
                case 48: {
                    Actor player = GameState.actors[0];
                    // Pixel distance from this actor to the view edge it faces, used as the
                    // horizontal range for isNearTargetBox. Facing toward smaller X at X 150 with
                    // cameraX 100 gives 50.
                    int facing = flags[0] ? (posX >> 8) - GameState.cameraX : GameState.cameraX + 240 - (posX >> 8);
                    switch (state) {
                        // Acts only while actor 0 is within 240 by 320 pixels, no hit lands, no
                        // script runs and AI is enabled. After its animation ends and within 96
                        // pixels vertically, it first waits out waitFlag. Then it attacks a nearby
                        // valid target, handles actor 0 directly ahead (higher leads to 14, a
                        // steep slope to 15), or turns when actor 0 is close behind. Otherwise it
                        // starts a walk.
                        case 0:
                            if (isNearPlayer()) {
                                pushPlayer();
                                if (!attackHero() && !GameState.scriptBusy && GameState.aiEnabled) {
                                    checkVerticalMove(1, true);
                                    snapToTile(true);
                                    if (!isAirborne()) {
                                        setState(15, true);
                                    } else if (isAnimFinished()) {
                                        if (isWithinY(96, 0)) {
                                            if (waitFlag > 0) {
                                                // tickTimer(1000) arms on the first call and fires
                                                // on the 21st, since its threshold is 1000 * 2 / 100
                                                // = 20.
                                                if (tickTimer(1000)) {
                                                    waitFlag = 0;
                                                }
                                                break;
                                            }
                                            if (isNearTarget(64, 48)) {
                                                setState(17, true);
                                                break;
                                            }
                                            if (isWithinX(64, 0) && isFacing(player)) {
                                                // A larger Y is lower in view coordinates, so this
                                                // is actor 0 standing higher.
                                                if (posY > player.posY) {
                                                    setState(14, true);
                                                    break;
                                                }
                                                // lockTimer 4 holds off vertical probing for four
                                                // frames of state 15.
                                                if (isOnSteepSlope()) {
                                                    setState(15, true);
                                                    lockTimer = 4;
                                                }
                                                break;
                                            }
                                            if (cannotReachBy(player, 60, 96)) {
                                                setFacing(!flags[0]);
                                            }
                                        }
                                        pickIdleDelay();
                                        setState(1, true);
                                    }
                                }
                            }
                            break;
                        // Walking. It goes back to 0 when a target is in reach. It stops when
                        // actor 0 is directly ahead, and keeps walking while actor 0 is ahead
                        // within the facing distance. It turns around when actor 0 is behind
                        // within 60 pixels, the walk length runs out, or a wall or the level edge
                        // lies ahead.
                        case 1:
                            pushPlayer();
                            if (!attackHero() && !GameState.scriptBusy) {
                                if (!isAirborne()) {
                                    setState(15, true);
                                } else {
                                    if (isWithinY(96, 0)) {
                                        if (isNearTarget(64, 48)) {
                                            setState(0, true);
                                            break;
                                        }
                                        if (isWithinX(64, 0) && isFacing(player)) {
                                            if (posY > player.posY) {
                                                setState(14, true);
                                                break;
                                            }
                                            if (isOnSteepSlope()) {
                                                setState(15, true);
                                                lockTimer = 4;
                                            }
                                            break;
                                        }
                                        // Actor 0 ahead and within the distance to the view edge
                                        // keeps it walking without counting toward idleLimit.
                                        if (isNearTargetBox(player, facing, 96)) {
                                            break;
                                        }
                                        if (cannotReachBy(player, 60, 96)) {
                                            setState(0, true);
                                            setFacing(!flags[0]);
                                            break;
                                        }
                                    }
                                    if (tickIdle() || canTurnAround()) {
                                        setState(0, true);
                                        setFacing(!flags[0]);
                                    }
                                }
                            }
                            break;
                        case 2:
                            pushPlayer();
                            if (!attackHero()) {
                                if (!isAirborne()) {
                                    setState(15, true);
                                } else if (isAnimFinished()) {
                                    setState(0, true);
                                }
                            }
                            break;
                        case 3:
                            pushPlayer();
                            if (!attackHero() && isAnimFinished()) {
                                setState(0, true);
                            }
                            break;
                        // Hit chain: 5 and 4 lead to 7, 7 leads to 6, 6 and 8 move on to 9 once
                        // isAirborne reports true, and 9 moves on to 10.
                        case 4:
                            if (!attackHero() && isAnimFinished()) {
                                setState(7, true);
                            }
                            break;
                        case 5:
                            if (!attackHero() && isAnimFinished()) {
                                setState(4, true);
                            }
                            break;
                        case 6:
                            if (!attackHero() && isAirborne()) {
                                setState(9, true);
                            }
                            break;
                        case 7:
                            if (!attackHero() && isAnimFinished()) {
                                setState(6, true);
                            }
                            break;
                        case 8:
                            if (isAirborne()) {
                                setState(9, true);
                                GameCanvas.flowerHud.setFlowerPhase(6, 8);
                            }
                            break;
                        case 9:
                            if (isAirborne()) {
                                setState(10, true);
                            }
                            break;
                        // Down state. With hp left it gets up through 16 once the animation ends
                        // and sceneRunner is idle. With no hp it is defeated when the animation
                        // ends, unless actor 0 is type 1 in state 18 or 19, which keeps it lying
                        // here.
                        case 10:
                            if (hp > 0 || player.type == 1 && (player.state == 18 || player.state == 19)) {
                                if (!attackHero() && isAnimFinished() && !GameCanvas.sceneRunner.busy && hp > 0) {
                                    setState(16, true);
                                }
                            } else if (isAnimFinished()) {
                                ItemStore.onEnemyDefeated(this);
                                flags[3] = false;
                            }
                            break;
                        case 11:
                            if (!attackHero() && isAnimFinished()) {
                                setState(10, true);
                            }
                            break;
                        case 12:
                            if (isAnimFinished()) {
                                setState(10, true);
                            }
                            break;
                        // Thrown state: it stops at a view edge or at a blocking wall on the side
                        // it moves toward. Then it either goes to 6 or, with no hp left, leaves a
                        // type 37 actor, reports the defeat and is removed.
                        case 13:
                            if (isAtHorizontalEdge() || isBlockedSide(velX < 0)) {
                                if (hp > 0) {
                                    setState(6, true);
                                } else {
                                    spawnActorAt(slot, 7, 37, 0, false, 0, (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2);
                                    ItemStore.onEnemyDefeated(this);
                                    flags[3] = false;
                                }
                                GameCanvas.flowerHud.setFlowerPhase(6, 8);
                            }
                            break;
                        case 14:
                            if (!attackHero() && isAnimFinished()) {
                                setState(15, true);
                            }
                            break;
                        // Holds while lockTimer counts down, then moves to 16 once isAirborne
                        // reports true.
                        case 15:
                            if (!attackHero()) {
                                if (lockTimer > 0) {
                                    lockTimer -= 1;
                                } else if (isAirborne()) {
                                    setState(16, true);
                                }
                            }
                            break;
                        case 16:
                            pushPlayer();
                            if (!attackHero() && isAnimFinished()) {
                                setState(0, true);
                            }
                            break;
                        case 17:
                            pushPlayer();
                            hitPlayer(false, false);
                            if (!attackHero() && isAnimFinished()) {
                                setState(18, true);
                            }
                            break;
                        // After an attack, nextInt(2) chooses between idling with waitFlag set and
                        // going to 2.
                        case 18:
                            pushPlayer();
                            if (!attackHero() && isAnimFinished()) {
                                if (Engine.KeyInput.nextInt(2) == 0) {
                                    setState(0, true);
                                    waitFlag = 1;
                                } else {
                                    setState(2, true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Type 35 only acts while bossTimer is negative. Actor 0 must be within 12 pixels
                // on both axes and not type 0 beyond state 1, and this actor must be in states 0
                // to 7. It then calls showDamage with its state pair's code once and opens on the
                // matching key: 0-1 up, 2-3 left, 4-5 right, 6-7 up. Opening records it with
                // ItemStore, calls StoryScript.openGate and clears the code.
                case 35:
                    if (ItemStore.bossTimer < 0L) {
                        Actor player;
                        if ((player = GameState.actors[0]).type == 0 && player.state > 1 || !isWithinX(12, 0) || !isWithinY(12, 0) || state > 7) {
                            // stepCount 1 records that a code was shown for this slot, so leaving
                            // the condition clears it with -1 exactly once.
                            if (stepCount > 0) {
                                GameCanvas.flowerHud.showDamage(-1, slot);
                                stepCount = 0;
                            }
                            break;
                        }
                        switch (state) {
                            case 0:
                            case 1:
                                if (stepCount == 0) {
                                    GameCanvas.flowerHud.showDamage(1, slot);
                                    stepCount = 1;
                                }
                                // The inner break reaches the opening steps after the switch;
                                // break behaviour skips them until the key is pressed.
                                if (GameCanvas.isUpPressed(true)) {
                                    break;
                                }
                                break behaviour;
                            case 2:
                            case 3:
                                if (stepCount == 0) {
                                    GameCanvas.flowerHud.showDamage(3, slot);
                                    stepCount = 1;
                                }
                                if (GameCanvas.isLeftPressed(true)) {
                                    break;
                                }
                                break behaviour;
                            case 4:
                            case 5:
                                if (stepCount == 0) {
                                    GameCanvas.flowerHud.showDamage(2, slot);
                                    stepCount = 1;
                                }
                                if (GameCanvas.isRightPressed(true)) {
                                    break;
                                }
                                break behaviour;
                            case 6:
                            case 7:
                                if (stepCount == 0) {
                                    GameCanvas.flowerHud.showDamage(4, slot);
                                    stepCount = 1;
                                }
                                if (GameCanvas.isUpPressed(true)) {
                                    // In states 6 and 7, while questId is 5 and storyDone is
                                    // false, the key plays music 3 instead of opening.
                                    if (ItemStore.questId != 5 || ItemStore.storyDone) {
                                        break;
                                    }
                                    cMIDlet.instance.playMusic(3);
                                }
                                break behaviour;
                            default:
                                break behaviour;
                        }
                        ItemStore.setDoorOpened(GameState.levelId, spawnParam);
                        StoryScript.openGate(params[0], spawnArg);
                        GameCanvas.flowerHud.showDamage(-1, slot);
                    }
                    break;
                // Type 36 variant of the ground AI with ranged attacks. State 17 throws a state 22
                // child at frame count minus 4, and 19 throws a state 21 child when its animation
                // ends; both children are of the same type and run states 21 and 22 below. States
                // 14 and 15 wander vertically with canPass cleared.
                case 36: {
                    Actor player = GameState.actors[0];
                    int facing = flags[0] ? (posX >> 8) - GameState.cameraX : GameState.cameraX + 240 - (posX >> 8);
                    switch (state) {
                        case 0:
                            if (isNearPlayer() && !attackHero() && GameState.aiEnabled && !GameState.scriptBusy && isAnimFinished()) {
                                if (waitFlag > 0) {
                                    if (tickTimer(1000)) {
                                        waitFlag = 0;
                                    }
                                } else if (isFacingNear(player, 160, 20)) {
                                    setState(17, true);
                                } else if (posY - 17408 < player.posY && posY - 17408 > player.posY + (player.topOffset << 8) && isNearTarget(120, 320)) {
                                    setState(19, true);
                                } else {
                                    if (cannotReachBy(player, 60, 96)) {
                                        setFacing(!flags[0]);
                                    }
                                    pickIdleDelay();
                                    canPass = false;
                                    // Half the time it walks. Otherwise it takes state 14 when it
                                    // is lower than actor 0 and 15 when not.
                                    if (Engine.KeyInput.nextInt(2) == 0) {
                                        setState(1, true);
                                    } else if (posY - player.posY > 0) {
                                        setState(14, true);
                                    } else {
                                        setState(15, true);
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (!attackHero() && !GameState.scriptBusy) {
                                if (isFacingNear(player, 160, 20)) {
                                    setState(0, true);
                                } else if (posY - 17408 < player.posY && posY - 17408 > player.posY + (player.topOffset << 8) && isNearTarget(120, 320)) {
                                    setState(19, true);
                                } else if (!isNearTargetBox(player, facing, 96)) {
                                    if (cannotReachBy(player, 60, 96)) {
                                        setState(0, true);
                                        setFacing(!flags[0]);
                                    } else if (tickIdle() || canTurnAround()) {
                                        setState(0, true);
                                        setFacing(!flags[0]);
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (!attackHero() && isAnimFinished()) {
                                setState(0, true);
                            }
                            break;
                        case 3:
                            if (!attackHero() && isAnimFinished()) {
                                setState(0, true);
                            }
                            break;
                        // States 4 to 12 follow the same chain as the shared ground AI, while 13
                        // goes to state 20 instead of being removed directly.
                        case 4:
                            if (!attackHero() && isAnimFinished()) {
                                setState(7, true);
                            }
                            break;
                        case 5:
                            if (!attackHero() && isAnimFinished()) {
                                setState(4, true);
                            }
                            break;
                        case 6:
                            if (!attackHero() && isAirborne()) {
                                setState(9, true);
                            }
                            break;
                        case 7:
                            if (!attackHero() && isAnimFinished()) {
                                setState(6, true);
                            }
                            break;
                        case 8:
                            if (isAirborne()) {
                                setState(9, true);
                                GameCanvas.flowerHud.setFlowerPhase(6, 8);
                            }
                            break;
                        case 9:
                            if (isAirborne()) {
                                setState(10, true);
                            }
                            break;
                        case 10:
                            if (hp > 0 || player.type == 1 && (player.state == 18 || player.state == 19)) {
                                if (!attackHero() && isAnimFinished() && !GameCanvas.sceneRunner.busy && hp > 0) {
                                    setState(16, true);
                                }
                            } else if (isAnimFinished()) {
                                ItemStore.onEnemyDefeated(this);
                                flags[3] = false;
                            }
                            break;
                        case 11:
                            if (!attackHero() && isAnimFinished()) {
                                setState(10, true);
                            }
                            break;
                        case 12:
                            if (isAnimFinished()) {
                                setState(10, true);
                            }
                            break;
                        case 13:
                            if (isAtHorizontalEdge() || isBlockedSide(velX < 0)) {
                                GameCanvas.flowerHud.setFlowerPhase(6, 8);
                                if (hp > 0) {
                                    setState(6, true);
                                } else {
                                    setState(20, true);
                                }
                            }
                            break;
                        case 14:
                        // Vertical wander ends on a line of sight, an expired walk, or a blocking
                        // floor or ceiling.
                        case 15:
                            if (!attackHero()) {
                                if (isFacingNear(player, 160, 20)) {
                                    setState(0, true);
                                } else if (tickIdle() || floorType == 3 || ceilingType == 3) {
                                    setState(0, true);
                                }
                            }
                            break;
                        case 16:
                            if (!attackHero() && isAnimFinished()) {
                                pickIdleDelay();
                                canPass = false;
                                setState(14, true);
                            }
                            break;
                        case 17:
                            if (!attackHero()) {
                                // Fires once, on the first tick of frame count minus 4, 19 pixels
                                // ahead and 52 up.
                                if (isLastFrame(4)) {
                                    spawnActorAt(slot, 7, type, 22, flags[0], flags[0] ? -19 : 19, -52);
                                }
                                if (isAnimFinished()) {
                                    setState(18, true);
                                }
                            }
                            break;
                        case 18:
                            if (!attackHero() && isAnimFinished()) {
                                if (Engine.KeyInput.nextInt(2) == 0) {
                                    setState(0, true);
                                    waitFlag = 1;
                                } else {
                                    setState(2, true);
                                }
                            }
                            break;
                        case 19:
                            if (!attackHero() && isAnimFinished()) {
                                spawnActorAt(slot, 7, type, 21, flags[0], flags[0] ? -9 : 9, -68);
                                setState(18, true);
                            }
                            break;
                        // Death: when the animation ends it leaves a type 37 actor, reports the
                        // defeat and is removed.
                        case 20:
                            if (isAnimFinished()) {
                                spawnActorAt(slot, 7, 37, 0, false, 0, (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2);
                                ItemStore.onEnemyDefeated(this);
                                flags[3] = false;
                            }
                            break;
                        // Thrown child: on hitting actor 0, landing on slope codes 3, 5 or 6,
                        // reaching a view edge or meeting a wall, it becomes type 37 state 0.
                        case 21:
                        case 22:
                            if (hitPlayer(false, false) || isOnSlope() || isAtHorizontalEdge() || isAtVerticalEdge() || isBlockedSide(velX < 0)) {
                                setType(37, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Type 39 does no walking. Near a target it picks an attack or a wait at random.
                // With actor 0 ahead within 150 by 63 pixels it fires or waits on a coin flip, and
                // it turns when actor 0 is behind. It chooses nothing while actor 0 is within 44
                // pixels horizontally.
                case 39: {
                    Actor player = GameState.actors[0];
                    switch (state) {
                        case 0:
                            if (isNearPlayer()) {
                                pushPlayer();
                                if (!attackHero() && GameState.aiEnabled && !GameState.scriptBusy && !isWithinX(44, 0) && isAnimFinished()) {
                                    if (waitFlag > 0) {
                                        // tickTimer(2000) has a threshold of 40 ticks, so it fires
                                        // on the 41st call.
                                        if (tickTimer(2000)) {
                                            waitFlag = 0;
                                        }
                                    } else if (isNearTarget(90, 64)) {
                                        int choice;
                                        // nextInt(100) below 40 picks 1, 40 to 69 picks 2, and the
                                        // rest set waitFlag for another wait.
                                        if ((choice = Engine.KeyInput.nextInt(100)) < 40) {
                                            setState(1, true);
                                        } else if (choice < 70) {
                                            setState(2, true);
                                        } else {
                                            waitFlag = 1;
                                        }
                                    } else if (isNearTargetBox(player, 150, 21)) {
                                        if (Engine.KeyInput.nextInt(2) == 0) {
                                            setState(2, true);
                                        } else {
                                            waitFlag = 1;
                                        }
                                    } else if (cannotReachBy(player, 150, 320)) {
                                        setFacing(!flags[0]);
                                    }
                                }
                            }
                            break;
                        case 1:
                            pushPlayer();
                            hitPlayer(false, false);
                            if (!attackHero()) {
                                if (isLastFrame(5)) {
                                    GameCanvas.flowerHud.setFlowerPhase(6, 8);
                                }
                                if (isAnimFinished()) {
                                    setState(0, true);
                                    waitFlag = 1;
                                }
                            }
                            break;
                        case 2:
                            pushPlayer();
                            if (!attackHero() && isAnimFinished()) {
                                setState(3, true);
                                // Spawns a state 5 child of this type 208 pixels ahead at the same
                                // height.
                                spawnActorAt(slot, 7, type, 5, flags[0], flags[0] ? -208 : 208, 0);
                            }
                            break;
                        case 3:
                            pushPlayer();
                            if (!attackHero() && isAnimFinished()) {
                                setState(0, true);
                                waitFlag = 1;
                            }
                            break;
                        case 4:
                            // Leaves type 37 actors at three points as subState reaches 4, 10 and
                            // 16. When the animation ends it goes to 6 and reports the defeat.
                            if (subState == 4) {
                                spawnActorAt(slot, 7, 37, 0, false, -30, -54);
                            } else if (subState == 10) {
                                spawnActorAt(slot, 7, 37, 0, false, 0, -64);
                            } else if (subState == 16) {
                                spawnActorAt(slot, 7, 37, 0, false, 30, -44);
                            }
                            subState += 1;
                            if (isAnimFinished()) {
                                subState = 0;
                                setState(6, true);
                                ItemStore.onEnemyDefeated(this);
                            }
                            break;
                        case 5:
                            hitPlayer(false, false);
                            if (isAnimFinished()) {
                                flags[3] = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Type 40 counts bossTimer while reversed, no script runs and the timer is
                // non-negative. State 0 picks ranged 5 (30 of 100) or melee 4 when a target is
                // within 200 by 100 pixels, turns when actor 0 is behind, or walks. 1 walks, 3
                // reacts to hits, 7 and 22 are the death sequence, and 23 waits off screen.
                case 40: {
                    Actor player = GameState.actors[0];
                    if (!GameState.scriptBusy && ItemStore.bossTimer >= 0L && reversed) {
                        ItemStore.bossTimer += 1L;
                    }
                    switch (state) {
                        case 0:
                            pushPlayer();
                            attackHero();
                            if (!GameState.scriptBusy) {
                                if (waitFlag > 0) {
                                    if (tickTimer(1000)) {
                                        waitFlag = 0;
                                    }
                                } else if (isNearTarget(200, 100)) {
                                    if (Engine.KeyInput.nextInt(100) < 30) {
                                        setState(5, true);
                                    } else {
                                        setState(4, true);
                                    }
                                } else if (cannotReachBy(player, 200, 320)) {
                                    setFacing(!flags[0]);
                                } else {
                                    pickIdleDelay();
                                    setState(1, true);
                                }
                            }
                            break;
                        case 1:
                            pushPlayer();
                            if (!attackHero() && !GameState.scriptBusy) {
                                if (isNearTarget(200, 100)) {
                                    waitFlag = 1;
                                    setState(0, true);
                                } else if (tickIdle() || canTurnAround()) {
                                    setState(0, true);
                                    setFacing(!flags[0]);
                                }
                            }
                            break;
                        case 2:
                            pushPlayer();
                            if (!attackHero() && isAnimFinished()) {
                                setState(0, true);
                            }
                            break;
                        case 3:
                            pushPlayer();
                            attackHero();
                            if (isAnimFinished()) {
                                setState(0, true);
                            }
                            break;
                        case 4:
                            pushPlayer();
                            if (isLastFrame(5)) {
                                waitFlag = 1;
                                GameCanvas.flowerHud.setFlowerPhase(6, 8);
                            }
                            hitPlayer(false, false);
                            if (!attackHero() && isAnimFinished()) {
                                setState(0, true);
                                waitFlag = 1;
                            }
                            break;
                        case 5:
                            pushPlayer();
                            if (isLastFrame(6)) {
                                // Releases the state 6 child once, at frame count minus 6, 67
                                // pixels ahead and 40 up.
                                spawnActorAt(slot, 7, type, 6, flags[0], flags[0] ? -67 : 67, -40);
                            }
                            if (!attackHero() && isAnimFinished()) {
                                waitFlag = 1;
                                setState(0, true);
                            }
                            break;
                        // Thrown child: hitPlayer(true, ...) forces the heavy knockdown. It
                        // becomes type 37 on a hit, on slope codes 3, 5 or 6, or at a wall ahead.
                        case 6:
                            if (hitPlayer(true, false) || isOnSlope() || isBlockedSide(velX < 0)) {
                                setType(37, 0);
                            }
                            break;
                        // Leaves a type 37 actor every 4 frames, five in all. At subState 20 it
                        // moves up 64 pixels (16384) and enters 22.
                        case 7:
                            subState += 1;
                            if (subState == 4) {
                                spawnActorAt(slot, 7, 37, 0, false, -12, -84);
                            } else if (subState == 8) {
                                spawnActorAt(slot, 7, 37, 0, false, -32, -56);
                            } else if (subState == 12) {
                                spawnActorAt(slot, 7, 37, 0, false, -25, -20);
                            } else if (subState == 16) {
                                spawnActorAt(slot, 7, 37, 0, false, 20, -17);
                            } else if (subState == 20) {
                                spawnActorAt(slot, 7, 37, 0, false, 11, -64);
                                subState = 0;
                                posY -= 16384;
                                setState(22, true);
                            }
                            break;
                        // subState counts from 0 and fires once at 17; when started at -1 from
                        // state 23 it never counts and never fires. If spawnArg is a counter index
                        // whose value equals params[0], event params[1] runs and the counter
                        // advances. A spawnArg of -1 runs params[1] unconditionally, and otherwise
                        // event 29 runs.
                        case 22:
                            if (subState >= 0) {
                                subState += 1;
                            }
                            if (subState == 17) {
                                if (spawnArg >= 0) {
                                    if (ItemStore.eventCounters[spawnArg] == params[0]) {
                                        GameCanvas.sceneRunner.triggerEvent(params[1]);
                                        ItemStore.eventCounters[spawnArg]++;
                                        break;
                                    }
                                } else if (spawnArg == -1) {
                                    GameCanvas.sceneRunner.triggerEvent(params[1]);
                                    break;
                                }
                                GameCanvas.sceneRunner.triggerEvent(29);
                            }
                            break;
                        case 23:
                            moveEnabled = false;
                            if (!isOnScreen()) {
                                subState = -1;
                                setState(22, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 43:
                    updateBehavior();
                    break;
                // Type 45 jumps to the top of the view when actor 0 touches it, starts a
                // sceneRunner capture and falls back, carrying actor 0 while it is inside the box.
                // Settling with actor 0 inside leads to 3, and without it to 2. States 3 and 4
                // hold actor 0 on it and hit it each time tickTimer(1000) fires, swapping as actor
                // 0 leaves or returns to type 0 state 0.
                case 45: {
                    Actor player = GameState.actors[0];
                    switch (state) {
                        case 0:
                            if (isOverlappingPlayer()) {
                                savedY = posY;
                                // Shift binds looser than minus, so this is (cameraY - top) << 8,
                                // placing the box top at the top of the view.
                                posY = GameState.cameraY - updateHitBox(false)[1] << 8;
                                setState(1, true);
                                GameCanvas.sceneRunner.startCapture(player, player.flags[0] ? 3 : 2, 500, slot);
                                canPass = false;
                            }
                            break;
                        case 1: {
                            // Once sceneRunner reports status 1, actor 0 is switched to type 3
                            // state 1.
                            if (GameCanvas.sceneRunner.status == 1) {
                                player.setType(3, 1);
                            }
                            int[] playerBox = player.updateHitBox(false);
                            // Actor 0 counts as inside when the boxes touch, its box lies
                            // vertically within this one, and its position is strictly between
                            // this box's left and right edges.
                            if (overlapsBox(player.posX, player.posY, playerBox, 0)
                                    && player.posY + (player.updateHitBox(false)[3] << 8) <= posY + (updateHitBox(false)[3] << 8)
                                    && player.posY + (player.updateHitBox(false)[1] << 8) >= posY + (updateHitBox(false)[1] << 8)
                                    && player.posX > posX + (updateHitBox(false)[0] << 8)
                                    && player.posX < posX + (updateHitBox(false)[2] << 8)) {
                                player.posX = posX;
                                player.posY = posY;
                                // Settled: isAirborne reports true and Y is back within the
                                // absolute top offset of savedY.
                                if (isAirborne() && Math.abs(savedY - posY) <= Math.abs(updateHitBox(false)[1] << 8)) {
                                    setState(3, true);
                                    GameCanvas.sceneRunner.endCapture(slot);
                                }
                                break;
                            }
                            if (isAirborne() && Math.abs(savedY - posY) <= Math.abs(updateHitBox(false)[1] << 8)) {
                                setState(2, true);
                                GameCanvas.sceneRunner.endCapture(slot);
                                spawnArg = 1;
                            }
                            break;
                        }
                        case 2:
                            attackHero();
                            break;
                        case 3:
                            attackHero();
                            if (tickTimer(1000)) {
                                hitPlayer(false, false);
                            }
                            player.posX = posX;
                            player.posY = posY;
                            if (player.type != 0 || player.state != 0) {
                                setState(4, true);
                            }
                            break;
                        case 4:
                            attackHero();
                            if (tickTimer(1000)) {
                                hitPlayer(false, false);
                            }
                            player.posX = posX;
                            player.posY = posY;
                            if (player.type == 0 && player.state == 0) {
                                setState(3, true);
                            }
                            break;
                        case 5:
                            if (isAnimFinished()) {
                                // tickTimer(0) clears the shared timer before removal.
                                tickTimer(0);
                                flags[3] = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Type 49: while actor 0 overlaps it as type 0 in state 0 or 1, it shows code 5
                // once if nothing is shown. Fire then starts dialog 69 plus nextInt(4). Leaving
                // clears the code.
                case 49:
                    if (!GameState.scriptBusy) {
                        Actor player = GameState.actors[0];
                        if (isOverlappingPlayer() && player.type == 0 && player.state <= 1) {
                            if (stepCount == 0 && !GameCanvas.flowerHud.damageShown) {
                                GameCanvas.flowerHud.showDamage(5, slot);
                                stepCount = 1;
                            }
                            // Fire is read only after the code went up, so the dialog cannot start
                            // without the code shown first.
                            if (stepCount == 1 && GameCanvas.isFirePressed(true)) {
                                GameCanvas.startDialog(69 + Engine.KeyInput.nextInt(4), 0);
                                GameCanvas.resetInput(0);
                            }
                        } else if (stepCount > 0) {
                            GameCanvas.flowerHud.showDamage(-1, slot);
                            stepCount = 0;
                        }
                    }
                    break;
                // Type 50 pairs states 0 with 11 and 6 with 12: 11 + state / 6 maps 0 to 11 and 6
                // to 12, and (state - 11) * 6 maps back. While overlapped in 0 or 6, fire opens
                // the panel; its codes use slot -1.
                case 50:
                    if (!GameState.scriptBusy) {
                        Actor player = GameState.actors[0];
                        switch (state) {
                            case 0:
                            case 6:
                                if (!isOverlappingPlayer()) {
                                    setState(11 + state / 6, true);
                                    stepCount = 0;
                                    GameCanvas.flowerHud.showDamage(-1, -1);
                                } else if (player.type == 0 && player.state <= 1) {
                                    if (stepCount == 0 && !GameCanvas.flowerHud.damageShown) {
                                        GameCanvas.flowerHud.showDamage(5, -1);
                                        stepCount = 1;
                                    }
                                    if (stepCount == 1 && GameCanvas.isFirePressed(true)) {
                                        cMIDlet.instance.openPanel();
                                        GameCanvas.resetInput(0);
                                    }
                                }
                                break;
                            case 11:
                            case 12:
                                if (isOverlappingPlayer()) {
                                    setState((state - 11) * 6, true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Type 51: in state 0, while overlapped, it shows code 1 and up opens the save
                // menu; state 1 waits apart and returns to 0 on contact.
                case 51:
                    if (!GameState.scriptBusy) {
                        Actor player = GameState.actors[0];
                        switch (state) {
                            case 0:
                                if (!isOverlappingPlayer()) {
                                    setState(1, true);
                                    GameCanvas.flowerHud.showDamage(-1, slot);
                                    stepCount = 0;
                                } else if (player.type == 0 && player.state <= 1) {
                                    if (stepCount == 0 && !GameCanvas.flowerHud.damageShown) {
                                        GameCanvas.flowerHud.showDamage(1, slot);
                                        stepCount = 1;
                                    }
                                    if (stepCount == 1 && GameCanvas.isUpPressed(true)) {
                                        GameCanvas.openSaveMenu();
                                        GameCanvas.resetInput(0);
                                    }
                                }
                                break;
                            case 1:
                                if (isOverlappingPlayer()) {
                                    setState(0, true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Type 52 triggers within 20 by 12 pixels. When its animation ends it becomes
                // another type by params[0]: 0 and 1 become type 45 state 0, while 2 and 3 become
                // type 27 states 1 and 5, with params[0] set to 4 and the box top at the top of
                // the view.
                case 52:
                    switch (state) {
                        case 0:
                            if (isWithinX(20, 0) && isWithinY(12, 0)) {
                                setState(1, true);
                            }
                            break;
                        case 1:
                            if (isAnimFinished()) {
                                switch (params[0]) {
                                    case 0:
                                    case 1:
                                        setType(45, 0);
                                        waitTime = 110;
                                        break;
                                    case 2:
                                        setType(27, 1);
                                        params[0] = 4;
                                        posY = GameState.cameraY - updateHitBox(false)[1] << 8;
                                        break;
                                    case 3:
                                        setType(27, 5);
                                        params[0] = 4;
                                        posY = GameState.cameraY - updateHitBox(false)[1] << 8;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 59:
                    updateSpawnGroup();
                    break;
                case 62:
                    moveEnabled = false;
                    break;
                case 63:
                    updateEscort();
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Completes the storyEvents row this actor runs. Command 6 waits for the state in column 2 to
     * finish its animation. 7 and 8 wait for arrival at a target. 31 waits for a target state and
     * type and meanwhile forces state 1 back to 0.
     */
    final void updateScript() {
        if (scriptIndex < 0) {
            return;
        }
        // Column 0 of a script row is its command, and writing 99 to column 7 marks it finished
        // for the script runner.
        switch (GameState.storyEvents[scriptIndex][0]) {
            case 6:
                if (state == GameState.storyEvents[scriptIndex][2] && animDone) {
                    GameState.storyEvents[scriptIndex][7] = 99;
                    scriptIndex = -1;
                    return;
                }
                break;
            case 7:
                // The arrival window is one step of velX either side: targetX 100 and velX 512
                // accept 25088 to 26112 and then snap to 25600. With velX 0 only the exact value
                // matches.
                if (posX >= (targetX << 8) - Math.abs(velX) && posX <= (targetX << 8) + Math.abs(velX)) {
                    posX = targetX << 8;
                    if (state == 1) {
                        setState(0, true);
                    }
                    GameState.storyEvents[scriptIndex][7] = 99;
                    scriptIndex = -1;
                    return;
                }
                break;
            case 8:
                // The same arrival window as command 7, on the target Y in column 2.
                if (posY >= (GameState.storyEvents[scriptIndex][2] << 8) - Math.abs(velY) && posY <= (GameState.storyEvents[scriptIndex][2] << 8) + Math.abs(velY)) {
                    posY = GameState.storyEvents[scriptIndex][2] << 8;
                    GameState.storyEvents[scriptIndex][7] = 99;
                    scriptIndex = -1;
                }
                // Command 8 returns whether or not it arrived.
                return;
            case 31:
                if (state == targetState && type == targetDir) {
                    GameState.storyEvents[scriptIndex][7] = 99;
                    scriptIndex = -1;
                    return;
                }
                if (state == 1) {
                    setState(0, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Probes the tile column at the left (dir -1) or right edge of the box, or one pixel beyond it
     * when edge is set, from the bottom row up. A tile 3 pushes the actor out flush with that
     * tile, and then live actors in sceneRunner's solid range are tested the same way. The tile
     * goes into the wall type for that side, and the result is true on tile 3.
     */
    final boolean checkHorizontalMove(int dir, boolean edge) {
        if (!moveEnabled) {
            return false;
        }
        if (scripted) {
            return false;
        }
        int tileX = posX >> 8;
        int probeX;
        if (dir == -1) {
            probeX = tileX + hitBox[0];
            if (edge) {
                probeX -= 1;
            }
        } else {
            probeX = tileX + hitBox[2];
            if (edge) {
                probeX += 1;
            }
        }
        int cellX;
        // Negative pixels would truncate toward column 0, so anything left of the map is sent to
        // column -1.
        if (probeX < 0) {
            cellX = -1;
        } else {
            cellX = probeX / Engine.Screen.tileWidth();
        }
        // The top row uses top + 1, so a box whose top lies on a row's last pixel does not test
        // that row.
        int cellTop = ((posY >> 8) + hitBox[1] + 1) / Engine.Screen.tileHeight();
        int cellBottom = ((posY >> 8) + hitBox[3]) / Engine.Screen.tileHeight();
        // With edge set, the side is recorded even when nothing blocks, using the last tile read.
        boolean blocked = edge;
        byte tile = 0;
        int cy = cellBottom;
        while (cy >= cellTop) {
            if ((tile = Engine.Screen.tileAt(cellX, cy)) != 3) {
                cy -= 1;
                continue;
            }
            // dir 0 falls into the right-hand push unless flags[0] is set.
            if (dir != -1 && (dir != 0 || !flags[0])) {
                // Right-hand push puts the box flush against the cell's left side: with tile width
                // 16, cellX 5 and right offset 8, the position becomes 71 pixels.
                posX = cellX * Engine.Screen.tileWidth() - 1 - hitBox[2] << 8;
            } else {
                // Left-hand push puts the box's left edge on the first pixel of the next cell.
                posX = (cellX + 1) * Engine.Screen.tileWidth() - hitBox[0] << 8;
            }
            blocked = true;
            break;
        }
        // Only actors whose slot is below solidStart test the solid range. An obstacle must be
        // live, from another slot, and have a non-zero spawnArg.
        if (slot < GameCanvas.sceneRunner.solidStart) {
            for (int index = GameCanvas.sceneRunner.solidStart; index < GameCanvas.sceneRunner.solidEnd; index += 1) {
                Actor obstacle;
                if ((obstacle = GameState.actors[index]) != null && obstacle.flags[3] && obstacle.slot != slot && obstacle.spawnArg != 0
                        && overlapsBoxMargin(obstacle.posX, obstacle.posY, obstacle.updateHitBox(false), edge ? 1 : 0, 0, dir == -1 ? 0 : 1)) {
                    if (dir == -1) {
                        if (posX > obstacle.posX) {
                            // Moved to one pixel beyond the obstacle's edge, but only when the
                            // actor is on the far side of the obstacle's position.
                            posX = obstacle.posX + (obstacle.updateHitBox(false)[2] - hitBox[0] + 1 << 8);
                        }
                    } else if (posX < obstacle.posX) {
                        posX = obstacle.posX + (obstacle.updateHitBox(false)[0] - hitBox[2] - 1 << 8);
                    }
                    tile = 3;
                    blocked = true;
                    break;
                }
            }
        }
        if (blocked) {
            if (dir == -1) {
                wallLeftType = tile;
            } else if (dir == 1) {
                wallRightType = tile;
            }
        }
        if (tile == 3) {
            return true;
        }
        return false;
    }

    /**
     * Vertical counterpart: probes the row at the top (dir < 0) or bottom (dir > 0) of the box,
     * scanning columns left to right. Upward only tile 3 blocks; downward tile 3 blocks, and so
     * does 4 while canPass is set. It is also skipped while lockTimer is positive. Returns true
     * upward on 3 and downward on 3 or 4.
     */
    final boolean checkVerticalMove(int dir, boolean edge) {
        if (!moveEnabled) {
            return false;
        }
        if (lockTimer > 0) {
            return false;
        }
        if (scripted) {
            return false;
        }
        int cellLeft = ((posX >> 8) + hitBox[0]) / Engine.Screen.tileWidth();
        int cellRight = ((posX >> 8) + hitBox[2]) / Engine.Screen.tileWidth();
        int probeY = posY >> 8;
        if (dir < 0) {
            probeY += hitBox[1];
            if (edge) {
                probeY -= 1;
            }
        } else if (dir > 0) {
            probeY += hitBox[3];
            if (edge) {
                probeY += 1;
            }
        }
        int cellY = probeY / Engine.Screen.tileHeight();
        // Integer division truncates toward zero, so -5 / 16 would give row 0; small negative
        // values are sent to row -1 instead.
        if (probeY < 0 && probeY > -16) {
            cellY = -1;
        }
        boolean blocked = edge;
        byte tile = 0;
        int cx = cellLeft;
        while (cx <= cellRight) {
            tile = Engine.Screen.tileAt(cx, cellY);
            if (dir < 0 && tile != 3 || dir > 0 && (!canPass ? tile != 3 : tile != 3 && tile != 4)) {
                cx += 1;
                continue;
            }
            if (dir == -1) {
                // The upward push puts the top on the first pixel of the next row. The downward
                // push puts the bottom on the last pixel above the row: row 12 with height 16 and
                // a bottom offset of 0 gives 191.
                posY = (cellY + 1) * Engine.Screen.tileHeight() - hitBox[1] << 8;
            } else if (dir == 1) {
                posY = cellY * Engine.Screen.tileHeight() - 1 - hitBox[3] << 8;
            }
            blocked = true;
            break;
        }
        // Type 27 tests the solid range even from a slot inside it.
        if (type == 27 || slot < GameCanvas.sceneRunner.solidStart) {
            for (int index = GameCanvas.sceneRunner.solidStart; index < GameCanvas.sceneRunner.solidEnd; index += 1) {
                Actor obstacle;
                if ((obstacle = GameState.actors[index]) != null && obstacle.flags[3] && obstacle.slot != slot && obstacle.spawnArg != 0
                        && overlapsBoxMargin(obstacle.posX, obstacle.posY, obstacle.updateHitBox(false), 0, edge ? 1 : 0, dir == -1 ? 2 : 3)) {
                    if (dir == -1) {
                        if (posY > obstacle.posY) {
                            posY = obstacle.posY + (obstacle.updateHitBox(false)[3] - hitBox[1] + 1 << 8);
                        }
                    } else if (posY < obstacle.posY) {
                        posY = obstacle.posY + (obstacle.updateHitBox(false)[1] - hitBox[3] - 1 << 8);
                    }
                    tile = 3;
                    blocked = true;
                    break;
                }
            }
        }
        if (blocked) {
            if (dir < 0) {
                ceilingType = tile;
            } else if (dir > 0) {
                floorType = tile;
            }
        }
        if (dir < 0) {
            if (tile == 3) {
                return true;
            }
            return false;
        }
        if (tile != 3 && tile != 4) {
            return false;
        }
        return true;
    }

    /**
     * Settles the position onto slope tiles and returns true when either pass moved it. The first
     * pass looks for codes 9 and 10 under the right edge (unflipped) or left edge (flipped), in
     * the bottom row and its neighbours. It sets Y from how far that edge lies into the tile, one
     * pixel per pixel. The second pass does the same for codes 5 to 8 at half the rate and records
     * floorType. With force false, a motionless actor is left alone.
     */
    final boolean snapToTile(boolean force) {
        if (!moveEnabled) {
            return false;
        }
        if (!force && velX == 0 && velY == 0) {
            return false;
        }
        int cellA = ((posX >> 8) + hitBox[2]) / Engine.Screen.tileWidth();
        // offA is the right edge's column within its tile plus one; offB is the left edge's
        // column.
        int offA = ((posX >> 8) + hitBox[2]) % Engine.Screen.tileWidth() + 1;
        int cellB = ((posX >> 8) + hitBox[0]) / Engine.Screen.tileWidth();
        int offB = ((posX >> 8) + hitBox[0]) % Engine.Screen.tileWidth();
        int cellBottom;
        // Top and bottom rows are the same, so the row loop checks one row; the neighbouring rows
        // are covered by the ty - 1 and ty + 1 tests.
        int cellTop = cellBottom = ((posY >> 8) + hitBox[3]) / Engine.Screen.tileHeight();
        int[] ids = {9, 10};
        int ty = cellBottom;
        int found;
        rows: while (true) {
            if (ty < cellTop) {
                found = 0;
                break;
            }
            int k = 0;
            while (true) {
                if (k >= ids.length) {
                    ty -= 1;
                    continue rows;
                }
                if (!Engine.Screen.isFlipped(cellA, ty) && Engine.Screen.tileAt(cellA, ty) == ids[k]) {
                    // Unflipped tile under the right edge: Y becomes the tile's last pixel minus
                    // offA, so height 16, row 10 and offA 5 give 170 pixels.
                    posY = (ty + 1) * Engine.Screen.tileHeight() - 1 - offA << 8;
                    found = 1;
                    break;
                }
                // A flipped tile under the left edge rises the other way: Y is the row's top minus
                // one plus offB.
                if (Engine.Screen.isFlipped(cellB, ty) && Engine.Screen.tileAt(cellB, ty) == ids[k]) {
                    posY = ty * Engine.Screen.tileHeight() - 1 + offB << 8;
                    found = 1;
                    break;
                }
                if (!Engine.Screen.isFlipped(cellA, ty - 1) && Engine.Screen.tileAt(cellA, ty - 1) == ids[k]) {
                    posY = ty * Engine.Screen.tileHeight() - 1 - offA << 8;
                    found = 1;
                    break;
                }
                if (!Engine.Screen.isFlipped(cellA, ty + 1) && Engine.Screen.tileAt(cellA, ty + 1) == ids[k]) {
                    posY = (ty + 2) * Engine.Screen.tileHeight() - 1 - offA << 8;
                    found = 1;
                    break;
                }
                // Slope tile beside the right edge with a blocking tile below: the actor stands on
                // the row's last pixel.
                if (Engine.Screen.tileAt(cellA + 1, ty) == ids[k] && Engine.Screen.tileAt(cellA, ty + 1) == 3) {
                    posY = (ty + 1) * Engine.Screen.tileHeight() - 1 << 8;
                    found = 1;
                    break;
                }
                if (Engine.Screen.isFlipped(cellB, ty - 1) && Engine.Screen.tileAt(cellB, ty - 1) == ids[k]) {
                    posY = (ty - 1) * Engine.Screen.tileHeight() - 1 + offB << 8;
                    found = 1;
                    break;
                }
                if (Engine.Screen.isFlipped(cellB, ty + 1) && Engine.Screen.tileAt(cellB, ty + 1) == ids[k]) {
                    posY = (ty + 1) * Engine.Screen.tileHeight() - 1 + offB << 8;
                    found = 1;
                    break;
                }
                if (Engine.Screen.isFlipped(cellB - 1, ty) && Engine.Screen.tileAt(cellB - 1, ty) == ids[k] && Engine.Screen.tileAt(cellB, ty + 1) == 3) {
                    posY = (ty + 1) * Engine.Screen.tileHeight() - 1 << 8;
                    found = 1;
                    break;
                }
                k += 1;
            }
            // Leaves the rows loop after a match; found is set on every path out.
            break;
        }
        int foundB;
        halfSlopes: {
            // Skipped while lockTimer is positive or while moving up, so upward motion is never
            // pulled onto half slopes.
            if (lockTimer <= 0 && velY >= 0) {
                int cellC = ((posX >> 8) + hitBox[2]) / Engine.Screen.tileWidth();
                // Half-rate offset: a right edge 10 pixels into a 16-wide tile gives offC 6, and
                // offCb adds half the tile height (8 for height 16) for the upper half.
                int offC = ((posX >> 8) + hitBox[2]) % Engine.Screen.tileWidth() / 2 + 1;
                int offCb = offC + Engine.Screen.tileHeight() / 2;
                int cellD = ((posX >> 8) + hitBox[0]) / Engine.Screen.tileWidth();
                int offD = ((posX >> 8) + hitBox[0]) % Engine.Screen.tileWidth() / 2;
                int offDb = offD + Engine.Screen.tileHeight() / 2;
                int rowTop;
                int rowBottom = rowTop = ((posY >> 8) + hitBox[3]) / Engine.Screen.tileHeight();
                byte[] tiles;
                // canPass adds codes 7 and 8 to the search.
                if (canPass) {
                    tiles = new byte[]{5, 6, 7, 8};
                } else {
                    tiles = new byte[]{5, 6};
                }
                // offsetsC pairs codes 5 and 7 with offC and codes 6 and 8 with offCb; offsetsD
                // pairs them the other way round.
                int[] offsetsD = {offDb, offD, offDb, offD};
                int[] offsetsC = {offC, offCb, offC, offCb};
                for (int row = rowBottom; row >= rowTop; row -= 1) {
                    for (int t = 0; t < tiles.length; t += 1) {
                        byte tv = tiles[t];
                        if (!Engine.Screen.isFlipped(cellC, row) && Engine.Screen.tileAt(cellC, row) == tv) {
                            posY = (row + 1) * Engine.Screen.tileHeight() - 1 - offsetsC[t] << 8;
                            floorType = tv;
                            foundB = 1;
                            break halfSlopes;
                        }
                        if (Engine.Screen.isFlipped(cellD, row) && Engine.Screen.tileAt(cellD, row) == tv) {
                            posY = row * Engine.Screen.tileHeight() - 1 + offsetsD[t] << 8;
                            floorType = tv;
                            foundB = 1;
                            break halfSlopes;
                        }
                        if (!Engine.Screen.isFlipped(cellC, row - 1) && Engine.Screen.tileAt(cellC, row - 1) == tv) {
                            posY = row * Engine.Screen.tileHeight() - 1 - offsetsC[t] << 8;
                            floorType = tv;
                            foundB = 1;
                            break halfSlopes;
                        }
                        if (!Engine.Screen.isFlipped(cellC, row + 1) && Engine.Screen.tileAt(cellC, row + 1) == tv) {
                            posY = (row + 2) * Engine.Screen.tileHeight() - 1 - offsetsC[t] << 8;
                            floorType = tv;
                            foundB = 1;
                            break halfSlopes;
                        }
                        if (Engine.Screen.tileAt(cellC + 1, row) == tv
                                && (Engine.Screen.tileAt(cellC, row + 1) == 3 || Engine.Screen.tileAt(cellC, row + 1) == 4)) {
                            posY = (row + 1) * Engine.Screen.tileHeight() - 1 << 8;
                            floorType = tv;
                            foundB = 1;
                            break halfSlopes;
                        }
                        if (Engine.Screen.isFlipped(cellD, row - 1) && Engine.Screen.tileAt(cellD, row - 1) == tv) {
                            posY = (row - 1) * Engine.Screen.tileHeight() - 1 + offsetsD[t] << 8;
                            floorType = tv;
                            foundB = 1;
                            break halfSlopes;
                        }
                        if (Engine.Screen.isFlipped(cellD, row + 1) && Engine.Screen.tileAt(cellD, row + 1) == tv) {
                            posY = (row + 1) * Engine.Screen.tileHeight() - 1 + offsetsD[t] << 8;
                            floorType = tv;
                            foundB = 1;
                            break halfSlopes;
                        }
                        if (Engine.Screen.isFlipped(cellD - 1, row) && Engine.Screen.tileAt(cellD - 1, row) == tv
                                && (Engine.Screen.tileAt(cellD, row + 1) == 3 || Engine.Screen.tileAt(cellD, row + 1) == 4)) {
                            posY = (row + 1) * Engine.Screen.tileHeight() - 1 << 8;
                            floorType = tv;
                            foundB = 1;
                            break halfSlopes;
                        }
                    }
                }
            }
            // Reached only when no tile matched; every match breaks out of the block with foundB
            // set to 1.
            foundB = 0;
        }
        if (found == 0 && foundB == 0) {
            return false;
        }
        return true;
    }

    /**
     * Moves by the velocity in sub-steps no longer than about a tile each, so fast actors cannot
     * skip a tile. After each step X and then Y are probed and stopped on a block, and then slopes
     * are applied. Contact types are cleared to -1 first, and any side still -1 afterwards is
     * probed one pixel out, so the types also reflect surfaces merely touched. force only skips
     * the zero-velocity exit.
     */
    final boolean applyVelocity(boolean force) {
        if (!force && velX == 0 && velY == 0) {
            return false;
        }
        // With tile width 16 and velX 10240 (40 pixels): 10240 / 16 = 640, and >> 8 gives 2, so
        // there are 3 steps of 3413. The integer division drops the remainder, here one unit.
        int steps = Math.max(Math.abs(velX / Engine.Screen.tileWidth()) >> 8, Math.abs(velY / Engine.Screen.tileHeight()) >> 8) + 1;
        int stepX = velX / steps;
        int stepY = velY / steps;
        wallLeftType = -1;
        wallRightType = -1;
        ceilingType = -1;
        floorType = -1;
        for (int s = 0; s < steps; s += 1) {
            posX += stepX;
            if (velX != 0) {
                boolean hitX;
                if (velX > 0) {
                    hitX = checkHorizontalMove(1, false);
                } else {
                    hitX = checkHorizontalMove(-1, false);
                }
                // A block zeroes only the remaining sub-steps, not velX itself.
                if (hitX) {
                    stepX = 0;
                }
            }
            posY += stepY;
            if (velY != 0) {
                boolean hitY;
                if (velY > 0) {
                    hitY = checkVerticalMove(1, false);
                } else {
                    hitY = checkVerticalMove(-1, false);
                }
                if (hitY) {
                    stepY = 0;
                }
            }
            // A slope snap also stops the rest of the vertical steps.
            if (snapToTile(false)) {
                stepY = 0;
            }
        }
        if (wallLeftType == -1) {
            checkHorizontalMove(-1, true);
        }
        if (wallRightType == -1) {
            checkHorizontalMove(1, true);
        }
        if (ceilingType == -1) {
            checkVerticalMove(-1, true);
        }
        if (floorType == -1) {
            checkVerticalMove(1, true);
        }
        return true;
    }

    /**
     * Turning mirrors velocity, acceleration and moveStep and recomputes the box. Asking for the
     * current facing does nothing, so repeated calls do not flip it back.
     */
    final void setFacing(boolean left) {
        if (flags[0] == left) {
            return;
        }
        flags[0] = left;
        velX = -velX;
        accelX = -accelX;
        moveStep = -moveStep;
        updateHitBox(true);
    }

    /**
     * Entering a state restarts the animation, rebuilds the box, copies its top into topOffset and
     * reloads motion. motion holds four ints per state, so state 3 reads indices 12 to 15. The
     * horizontal pair is negated when flags[0] is set and the vertical pair when flags[1] is set.
     */
    final void setState(int newState, boolean reset) {
        animDone = false;
        state = newState;
        frameIndex = 0;
        frameTick = 0;
        frame = anim.frameAt(state, frameIndex);
        loops = false;
        updateHitBox(true);
        topOffset = hitBox[1];
        velX = anim.motion[state << 2];
        if (flags[0]) {
            velX = -velX;
        }
        velY = anim.motion[(state << 2) + 1];
        if (flags[1]) {
            velY = -velY;
        }
        accelX = anim.motion[(state << 2) + 2];
        if (flags[0]) {
            accelX = -accelX;
        }
        accelY = anim.motion[(state << 2) + 3];
        if (flags[1]) {
            accelY = -accelY;
        }
    }

    /**
     * With recalc false, returns the stored box unchanged. Otherwise it rebuilds the box from the
     * first four of the frame's eight box shorts. Facing toward smaller X mirrors the horizontal
     * pair, so the new left is minus the right and the new right minus the left: -6..10 becomes
     * -10..6. Frame -1 or no boxes leaves all zero, which the overlap tests treat as no box.
     */
    final int[] updateHitBox(boolean recalc) {
        if (!recalc) {
            return hitBox;
        }
        for (int i = 0; i < 4; i += 1) {
            hitBox[i] = 0;
        }
        short[] boxes = anim.boxes;
        if (frame != -1 && boxes != null) {
            hitBox[1] = boxes[(frame << 3) + 1];
            hitBox[3] = boxes[(frame << 3) + 3];
            if (flags[0]) {
                hitBox[0] = -boxes[(frame << 3) + 2];
                hitBox[2] = -boxes[frame << 3];
            } else {
                hitBox[0] = boxes[frame << 3];
                hitBox[2] = boxes[(frame << 3) + 2];
            }
        }
        return hitBox;
    }

    /**
     * Frame counter with a threshold of limit * 2 / 100 ticks: 1000 gives 20, 2000 gives 40, 15000
     * gives 300. The first call after a reset only arms it, so it returns true on call threshold +
     * 1, then resets and starts again. A limit of 0 or less resets it. All timed steps of this
     * actor share idleTimer.
     */
    final boolean tickTimer(int limit) {
        if (limit <= 0) {
            idleTimer = 0L;
            return false;
        }
        if (idleTimer == 0L) {
            idleTimer = 1L;
            return false;
        }
        idleTimer += 1L;
        if (idleTimer > limit * 2 / 100) {
            idleTimer = 0L;
            return true;
        }
        return false;
    }

    /**
     * True when strictly within 240 by 320 pixels of actor 0 on both axes.
     */
    private boolean isNearPlayer() {
        if (Math.abs(posX - GameState.actors[0].posX) >> 8 < 240 && Math.abs(posY - GameState.actors[0].posY) >> 8 < 320) {
            return true;
        }
        return false;
    }

    /**
     * target is an index into GameState.actors, not a coordinate; range is in pixels and
     * inclusive.
     */
    private boolean isWithinX(int range, int target) {
        if (Math.abs(posX - GameState.actors[target].posX) <= range << 8) {
            return true;
        }
        return false;
    }

    private boolean isWithinY(int range, int target) {
        if (Math.abs(posY - GameState.actors[target].posY) <= range << 8) {
            return true;
        }
        return false;
    }

    /**
     * Any floorType except 1 counts as airborne, including -1 and the slope codes.
     */
    final boolean isAirborne() {
        if (floorType != 1) {
            return true;
        }
        return false;
    }

    /**
     * Codes 3, 5 and 6 count here; isOnSteepSlope checks 4, 7 and 8.
     */
    private boolean isOnSlope() {
        if (floorType != 3 && floorType != 5 && floorType != 6) {
            return false;
        }
        return true;
    }

    private boolean isOnSteepSlope() {
        if (floorType != 4 && floorType != 7 && floorType != 8) {
            return false;
        }
        return true;
    }

    /**
     * Resolves actor 0 hitting this actor: true when this actor's cooldown is zero and actor 0's
     * attack box overlaps this body. A hit sets cooldown 2, clears lockTimer and spawns a type 6
     * effect whose state depends on actor 0's type and state. It classifies the hit as heavy,
     * launch or blow-away, applies damage and picks a reaction state for this type. Callers use a
     * true result to skip their own step that frame.
     */
    private boolean attackHero() {
        Actor player = GameState.actors[0];
        if (cooldown != 0) {
            return false;
        }
        if (!computeBoundsFor(player)) {
            return false;
        }
        int heavyHit = 0;
        int launchHit = 0;
        int blowAwayHit = 0;
        ItemStore.hitFlag = true;
        cooldown = 2;
        lockTimer = 0;
        switch (player.type) {
            case 1:
                switch (player.state) {
                    case 0:
                    case 4:
                    case 6:
                    case 11:
                        // The effect sits at the horizontal centre of this box and two thirds of
                        // the way up to its top; a top of -48 gives -32.
                        spawnActorAt(player.slot, 7, 6, 0, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        break;
                    case 1:
                        spawnActorAt(player.slot, 7, 6, 3, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        break;
                    case 2:
                        spawnActorAt(player.slot, 7, 6, 2, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        break;
                    case 3:
                    case 5:
                    case 10:
                        spawnActorAt(player.slot, 7, 6, 4, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        break;
                    case 7:
                        spawnActorAt(player.slot, 7, 6, 5, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        blowAwayHit = 1;
                        break;
                    case 8:
                        spawnActorAt(player.slot, 7, 6, 0, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        heavyHit = 1;
                        break;
                    case 9:
                    case 17:
                    case 18:
                    case 22:
                        spawnActorAt(player.slot, 7, 6, 1, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        break;
                    case 13:
                        spawnActorAt(player.slot, 7, 6, 5, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        blowAwayHit = 1;
                        break;
                    case 14:
                        spawnActorAt(player.slot, 7, 6, 7, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        launchHit = 1;
                        break;
                    case 19:
                    case 23:
                        spawnActorAt(player.slot, 7, 6, 2, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        launchHit = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (player.state) {
                    case 0:
                    case 4:
                        spawnActorAt(player.slot, 7, 6, 6, player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (updateHitBox(false)[1] << 1) / 3);
                        heavyHit = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Type 7 spawns an effect with a random state, and counts as heavy only on frame
                // index 4 of state 0 or 16 of state 1.
                spawnActorAt(player.slot, 7, 6, Engine.KeyInput.nextInt(6), player.flags[0], (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2,
                        (updateHitBox(false)[1] << 1) / 3);
                switch (player.state) {
                    case 0:
                        if (player.frameIndex == 4) {
                            heavyHit = 1;
                        }
                        break;
                    case 1:
                        if (player.frameIndex == 16) {
                            heavyHit = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Reactions by this actor's type: 27 goes to 2 or 6 depending on which half of its states
        // it is in, while 38, 39 and 45 change state only once hp is gone.
        switch (type) {
            case 27:
                applyDamage(player, 99);
                if (state <= 2) {
                    setState(2, true);
                    break;
                }
                setState(6, true);
                break;
            case 34:
            case 46:
            case 47:
            case 48:
                applyDamage(player, 99);
                if (heavyHit != 0 || launchHit != 0 || blowAwayHit != 0) {
                    GameCanvas.flowerHud.startFlash();
                }
                // When in states 0 to 3, results 0 to 10 of nextInt(100) make it counter-attack in
                // 17 instead of reacting.
                if (state <= 3 && Engine.KeyInput.nextInt(100) <= 10) {
                    setState(17, true);
                    break;
                }
                // A heavy, launch or blow-away hit with both actors facing the same way turns this
                // actor around before the reaction.
                if ((heavyHit != 0 || launchHit != 0 || blowAwayHit != 0) && player.flags[0] == flags[0]) {
                    setFacing(!flags[0]);
                }
                if (blowAwayHit != 0) {
                    setState(13, true);
                    break;
                }
                // State 4 goes to 8 only on a launch, and 5 restarts. 6 and 7 go to 8 on a launch
                // and to 7 otherwise. 10 goes to 12 on a launch and to 11 otherwise, and 11
                // restarts. 14 and 15 go to 4. Any other state takes 3 on a light hit with hp left
                // and 4 otherwise.
                switch (state) {
                    case 4:
                        if (launchHit != 0) {
                            setState(8, true);
                        }
                        break;
                    case 5:
                        setState(5, true);
                        break;
                    case 6:
                        if (launchHit != 0) {
                            setState(8, true);
                            break;
                        }
                        setState(7, true);
                        break;
                    case 7:
                        if (launchHit != 0) {
                            setState(8, true);
                            break;
                        }
                        setState(7, true);
                        break;
                    case 10:
                        if (launchHit != 0) {
                            setState(12, true);
                            break;
                        }
                        setState(11, true);
                        break;
                    case 11:
                        setState(11, true);
                        break;
                    case 14:
                    case 15:
                        setState(4, true);
                        break;
                    default:
                        if (heavyHit == 0 && launchHit == 0 && hp > 0) {
                            setState(3, true);
                            break;
                        }
                        setState(4, true);
                        break;
                }
                break;
            case 36:
                applyDamage(player, 99);
                if (heavyHit != 0 || launchHit != 0 || blowAwayHit != 0) {
                    GameCanvas.flowerHud.startFlash();
                }
                if ((heavyHit != 0 || launchHit != 0 || blowAwayHit != 0) && player.flags[0] == flags[0]) {
                    setFacing(!flags[0]);
                }
                if (blowAwayHit != 0) {
                    setState(13, true);
                    break;
                }
                switch (state) {
                    case 4:
                        if (launchHit != 0) {
                            setState(8, true);
                        }
                        break;
                    case 5:
                        setState(5, true);
                        break;
                    case 6:
                        if (launchHit != 0) {
                            setState(8, true);
                            break;
                        }
                        setState(7, true);
                        break;
                    case 7:
                        if (launchHit != 0) {
                            setState(8, true);
                            break;
                        }
                        setState(7, true);
                        break;
                    case 10:
                        if (launchHit != 0) {
                            setState(12, true);
                            break;
                        }
                        setState(11, true);
                        break;
                    case 11:
                        setState(11, true);
                        break;
                    default:
                        if (heavyHit == 0 && launchHit == 0 && hp > 0) {
                            setState(3, true);
                            break;
                        }
                        setState(4, true);
                        break;
                }
                break;
            case 38:
                applyDamage(player, 99);
                if (heavyHit != 0 || launchHit != 0 || blowAwayHit != 0) {
                    GameCanvas.flowerHud.startFlash();
                }
                if (hp <= 0) {
                    setState(16, true);
                }
                break;
            case 39:
                applyDamage(player, 99);
                if (heavyHit != 0 || launchHit != 0 || blowAwayHit != 0) {
                    GameCanvas.flowerHud.startFlash();
                }
                if (hp <= 0) {
                    setState(4, true);
                }
                break;
            case 40:
                applyDamage(player, 99);
                if (heavyHit != 0 || launchHit != 0 || blowAwayHit != 0) {
                    GameCanvas.flowerHud.startFlash();
                }
                // Clamped so type 40 cannot reach zero hp while a script runs.
                if (GameState.scriptBusy && hp <= 0) {
                    hp = 1;
                }
                // Out of hp: states above 15 go to 21, others to 7.
                if (hp <= 0) {
                    if (state > 15) {
                        setState(21, true);
                        break;
                    }
                    setState(7, true);
                    break;
                }
                switch (state) {
                    case 0:
                    case 1:
                    case 2:
                        setState(3, true);
                        break;
                    case 15:
                    case 16:
                    case 17:
                        setState(18, true);
                        break;
                    default:
                        break;
                }
                break;
            case 43:
                applyDamage(player, 99);
                if (heavyHit == 0 && launchHit == 0 && blowAwayHit == 0) {
                    break;
                }
                GameCanvas.flowerHud.startFlash();
                break;
            case 45:
                applyDamage(player, 99);
                if (hp <= 0) {
                    setState(5, true);
                }
                break;
            default:
                break;
        }
        // A type 3 actor 0 in state 0 or 4 is bounced into type 0 state 7 with its horizontal
        // speed cleared.
        switch (player.type) {
            case 3:
                switch (player.state) {
                    case 0:
                    case 4:
                        player.setType(0, 7);
                        player.hasHit = true;
                        player.velX = 0;
                        GameCanvas.flowerHud.setFlowerPhase(6, 8);
                        return true;
                    default:
                        return true;
                }
            default:
                break;
        }
        return true;
    }

    /**
     * kind 0 damages actor 0: ItemStore attack minus defence, at least 1, added to bossDamage
     * while that total is non-negative. Any other kind damages this actor by an amount chosen from
     * the attacker's type and state, minus ItemStore.enemyDefense; negative results become 1 and
     * zero is kept. The displayed number adds nextInt(60) to the damage actually taken.
     */
    private void applyDamage(Actor attacker, int kind) {
        int dmg = 0;
        boolean critical = false;
        switch (kind) {
            case 0: {
                int val;
                if ((val = ItemStore.enemyAttack(attacker) - ItemStore.defense(kind)) <= 0) {
                    val = 1;
                }
                ItemStore.damagePlayer(kind, val);
                if (ItemStore.bossDamage >= 0) {
                    ItemStore.bossDamage += val;
                }
                effects.showDamage(this, val, false);
                return;
            }
            default: {
                if (attacker.type == 7) {
                    // Divisors indexed by attacker state; states 3 and 4 both divide by 30, and
                    // the lookup happens only for those two states.
                    int[] table = {2, 6, 0, 30, 30};
                    if (attacker.state == 0 || attacker.state == 1) {
                        critical = (dmg = ItemStore.skillDamage(0, 1)) > ItemStore.critBase(0) + ItemStore.skillCritBase(0, 1);
                    }
                    if (attacker.state == 3 || attacker.state == 4) {
                        critical = (dmg = ItemStore.skillDamage(0, 0) / table[attacker.state]) > ItemStore.critBase(0) + ItemStore.skillCritBase(0, 0);
                    }
                } else if (attacker.type == 1 && reversed) {
                    critical = false;
                    // Against reversed targets, type 1 states 22 and 23 deal 2% of max hp and
                    // state 24 deals 5%, so a max hp of 1000 gives 20 and 50.
                    if (attacker.state != 22 && attacker.state != 23) {
                        if (attacker.state == 24) {
                            dmg = ItemStore.enemyMaxHp(spawnParam, reversed) * 5 / 100;
                        } else {
                            critical = (dmg = ItemStore.rollPlayerDamage(0)) > ItemStore.playerCritLimit(0);
                            // On a chance(10) roll, spawnSouls runs with kind 2 and nextInt(5) + 1
                            // at the box centre.
                            if (Engine.KeyInput.chance(10)) {
                                GameCanvas.flowerHud
                                        .spawnSouls(2, (posX >> 8) + (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (posY >> 8) + (updateHitBox(false)[1] + updateHitBox(false)[3]) / 2,
                                                Engine.KeyInput.nextInt(5) + 1, 0);
                            }
                        }
                    } else {
                        dmg = (ItemStore.enemyMaxHp(spawnParam, reversed) << 1) / 100;
                    }
                } else if (attacker.type == 3 || attacker.type == 0 && attacker.state == 20) {
                    dmg = 1;
                    critical = false;
                } else {
                    critical = (dmg = ItemStore.rollPlayerDamage(0)) > ItemStore.playerCritLimit(0);
                    if (Engine.KeyInput.chance(10)) {
                        GameCanvas.flowerHud
                                .spawnSouls(2, (posX >> 8) + (updateHitBox(false)[0] + updateHitBox(false)[2]) / 2, (posY >> 8) + (updateHitBox(false)[1] + updateHitBox(false)[3]) / 2,
                                        Engine.KeyInput.nextInt(5) + 1, 0);
                    }
                }
                int val;
                int hit = (val = dmg - ItemStore.enemyDefense(spawnParam, reversed)) < 0 ? 1 : val;
                hp -= hit;
                int shown = hit + Engine.KeyInput.nextInt(60);
                effects.showDamage(this, shown, critical);
                return;
            }
        }
    }

    /**
     * Resolves this actor hitting actor 0. Actor 0 must be cooldown-free, in a valid state, and
     * under this actor's attack box. Any capture ends and damage is applied. If actor 0 survives
     * as type 0 state 20, type 1 or type 3, it only gets cooldown 3. Otherwise it turns toward
     * GameState.actors[slot], is knocked into type 0 state 10 or 11, and slot 2 loses its live
     * flag.
     */
    private boolean hitPlayer(boolean forceHeavy, boolean heavy) {
        Actor player;
        if ((player = GameState.actors[0]).cooldown > 0) {
            return false;
        }
        if (!isTargetValid(player)) {
            return false;
        }
        if (!player.computeBoundsFor(this)) {
            return false;
        }
        GameCanvas.sceneRunner.endCapture(-1);
        player.lockTimer = 0;
        player.applyDamage(this, 0);
        if (ItemStore.playerHp(0) > 0 && (player.type == 0 && player.state == 20 || player.type == 1 || player.type == 3)) {
            player.cooldown = 3;
            return true;
        }
        // It faces the slot owner rather than necessarily this actor, so a spawned child turns
        // actor 0 toward the actor that spawned it.
        if (!player.isFacing(GameState.actors[slot])) {
            player.setFacing(!player.flags[0]);
        }
        if (forceHeavy) {
            heavy = true;
        }
        // Those player states, or forceHeavy, force the heavier knockdown state 11 instead of 10.
        if (player.state >= 3 && player.state <= 8 || player.state == 19 || player.state == 25 || player.state == 27 || player.state == 30 || player.state == 32) {
            heavy = true;
        }
        if (heavy) {
            player.setType(0, 11);
        } else {
            player.setType(0, 10);
        }
        GameState.actors[2].flags[3] = false;
        player.cooldown = 3;
        return true;
    }

    /**
     * Keeps actor 0 out of this body horizontally. It is skipped during scripts and, except for
     * type 43, while actor 0 is type 1, 3 or 7, or type 0 beyond state 2 other than 9 and 26. On
     * overlap actor 0 moves out toward its side: 8 pixels (2048) adjusted by its velocity when
     * deeper, else flush. It is then re-probed against walls, floor and slopes. Returns true
     * whenever an overlap is found.
     */
    private boolean pushPlayer() {
        if (GameState.scriptBusy) {
            return false;
        }
        Actor player = GameState.actors[0];
        if (type != 43) {
            if (player.type == 0 && player.state > 2 && player.state != 9 && player.state != 26) {
                return false;
            }
            if (player.type == 1) {
                return false;
            }
            if (player.type == 3) {
                return false;
            }
            if (player.type == 7) {
                return false;
            }
        }
        if (posY + (hitBox[1] << 8) > player.posY + (player.hitBox[3] << 8)) {
            return false;
        }
        if (posY + (hitBox[3] << 8) < player.posY + (player.hitBox[1] << 8)) {
            return false;
        }
        if (posX > player.posX) {
            // edgeX is the position at which actor 0's right edge would touch this body's left
            // edge.
            int edgeX = posX + (hitBox[0] - player.updateHitBox(false)[2] << 8);
            if (player.posX > edgeX) {
                for (int n = 0; n < 1; n += 1) {
                    Actor target;
                    if ((target = GameState.actors[0]) != null && target.flags[2] && target.flags[3]) {
                        // Actor 0 walking right at velX 256 and 10 pixels deep moves 2048 + 256
                        // units, 9 pixels, to the left.
                        if (target.posX - edgeX > 2048) {
                            target.posX -= 2048 + target.velX;
                        } else {
                            target.posX = edgeX;
                        }
                        target.checkHorizontalMove(-1, false);
                        target.checkVerticalMove(1, false);
                        target.snapToTile(true);
                    }
                }
                return true;
            }
        } else {
            int edgeX = posX + (hitBox[2] - player.updateHitBox(false)[0] << 8);
            if (player.posX < edgeX) {
                for (int n = 0; n < 1; n += 1) {
                    Actor target;
                    if ((target = GameState.actors[0]) != null && target.flags[2] && target.flags[3]) {
                        if (edgeX - target.posX > 2048) {
                            target.posX += 2048 - target.velX;
                        } else {
                            target.posX = edgeX;
                        }
                        target.checkHorizontalMove(1, false);
                        target.checkVerticalMove(1, false);
                        target.snapToTile(true);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Body-to-body overlap with actor 0 using the stored boxes, with edges inclusive; false when
     * this actor is not live.
     */
    private boolean isOverlappingPlayer() {
        Actor player;
        if (!flags[3]) {
            return false;
        }
        player = GameState.actors[0];
        if (posY + (hitBox[1] << 8) > player.posY + (player.hitBox[3] << 8)) {
            return false;
        }
        if (posY + (hitBox[3] << 8) < player.posY + (player.hitBox[1] << 8)) {
            return false;
        }
        if (posX > player.posX) {
            int edgeX = posX + (hitBox[0] - player.updateHitBox(false)[2] << 8);
            if (player.posX >= edgeX) {
                return true;
            }
        } else {
            int edgeX = posX + (hitBox[2] - player.updateHitBox(false)[0] << 8);
            if (player.posX <= edgeX) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills other's cachedBox from the last four box shorts of its frame, mirrored like
     * updateHitBox when flags[0] is set, and tests it against this body. Type 7 in state 4 covers
     * the whole view instead. So a.computeBoundsFor(b) asks whether b's attack box reaches a.
     */
    private boolean computeBoundsFor(Actor other) {
        short[] boxes = other.anim.boxes;
        for (int i = 0; i < 4; i += 1) {
            other.cachedBox[i] = 0;
        }
        if (other.frame != -1 && boxes != null) {
            if (other.flags[0]) {
                other.cachedBox[0] = -boxes[(other.frame << 3) + 4 + 2];
                other.cachedBox[2] = -boxes[(other.frame << 3) + 4];
            } else {
                other.cachedBox[0] = boxes[(other.frame << 3) + 4];
                other.cachedBox[2] = boxes[(other.frame << 3) + 4 + 2];
            }
            other.cachedBox[1] = boxes[(other.frame << 3) + 4 + 1];
            other.cachedBox[3] = boxes[(other.frame << 3) + 4 + 3];
        }
        int[] box = other.cachedBox;
        if (other.type == 7 && other.state == 4) {
            box[0] = GameState.cameraX - (other.posX >> 8);
            box[1] = GameState.cameraY - (other.posY >> 8);
            box[2] = GameState.cameraX + 240 - (other.posX >> 8);
            box[3] = GameState.cameraY + 320 - (other.posY >> 8);
        }
        return overlapsBox(other.posX, other.posY, box, 0);
    }

    /**
     * Boxes are offsets, so the other box is moved by the pixel difference of positions, (x -
     * posX) >> 8 because shift binds looser than minus. Overlap is inclusive, and margin widens
     * this box on every side. An all-zero box never overlaps.
     */
    private boolean overlapsBox(int x, int y, int[] box, int margin) {
        int dx;
        if (box[0] == 0 && box[1] == 0 && box[2] == 0 && box[3] == 0) {
            return false;
        }
        int[] mine = updateHitBox(false);
        int dy = y - posY >> 8;
        if ((dx = x - posX >> 8) + box[0] <= mine[2] + margin && dy + box[1] <= mine[3] + margin) {
            if (dx + box[2] >= mine[0] - margin && dy + box[3] >= mine[1] - margin) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Compares the other box with this box shifted right by margin and down by marginY. side then
     * adds one edge test with the shift reversed: 0 other's left against my right, 1 other's right
     * against my left, 2 other's top against my bottom, 3 other's bottom against my top. The
     * probes pass 1 as the margin when edge is set.
     */
    private boolean overlapsBoxMargin(int x, int y, int[] box, int margin, int marginY, int side) {
        int dx;
        if (box[0] == 0 && box[1] == 0 && box[2] == 0 && box[3] == 0) {
            return false;
        }
        int[] mine = updateHitBox(false);
        int dy = y - posY >> 8;
        if ((dx = x - posX >> 8) + box[0] <= mine[2] + margin && dy + box[1] <= mine[3] + marginY) {
            if (dx + box[2] >= mine[0] + margin && dy + box[3] >= mine[1] + marginY) {
                boolean touching = false;
                switch (side) {
                    case 0:
                        touching = dx + box[0] <= mine[2] - margin;
                        break;
                    case 1:
                        touching = dx + box[2] >= mine[0] - margin;
                        break;
                    case 2:
                        touching = dy + box[1] <= mine[3] - marginY;
                        break;
                    case 3:
                        touching = dy + box[3] >= mine[1] - marginY;
                        break;
                    default:
                        break;
                }
                return touching;
            }
            return false;
        }
        return false;
    }

    /**
     * Actor 0 in front, within range horizontally and three times height vertically; a height of
     * 96 allows 288 pixels. other is used for the facing test.
     */
    private boolean isNearTargetBox(Actor other, int range, int height) {
        if (isFacing(other) && isWithinX(range, 0) && isWithinY(height * 3, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isNearTargetBox with actor 0 behind; callers turn around on it.
     */
    private boolean cannotReachBy(Actor other, int range, int height) {
        if (!isFacing(other) && isWithinX(range, 0) && isWithinY(height * 3, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Line of sight down a diagonal: other must be level or lower, within 160 pixels, and in
     * front. Its X must also fall inside a 40-pixel window that shifts one pixel sideways per
     * pixel of depth toward it. With the actor at X 100 and other 30 pixels lower to the right,
     * the window runs from 110 to 150, exclusive.
     */
    private boolean isFacingNear(Actor other, int range, int height) {
        if (posY <= other.posY && isWithinY(160, 0)) {
            int left;
            int right = (left = posX >> 8) + 20;
            int leftBound = left - 20;
            int dy = other.posY - posY >> 8;
            int dir = posX - other.posX < 0 ? 1 : -1;
            int otherX;
            if ((otherX = other.posX >> 8) > leftBound + dir * dy && otherX < right + dir * dy && isFacing(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 43. State 0 hovers at the view centre spawning four pairs of children, 1 sweeps
     * vertically, 2 and 4 attack after attackTimer, 3 and 5 sweep out sideways, and 22 is its
     * death. Children of the same type run the other states: 6 and 18 to 21 capture actor 0, 7
     * lasts 12 frames, 8 and 9 follow a capture, and 10, 11 and 14 to 17 are thrown.
     */
    private void updateBehavior() {
        Actor player = GameState.actors[0];
        if (!GameState.scriptBusy && ItemStore.bossTimer >= 0L && reversed) {
            ItemStore.bossTimer += 1L;
        }
        switch (state) {
            case 0:
                if (!GameState.scriptBusy) {
                    // cameraOrigin()[0] plus 120 is the view's horizontal centre; the shift
                    // applies after the addition.
                    posX = Collider.cameraOrigin()[0] + 120 << 8;
                    // After four pairs, 46 more frames with hp left start the vertical sweep, with
                    // motion reversed and collision off; with no hp the counter restarts.
                    if (stepCount >= 4) {
                        if (hp > 0) {
                            stepCount += 1;
                            if (stepCount >= 50) {
                                setState(1, true);
                                velY = -velY;
                                moveEnabled = false;
                            }
                        } else {
                            stepCount = 0;
                        }
                    } else if (tickTimer(2000)) {
                        subState = stepCount;
                        int[] offs = {-34, -21, 21, 34};
                        spawnActorAt(slot, 7, type, 6, false, offs[stepCount], 0);
                        int[] offs1 = {-88, -29, 29, 88};
                        spawnActorAt(slot, 7, type, 7, false, offs1[stepCount], 88);
                        subState = 0;
                        stepCount += 1;
                    }
                }
                break;
            case 1:
                posX = Collider.cameraOrigin()[0] + 120 << 8;
                if (stepCount == 0) {
                    // 245 pixels down ends the entry descent.
                    if (posY >> 8 >= 245) {
                        setState(0, true);
                    }
                } else {
                    boolean down = velY > 0;
                    int edgeY = (posY >> 8) + (down ? updateHitBox(false)[1] : updateHitBox(false)[3]);
                    // Once the box leaves the level below or goes above 0, turnedAround flips. It
                    // re-enters at Y 383 pixels (98048) from just outside the left (state 3) or
                    // right (state 5).
                    if (edgeY >= Collider.maxY + 320 && down || edgeY <= 0 && !down) {
                        turnedAround = !turnedAround;
                        if (turnedAround) {
                            setState(3, true);
                            posX = Collider.minX - updateHitBox(false)[2] << 8;
                        } else {
                            setState(5, true);
                            posX = Collider.maxX + 240 - updateHitBox(false)[0] << 8;
                        }
                        posY = 98048;
                        moveEnabled = false;
                    }
                }
                break;
            case 2:
            case 4:
                pushPlayer();
                attackHero();
                if (!GameState.scriptBusy) {
                    if (waitFlag > 0) {
                        if (tickTimer(attackTimer)) {
                            waitFlag = 0;
                        }
                    } else if (isAnimFinished()) {
                        switch (subState) {
                            case 0:
                                // subState steps through the attack. At 0 it enters an attack
                                // state, 12 from 2 and 13 from 4. At 1 it throws a state 10 child,
                                // calls in six hidden actors and sets a 10000 wait (200 ticks). At
                                // 2 it sweeps off in 3 or 5 with velX reversed.
                                setState(12 + state / 4, true);
                                subState = 1;
                                return;
                            case 1:
                                attackTimer = 10000;
                                waitFlag = 1;
                                subState = 2;
                                spawnActorAt(slot, 7, type, 10, state != 4, 0, 0);
                                // Four entry points lie 12 and 18 pixels outside each side at Y
                                // 383, and two at Y 282, one per side.
                                int[] xs = {GameState.cameraX - 12, GameState.cameraX - 12 - 6, GameState.cameraX + 240 + 12, GameState.cameraX + 240 + 12 + 6, GameState.cameraX - 12,
                                        GameState.cameraX + 240 + 12};
                                int[] ys = {383, 383, 383, 383, 282, 282};
                                // bring the hidden minions in from both screen edges
                                for (int i = 1; i <= 6; i += 1) {
                                    Actor hidden;
                                    // Slots slot + 1 to slot + 6 are revived only when not already
                                    // live. Each is placed from xs and ys and given full hp and
                                    // its loaded type.
                                    if (!(hidden = GameState.actors[slot + i]).flags[3]) {
                                        hidden.flags[3] = true;
                                        hidden.posX = xs[i - 1] << 8;
                                        hidden.posY = ys[i - 1] << 8;
                                        hidden.hp = ItemStore.enemyMaxHp(hidden.spawnParam, hidden.reversed);
                                        hidden.setType(hidden.spawnCode, 0);
                                    }
                                }
                                return;
                            case 2:
                                setState(state + 1, true);
                                velX = -velX;
                                subState = 0;
                                moveEnabled = false;
                                return;
                            default:
                                return;
                        }
                    }
                }
                break;
            case 3:
            case 5:
                pushPlayer();
                attackHero();
                // stepCount 0 means it came from the sweep in state 1: once fully past the level
                // edge, it restarts from the top centre. Otherwise it stops at the level edge on
                // its side and returns to 2 or 4 with a 1000 wait (20 ticks).
                if (stepCount == 0) {
                    if (isBeyondEdge(posX >> 8, velX > 0)) {
                        setState(1, true);
                        posX = GameState.cameraX + 120 << 8;
                        posY = 0;
                        moveEnabled = true;
                    }
                } else if (!turnedAround && posX >> 8 <= Collider.maxX + 240 || turnedAround && posX >> 8 >= Collider.minX) {
                    posX = turnedAround ? Collider.minX << 8 : Collider.maxX + 240 << 8;
                    setState(state - 1, true);
                    stepCount = 0;
                    attackTimer = 1000;
                    moveEnabled = true;
                }
                break;
            case 6:
                if (isAnimFinished()) {
                    // Moves to capture state 18 + subState, the index copied at spawn.
                    setState(18 + subState, true);
                    subState = 0;
                }
                break;
            case 7:
                stepCount += 1;
                if (stepCount > 12) {
                    flags[3] = false;
                    stepCount = 0;
                }
                break;
            case 8:
                // When the animation ends, owner GameState.actors[slot] loses 2% of its max hp
                // minus defence, 40 for a max of 2000 before defence. If that empties it, the
                // owner enters state 22, and every live child in the next six slots with hp left
                // gets hp 0 and state 4.
                posX = Collider.cameraOrigin()[0] + 120 << 8;
                if (isAnimFinished()) {
                    setState(9, true);
                    Actor owner = GameState.actors[slot];
                    int dmg = (ItemStore.enemyMaxHp(owner.spawnParam, owner.reversed) << 1) / 100;
                    int diff;
                    int hit = (diff = dmg - ItemStore.enemyDefense(owner.spawnParam, owner.reversed)) < 0 ? 1 : diff;
                    owner.hp -= hit;
                    int shown = hit + Engine.KeyInput.nextInt(60);
                    owner.effects.showDamage(owner, shown, false);
                    if (owner.hp <= 0) {
                        owner.setState(22, true);
                        owner.subState = 0;
                        for (int i = 1; i <= 6; i += 1) {
                            Actor child;
                            if ((child = GameState.actors[slot + i]).flags[3] && child.hp > 0) {
                                child.hp = 0;
                                child.setState(4, true);
                            }
                        }
                    }
                }
                break;
            case 9:
                posX = Collider.cameraOrigin()[0] + 120 << 8;
                if (isAnimFinished()) {
                    flags[3] = false;
                }
                break;
            case 10:
                if (isAnimFinished()) {
                    setState(11, true);
                }
                break;
            case 11:
                if (hitPlayer(true, false) || isAtHorizontalEdge() || isAtVerticalEdge()) {
                    setType(37, 0);
                }
                break;
            case 12:
                pushPlayer();
                attackHero();
                if (isFrameEnd(4)) {
                    spawnActorAt(slot, 7, type, 14, true, 130, -20);
                }
                if (isFrameEnd(3)) {
                    spawnActorAt(slot, 7, type, 15, true, 130, -44);
                }
                if (isFrameEnd(2)) {
                    spawnActorAt(slot, 7, type, 16, true, 146, -73);
                }
                if (isFrameEnd(1)) {
                    spawnActorAt(slot, 7, type, 17, true, 130, -62);
                }
                if (isAnimFinished()) {
                    setState(2, true);
                    attackTimer = 3000;
                    waitFlag = 1;
                }
                break;
            case 13:
                pushPlayer();
                attackHero();
                if (isFrameEnd(4)) {
                    spawnActorAt(slot, 7, type, 14, false, -130, -20);
                }
                if (isFrameEnd(3)) {
                    spawnActorAt(slot, 7, type, 15, false, -130, -44);
                }
                if (isFrameEnd(2)) {
                    spawnActorAt(slot, 7, type, 16, false, -146, -73);
                }
                if (isFrameEnd(1)) {
                    spawnActorAt(slot, 7, type, 17, false, -130, -62);
                }
                if (isAnimFinished()) {
                    setState(4, true);
                    attackTimer = 3000;
                    waitFlag = 1;
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                // projectiles vanish on a hit, on terrain or once fully off screen
                if (hitPlayer(false, false) || isOnSlope() || ceilingType == 3 || ceilingType == 5 || ceilingType == 6
                        || (posX >> 8) + hitBox[0] >= GameState.cameraX + 240 && velX > 0 || (posX >> 8) + hitBox[2] <= GameState.cameraX && velX < 0
                        || (posY >> 8) + hitBox[1] >= GameState.cameraY + 320 && velY > 0 || (posY >> 8) + hitBox[3] <= GameState.cameraY && velY < 0
                        || isBlockedSide(velX < 0)) {
                    flags[3] = false;
                }
                break;
            case 18:
            case 19:
            case 20:
            case 21:
                // In the last five frames, a first overlap with a living actor 0 starts a capture
                // and sets subState 1. Once sceneRunner reports status 1, it becomes state 8 at
                // the view centre. Otherwise a hit on actor 0 or the animation end leaves a type
                // 37 actor and removes it.
                if (frameIndex >= anim.frameCounts[state] - 5) {
                    if (subState == 0) {
                        if (ItemStore.playerHp(0) > 0 && isOverlappingPlayer()) {
                            GameCanvas.sceneRunner.startCapture(player, 4, 500, slot);
                            subState = 1;
                        }
                    } else if (GameCanvas.sceneRunner.status == 1) {
                        posX = Collider.cameraOrigin()[0] + 120 << 8;
                        setState(8, true);
                        subState = 0;
                        return;
                    }
                }
                if (hitPlayer(true, false) || isAnimFinished()) {
                    subState = 0;
                    spawnActorAt(slot, 7, 37, 0, false, 0, 40);
                    flags[3] = false;
                }
                break;
            case 22:
                // Type 37 actors appear at subState 4, 10 and 16. At 20 it is removed and runs the
                // event as type 40's state 22 does, except that the fallback calls finishGame.
                if (subState == 4) {
                    spawnActorAt(slot, 7, 37, 0, false, -24, 0);
                } else if (subState == 10) {
                    spawnActorAt(slot, 7, 37, 0, false, 0, -8);
                } else if (subState == 16) {
                    spawnActorAt(slot, 7, 37, 0, false, 24, 0);
                }
                subState += 1;
                if (subState >= 20) {
                    subState = 0;
                    flags[3] = false;
                    if (spawnArg >= 0) {
                        if (ItemStore.eventCounters[spawnArg] == params[0]) {
                            GameCanvas.sceneRunner.triggerEvent(params[1]);
                            ItemStore.eventCounters[spawnArg]++;
                            return;
                        }
                    } else if (spawnArg == -1) {
                        GameCanvas.sceneRunner.triggerEvent(params[1]);
                        return;
                    }
                    cMIDlet.instance.finishGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * State 0 waits for actor 0 within 120 by 160 pixels, 1 plays, 2 does nothing here, and 3
     * plays into 4. In 4, actor 0 under this attack box restores and returns the actor to 2. Types
     * 11 and 22 restore hp, others mp, by half the maximum or what is missing, whichever is
     * smaller: a max of 100 at 70 gives 30.
     */
    private void updateThrow() {
        switch (state) {
            case 0:
                if (isWithinX(120, 0) && isWithinY(160, 0)) {
                    setState(1, true);
                }
                break;
            case 1:
                if (isAnimFinished()) {
                    setState(2, true);
                }
                break;
            case 2:
                break;
            case 3:
                if (isAnimFinished()) {
                    setState(4, true);
                }
                break;
            case 4:
                Actor player;
                if ((player = GameState.actors[0]).computeBoundsFor(this)) {
                    setState(2, true);
                    if (type != 11 && type != 22) {
                        int half = ItemStore.playerMaxMp(0) / 2;
                        int rest = ItemStore.playerMaxMp(0) - ItemStore.playerMp(0);
                        int amount;
                        if ((amount = half <= rest ? half : rest) > 0) {
                            // queue a popup above the player
                            Mover popups = effects;
                            // entries is used as a ring. nextIndex wraps to 0, a row is written
                            // only when its column 5 is 0, and the index advances only then; the
                            // mp is restored even when no row was free.
                            if (popups.nextIndex >= popups.entries.length) {
                                popups.nextIndex = 0;
                            }
                            int cx = (player.posX >> 8) + (player.updateHitBox(false)[0] + player.updateHitBox(false)[2]) / 2;
                            // Popup at actor 0's horizontal centre and top, 6 pixels higher, in
                            // screen coordinates.
                            int cy = (player.posY >> 8) + player.hitBox[1];
                            if (popups.entries[popups.nextIndex][5] == 0) {
                                popups.entries[popups.nextIndex][0] = cx - GameState.cameraX;
                                popups.entries[popups.nextIndex][1] = cy - GameState.cameraY - 6;
                                popups.entries[popups.nextIndex][2] = 0;
                                popups.entries[popups.nextIndex][3] = amount;
                                popups.entries[popups.nextIndex][4] = 3;
                                popups.entries[popups.nextIndex][5] = 1;
                                popups.nextIndex += 1;
                            }
                            ItemStore.restorePlayerMp(0, amount);
                        }
                    } else {
                        int half = ItemStore.playerMaxHp(0) / 2;
                        int rest = ItemStore.playerMaxHp(0) - ItemStore.playerHp(0);
                        int amount;
                        if ((amount = half <= rest ? half : rest) > 0) {
                            effects.showHeal(player, amount);
                            ItemStore.healPlayer(0, amount);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kinds 0 and 2 fire when no script runs and actor 0 is within 16 pixels horizontally, within
     * params[1] * 320 vertically, and not lower than this actor. Kind 0 also bumps the event
     * counter at spawnParam; then the actor is removed and event params[0] runs. Kind 1 checks 320
     * pixels without the script test, bumps the counter, and makes params[0] following slots live
     * outside the view.
     */
    private void updateSpawnGroup() {
        Actor player = GameState.actors[0];
        switch (triggerKind) {
            case 0:
            case 2:
                if (!GameState.scriptBusy && isWithinX(16, 0) && isWithinY(params[1] * 320, 0) && player.posY <= posY) {
                    if (triggerKind == 0) {
                        ItemStore.eventCounters[spawnParam]++;
                    }
                    flags[3] = false;
                    GameCanvas.sceneRunner.triggerEvent(params[0]);
                }
                break;
            case 1:
                if (isWithinX(16, 0) && isWithinY(320, 0) && player.posY <= posY) {
                    ItemStore.eventCounters[spawnParam]++;
                    flags[3] = false;
                    for (int i = 1; i <= params[0]; i += 1) {
                        GameState.actors[slot + i].flags[3] = true;
                        switch (params[1]) {
                            case 0:
                                // 8 pixels apart per index, outside the left edge with flags[0]
                                // clear (side 0) or outside the right edge with flags[0] set (side
                                // 1).
                                GameState.actors[slot + i].posX = GameState.cameraX - (i << 3) << 8;
                                GameState.actors[slot + i].flags[0] = false;
                                break;
                            case 1:
                                GameState.actors[slot + i].posX = GameState.cameraX + 240 + (i << 3) << 8;
                                GameState.actors[slot + i].flags[0] = true;
                                break;
                            case 2:
                                // Side 2 alternates: odd i goes right with flags[0] set, even i
                                // goes left. i 3 lands 8 pixels past the right edge and i 2 lands
                                // 8 pixels before the left edge.
                                GameState.actors[slot + i].posX = (i % 2 == 0 ? GameState.cameraX - (i / 2 << 3) : GameState.cameraX + 240 + (i / 2 << 3)) << 8;
                                GameState.actors[slot + i].flags[0] = i % 2 == 1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 63 pulls the camera focus along with it. Touching a living actor 0 knocks it into type
     * 0 state 11 and deals its entire remaining hp. Once cameraX reaches Collider.maxX, it stays
     * in state 2 and, when off screen, releases the focus and removes itself.
     */
    private void updateEscort() {
        Actor player = GameState.actors[0];
        if (isOverlappingPlayer() && ItemStore.playerHp(0) > 0) {
            player.setType(0, 11);
            int amount = ItemStore.playerHp(0);
            ItemStore.damagePlayer(0, amount);
            player.hp = ItemStore.playerHp(0);
            player.effects.showDamage(this, amount, false);
            return;
        }
        if (GameState.cameraX >= Collider.maxX) {
            if (state != 2) {
                setState(2, true);
            }
            if (!isOnScreen()) {
                Collider.setFocus(-1, -1);
                Collider.releaseFocus();
                flags[3] = false;
            }
            return;
        }
        // Focus 168 pixels right of the view's left edge; actor 0 is kept 12 pixels inside either
        // view edge.
        Collider.moveFocus(GameState.cameraX + 120 + 48, posY >> 8, true);
        if (player.posX >> 8 < GameState.cameraX + 12) {
            player.posX = GameState.cameraX + 12 << 8;
        } else if (player.posX >> 8 >= GameState.cameraX + 240 - 12) {
            player.posX = GameState.cameraX + 240 - 12 << 8;
        }
        // Cycle: state 0 waits 61 calls (tickTimer(3000), threshold 60) and 1 waits 21. State 2
        // continues until 120 pixels into the view. State 3 continues until 48 pixels behind the
        // left edge, where it snaps there and starts over.
        switch (state) {
            case 0:
                if (tickTimer(3000)) {
                    setState(1, true);
                }
                break;
            case 1:
                if (tickTimer(1000)) {
                    setState(2, true);
                }
                break;
            case 2:
                if ((posX >> 8) - GameState.cameraX >= 120) {
                    setState(3, true);
                }
                break;
            case 3:
                if (GameState.cameraX - (posX >> 8) >= 48) {
                    posX = GameState.cameraX - 48 << 8;
                    setState(0, true);
                }
                break;
            default:
                break;
        }
    }
}
