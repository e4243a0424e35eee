/*
 * Models one object on the tile map. Position, size, velocity and altitude are fixed point with 10
 * fractional bits, and cells are 24 pixels. Per-kind arrays (attributes, motionData, paths,
 * scripts, flags, textLines) are sized from GameData at construction and carry each kind's state.
 * Kind 1 units follow waypoint paths, wander, chase and sidestep; kind 2 boxes grow and scroll
 * wrapped text; kind 6 runs a fishing bobber state machine; kind 8 bounces along arcs; kind 0
 * sprites loop or step to their removal. update is the per-frame entry: it advances the sprite,
 * moves one axis at a time with collision correction, then runs the kind's own routine against
 * shared World state. serialize and deserialize use one field order and must change together.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapObject {
    /**
     * Selects behaviour in update, render and the other methods, where kinds 0, 1, 2, 6, 8 and 14
     * take their own branches; it also indexes the GameData per-kind count tables in the
     * constructor.
     */
    public int kind;
    /**
     * Per-kind slots. For kind 1: index 1 is the facing (0, 2, 4 or 6), 2 and 3 the new and
     * previous heading, 4 the heading quadrant, 5 the waypoint index (-1 for none), 6 a draw
     * offset, 7 the unit type row in GameData.unitTypes, and 8 the overlay state. Kinds 2, 6 and 8
     * reuse low indexes for their own counters, described where used.
     */
    public byte[] attributes;
    /**
     * For kind 1: 0 and 1 hold the current waypoint, 2 and 3 the position at the start of the
     * frame, 6 health, 7 the sidestep timer (-1 when idle) and 9 the pause before the next
     * waypoint. Kind 2 keeps its current box size in 0 and 1 and its target size in 2 and 3; kinds
     * 6 and 8 keep arc start, speeds and elapsed time in 0 to 6.
     */
    public int[] motionData;
    /**
     * For kind 1: row 0 is the path as (cellY, cellX) pairs, row 1 optional pauses per waypoint,
     * row 4 the sidestep direction as a 1024-based unit vector.
     */
    public int[][] paths;
    /**
     * scripts[0] is a script whose row 0 is a header: entry 0 names its template and entry 5 the
     * current command, found at row header[5] + 1.
     */
    public int[][][] scripts;
    /**
     * For kind 1: 7 marks a hostile unit, 8 that it chased this frame, 1 that its path loops, 4
     * full walking speed and 5 doubled speed. Flag 6 halves animation speed while moving and clips
     * the sprite in render.
     */
    public boolean[] flags;
    /**
     * For kind 2, textLines[0] is the wrapped text from World.textRenderer.wrap: the length of row
     * 1 is the line count and row 3 holds each line's width.
     */
    public char[][][] textLines;
    /**
     * Fixed point: 1024 is one pixel, 24576 one cell. Changed through applyPosX/applyPosY, apart
     * from the waypoint snaps in updateMovement.
     */
    public int posX;
    public int posY;
    /**
     * Height above ground in the same fixed point. applyPosX/applyPosY set it from the cover grid,
     * arcs set it directly, and render lifts the sprite by it.
     */
    public int altitude;
    /**
     * Velocity per time unit in fixed point; update moves by World.mulFixed(delta << 10, velX), so
     * zero means no motion on that axis.
     */
    public int velX;
    public int velY;
    /**
     * Sprite group loaded into sprite. Ids 87 and 88 get special removal handling, and setSpriteId
     * keeps kind 1 reference counts by this id.
     */
    public int spriteId;
    /**
     * Row index into GameData.producerTable, read at variant * 10 + 7 for the damage a chasing
     * unit deals.
     */
    public int variant;
    public Sprite sprite;
    /**
     * Marker drawn above a kind 1 unit while attributes[8] is nonzero. It is created by
     * initOverlay, which must run before updateMovement reaches updateOverlay.
     */
    private Sprite overlay;
    /**
     * Offset from posX/posY to the top-left of the collision box. setSize makes it minus half the
     * size, so the box is centred on the position.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Collision box size in fixed point. Zero width or height makes resolveCollision ignore this
     * object as an obstacle.
     */
    public int width;
    public int height;
    /**
     * Time accumulated while this unit overlaps the player during a chase; damage is dealt each
     * time it passes 800.
     */
    private int hitTimer;
    /**
     * Shared scratch vectors for World.normalizeVector. They are reused on every call, so their
     * contents are only valid straight after the call that filled them.
     */
    private static int[] deltaBuf = new int[2];
    private static int[] resultBuf = new int[2];

    /**
     * Coordinates are already fixed point and go straight to applyPosX/applyPosY.
     */
    public static MapObject createAtPixel(int kind, int px, int py) {
        return new MapObject(kind, px, py);
    }

    /**
     * Takes whole pixels and shifts them into fixed point: tx 84 becomes 86016.
     */
    public static MapObject createAtTile(int kind, int tx, int ty) {
        return new MapObject(kind, tx << 10, ty << 10);
    }

    /**
     * Takes the row first, then the column, and targets the cell centre: cell (2, 3) gives pixel x
     * 3 * 24 + 12 = 84 and y 60.
     */
    public static MapObject createAtCell(int kind, int cellY, int cellX) {
        return createAtTile(kind, cellX * 24 + 12, cellY * 24 + 12);
    }

    /**
     * Allocates each per-kind array only when GameData gives that kind a positive count. The
     * others stay null, and code that touches them for this kind fails. The default collision box
     * is 12 by 12 pixels.
     */
    private MapObject(int kind) {
        this.kind = kind;
        setSize(12, 12);
        if (GameData.attrCounts[this.kind] > 0) {
            this.attributes = new byte[GameData.attrCounts[this.kind]];
        }
        if (GameData.motionCounts[this.kind] > 0) {
            this.motionData = new int[GameData.motionCounts[this.kind]];
        }
        if (GameData.pathCounts[this.kind] > 0) {
            this.paths = new int[GameData.pathCounts[this.kind]][];
        }
        if (GameData.scriptCounts[this.kind] > 0) {
            this.scripts = new int[GameData.scriptCounts[this.kind]][][];
        }
        if (GameData.flagCounts[this.kind] > 0) {
            this.flags = new boolean[GameData.flagCounts[this.kind]];
        }
        if (GameData.textCounts[this.kind] > 0) {
            this.textLines = new char[GameData.textCounts[this.kind]][][];
        }
    }

    /**
     * X is applied before Y because applyPosX computes altitude with the current posY; applyPosY
     * then recomputes it with both coordinates set. The sprite is still null here, so no draw
     * position is copied.
     */
    private MapObject(int kind, int px, int py) {
        this(kind);
        applyPosX(px, true);
        applyPosY(py, true);
    }

    /**
     * Chooses the starting animation from the row GameData.unitTypes[attributes[7]], whose entry 1
     * is the mode. A one-entry row plays animation 0 once. Modes 0 and 1 loop entry 2, and modes 5
     * and 6 loop entry 5. Mode 4 plays a random entry from index 2 on, mode 3 plays entry 2 once,
     * and other modes leave the sprite alone. The sprite must already be set.
     */
    public final void selectAnimation() {
        byte sprType = this.attributes[7];
        if (GameData.unitTypes[sprType].length == 1) {
            this.sprite.setAnim(0, false);
        } else {
            byte mode;
            if ((mode = GameData.unitTypes[sprType][1]) == 0) {
                this.sprite.setAnim(GameData.unitTypes[sprType][2], true);
            } else if (mode == 5 || mode == 6) {
                this.sprite.setAnim(GameData.unitTypes[sprType][5], true);
            } else if (mode == 1) {
                this.sprite.setAnim(GameData.unitTypes[sprType][2], true);
            } else if (mode != 3) {
                if (mode == 4) {
                    // Example: a row of length 6 gives count 4, so the choice is one of entries 2
                    // to 5.
                    int count = GameData.unitTypes[sprType].length - 2;
                    // One of the count candidates after the two header entries; randomRange
                    // includes its upper bound.
                    byte choice = GameData.unitTypes[sprType][2 + World.randomRange(0, count - 1)];
                    this.sprite.setAnim(choice, false);
                }
            } else {
                // Copies the entries after the two-entry header; only the first is played.
                byte[] frames = new byte[GameData.unitTypes[sprType].length - 2];
                for (int index = 2; index < GameData.unitTypes[sprType].length; index++) {
                    frames[index - 2] = GameData.unitTypes[sprType][index];
                }
                this.sprite.setAnim(frames[0], false);
            }
        }
    }

    /**
     * Reads the layout that serialize writes. Any exception, including a short stream, makes it
     * return null instead of throwing.
     */
    public static MapObject deserialize(DataInputStream in, boolean isAdmin) {
        try {
            byte kind = in.readByte();
            int px = in.readInt();
            int py = in.readInt();
            // World.createUnit builds the unit from the type byte and the second byte; the
            // position, size and arrays read next replace what it set.
            MapObject actor = World.createUnit(kind, in.readByte(), 0, 0);
            actor.applyPosX(px, true);
            actor.applyPosY(py, true);
            // Width and height are stored in whole pixels, and setSize converts them back to fixed
            // point.
            actor.setSize(in.readInt(), in.readInt());
            if (in.readBoolean()) {
                actor.attributes = World.readByteArray(in);
            }
            if (in.readBoolean()) {
                actor.motionData = World.readIntArray(in);
            }
            if (in.readBoolean()) {
                actor.paths = World.readIntArray2D(in);
            }
            // Only the script header row is stored. An empty array means no script. Otherwise the
            // template named by entry 0 is fetched and its header replaced, so the saved
            // current-command index carries over.
            int[] scriptData = World.readIntArray(in);
            if (scriptData.length > 0) {
                actor.scripts = new int[1][][];
                actor.scripts[0] = World.findTemplate(scriptData[0], true);
                actor.scripts[0][0] = scriptData;
            }
            if (in.readBoolean()) {
                actor.flags = World.readBooleanArray(in);
            }
            // The stream is closed here, so a caller cannot read further from it.
            in.close();
            // Runs after the arrays are restored because the animation depends on attributes[7].
            actor.selectAnimation();
            return actor;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the type byte, position, attributes[0] and size in pixels, then each optional array
     * behind a presence boolean, plus the script header row. The order is exactly what deserialize
     * reads. Returns null if any write or lookup throws.
     */
    public final byte[] serialize() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeByte(this.attributes[7]);
            out.writeInt(this.posX);
            out.writeInt(this.posY);
            out.writeByte(this.attributes[0]);
            // Converted back to whole pixels because deserialize feeds these through setSize;
            // fractions of a pixel are dropped.
            out.writeInt(this.width >> 10);
            out.writeInt(this.height >> 10);
            if (this.attributes != null) {
                out.writeBoolean(true);
                World.writeByteArray(this.attributes, out);
            } else {
                out.writeBoolean(false);
            }
            if (this.motionData != null) {
                out.writeBoolean(true);
                World.writeIntArray(this.motionData, out);
            } else {
                out.writeBoolean(false);
            }
            if (this.paths != null) {
                out.writeBoolean(true);
                World.writeIntArray2D(this.paths, out);
            } else {
                out.writeBoolean(false);
            }
            // Only the header row of the first script is written; it holds the template id and
            // current command index that deserialize rebuilds from.
            World.writeIntArray(this.scripts[0] == null ? null : this.scripts[0][0], out);
            if (this.flags != null) {
                out.writeBoolean(true);
                World.writeBooleanArray(this.flags, out);
            } else {
                out.writeBoolean(false);
            }
            byte[] data = bos.toByteArray();
            bos.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public final void resetSprite(int id) {
        setSpriteId(id);
    }

    /**
     * Loads the sprite group on first use, then starts a new sprite looping animation 0. Callers
     * that need the old draw position copy it back afterwards, as updateBobber does.
     */
    public final void setSpriteId(int id) {
        this.spriteId = id;
        if (!World.isGroupLoaded(id, 0)) {
            World.loadGroup(id, 0);
        }
        this.sprite = new Sprite(id, 0);
        this.sprite.setAnim(0, true);
        // Kind 1 objects count each sprite id they use. The 133-slot table is created on first use
        // and indexed directly by id.
        if (this.kind == 1) {
            if (World.spriteRefCounts == null) {
                World.spriteRefCounts = new byte[133];
            }
            World.spriteRefCounts[id]++;
        }
    }

    public final void setPosX(int px) {
        this.applyPosX(px, true);
    }

    /**
     * updateAlt false is for callers that set altitude themselves.
     */
    private void applyPosX(int px, boolean updateAlt) {
        // While World.keepPlayerInView is set, the player's x is held to the camera span. Left of
        // cameraPos[0] it snaps to that edge; at or past cameraPos[0] + screenWidth it snaps to
        // that bound.
        if (this == World.playerActor && World.keepPlayerInView) {
            if (px >> 10 < World.fromFixed(World.cameraPos[0])) {
                px = World.fromFixed(World.cameraPos[0]) << 10;
            } else if (px >> 10 >= World.fromFixed(World.cameraPos[0] + World.screenWidth)) {
                px = World.fromFixed(World.cameraPos[0] + World.screenWidth) << 10;
            }
        }
        this.posX = px;
        // Altitude is 24 pixels per row step of World.coverAt at the new cell, in fixed point.
        // updateAlt is false only while an arc in moveAlongArc drives the altitude itself.
        if (updateAlt && World.tileMap != null) {
            // Example: a cover value of 2 gives 48 pixels, stored as 49152. The cell uses posY as
            // it stands now, which is why Y must be applied after X when both change.
            this.altitude = 24 * World.coverAt(this.getCellYOffset(0), this.getCellX()) << 10;
        }
        if (this.sprite != null) {
            // The sprite draws at whole pixels, clamped by World.toFixed.
            this.sprite.drawX = this.posX >> 10;
            this.sprite.drawX = World.toFixed(this.sprite.drawX);
        }
    }

    public final void setPosY(int py) {
        this.applyPosY(py, true);
    }

    private void applyPosY(int py, boolean updateAlt) {
        // Same clamp as applyPosX, with the vertical bound cameraPos[1] + viewHeight.
        if (this == World.playerActor && World.keepPlayerInView) {
            if (py >> 10 < World.fromFixed(World.cameraPos[1])) {
                py = World.fromFixed(World.cameraPos[1]) << 10;
            } else if (py >> 10 >= World.fromFixed(World.cameraPos[1] + World.viewHeight)) {
                py = World.fromFixed(World.cameraPos[1] + World.viewHeight) << 10;
            }
        }
        this.posY = py;
        // Uses the current posX; see applyPosX for the order this needs.
        if (updateAlt && World.tileMap != null) {
            this.altitude = 24 * World.coverAt(this.getCellYOffset(0), this.getCellX()) << 10;
        }
        if (this.sprite != null) {
            // Same whole-pixel copy as on the X axis.
            this.sprite.drawY = this.posY >> 10;
            this.sprite.drawY = World.toFixed(this.sprite.drawY);
        }
    }

    /**
     * Row 2 puts posY at 2 * 24 + 12 = 60 pixels, the cell centre.
     */
    public final void setRow(int row) {
        this.applyPosY(row * 24 + 12 << 10, true);
    }

    public final void setColumn(int column) {
        this.applyPosX(column * 24 + 12 << 10, true);
    }

    /**
     * The row goes first, so altitude is computed once with the old column and then again with the
     * new one.
     */
    public final void setCell(int row, int column) {
        this.setRow(row);
        this.setColumn(column);
    }

    /**
     * Running both setters again reapplies the camera clamp, recomputes altitude and resyncs the
     * sprite after outside changes.
     */
    public final void reapplyPos() {
        this.applyPosX(this.posX, true);
        this.applyPosY(this.posY, true);
    }

    /**
     * dx is in fixed point; going through applyPosX keeps the clamp and altitude in step.
     */
    public final void shiftX(int dx) {
        this.applyPosX(this.posX + dx, true);
    }

    public final void shiftY(int dy) {
        this.applyPosY(this.posY + dy, true);
    }

    public final int getCellY() {
        return this.getCellYOffset(0);
    }

    /**
     * offset is fixed point and is added before the shift. posY 61440 (60 pixels) gives cell 2; an
     * offset of 12288 gives 72 / 24 = 3.
     */
    public final int getCellYOffset(int offset) {
        return (this.posY + offset >> 10) / 24;
    }

    /**
     * Integer division truncates toward zero, so a pixel x of -1 still maps to cell 0.
     */
    public final int getCellX() {
        return (this.posX >> 10) / 24;
    }

    /**
     * Left edge of the collision box in fixed point.
     */
    public final int getLeft() {
        return this.posX + this.anchorX;
    }

    public final int getTop() {
        return this.posY + this.anchorY;
    }

    /**
     * Per-frame step; delta is elapsed time in the units all timers here use. The order matters.
     * The sprite advances and one-shot animations finish first. Kind 1 then records its start
     * position, velocity moves the object with collision, and the kind-specific routine runs last
     * on this frame's position.
     */
    public final void update(int delta) {
        if (this.sprite != null && this.sprite.isReady()) {
            // Animation is held in three cases. The first is a kind 1 unit of type 8 while a text
            // window is open. The second is any kind 1 unit other than the player while a bubble
            // or window is open. The third is the player standing still with World.enemyActor set,
            // World.chopCooldown at -1 and World.itemCounts[0] nonzero, while neither attacking
            // nor hurt.
            if (!(this.kind == 1 && this.attributes[7] == 8 && World.textWindow != null || this.kind == 1 && this != World.playerActor && (World.speechBubble != null || World.textWindow != null) || this == World.playerActor && !this.isMoving() && World.enemyActor != null && World.chopCooldown == -1 && World.itemCounts[0] != 0 && !World.attacking && !World.playerHurt)) {
                // With flags[6] set and moving, the animation runs at half speed.
                this.sprite.update(this.kind == 1 && this.flags[6] && this.isMoving() ? delta >> 1 : delta);
            }

            // Attack and hurt animations are one-shot. Once one finishes, its flag is cleared and
            // the walk or idle animation is chosen again.
            if (this == World.playerActor && World.attacking && this.sprite.isFinished()) {
                World.attacking = false;
                this.applyAnimation(false);
            } else if (this == World.playerActor && World.playerHurt && this.sprite.isFinished()) {
                World.playerHurt = false;
                this.applyAnimation(false);
            } else if (this == World.playerActor && World.chopping) {
                // The swing ends when its animation finishes while chopCooldown is -1, which then
                // becomes 0.
                if (this.sprite.isFinished() && World.chopCooldown == -1) {
                    World.chopping = false;
                    World.chopCooldown = 0;
                } else if (this.sprite.getFrame() == 3 && World.chopTarget != null && World.chopTarget.sprite.anim == 0) {
                    World.playHitSound();
                    int hitAnim;
                    // Starting from 0, three ordinary strikes raise chopCount to 3, so the fourth
                    // strike takes this branch and removes the target.
                    if (World.chopCount >= 3) {
                        World.vibrate(350);
                        MapObject effect;
                        (effect = MapObject.createAtPixel(0, World.chopTarget.posX, World.chopTarget.posY - 1)).width = 0;
                        effect.height = 0;
                        effect.anchorX = 0;
                        effect.anchorY = 0;
                        if (World.chopTarget.spriteId == 10) {
                            effect.setSpriteId(117);
                        } else {
                            effect.setSpriteId(86);
                        }

                        World.addActor(effect, true);
                        World.chopCount = 0;
                        hitAnim = 2;
                        // Zeroing the target's box lets units walk through it while its last
                        // animations play.
                        World.chopTarget.width = 0;
                        World.chopTarget.height = 0;
                        World.chopTarget.anchorX = 0;
                        World.chopTarget.anchorY = 0;
                        int dropX = World.chopTarget.posX;
                        int dropY = World.chopTarget.posY;
                        MapObject drop;
                        World.addActor(drop = World.createDrop(69, dropX, dropY), true);
                        // A nonzero altitude starts the drop off the ground.
                        drop.altitude = 1;
                        boolean dropsExtra = false;
                        if (World.chopTarget.spriteId == 88) {
                            dropsExtra = true;
                        }

                        if (dropsExtra) {
                            MapObject extraDrop;
                            World.addActor(extraDrop = World.createDrop(68, dropX, dropY), true);
                            extraDrop.altitude = 1;
                        }
                    } else {
                        World.vibrate(100);
                        hitAnim = 1;
                        // This particular target cannot be struck until World.itemCounts[76] is
                        // set. Until then a dialog is shown and the strike count does not rise.
                        if (World.chopTarget.spriteId == 10 && World.itemCounts[76] == 0) {
                            World.showSpeechBubble(World.readString(0), World.playerHash, true);
                        } else {
                            ++World.chopCount;
                        }
                    }

                    // Animation 2 marks the final strike and 1 an ordinary one. The kind 0 branch
                    // below takes sprites 87 and 88 from animation 2 on to 3, and then to removal.
                    World.chopTarget.sprite.setAnim(hitAnim, false);
                    World.updateActionIcon();
                }
            }

            // Kind 0 objects other than sprites 15 and 82 never rest on a finished animation. Most
            // return to looping animation 0, while 87 and 88 go from animation 2 to 3 and are
            // removed after 3.
            if (this.kind == 0 && this.sprite.isFinished() && this.spriteId != 15 && this.spriteId != 82) {
                if (this.spriteId != 87 && this.spriteId != 88) {
                    this.sprite.setAnim(0, true);
                } else if (this.sprite.anim == 2) {
                    this.sprite.setAnim(3, false);
                } else if (this.sprite.anim == 3) {
                    // The removal is recorded per level in World.spriteChanges as {posX, posY, old
                    // spriteId, 86}; a level's list is created with its first entry.
                    World.removeActor(this, true);
                    Integer levelKey = new Integer(World.currentLevel);
                    Vector queue;
                    if (World.spriteChanges.containsKey(levelKey)) {
                        queue = (Vector) World.spriteChanges.get(levelKey);
                    } else {
                        queue = new Vector();
                        World.spriteChanges.put(levelKey, queue);
                    }

                    queue.addElement(new int[]{this.posX, this.posY, this.spriteId, 86});
                } else {
                    this.sprite.setAnim(0, true);
                }
            }
        }

        if (this.overlay != null) {
            this.overlay.update(delta);
        }

        if (this.kind == 1) {
            // Saved before movement, so after this frame motionData[2] and [3] hold where the unit
            // started it.
            this.motionData[2] = this.posX;
            this.motionData[3] = this.posY;
        }

        // Non-player kind 1 units stay put while a speech bubble or text window is open;
        // everything else keeps moving.
        if (this.kind != 1 || this == World.playerActor || World.speechBubble == null && World.textWindow == null) {
            // X and Y move and resolve separately, so a unit blocked on one axis can still slide
            // along the other.
            if (this.velX != 0) {
                this.shiftX(World.mulFixed(delta << 10, this.velX));
                // Only the player without a path and hostile units collide; tiles are resolved
                // first, then other actors.
                if (this == World.playerActor && this.paths[0] == null || this.kind == 1 && this.flags[7]) {
                    this.resolveCollision(0, 0);
                    this.resolveCollision(0, 1);
                }
            }

            if (this.velY != 0) {
                this.shiftY(World.mulFixed(delta << 10, this.velY));
                if (this == World.playerActor && this.paths[0] == null || this.kind == 1 && this.flags[7]) {
                    this.resolveCollision(1, 0);
                    this.resolveCollision(1, 1);
                }
            }
        }

        if (this.kind == 1) {
            // Any movement cancels a player attack.
            if (this == World.playerActor && (this.velX != 0 || this.velY != 0)) {
                World.attacking = false;
            }

            this.updateMovement(delta);
        } else if (this.kind == 2) {
            // Kind 2 text box. attributes[4] is a start delay counted down per frame and parked at
            // -1 on reaching zero, so growing starts on the following frame.
            if (this.attributes[4] > 0) {
                --this.attributes[4];
                if (this.attributes[4] == 0) {
                    this.attributes[4] = -1;
                }
            } else {
                boolean wasAt = this.isAtTarget();
                // The current size moves half the remaining distance each frame and snaps once
                // within 6: from 0 toward 100 it goes 50, 75, 87, 93, 96, 100.
                if (this.motionData[0] != this.motionData[2]) {
                    if (Math.abs(this.motionData[0] - this.motionData[2]) <= 6) {
                        this.motionData[0] = this.motionData[2];
                    } else {
                        this.motionData[0] += (this.motionData[2] - this.motionData[0]) / 2;
                    }
                }

                if (this.motionData[1] != this.motionData[3]) {
                    if (Math.abs(this.motionData[1] - this.motionData[3]) <= 6) {
                        this.motionData[1] = this.motionData[3];
                    } else {
                        this.motionData[1] += (this.motionData[3] - this.motionData[1]) / 2;
                    }
                }

                if (this.isAtTarget()) {
                    // A box whose attributes[0] is 1 clears World.activeInputs once, on the frame
                    // it reaches full size.
                    if (this.attributes[0] == 1 && !wasAt) {
                        World.activeInputs = 0;
                    }

                    // attributes[3] counts frames once at full size; reaching zero clears
                    // flags[1], which render needs to draw the box.
                    if (this.attributes[3] > 0) {
                        --this.attributes[3];
                        if (this.attributes[3] == 0) {
                            this.flags[1] = false;
                            this.attributes[3] = -1;
                        }
                    }

                    // Style 2 boxes scroll. Input 256 moves the first shown line up; input 128
                    // moves it down while lines remain below the attributes[2] visible ones.
                    if (this.attributes[5] == 2) {
                        if (World.isInputActive(256)) {
                            if (this.attributes[1] > 0) {
                                --this.attributes[1];
                            }
                        } else if (World.isInputActive(128) && this.attributes[1] < this.textLines[0][1].length - this.attributes[2]) {
                            ++this.attributes[1];
                        }
                    }
                }
            }
        } else {
            if (this.kind == 6) {
                this.updateBobber(delta);
            } else if (this.kind == 8) {
                // Kind 8 follows its arc while above ground, with elapsed time kept in
                // motionData[6].
                if (this.altitude > 0) {
                    this.moveAlongArc(this.motionData[0], this.motionData[1], this.motionData[2], this.motionData[3], this.motionData[4], this.motionData[5], this.motionData[6] += delta);
                } else if (this.attributes[1] < 3 && ++this.attributes[1] < 3) {
                    // Each bounce starts from the landing spot at ground level with time 0. The
                    // horizontal speeds in motionData[3] and [4] carry over; only the upward value
                    // passed as speedZ drops.
                    this.motionData[0] = this.posX;
                    this.motionData[1] = this.posY;
                    this.motionData[2] = 0;
                    this.motionData[6] = 0;
                    if (this.attributes[1] == 1) {
                        this.motionData[5] = 70000;
                    } else {
                        this.motionData[5] = 30000;
                    }

                    // A nonzero altitude makes the next frame take the arc branch.
                    this.altitude = 1;
                } else {
                    this.altitude = 0;
                }

            }
        }
    }

    /**
     * Per-frame movement for kind 1 units. A hostile unit chases when the player is reachable,
     * otherwise it wanders or sidesteps. Then heading and animation are updated, the current path
     * is followed and the overlay state is chosen from the unit's script.
     */
    private void updateMovement(int dt) {
        this.flags[6] = false;
        // Determine chase conditions
        boolean inZone = World.screenState != 103 && World.screenState != 107
                && World.playerActor.attributes[0] == this.attributes[0]
                && !World.isAnyMenuOpen()
                && !World.cutsceneActive
                && this.flags[7]
                && World.nearbyEnemies.contains(this)
                && World.playerActor.paths[0] == null
                && World.cameraWaitScript == null;
        
        // Reset chase state
        boolean wasChasing = this.flags[8];
        // flags[8] is rebuilt each frame, so wasChasing can spot the start and end of a chase for
        // re-animation.
        this.flags[8] = false;
        
        // A living hostile unit chases only while no sidestep is running (motionData[7] is -1).
        if (this.flags[7] && this.motionData[6] > 0 && inZone && this.motionData[7] == -1) {
            // Start/continue chasing
            this.flags[8] = true;
            if (!wasChasing) this.motionData[7] = -1;
            
            // Check if caught player
            boolean caught = World.rectOverlaps(
                this.posX - 12288, this.posY - 12288, 24576, 24576,
                World.playerActor.posX + World.playerActor.anchorX,
                World.playerActor.posY + World.playerActor.anchorY,
                World.playerActor.width, World.playerActor.height);
            
            if (caught) {
                // Accumulate hit timer
                this.hitTimer += dt;
                if (this.hitTimer > 800) {
                    short damage = GameData.producerTable[this.variant * 10 + 7];
                    World.playerActor.takeDamage(damage);
                    this.hitTimer = 0;
                    World.playHitSound();
                }
                this.velX = this.velY = 0;
            } else {
                // Calculate chase velocity
                this.velX = World.playerActor.posX - this.posX + World.mulFixed(dt << 10, World.playerActor.velX);
                this.velY = World.playerActor.posY - this.posY + World.mulFixed(dt << 10, World.playerActor.velY);
                
                // Normalize and scale
                deltaBuf[0] = this.velX;
                deltaBuf[1] = this.velY;
                resultBuf[0] = resultBuf[1] = 0;
                World.normalizeVector(resultBuf, deltaBuf);
                
                // Scaled as paths[4] is below: mode 6 units use 35 and others 55, so a component
                // of 1024 becomes 55 after the shift by 10. The long product keeps the
                // multiplication from overflowing int.
                boolean slowFire = GameData.unitTypes[this.attributes[7]][1] == 6;
                int scale = slowFire ? 35 : 55;
                this.velX = (int)((long)scale * (long)resultBuf[0] >> 10);
                this.velY = (int)((long)scale * (long)resultBuf[1] >> 10);
            }
            
            // A chase abandons the path; once the chase ends, the wander branch plans a new one.
            this.attributes[5] = -1;
            if (!wasChasing) this.refreshAnimation();
        } else {
            // Random wandering when not chasing
            if (this.flags[7] && this.motionData[6] > 0 && this.motionData[7] == -1 &&
                (this.paths[0] == null || this.attributes[5] == -1)) {
                
                // Looks two cells away in six directions: 0 up-left, 1 up-right, 2 left, 3 right,
                // 4 down-left, 5 down-right. Each is clamped at zero and the upper bound. It
                // starts at a random direction and goes round; if none is walkable, the unit paths
                // to its own cell.
                int y = this.getCellY(), x = this.getCellX(), nx = x, ny = y;
                int dir = World.randomRange(0, 5);
                int firstDir = dir;
                
                while (true) {
                    // Move in chosen direction
                    if (dir == 0 || dir == 2 || dir == 4) nx = Math.max(0, x - 2);
                    else if (dir == 1 || dir == 3 || dir == 5) nx = Math.min(World.mapColumns - 1, x + 2);
                    
                    if (dir == 0 || dir == 1) ny = Math.max(0, y - 2);
                    else if (dir == 4 || dir == 5) ny = Math.min(World.mapColumns - 1, y + 2);
                    else ny = y;
                    
                    if (World.isWalkable(ny, nx)) break;
                    
                    // Try next direction
                    if (++dir >= 6) dir = 0;
                    if (dir == firstDir) {
                        nx = x;
                        ny = y;
                        break;
                    }
                }
                
                this.moveTo(ny, nx);
                // One wander in four runs at double speed. Pauses are cleared, since wander paths
                // have none.
                this.flags[5] = World.randomRange(0, 3) == 0;
                this.paths[1] = null;
                this.motionData[9] = 0;
            }
            
            // Track chase time
            if (inZone && this.motionData[7] >= 0) {
                if ((this.motionData[7] += dt) >= 800) {
                    this.motionData[7] = -1;
                    this.paths[4] = null;
                } else {
                    boolean slowFire = GameData.unitTypes[this.attributes[7]][1] == 6;
                    int scale = slowFire ? 35 : 55;
                    this.velX = (int)((long)scale * (long)this.paths[4][0] >> 10);
                    this.velY = (int)((long)scale * (long)this.paths[4][1] >> 10);
                }
            }
        }

        // Leaving a chase picks the walk or idle animation again.
        if (wasChasing && !this.flags[8]) {
            this.refreshAnimation();
        }

        // attributes[3] keeps last frame's heading. Headings run clockwise from up: 0 up, 1
        // up-right, 2 right, 7 up-left, and -1 when standing still.
        this.attributes[3] = this.attributes[2];
        byte heading;
        if (this.velX < 0) {
            if (this.velY < 0) {
                heading = 7;
            } else if (this.velY > 0) {
                heading = 5;
            } else {
                heading = 6;
            }
        } else if (this.velX > 0) {
            if (this.velY < 0) {
                heading = 1;
            } else if (this.velY > 0) {
                heading = 3;
            } else {
                heading = 2;
            }
        } else if (this.velY < 0) {
            heading = 0;
        } else if (this.velY > 0) {
            heading = 4;
        } else {
            heading = -1;
        }

        this.attributes[2] = heading;
        // Skipped for hostile units at zero health.
        if (!this.flags[7] || this.motionData[6] != 0) {
            // Re-animation is considered only when chasing, sidestepping, or the heading changed.
            int chasing = this.flags[7] && this.flags[8] ? 1 : 0;
            int timed = this.motionData[7] >= 0 ? 1 : 0;
            if (chasing != 0 || timed != 0 || this.attributes[3] != this.attributes[2]) {
                boolean reanimate = true;
                // Stopping clears the quadrant. The player, with an enemy set, turns to face it,
                // and faces up or down only when the enemy is further off vertically than
                // horizontally.
                if (this.attributes[2] == -1) {
                    this.attributes[4] = -1;
                    if (this == World.playerActor && World.enemyActor != null) {
                        int dx = World.enemyActor.posX - this.posX;
                        int dy = World.enemyActor.posY - this.posY;
                        if (!this.flags[7] && Math.abs(dy) > Math.abs(dx)) {
                            if (dy < 0) {
                                this.attributes[1] = 0;
                            } else {
                                this.attributes[1] = 4;
                            }
                        } else if (dx < 0) {
                            this.attributes[1] = 6;
                        } else {
                            this.attributes[1] = 2;
                        }
                    }
                } else if (this.attributes[3] == -1) {
                    this.attributes[1] = World.toAxisDirection(this.attributes[2]);
                    this.attributes[4] = (byte)World.quadrantOf(this.attributes[2]);
                } else if (chasing != 0) {
                    this.attributes[4] = (byte)World.quadrantOf(this.attributes[2]);
                    this.attributes[1] = World.directionTowards(this.getCellY(), this.getCellX(), World.playerActor.getCellY(), World.playerActor.getCellX());
                } else if (timed == 0 && World.indexOfByte(GameData.dirTable[this.attributes[4]], this.attributes[3]) != -1 && World.indexOfByte(GameData.dirTable[this.attributes[4]], this.attributes[2]) != -1) {
                    reanimate = false;
                } else {
                    this.attributes[4] = (byte)World.quadrantOf(this.attributes[2]);
                    this.attributes[1] = World.toAxisDirection(this.attributes[2]);
                }

                // Hostile units never face up or down. They face right while moving with velX at
                // least 0, and left otherwise.
                if (this.flags[7] && (this.attributes[1] == 4 || this.attributes[1] == 0)) {
                    if (this.isMoving() && this.velX >= 0) {
                        this.attributes[1] = 2;
                    } else {
                        this.attributes[1] = 6;
                    }
                }

                if (reanimate) {
                    this.refreshAnimation();
                }
            }

            // Path following pauses while motionData[9] counts down to 0.
            if (this.paths[0] != null && this.attributes[5] != -1) {
                if (this.motionData[9] > 0) {
                    if ((this.motionData[9] -= dt) < 0) {
                        this.motionData[9] = 0;
                    }
                } else {
                    // Reloads the target every frame; an axis whose last move reached or passed
                    // the target snaps onto it.
                    this.loadWaypoint();
                    if (this.velX > 0 && this.posX >= this.motionData[0] || this.velX < 0 && this.posX <= this.motionData[0]) {
                        this.posX = this.motionData[0];
                    }

                    if (this.velY > 0 && this.posY >= this.motionData[1] || this.velY < 0 && this.posY <= this.motionData[1]) {
                        this.posY = this.motionData[1];
                    }

                    // Arrival advances the waypoint index. Past the last pair, a looping path
                    // (flags[1]) restarts at 0; any other ends with -1 and drops the double-speed
                    // flag.
                    if (this.posX == this.motionData[0] && this.posY == this.motionData[1]) {
                        ++this.attributes[5];
                        if (this.attributes[5] >= this.paths[0].length / 2) {
                            if (this.flags[1]) {
                                this.attributes[5] = 0;
                            } else {
                                this.attributes[5] = -1;
                                this.flags[5] = false;
                            }

                            // A paths[2] record, if present, gets -1 at entry 6 and is released
                            // when the path runs out.
                            if (this.paths[2] != null) {
                                this.paths[2][6] = -1;
                                this.paths[2] = null;
                            }
                        }

                        if (this.attributes[5] == -1) {
                            this.stop();
                            this.paths[0] = null;
                        } else {
                            if (this.paths[1] != null) {
                                // A pause for the new waypoint comes from paths[1], and the unit
                                // stands still while it lasts.
                                this.motionData[9] = this.paths[1][this.attributes[5]];
                            }

                            if (this.motionData[9] > 0) {
                                this.stop();
                            } else {
                                this.loadWaypoint();
                            }
                        }
                    }

                    if (this.attributes[5] != -1) {
                        // Speed is 25 when hostile and 77 otherwise, halved without flags[4] and
                        // doubled with flags[5]. A non-hostile unit with flags[4] clear and
                        // flags[5] set gets 77 / 2 * 2 = 76.
                        int baseSpeed = this.flags[7] ? 25 : 77;
                        int speed = this.flags[4] ? baseSpeed : baseSpeed / 2;
                        if (this.flags[5]) {
                            speed <<= 1;
                        }

                        int dx = this.motionData[0] - this.posX;
                        int dy = this.motionData[1] - this.posY;
                        // Straight moves use the speed as it is; diagonal ones scale the
                        // normalised offset by it.
                        if (dx != 0 && dy == 0) {
                            this.velX = dx > 0 ? speed : -speed;
                            this.velY = 0;
                        } else if (dx == 0 && dy != 0) {
                            this.velX = 0;
                            this.velY = dy > 0 ? speed : -speed;
                        } else {
                            deltaBuf[0] = dx;
                            deltaBuf[1] = dy;
                            resultBuf[0] = resultBuf[1] = 0;
                            World.normalizeVector(resultBuf, deltaBuf);
                            this.velX = World.mulFixed(resultBuf[0], speed);
                            this.velY = World.mulFixed(resultBuf[1], speed);
                        }
                    }
                }
            }

            // attributes[8] picks the overlay: type 17 always gets 4, and a unit without a script
            // gets 0.
            if (this.attributes[7] == 17) {
                this.attributes[8] = 4;
            } else if (this.scripts[0] == null) {
                if (this.attributes[8] != 0) {
                    this.attributes[8] = 0;
                }
            } else {
                // The current command sits at row header[5] + 1. Type 6 with entry 4 other than 1
                // gives 1. Type 7 gives 3 if its own condition fails, or any later type 7
                // condition before a {13, 1} command; otherwise it gives 2. Other commands leave
                // 0.
                int[][] script = this.scripts[0];
                int[] header = script[0];
                int[] cmd = script[header[5] + 1];
                this.attributes[8] = 0;
                if (cmd[0] == 6 && cmd[4] != 1) {
                    this.attributes[8] = 1;
                } else if (cmd[0] == 7) {
                    boolean pending = !World.checkCondition(cmd);

                    for (int index = header[5] + 1; index < script.length; ++index) {
                        int[] later = script[index];
                        if (!pending && later[0] == 7 && !World.checkCondition(later)) {
                            pending = true;
                        }

                        if (later[0] == 13 && later[1] == 1) {
                            break;
                        }
                    }

                    if (pending) {
                        this.attributes[8] = 3;
                    } else {
                        this.attributes[8] = 2;
                    }
                }
            }

            // Runs on every path that reaches here, so the overlay must already exist.
            this.updateOverlay();
        }
    }
    /**
     * Fishing bobber; attributes[1] is the state: 0 flying out, 1 settling, 2 pulled by a fish, 3
     * resting, 4 finished. motionData[6] is the timer in states 1 to 3.
     */
    private void updateBobber(int dt) {
        if (this.attributes[1] == 0) {
            this.moveAlongArc(this.motionData[0], this.motionData[1], this.motionData[2], this.motionData[3], this.motionData[4], this.motionData[5], this.motionData[6] += dt);
            // On landing it waits 1000. The direction from player to bobber goes into
            // motionData[3] and [4], and an offset 24 pixels (24576) further out goes into
            // motionData[0] and [1].
            if (this.altitude <= 0) {
                this.altitude = 0;
                this.attributes[1] = 1;
                this.motionData[6] = 1000;
                int dx = this.posX - World.playerActor.posX;
                int dy = this.posY - World.playerActor.posY;
                
                deltaBuf[0] = dx;
                deltaBuf[1] = dy;
                resultBuf[0] = 0;
                resultBuf[1] = 0;
                World.normalizeVector(resultBuf, deltaBuf);
                
                this.motionData[3] = resultBuf[0];
                this.motionData[4] = resultBuf[1];
                this.motionData[0] = World.mulFixed(resultBuf[0], 24576);
                this.motionData[1] = World.mulFixed(resultBuf[1], 24576);
                this.motionData[2] = 0;
                this.motionData[5] = 0;
            }
        } else if (this.attributes[1] == 1) {
            // The wait ends on a frame of its own: reaching 0 returns before any drift.
            if (this.motionData[6] > 0 && (this.motionData[6] -= dt) <= 0) {
                this.motionData[6] = 0;
                return;
            }
    
            if (this.motionData[6] == 0) {
                // The offset shrinks along the stored direction; each axis is clamped at zero so
                // it cannot pass the bobber.
                int diff = World.mulFixed(dt, 9216);
                
                this.motionData[0] -= World.mulFixed(diff, this.motionData[3]);
                this.motionData[1] -= World.mulFixed(diff, this.motionData[4]);
                
                if (this.motionData[3] < 0 && this.motionData[0] > 0) {
                    this.motionData[0] = 0;
                } else if (this.motionData[3] > 0 && this.motionData[0] < 0) {
                    this.motionData[0] = 0;
                }
    
                if (this.motionData[4] < 0 && this.motionData[1] > 0) {
                    this.motionData[1] = 0;
                } else if (this.motionData[4] > 0 && this.motionData[1] < 0) {
                    this.motionData[1] = 0;
                }
    
                // The probe point is the bobber position plus the remaining offset. Leaving water
                // or the map ends fishing with a message.
                int x = this.posX + this.motionData[0];
                int y = this.posY + this.motionData[1];
                int tileX = (x >> 10) / 24;
                int tileY = (y >> 10) / 24;
                
                if (!(World.isWater(World.getTile(tileY, tileX)) && x >= 0 && y >= 0 
                      && x >> 10 < World.fromFixed(World.mapPixelWidth) 
                      && y >> 10 < World.fromFixed(World.mapPixelHeight))) {
                    this.attributes[1] = 4;
                    this.motionData[6] = 0;
                    World.showTextWindow(World.readString(570360254));
                    World.endFishing(false);
                    return;
                }
    
                // Once the offset reaches zero, fishing ends if nothing is hooked. Otherwise the
                // pull state starts for a random 1000 to 2000 with animation 1.
                if (this.motionData[0] == 0 && this.motionData[1] == 0) {
                    if (World.hookedFish == -1) {
                        World.showTextWindow(World.readString(570360177));
                        World.endFishing(false);
                    } else {
                        this.attributes[1] = 2;
                        this.motionData[6] = World.randomRange(1000, 2000);
                        this.flags[1] = true;
                        this.playMoveAnim();
                        if (this.attributes[2] > 0) {
                            --this.attributes[2];
                        }
                    }
                }
            }
        } else {
            if (this.attributes[1] == 2) {
                // When pull time runs out, the bobber switches to resting with animation 0 for
                // another random span.
                if ((this.motionData[6] -= dt) <= 0) {
                    this.attributes[1] = 3;
                    this.motionData[6] = World.randomRange(1000, 2000);
                    this.flags[1] = false;
                    this.playMoveAnim();
                    return;
                }
    
                // The bobber drifts outward along the stored direction: by 1 when nothing is
                // hooked, otherwise at the rate in entry 7 of the fish's 8-entry
                // GameData.itemStats row.
                int diff = World.hookedFish == -1 ? 1 : World.mulFixed(dt, GameData.itemStats[8 * World.hookedFish + 7]);
                this.shiftX(World.mulFixed(diff, this.motionData[3]));
                this.shiftY(World.mulFixed(diff, this.motionData[4]));
                
                // Manhattan distance from the player in fixed point: 120 pixels (122880) or more
                // loses the fish, and 36 pixels (36864) or less lands it.
                diff = Math.abs(this.posX - World.playerActor.posX) + Math.abs(this.posY - World.playerActor.posY);
                
                if (diff >= 122880) {
                    this.attributes[1] = 4;
                    this.motionData[6] = 0;
                    World.showTextWindow(World.readString(570360133));
                    World.endFishing(false);
                } else if (diff <= 36864) {
                    World.vibrate(250);
                    this.attributes[1] = 4;
                    this.motionData[6] = 0;
                    String msg = World.readString(570360085);
                    
                    // The fish's type is entry 0 of its itemStats row; its name is read through
                    // itemTable, whose rows have 6 entries.
                    int type = GameData.itemStats[World.hookedFish << 3];
                    msg = World.formatString(msg, new String[]{
                        World.readString(GameData.itemTable[type * 6])
                    });
                    
                    World.showTextWindow(msg);
                    // setSpriteId replaces the sprite, so the draw position is saved and restored.
                    int drawX = this.sprite.drawX;
                    int drawY = this.sprite.drawY;
                    this.setSpriteId(62);
                    this.sprite.drawX = drawX;
                    this.sprite.drawY = drawY;
                }
    
                // Also checked on the frame a catch or escape was handled.
                if (!World.isWater(World.getTile(this.getCellY(), this.getCellX())) 
                    || this.posX < 0 
                    || this.posY < 0 
                    || this.posX >> 10 >= World.fromFixed(World.mapPixelWidth) 
                    || this.posY >> 10 >= World.fromFixed(World.mapPixelHeight)) {
                    this.attributes[1] = 4;
                    this.motionData[6] = 0;
                    World.showTextWindow(World.readString(570360254));
                    World.endFishing(false);
                }
            } else if (this.attributes[1] == 3) {
                // Rest ends by returning to the pull state; attributes[2] counts down each resting
                // frame until 0.
                if ((this.motionData[6] -= dt) <= 0) {
                    this.attributes[1] = 2;
                    this.motionData[6] = World.randomRange(1000, 2000);
                    this.flags[1] = true;
                    this.playMoveAnim();
                }
                
                if (this.attributes[2] > 0) {
                    --this.attributes[2];
                }
            }
        }
    }

    /**
     * Switches only when the overlay shows a different animation, so a running one is not
     * restarted. States 1, 2, 3 and 4 map to animations 1, 0, 2 and 3; state 0 leaves the overlay
     * as it is.
     */
    private void updateOverlay() {
        if (this.attributes[8] == 1 && this.overlay.anim != 1) {
            this.overlay.setAnim(1, true);
        } else if (this.attributes[8] == 2 && this.overlay.anim != 0) {
            this.overlay.setAnim(0, true);
        } else if (this.attributes[8] == 3 && this.overlay.anim != 2) {
            this.overlay.setAnim(2, true);
        } else if (this.attributes[8] == 4 && this.overlay.anim != 3) {
            this.overlay.setAnim(3, true);
        }
    }

    /**
     * Replaces the current path with one from World.findPath and restarts at its first waypoint.
     */
    public final void moveTo(int cellY, int cellX) {
        this.paths[0] = World.findPath(this.getCellY(), this.getCellX(), cellY, cellX);
        this.attributes[5] = 0;
    }

    /**
     * Waypoint n reads the pair at 2n and 2n + 1 and targets that cell's centre; pair (2, 3) gives
     * x 84 and y 60 pixels.
     */
    private void loadWaypoint() {
        int cellY = this.paths[0][2 * this.attributes[5]];
        int cellX = this.paths[0][2 * this.attributes[5] + 1];
        this.motionData[0] = cellX * 24 + 12 << 10;
        this.motionData[1] = cellY * 24 + 12 << 10;
    }

    /**
     * For kind 2, true once the box has reached its target size.
     */
    public final boolean isAtTarget() {
        return this.motionData[0] == this.motionData[2] && this.motionData[1] == this.motionData[3];
    }

    /**
     * Sizes a kind 2 text box and shows it. Unless flags[2] fixes the width, style attributes[5]
     * sets it: style 1 takes the full screen width, 2 the width less 10, and any other three
     * quarters. text may be null to keep the current lines.
     */
    public final void setLabel(String text, int param) {
        if (!this.flags[2]) {
            if (this.attributes[5] == 1) {
                this.motionData[2] = World.screenWidth;
            } else if (this.attributes[5] == 2) {
                this.motionData[2] = World.screenWidth - 10;
            } else {
                this.motionData[2] = 3 * World.screenWidth / 4;
            }
        }

        int size;
        if (text != null) {
            // The wrap width is the box width less 10, or less 15 when flags[2] is clear. On a
            // screen 240 wide, style 0 gives a box of 180 and a wrap of 165.
            size = this.motionData[2] - 10;
            if (!this.flags[2]) {
                size -= 5;
            }

            this.textLines[0] = World.textRenderer.wrap(text, size);
        }

        if (!this.flags[2]) {
            // Boxes other than style 1 shrink to their widest line plus 10: a widest line of 120
            // gives 130.
            if (this.attributes[5] != 1) {
                size = 0;

                int line;
                for (line = 0; line < this.textLines[0][1].length; ++line) {
                    if (this.textLines[0][3][line] > size) {
                        size = this.textLines[0][3][line];
                    }
                }

                size += 10;
                this.motionData[2] = size;
            }

            // Style 1 shows 4 lines, styles 2 and 3 as many as fit in the screen height less two,
            // and others up to 4. Height is lines times line height plus 10, so 4 lines of 12 give
            // 58.
            if (this.attributes[5] == 1) {
                size = 4;
            } else if (this.attributes[5] != 2 && this.attributes[5] != 3) {
                size = Math.min(4, this.textLines[0][1].length);
            } else {
                size = Math.min(World.screenHeight / World.textRenderer.getLineHeight() - 2, this.textLines[0][1].length);
            }

            this.attributes[2] = (byte)size;
            this.motionData[3] = size * World.textRenderer.getLineHeight() + 10;
            // The current size starts at the target, so such a box shows at full size without
            // growing.
            this.motionData[0] = this.motionData[2];
            this.motionData[1] = this.motionData[3];
            this.attributes[0] = 0;
        }

        this.flags[1] = true;
    }

    /**
     * For kind 1 this also resets heading tracking: the previous heading becomes -1 before
     * re-animating and the current heading after. The next move then counts as a start from rest.
     */
    public final void stop() {
        this.velX = 0;
        this.velY = 0;
        if (this.kind == 1) {
            this.attributes[3] = -1;
            this.applyAnimation(false);
            this.attributes[2] = -1;
        }

    }

    /**
     * Probes the cell in front, by facing: 0 is up, 2 right, 4 down, 6 left. Other facings probe
     * the object's own cell. With doorsOnly, it returns null unless World.itemCounts[13] is
     * positive and a neighbour tile exists.
     */
    public final int[] probeNeighbor(boolean doorsOnly) {
        int cellY = this.getCellYOffset(0);
        int cellX = this.getCellX();
        switch (this.attributes[1]) {
            case 0:
                --cellY;
                break;
            case 2:
                ++cellX;
                break;
            case 4:
                ++cellY;
                break;
            case 6:
                --cellX;
        }

        int tile = World.getTile(cellY, cellX);
        int door = World.findNeighbor(cellY, cellX, this.attributes[1]);
        if (!doorsOnly) {
            return new int[]{cellY, cellX, tile};
        } else {
            // doorsOnly returns the World.findNeighbor value in place of the tile.
            return World.itemCounts[13] <= 0 || door == -1 ? null : new int[]{cellY, cellX, door};
        }
    }

    /**
     * w and h are whole pixels. setSize(12, 12) gives width 12288 and anchorX -6144, so the box
     * spans 6 pixels either side of posX.
     */
    public final void setSize(int w, int h) {
        this.width = w << 10;
        this.height = h << 10;
        this.anchorX = -this.width / 2;
        this.anchorY = -this.height / 2;
    }

    /**
     * Returns four groups of five ints, one per corner of this box: top-left, top-right,
     * bottom-left, bottom-right. Each group is a hit flag, then the left, top, width and height of
     * the box that corner tested. Against an actor each group holds that actor's box; against the
     * map each names the 24-pixel tile under the corner, flagged when not walkable.
     */
    private int[] collisionBoxes(MapObject other) {
        int[] result;
        if (other != null) {
            boolean topLeft = World.pointInRect(this.posX + this.anchorX, this.posY + this.anchorY, other.posX + other.anchorX, other.posY + other.anchorY, other.width, other.height);
            boolean topRight = World.pointInRect(this.posX + this.anchorX + this.width, this.posY + this.anchorY, other.posX + other.anchorX, other.posY + other.anchorY, other.width, other.height);
            boolean bottomLeft = World.pointInRect(this.posX + this.anchorX, this.posY + this.anchorY + this.height, other.posX + other.anchorX, other.posY + other.anchorY, other.width, other.height);
            boolean bottomRight = World.pointInRect(this.posX + this.anchorX + this.width, this.posY + this.anchorY + this.height, other.posX + other.anchorX, other.posY + other.anchorY, other.width, other.height);
            result = new int[]{topLeft ? 1 : 0, other.posX + other.anchorX, other.posY + other.anchorY, other.width, other.height, topRight ? 1 : 0, other.posX + other.anchorX, other.posY + other.anchorY, other.width, other.height, bottomLeft ? 1 : 0, other.posX + other.anchorX, other.posY + other.anchorY, other.width, other.height, bottomRight ? 1 : 0, other.posY + other.anchorY, other.width, other.height};
        } else {
            int topLeft = !World.isWalkable(World.pixelToTile(this.posY + this.anchorY), World.pixelToTile(this.posX + this.anchorX)) ? 1 : 0;
            int topRight = !World.isWalkable(World.pixelToTile(this.posY + this.anchorY), World.pixelToTile(this.posX + this.anchorX + this.width)) ? 1 : 0;
            int bottomLeft = !World.isWalkable(World.pixelToTile(this.posY + this.anchorY + this.height), World.pixelToTile(this.posX + this.anchorX)) ? 1 : 0;
            int bottomRight = !World.isWalkable(World.pixelToTile(this.posY + this.anchorY + this.height), World.pixelToTile(this.posX + this.anchorX + this.width)) ? 1 : 0;
            result = new int[]{topLeft != 0 ? 1 : 0, World.pixelToTile(this.posX + this.anchorX) * 24 << 10, World.pixelToTile(this.posY + this.anchorY) * 24 << 10, 24576, 24576, topRight != 0 ? 1 : 0, World.pixelToTile(this.posX + this.anchorX + this.width) * 24 << 10, World.pixelToTile(this.posY + this.anchorY) * 24 << 10, 24576, 24576, bottomLeft != 0 ? 1 : 0, World.pixelToTile(this.posX + this.anchorX) * 24 << 10, World.pixelToTile(this.posY + this.anchorY + this.height) * 24 << 10, 24576, 24576, bottomRight != 0 ? 1 : 0, World.pixelToTile(this.posX + this.anchorX + this.width) * 24 << 10, World.pixelToTile(this.posY + this.anchorY + this.height) * 24 << 10, 24576, 24576};
        }

        return result;
    }

    /**
     * Pushes this object out of what it overlaps after a move: axis 0 corrects X, 1 Y, 2 both.
     * checkObjects 0 tests tiles; otherwise it tests the first overlapping actor with a nonzero
     * box. Only the side matching the current velocity is corrected.
     */
    private void resolveCollision(int axis, int checkObjects) {
        MapObject other = null;
        int[] boxes = null;
        int index;
        if (checkObjects != 0) {
            for(index = 0; index < World.activeActors.count; ++index) {
                if ((other = World.activeActors.items[index]) != this) {
                    boolean overlaps = false;
                    if (other.width != 0 && other.height != 0) {
                        overlaps = World.rectOverlaps(this.posX + this.anchorX, this.posY + this.anchorY, this.width, this.height, other.posX + other.anchorX, other.posY + other.anchorY, other.width, other.height);
                    }

                    if (overlaps) {
                        boxes = this.collisionBoxes(other);
                        break;
                    }
                }
            }

            // No actor overlaps, so nothing changes.
            if (boxes == null) {
                return;
            }
        } else {
            boxes = this.collisionBoxes((MapObject)null);
        }

        boolean blocked = boxes[0] == 1 || boxes[5] == 1 || boxes[10] == 1 || boxes[15] == 1;
        if (blocked) {
            // Hitting tiles with no warp pending queues the first enabled warp of the current
            // level whose area is in view and not covered by a World.zoneTable entry for that
            // level.
            if (checkObjects == 0 && World.pendingWarp == -1) {
                for(index = 0; index < GameData.warpTable.length; ++index) {
                    if (!World.disabledWarps[index]) {
                        byte targetMap;
                        if ((targetMap = GameData.warpTable[index][0]) == World.currentLevel) {
                            byte x = GameData.warpTable[index][1];
                            byte y = GameData.warpTable[index][2];
                            byte w = GameData.warpTable[index][3];
                            byte h = GameData.warpTable[index][4];
                            if (World.isTileInView(y, x, h, w)) {
                                boolean free = true;
                                Enumeration zones = World.zoneTable.elements();

                                while(zones.hasMoreElements()) {
                                    int[] blocker = (int[]) zones.nextElement();
                                    // Zone entries are read as {level, top, left, bottom, right}.
                                    // Warp entries 3 and 4 act as far corners, so the widths here
                                    // are w - x and h - y.
                                    if (blocker[0] == targetMap && World.rectOverlaps(blocker[2], blocker[1], blocker[4] - blocker[2], blocker[3] - blocker[1], x, y, w - x, h - y)) {
                                        free = false;
                                        break;
                                    }
                                }

                                if (free) {
                                    World.pendingWarp = index;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            boolean[] hits = new boolean[]{boxes[0] == 1, boxes[5] == 1, boxes[10] == 1, boxes[15] == 1};
            if (axis == 2 || axis == 0) {
                // Moving left with a left corner blocked puts the left edge one pixel past the hit
                // box's right edge. Tile column 3 ends at 96 pixels and anchorX is -6 pixels, so
                // posX becomes 96 + 6 + 1 = 103 pixels.
                if (this.velX < 0 && (hits[0] || hits[2])) {
                    this.applyPosX(boxes[1] + boxes[3] - this.anchorX + 1024, true);
                } else if (this.velX > 0 && (hits[1] || hits[3])) {
                    // Moving right puts the right edge one pixel short of the top-right hit box's
                    // left edge: at column 5 (120 pixels), posX becomes 120 - 6 - 1 = 113.
                    this.applyPosX(boxes[6] + this.anchorX - 1024, true);
                }
            }

            if (axis == 2 || axis == 1) {
                if (this.velY < 0 && (hits[0] || hits[1])) {
                    this.applyPosY(boxes[2] + boxes[4] - this.anchorY + 1024, true);
                } else if (this.velY > 0 && (hits[2] || hits[3])) {
                    this.applyPosY(boxes[12] + this.anchorY - 1024, true);
                }
            }
        } else if (other != null) {
            // An overlapping actor with no corner inside it, as when this box straddles a narrower
            // one, is handled from centres and half sizes: this box moves one pixel clear on the
            // axis of motion.
            if (axis == 2 || axis == 0) {
                if (this.velX < 0) {
                    this.applyPosX(other.posX - other.anchorX - this.anchorX + 1024, true);
                } else if (this.velX > 0) {
                    this.applyPosX(other.posX + other.anchorX + this.anchorX - 1024, true);
                }
            }

            if (axis == 2 || axis == 1) {
                if (this.velY < 0) {
                    this.applyPosY(other.posY - other.anchorY - this.anchorY + 1024, true);
                } else if (this.velY > 0) {
                    this.applyPosY(other.posY + other.anchorY + this.anchorY - 1024, true);
                }
            }
        }

        // A hostile unit that bumps an actor drops its path. If it is in World.nearbyEnemies it
        // also starts a sidestep toward the player: along Y unless directionTowards gives 0 or 4,
        // in which case along X.
        if (this.flags[7] && other != null) {
            this.attributes[5] = -1;
            if (World.nearbyEnemies.contains(this)) {
                this.motionData[7] = 0;
                byte dir;
                if ((dir = World.directionTowards(this.getCellY(), this.getCellX(), World.playerActor.getCellYOffset(0), World.playerActor.getCellX())) != 0 && dir != 4) {
                    this.paths[4] = new int[]{0, 1024};
                    if (World.playerActor.posY < this.posY) {
                        this.paths[4][1] = -this.paths[4][1];
                    }
                } else {
                    this.paths[4] = new int[]{1024, 0};
                    if (World.playerActor.posX < this.posX) {
                        this.paths[4][0] = -this.paths[4][0];
                    }
                }
            }
        }

    }

    /**
     * Velocity alone is not enough for kind 1: a unit at zero health never counts as moving.
     */
    public final boolean isMoving() {
        return (this.velX != 0 || this.velY != 0) && (this.kind != 1 || this.motionData[6] != 0);
    }

    /**
     * Sets the facing and clears heading, previous heading and quadrant, so the next movement is
     * treated as a start from rest.
     */
    public final void setFacing(int direction) {
        this.attributes[1] = (byte)direction;
        this.attributes[3] = -1;
        this.attributes[4] = -1;
        this.attributes[2] = -1;
        this.applyAnimation(false);
    }

    public final void refreshAnimation() {
        this.applyAnimation(false);
    }

    /**
     * Picks the animation from the unit type row. Mode 0 uses entries 6 to 9 while moving and 2 to
     * 5 when idle, by facing 0, 2, 4, 6. Modes 5 and 6 use entry 10 at zero health and entries 2
     * to 5 while moving; other modes change nothing. The hurt player is skipped so the hurt
     * animation plays out. The sprite restarts only when the choice differs or force is set.
     */
    public final void applyAnimation(boolean force) {
        if (this.sprite != null && (this != World.playerActor || !World.playerHurt)) {
            int newAnim;
            int currentAnim = newAnim = this.sprite.anim;
            byte[] row = GameData.unitTypes[this.attributes[7]];
            boolean loop = false;
            if (row[1] == 0) {
                if (this.isMoving()) {
                    switch (this.attributes[1]) {
                        case 0:
                            newAnim = row[6];
                            break;
                        case 2:
                            newAnim = row[7];
                            break;
                        case 4:
                            newAnim = row[8];
                            break;
                        case 6:
                            newAnim = row[9];
                    }

                    loop = true;
                } else {
                    switch (this.attributes[1]) {
                        case 0:
                            newAnim = row[2];
                            break;
                        case 2:
                            newAnim = row[3];
                            break;
                        case 4:
                            newAnim = row[4];
                            break;
                        case 6:
                            newAnim = row[5];
                    }

                    loop = true;
                    // With World.itemCounts[0] positive and the player attacking or an enemy set,
                    // the idle entry plus 8 plays once.
                    if (this == World.playerActor && World.itemCounts != null) {
                        if (World.itemCounts[0] > 0 && (World.attacking || World.enemyActor != null)) {
                            newAnim += 8;
                            loop = false;
                        } else if (!World.chopping && World.chopCooldown < 0) {
                            if (World.isFishing) {
                                int offset = 0;
                                if (this.attributes[1] == 2) {
                                    offset = 1;
                                } else if (this.attributes[1] == 4) {
                                    offset = 2;
                                } else if (this.attributes[1] == 6) {
                                    offset = 3;
                                }

                                // Fishing animations start at 25 in pairs by facing, the second of
                                // each pair while reeling. Facing 4 gives 29, or 30 while
                                // World.reelTimer is nonzero.
                                newAnim = 25 + (offset << 1) + (World.reelTimer != 0 ? 1 : 0);
                            } else if (World.itemCounts[0] > 0) {
                            }
                        } else {
                            // While chopping or in cooldown, animation 24 plays once when facing
                            // left and 23 otherwise.
                            newAnim = this.attributes[1] == 6 ? 24 : 23;
                            loop = false;
                        }
                    }
                }
            } else {
                if (row[1] != 5 && row[1] != 6) {
                    return;
                }

                if (this.motionData[6] == 0) {
                    newAnim = row[10];
                } else {
                    if (this.isMoving()) {
                        switch (this.attributes[1]) {
                            case 0:
                                newAnim = row[2];
                                break;
                            case 2:
                                newAnim = row[3];
                                break;
                            case 4:
                                newAnim = row[4];
                                break;
                            case 6:
                                newAnim = row[5];
                        }
                    }

                    loop = true;
                }
            }

            if (newAnim != currentAnim || force) {
                this.sprite.setAnim(newAnim, loop);
            }

        }
    }

    /**
     * Orders by posY, then posX, and returns 1 when this object is lower or further right: posY 60
     * against 48 gives 1, and equal positions give 0.
     */
    public final int compareDepth(MapObject other) {
        if (this.posY == other.posY) {
            if (other.posX < this.posX) {
                return 1;
            } else {
                return other.posX > this.posX ? -1 : 0;
            }
        } else {
            return other.posY < this.posY ? 1 : -1;
        }
    }

    /**
     * Sprite.bounds is read right after sprite.reset and tested against the screen after
     * scrolling: 0 and 2 as left and right, 1 and 3 as top and bottom. The vertical offset
     * subtracts 24 pixels per cover level, adds attributes[6] for kind 1 and subtracts 144 for
     * kind 14.
     */
    public final boolean isOnScreen() {
        if (this.sprite != null && this.sprite.isReady()) {
            int offX = World.getScrollX();
            int offY = World.getScrollY() - World.coverAt(this.getCellY(), this.getCellX()) * 24;
            if (this.kind == 1) {
                offY += this.attributes[6];
            } else if (this.kind == 14) {
                offY -= 144;
            }

            this.sprite.reset();
            return Sprite.bounds[0] + offX <= World.screenWidth && Sprite.bounds[2] + offX >= 0 && Sprite.bounds[1] + offY <= World.screenHeight && Sprite.bounds[3] + offY >= 0;
        } else {
            return false;
        }
    }

    /**
     * ox and oy are screen offsets added to the sprite's own draw position.
     */
    public final void render(Graphics g, int ox, int oy) {
        int clipped = 0;
        if (this.kind == 1) {
            // During a cutscene, the unit whose motionData[4] equals World.playerHash is not
            // drawn.
            if (World.cutsceneActive && this.motionData[4] == World.playerHash) {
                return;
            }

            // With flags[6] set, the sprite is drawn 3 pixels lower and clipped at its usual draw
            // line, hiding the lowered part; the clip is restored after drawing.
            if (this.flags[6] && this.attributes[7] != 34) {
                oy += 3;
                World.pushClip(g);
                clipped = 1;
                g.setClip(0, 0, World.screenWidth, this.sprite.drawY + oy - 3);
            }
        }

        // Altitude raises the sprite by its whole-pixel value.
        oy -= World.toFixed(this.altitude) >> 10;
        if (this.sprite != null) {
            this.sprite.draw(g, ox, oy);
        }

        if (clipped != 0) {
            World.popClip(g);
        }

        if (this.kind == 2 && this.flags[1]) {
            // The box gets the three-dot marker when attributes[0] is 2 or it has finished
            // growing.
            boolean threeDots = this.attributes[0] == 2 || this.motionData[0] == this.motionData[2] && this.motionData[1] == this.motionData[3];
            World.drawTextBox(g, this.posX >> 10, this.posY >> 10, this.motionData[0], this.motionData[1], this.textLines[0], this.attributes[2], this.attributes[1], this.motionData[4], threeDots, -1);
        } else {
            if (this.kind == 1 && this.attributes[8] != 0) {
                this.overlay.draw(g, this.sprite.drawX + ox, this.sprite.drawY + oy);
            }

        }
    }

    /**
     * sprite must already be set. The overlay's drawY is minus Sprite.bounds[5] of the unit's
     * sprite.
     */
    public final void initOverlay() {
        this.overlay = new Sprite(1, 0);
        this.overlay.setAnim(1, true);
        this.sprite.reset();
        this.overlay.drawY = -Sprite.bounds[5];
    }

    /**
     * Damage is ignored while health is negative. The player also switches to hurt animation 21
     * and stops attacking. Health is clamped at 0 (5 - 7 leaves 0), and a hostile unit then plays
     * animation 8, stops, drops its path and sidestep, and loses its collision box.
     */
    public final void takeDamage(int damage) {
        if (this.motionData[6] >= 0) {
            if (this == World.playerActor) {
                World.playerHurt = true;
                World.attacking = false;
                this.sprite.setAnim(21, false);
            }

            if ((this.motionData[6] -= damage) <= 0) {
                this.motionData[6] = 0;
                if (this.flags[7]) {
                    this.sprite.setAnim(8, false);
                    this.stop();
                    this.attributes[5] = -1;
                    this.motionData[7] = -1;
                    this.paths[4] = null;
                    this.width = 0;
                    this.height = 0;
                    this.anchorX = 0;
                    this.anchorY = 0;
                }
            }

        }
    }

    /**
     * flags[1] picks animation 1, otherwise 0; the bobber uses this for its pull and rest states.
     */
    public final void playMoveAnim() {
        if (this.flags[1]) {
            this.sprite.setAnim(1);
        } else {
            this.sprite.setAnim(0);
        }

    }

    /**
     * Moves along an arc: each axis is interpolated by World.scaleFixed from elapsed time. Altitude
     * is set directly, so altitude updates from the grid are skipped.
     */
    private void moveAlongArc(int startX, int startY, int startZ, int speedX, int speedY, int speedZ, int elapsed) {
        int x = World.scaleFixed(speedX, 0, elapsed);
        int y = World.scaleFixed(speedY, 0, elapsed);
        int z = World.scaleFixed(speedZ, -180000, elapsed);
        this.applyPosX(startX + x, false);
        this.applyPosY(startY + y, false);
        // Callers treat altitude at or below 0 as landing: update's kind 8 branch checks above 0,
        // and updateBobber checks at or below 0.
        this.altitude = startZ + z;
    }
}
