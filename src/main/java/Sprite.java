/*
 * Holds one drawable, updatable object in a doubly linked list, with an integer type that selects
 * its behaviour. Type 0 is a filled rectangle, 1 a text label, 3 an animated frame sprite, 4 a
 * number drawn with digit frames, 5 a jagged line and 6 a drifting grid; type 2 reads nothing past
 * its header. Sprites are built from a level data stream, by copying, or by the two special
 * constructors. Each tick, advance moves or animates a sprite and draw renders it, converting
 * internal units to pixels through the static screen, which setScreen must set before use.
 * updateSize recomputes size and alignment offsets after any change to text, digits, frame or
 * alignment.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite {
    /**
     * These links are maintained by insertAfter and unlink; they are null on new sprites and after
     * unlink.
     */
    public Sprite next;
    public Sprite prev;
    public boolean visible;
    /**
     * When set, draw adds the caller's offsets to the position; otherwise those offsets are
     * ignored.
     */
    private boolean relative;
    private int type;
    /**
     * Positions, velocities and sizes are in internal units that screen.fromFixed turns into
     * pixels. For type 5, width and height hold the far endpoint instead of a size.
     */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int width;
    public int height;
    /**
     * The low nibble picks the vertical anchor (2 top, 4 middle, 8 bottom) and the high nibble the
     * horizontal one (16 left, 32 centre, 64 right). A value of -1 makes updateSize do nothing.
     */
    private int alignment;
    /**
     * Set by updateSize so that posX, posY is the chosen anchor point rather than the top-left
     * corner.
     */
    private int offsetX;
    private int offsetY;
    /**
     * The hit box is relative to the aligned top-left corner and is used by overlaps and
     * resolveCollision.
     */
    private int hitX;
    public int hitWidth;
    private int hitY;
    public int hitHeight;
    private int color;
    public String text;
    public int fontIndex;
    private Sprite2[] frames;
    /**
     * Per action: [0] holds indices into frames, and [1] and [2] hold the x and y movement added
     * as each frame shows.
     */
    private short[][][] frameData;
    public int frameIndex;
    public int currentAction;
    /**
     * The action to switch to at the end of the current looping cycle.
     */
    private int nextAction;
    /**
     * For types 3 and 4 this is the frame direction, +1 or -1; for type 5 it is the number of
     * ticks the line lives.
     */
    private int step;
    /**
     * For types 3 and 4 this counts the repeats left in the current action; for type 5 it counts
     * the ticks elapsed.
     */
    private int counter;
    /**
     * For types 3 and 4, each action has [0] flags and [1] a repeat count, where -1 means endless.
     * The flags are 0x1 loop, 0x2 defer action changes and 0x4 unlink when repeats run out. For
     * type 5, this holds two rows of nine pixel coordinates.
     */
    private int[][] sequenceInfo;
    private byte defaultAction;
    public byte slot = 0;
    /**
     * The decimal characters of the shown number; each character minus 48 indexes frames, so
     * frames 0 to 9 draw the digits '0' to '9'.
     */
    private char[] digits;
    /**
     * Static, shared by every sprite and set through setScreen.
     */
    private static MainCanvas screen;
    /**
     * Grid spacing for type 6, in internal units.
     */
    private int scale;
    /**
     * Grid drift, kept within [0, scale).
     */
    private int phaseX;
    private int phaseY;
    public int number;
    
    /**
     * Creates a grid sprite that takes position, size, speed and color from
     * the donor, which is hidden in turn.
     */
    public Sprite(Sprite donor, int scale) {
        this.type = 6;
        this.color = donor.color;
        this.posX = donor.posX;
        this.posY = donor.posY;
        this.velX = donor.velX;
        this.velY = donor.velY;
        this.offsetX = donor.offsetX;
        this.offsetY = donor.offsetY;
        this.width = donor.width;
        this.height = donor.height;
        this.visible = donor.visible;
        // Hiding the donor leaves the grid as the only one of the two that draws.
        donor.visible = false;
        this.scale = scale;
        this.alignment = donor.alignment;
        this.phaseX = 0;
        this.phaseY = 0;
    }
    
    /**
     * Draws the grid lines.
     */
    private final void drawGrid(GraphicsHelper g) {
        g.setColor(this.color);
        // Vertical lines start phaseX units right of the left edge and repeat every scale units;
        // scale must be positive for this loop to end.
        for (int x = this.posX + this.offsetX + this.phaseX, xMax = this.posX + this.offsetX + this.width; x < xMax; x += this.scale) {
            g.drawLine(this.screen.fromFixed(x),
                        this.screen.fromFixed(this.posY + this.offsetY),
                        this.screen.fromFixed(x),
                        this.screen.fromFixed(this.posY + this.offsetY + this.height));
        }
        
        for (int y = this.posY + this.offsetY + this.phaseY, yMax = this.posY + this.offsetY + this.height; y < yMax; y += this.scale) {
            g.drawLine(this.screen.fromFixed(this.posX + this.offsetX),
                        this.screen.fromFixed(y),
                        this.screen.fromFixed(this.posX + this.offsetX + this.width),
                        this.screen.fromFixed(y));
        }
    }
    
    /**
     * Jiggles the grid by randomly drifting its phase.
     */
    private final void jitter() {
        // Random steps accumulate in velocity, which is then clamped to [(-scale)>>2, scale>>2].
        // For scale 64 that is -16 to 16, so one step moves the phase by at most a quarter of a
        // cell.
        this.velX += this.screen.randomInt(50);
        this.velY += this.screen.randomInt(50);
        this.velX = Math.min(this.scale >> 2, this.velX);
        this.velX = Math.max(-this.scale >> 2, this.velX);
        this.velY = Math.min(this.scale >> 2, this.velY);
        this.velY = Math.max(-this.scale >> 2, this.velY);
        this.phaseX += this.velX;
        this.phaseY += this.velY;
        
        // An overshoot resets to 0 instead of wrapping. A negative phase wraps by adding scale
        // once, and the clamp keeps that single addition enough.
        if (this.phaseX >= this.scale) {
            this.phaseX = 0;
        }
        
        if (this.phaseY >= this.scale) {
            this.phaseY = 0;
        }
        
        if (this.phaseX < 0) {
            this.phaseX += this.scale;
        }
        
        if (this.phaseY < 0) {
            this.phaseY += this.scale;
        }
    }
    /**
     * Creates a jagged lightning line between two points that lives for the
     * given number of steps.
     */
    public Sprite(int x, int y, int width, int height, int step) {
        this.type = 5;
        this.step = step;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        // Row 0 holds the x values and row 1 the y values of nine points; points 0 and 8 are the
        // endpoints.
        this.sequenceInfo = new int[2][9];
        // Builds the first shape now so the line can draw before its first advance; this call also
        // counts as a tick.
        this.subdivide();
        this.visible = true;
    }
    
    /**
     * Regenerates the jagged line; unlinks the sprite once its steps run out.
     */
    private final void subdivide() {
        // With step 3, the line is built at creation, rebuilt on the next two advances and
        // unlinked on the third.
        this.counter++;
        if (this.counter > this.step) {
            this.unlink();
            return;
        }
        this.sequenceInfo[0][0] = this.screen.fromFixed(this.posX);
        this.sequenceInfo[0][8] = this.screen.fromFixed(this.width);
        this.sequenceInfo[1][0] = this.screen.fromFixed(this.posY);
        this.sequenceInfo[1][8] = this.screen.fromFixed(this.height);
        // Midpoints are filled from coarse to fine, 4 from 0 and 8, then 2, 1, 3, 6, 5 and 7. Each
        // one uses two points already set in this call.
        this.displaceMidpoint(4, 0, 8);
        this.displaceMidpoint(2, 0, 4);
        this.displaceMidpoint(1, 0, 2);
        this.displaceMidpoint(3, 2, 4);
        this.displaceMidpoint(6, 4, 8);
        this.displaceMidpoint(5, 4, 6);
        this.displaceMidpoint(7, 6, 8);
    }
    
    /**
     * Sets a point halfway between two others, randomly displaced.
     */
    private final void displaceMidpoint(int mid, int lowEnd, int highEnd) {
        // The halfway point is computed as low plus half the difference, by arithmetic shift, plus
        // screen.randomInt(16).
        this.sequenceInfo[0][mid] = ((this.sequenceInfo[0][highEnd] - this.sequenceInfo[0][lowEnd]) >> 1) + this.sequenceInfo[0][lowEnd]
                                    + this.screen.randomInt(16);
        this.sequenceInfo[1][mid] = ((this.sequenceInfo[1][highEnd] - this.sequenceInfo[1][lowEnd]) >> 1) + this.sequenceInfo[1][lowEnd]
                                    + this.screen.randomInt(16);
    }
    
    /**
     * Draws the jagged line through its nine points.
     */
    private final void drawSegments(GraphicsHelper g) {
        // -1 sets every colour bit, and MIDP ignores the top byte, so the line is white.
        g.setColor(-1);
        for (int i = 0; i < 8; i++) {
            g.drawLine(this.sequenceInfo[0][i],
                        this.sequenceInfo[1][i],
                        this.sequenceInfo[0][i + 1],
                        this.sequenceInfo[1][i + 1]);
        }
    }
    
    /**
     * Load sprite from data stream.
     */
    public Sprite(DataInputStream stream) throws IOException {
        byte flags;
        // Flag bit 0x1 shows the sprite, and 0x2 makes it follow the draw offsets.
        if (((flags = stream.readByte()) & 0x1) != 0) {
            this.visible = true;
        }
        
        if ((flags & 0x2) != 0) {
            this.relative = true;
        }
        
        this.alignment = stream.readInt();
        this.type = stream.readByte();
        
        // Type 2 stops after the header, keeping zero position, size and colour.
        if (this.type != 2) {
            this.color = stream.readInt();
            this.velX = this.readUnit(stream);
            this.velY = this.readUnit(stream);
            byte anchor = stream.readByte();
            this.posX = this.readUnit(stream);
            this.posY = this.readUnit(stream);
            this.width = this.readUnit(stream);
            this.height = this.readUnit(stream);
            // Anchor bits 0x10, 0x40 and 0x20 measure posX from the left edge, right edge or
            // centre of the scaled screen, checked in that order. Example: 0x40 with posX 10 gives
            // scaledWidth - 10.
            if ((anchor & 0x10) == 0) {
                if ((anchor & 0x40) != 0) {
                    this.posX = this.screen.scaledWidth - this.posX;
                } else if ((anchor & 0x20) != 0) {
                    this.posX = (this.screen.scaledWidth >> 1) + this.posX;
                }
            }
            
            // The same scheme applies vertically: 0x2 top, 0x8 bottom, 0x4 middle.
            if ((anchor & 0x2) == 0) {
                if ((anchor & 0x8) != 0) {
                    this.posY = this.screen.scaledHeight - this.posY;
                } else if ((anchor & 0x4) != 0) {
                    this.posY = (this.screen.scaledHeight >> 1) + this.posY;
                }
            }
            
            if (this.type == 3 || this.type == 4) {
                this.digits = new char[0];
                this.text = stream.readUTF();
                // For types 3 and 4, text names the sheet. Each frame comes from
                // Sprite2.createVariant with four ints and a byte, read in stream order.
                final Sprite2 sheet = Level.loadImage(this.text);
                this.frames = new Sprite2[stream.readByte()];
                for (int i = 0; i < this.frames.length; i++) {
                    this.frames[i] = Sprite2.createVariant(sheet, stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                                                           stream.readByte());
                }
                
                System.gc();
                
                byte actionCount = stream.readByte();
                // Each action record holds a flags byte, a repeat int and a frame count, followed
                // by that many frame-index bytes, then x-offset units, then y-offset units.
                this.sequenceInfo = new int[actionCount][2];
                this.frameData = new short[actionCount][3][0];
                for (int i = 0; i < actionCount; i++) {
                    this.sequenceInfo[i][0] = stream.readByte();
                    this.sequenceInfo[i][1] = stream.readInt();
                    int frameCount = stream.readInt();
                    this.frameData[i][0] = new short[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        this.frameData[i][0][j] = stream.readByte();
                    }
                    
                    this.frameData[i][1] = new short[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        this.frameData[i][1][j] = (short) this.readUnit(stream);
                    }
                    
                    this.frameData[i][2] = new short[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        this.frameData[i][2][j] = (short) this.readUnit(stream);
                    }
                }
                
                this.defaultAction = stream.readByte();
                this.currentAction = this.defaultAction;
                this.nextAction = this.defaultAction;
                this.frameIndex = 0;
                // The default action starts at frame 0 with its full repeat count, playing
                // forward.
                this.counter = this.sequenceInfo[this.currentAction][1];
                this.step = 1;
            }
            if (this.type == 0 || this.type == 3) {
                // This byte is read only to move past it.
                stream.readByte();
                // Java evaluates arguments left to right, so the four units are read in x, y,
                // width, height order.
                this.setHitBox(this.readUnit(stream), this.readUnit(stream), this.readUnit(stream), this.readUnit(stream));
            }
            if (this.type == 1) {
                this.fontIndex = stream.readInt();
                // The int is a text id resolved through MainMidlet.getText.
                this.text = MainMidlet.getText(stream.readInt());
            }
            // Runs last because it reads frames, frameData or text, which must already be loaded.
            this.updateSize();
        }
    }
    
    private final int readUnit(DataInputStream stream) throws IOException {
        byte type;
        // Each unit starts with a tag byte. Tag 0 passes the int through screen.toFixed and tag 1
        // through screen.identity; any other tag fails the load.
        if ((type = stream.readByte()) == 0) {
            return this.screen.toFixed(stream.readInt());
        }
        
        if (type == 1) {
            return this.screen.identity(stream.readInt());
        }
        
        throw new IOException("Unknown unit type in Sprite definition");
    }
    
    /**
     * The arrays frames, frameData, sequenceInfo and digits are shared with the source rather than
     * copied. Links are not taken, so the copy starts unlinked, and nextAction restarts at the
     * default action.
     */
    public Sprite(Sprite sprite) {
        this.visible = sprite.visible;
        this.relative = sprite.relative;
        this.type = sprite.type;
        this.posX = sprite.posX;
        this.posY = sprite.posY;
        this.velX = sprite.velX;
        this.velY = sprite.velY;
        this.width = sprite.width;
        this.height = sprite.height;
        this.alignment = sprite.alignment;
        this.offsetX = sprite.offsetX;
        this.offsetY = sprite.offsetY;
        this.hitX = sprite.hitX;
        this.hitY = sprite.hitY;
        this.hitWidth = sprite.hitWidth;
        this.hitHeight = sprite.hitHeight;
        this.color = sprite.color;
        this.text = sprite.text;
        this.fontIndex = sprite.fontIndex;
        this.frames = sprite.frames;
        this.frameData = sprite.frameData;
        this.frameIndex = sprite.frameIndex;
        this.currentAction = sprite.currentAction;
        this.step = sprite.step;
        this.sequenceInfo = sprite.sequenceInfo;
        this.defaultAction = sprite.defaultAction;
        this.nextAction = sprite.defaultAction;
        this.counter = sprite.counter;
        this.slot = sprite.slot;
        this.digits = sprite.digits;
        this.scale = sprite.scale;
    }
    
    public final void insertAfter(Sprite sprite) {
        // Splices sprite in directly after this one. If sprite is already in a list, its old
        // neighbours keep pointing at it.
        if (this.next != null) {
            this.next.prev = sprite;
        }
        
        sprite.next = this.next;
        sprite.prev = this;
        this.next = sprite;
    }
    
    public final void unlink() {
        // Joins the neighbours to each other, then clears this sprite's links; on an unlinked
        // sprite it has no effect.
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        
        this.next = null;
        this.prev = null;
    }
    
    public static final void setScreen(MainCanvas newScreen) {
        screen = newScreen;
    }
    
    public final void draw(GraphicsHelper g, int offsetX, int offsetY) {
        if (this.visible) {
            // The top-left corner in internal units, after the alignment offsets.
            final int x = this.posX + this.offsetX;
            final int y = this.posY + this.offsetY;
            
            int drawX;
            int drawY;
            if (this.relative) {
                drawX = x + offsetX;
                drawY = y + offsetY;
            } else {
                drawX = x;
                drawY = y;
            }
            
            // Types 5 and 6 draw from their own coordinates and skip both the draw offsets and the
            // on-screen test below.
            if (this.type == 5) {
                this.drawSegments(g);
            }
            
            if (this.type == 6) {
                this.drawGrid(g);
            }
            
            // Skips sprites wholly outside (0, 0, scaledWidth, scaledHeight); touching an edge
            // still counts as on screen.
            if (Sprite.boxesOverlap(drawX, drawY, this.width, this.height, 0, 0, this.screen.scaledWidth, this.screen.scaledHeight)) {
                if (this.type == 0) {
                    g.setColor(this.color);
                    // Right-aligned rectangles take their left edge as pixel posX minus pixel
                    // width, without the draw offsets.
                    if ((this.alignment & 0x40) == 0) {
                        g.fillRect(this.screen.fromFixed(drawX),
                                    this.screen.fromFixed(drawY),
                                    this.screen.fromFixed(this.width),
                                    this.screen.fromFixed(this.height));
                    } else {
                        g.fillRect(this.screen.fromFixed(this.posX) - this.screen.fromFixed(this.width),
                                    this.screen.fromFixed(drawY),
                                    this.screen.fromFixed(this.width),
                                    this.screen.fromFixed(this.height));
                    }
                }
                if (this.type == 1) {
                    g.setColor(this.color);
                    g.setFont(this.fontIndex);
                    g.drawText(this.text,
                             this.screen.fromFixed(drawX),
                             this.screen.fromFixed(drawY));
                }
                if (this.type == 3) {
                    // The image is the frame that the current action lists at frameIndex.
                    this.frames[this.frameData[this.currentAction][0][this.frameIndex]]
                    .draw(g, this.screen.fromFixed(drawX), this.screen.fromFixed(drawY));
                }
                
                if (this.type == 4) {
                    int pixelX = this.screen.fromFixed(drawX);
                    final int pixelY = this.screen.fromFixed(drawY);
                    
                    for (int i = 0; i < this.digits.length; i++) {
                        // Digits draw left to right, each one placed after the previous digit's
                        // pixel width.
                        int digit = this.digits[i] - 48;
                        this.frames[digit].draw(g, pixelX, pixelY);
                        pixelX += this.frames[digit].width;
                    }
                }
            }
        }
    }
    
    public final int getHitX() {
        return this.hitX + this.posX + this.offsetX;
    }
    
    public final int getHitY() {
        return this.hitY + this.posY + this.offsetY;
    }
    
    public final void setWidth(int width) {
        // For types 1, 3 and 4, updateSize recomputes width, so the new value lasts only for other
        // types; offsets are recalculated either way.
        this.width = width;
        this.updateSize();
    }
    
    public final void advance() {
        if (this.type == 5) {
            this.subdivide();
            return;
        }
        
        if (this.type == 6) {
            this.jitter();
            return;
        }
        
        // Plain sprites only move by velocity; types 3 and 4 also step their animation.
        if (this.type != 3 && this.type != 4) {
            this.posX += this.velX;
            this.posY += this.velY;
        } else {
            this.frameIndex += this.step;
            // A looping action wraps to frame 0 at the end of a cycle, and counts down a repeat
            // unless its count is -1.
            if ((this.sequenceInfo[this.currentAction][0] & 0x1) != 0) {
                if (this.frameIndex >= this.frameData[this.currentAction][0].length) {
                    this.frameIndex = 0;
                    if (this.sequenceInfo[this.currentAction][1] != -1 && --this.counter <= 0) {
                        // When the repeats are used up, flag 0x4 removes the sprite from its list;
                        // otherwise the default action is queued.
                        if ((this.sequenceInfo[this.currentAction][0] & 0x4) != 0) {
                            this.unlink();
                        } else {
                            this.nextAction = this.defaultAction;
                        }
                    }
                    // A queued change applies at the cycle boundary with a fresh repeat count, and
                    // frameIndex is already 0.
                    if (this.nextAction != this.currentAction) {
                        this.counter = this.sequenceInfo[this.currentAction = this.nextAction][1];
                    }
                }
            } else if (this.frameIndex < 0) {
                this.step = 1;
                this.frameIndex = 0;
            } else if (this.frameIndex >= this.frameData[this.currentAction][0].length) {
                this.frameIndex = this.frameData[this.currentAction][0].length - 1;
                this.step = -1;
            }
            // Movement adds velocity plus the offset of the newly shown frame.
            this.posX = this.posX + this.velX + this.frameData[this.currentAction][1][this.frameIndex];
            this.posY = this.posY + this.velY + this.frameData[this.currentAction][2][this.frameIndex];
            // The frame size may change, so width, height and offsets are refreshed.
            this.updateSize();
        }
    }
    
    public final boolean overlaps(Sprite sprite) {
        // Compares absolute hit boxes; edges that only touch count as overlapping.
        return Sprite.boxesOverlap(this.posX + this.offsetX + this.hitX, this.posY + this.offsetY + this.hitY, this.hitWidth, this.hitHeight,
                                   sprite.posX + sprite.offsetX + sprite.hitX, sprite.posY + sprite.offsetY + sprite.hitY, sprite.hitWidth,
                                   sprite.hitHeight);
    }
    
    /**
     * Pushes this sprite out of other along the side it crossed this step and turns its velocity
     * away from that side. The movement just applied is undone to find where both hit boxes were
     * before moving.
     */
    public final void resolveCollision(Sprite other) {
        int myDeltaX = this.velX;
        int myDeltaY = this.velY;
        int theirDeltaX = other.velX;
        int theirDeltaY = other.velY;
        // For frame sprites, the per-frame offset was part of this step's movement, so it is
        // undone too.
        if (this.type == 3) {
            myDeltaX = this.velX + this.frameData[this.currentAction][1][this.frameIndex];
            myDeltaY = this.velY + this.frameData[this.currentAction][2][this.frameIndex];
        }
        
        if (other.type == 3) {
            theirDeltaX = other.velX + other.frameData[other.currentAction][1][other.frameIndex];
            theirDeltaY = other.velY + other.frameData[other.currentAction][2][other.frameIndex];
        }
        
        final int left = this.posX + this.offsetX + this.hitX - myDeltaX;
        final int top = this.posY + this.offsetY + this.hitY - myDeltaY;
        final int theirLeft = other.posX + other.offsetX + other.hitX - theirDeltaX;
        final int theirTop = other.posY + other.offsetY + other.hitY - theirDeltaY;
        // Each test sweeps one edge of this sprite against the facing edge of other across the
        // step; the x tests pass the axes swapped so one helper serves both.
        if (this.overlapsAt(left, top, this.hitWidth, myDeltaX, myDeltaY, theirLeft, theirTop + other.hitHeight, other.hitWidth, theirDeltaX,
                            theirDeltaY)) {
            // The sprite is placed one unit past other's bottom edge, and its vertical velocity is
            // made non-negative.
            this.posY = theirTop + other.hitHeight + 1 - this.offsetY - this.hitY;
            this.velY = Math.abs(this.velY);
        }
        if (this.overlapsAt(left, top + this.hitHeight, this.hitWidth, myDeltaX, myDeltaY, theirLeft, theirTop, other.hitWidth, theirDeltaX,
                            theirDeltaY)) {
            // The sprite is placed one unit before other's top edge, and its vertical velocity is
            // made non-positive.
            this.posY = theirTop - 1 - this.offsetY - this.hitY - this.hitHeight;
            this.velY = -Math.abs(this.velY);
        }
        // The x tests run after the y tests, so a corner hit can push and turn the sprite on both
        // axes.
        if (this.overlapsAt(top, left, this.hitHeight, myDeltaY, myDeltaX, theirTop, theirLeft + other.hitWidth, other.hitHeight, theirDeltaY,
                            theirDeltaX)) {
            this.posX = theirLeft + other.hitWidth + 1 - this.offsetX - this.hitX;
            this.velX = Math.abs(this.velX);
        }
        if (this.overlapsAt(top, left + this.hitWidth, this.hitHeight, myDeltaY, myDeltaX, theirTop, theirLeft, other.hitHeight, theirDeltaY,
                            theirDeltaX)) {
            this.posX = theirLeft - 1 - this.offsetX - this.hitX - this.hitWidth;
            this.velX = -Math.abs(this.velX);
        }
    }
    
    /**
     * Sweeps each edge over the step. The edge spans its width plus |dx|, extended left when dx is
     * negative, and a strip |dy| tall reaches from it in the direction of motion. Example: left 0,
     * width 10, dx -3 gives x from -3 with width 13.
     */
    private final boolean overlapsAt(int left1, int top1, int width1, int dx1, int dy1, int left2, int top2, int width2, int dx2, int dy2) {
        return Sprite.boxesOverlap(dx1 >= 0 ? left1 : left1 + dx1, dy1 >= 0 ? top1 : top1 + dy1, width1 + Math.abs(dx1), Math.abs(dy1),
                                   dx2 >= 0 ? left2 : left2 + dx2, dy2 >= 0 ? top2 : top2 + dy2, width2 + Math.abs(dx2), Math.abs(dy2));
    }
    
    public final void setHitBox(int x, int y, int width, int height) {
        this.hitX = x;
        this.hitY = y;
        this.hitWidth = width;
        this.hitHeight = height;
    }
    
    private static final boolean boxesOverlap(int left1, int top1, int w1, int h1, int left2, int top2, int w2, int h2) {
        // Boxes overlap only when both axis ranges overlap.
        return Sprite.rangeOverlaps(left1, left1 + w1, left2, left2 + w2) && Sprite.rangeOverlaps(top1, top1 + h1, top2, top2 + h2);
    }
    
    /**
     * Ranges are closed, so [0, 10] and [10, 20] overlap. A zero-length range, such as a strip
     * with no vertical motion, still overlaps where it touches.
     */
    private static final boolean rangeOverlaps(int start1, int end1, int start2, int end2) {
        if (start1 >= start2 && start1 <= end2) {
            return true;
        }
        
        return (start2 >= start1 && start2 <= end1);
    }
    
    public final void updateSize() {
        // An alignment of -1 freezes both size and offsets.
        if (this.alignment != -1) {
            if (this.type == 3) {
                this.width = this.screen.toFixed(this.frames[this.frameData[this.currentAction][0][this.frameIndex]].width);
                this.height = this.screen.toFixed(this.frames[this.frameData[this.currentAction][0][this.frameIndex]].height);
            }
            if (this.type == 1) {
                this.width = this.screen.toFixed(GraphicsHelper.measureWidth(this.text, this.fontIndex));
                this.height = this.screen.toFixed(GraphicsHelper.measureHeight(this.text, this.fontIndex));
            }
            if (this.type == 4) {
                this.width = 0;
                this.height = 0;
                for (int i = 0; i < this.digits.length; i++) {
                    // Digit widths add up, and the tallest digit sets the height, in pixels before
                    // conversion. Frames 5 and 6 wide for "12" give 11 pixels.
                    this.width += this.frames[this.digits[i] - 48].width;
                    this.height = Math.max(this.height, this.frames[this.digits[i] - 48].height);
                }
                
                this.width = this.screen.toFixed(this.width);
                this.height = this.screen.toFixed(this.height);
            }
            
            // Other nibble values leave the previous offset as it was. Example: height 20 with the
            // middle anchor gives offsetY -10.
            switch (this.alignment & 0xF) {
                case 2: {
                    this.offsetY = 0;
                    break;
                }
                
                case 4: {
                    this.offsetY = -(this.height >> 1);
                    break;
                }
                
                case 8: {
                    this.offsetY = -this.height;
                    break;
                }
            }
            
            switch (this.alignment & 0xF0) {
                case 16: {
                    this.offsetX = 0;
                    break;
                }
                
                case 32: {
                    this.offsetX = -(this.width >> 1);
                    break;
                }
                
                case 64: {
                    this.offsetX = -this.width;
                    break;
                }
            }
        }
    }
    
    public final void setAction(int action) {
        // Out-of-range actions are reported on the error stream and otherwise ignored.
        if (action >= 0 && action < this.frameData.length) {
            this.changeAction(action);
        } else {
            System.err.println("Attempt to set invalid action");
        }
    }
    
    private final void changeAction(int action) {
        // If the current action has flag 0x2, the switch waits in nextAction; advance applies it
        // only at the end of a looping cycle.
        if ((this.sequenceInfo[this.currentAction][0] & 0x2) != 0) {
            this.nextAction = action;
        } else {
            // Otherwise the switch happens now, restarting at frame 0, moving forward, with the
            // new repeat count.
            this.counter = this.sequenceInfo[this.currentAction = (this.nextAction = action)][1];
            this.frameIndex = 0;
            this.step = 1;
        }
        this.updateSize();
    }
    
    public final void applyFrameOffset() {
        // Adds the current frame's offset without velocity, for type 3 only.
        if (this.type == 3) {
            this.posX += this.frameData[this.currentAction][1][this.frameIndex];
            this.posY += this.frameData[this.currentAction][2][this.frameIndex];
        }
    }
    
    public final void setFrame(int frame) {
        // An out-of-range frame is ignored, but the size is still refreshed.
        if (frame >= 0 && frame < this.getFrameCount()) {
            this.frameIndex = frame;
        }
        this.updateSize();
    }
    
    public final int getFrameCount() {
        // Counts frames from the current action's x-offset list, which has one entry per frame.
        return this.frameData[this.currentAction][1].length;
    }
    
    public final void setNumber(int number) {
        // Negative numbers show nothing and give zero width; 305 becomes '3', '0', '5'.
        if (number < 0) {
            this.digits = new char[0];
        } else {
            this.digits = Integer.toString(number).toCharArray();
        }
        this.updateSize();
        this.number = number;
    }
    
    public final void setText(String text) {
        this.text = text;
        this.updateSize();
    }
    
    public final void releaseFrames() {
        // Only types 3 and 4 load frames. Copies share these frame objects, so this affects the
        // copies too.
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i].releaseImage();
            }
        }
    }
    
    public final void reloadFrames() {
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i].reloadImage();
            }
        }
    }
    
    public final void setAlignment(int alignment) {
        this.alignment = alignment;
        this.updateSize();
    }
    
    public final void swapWith(Sprite sprite) {
        // Only frames and visibility swap; actions and frame indices stay, so they must suit the
        // swapped frames. Sizes are then refreshed on both sprites.
        Sprite2[] backup = this.frames;
        this.frames = sprite.frames;
        sprite.frames = backup;
        boolean x = this.visible;
        this.visible = sprite.visible;
        sprite.visible = x;
        this.updateSize();
        sprite.updateSize();
    }
}
