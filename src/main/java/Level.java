/*
 * Builds a world of sprites from a level resource chosen by index, then owns those sprites for the
 * frame loop. load switches resource packs, copies the level bytes into memory and hands them to
 * the private constructor. The constructor reads a count, then Sprite records each followed by a
 * slot byte. It links every sprite into a list and stores those with a non-negative slot in an
 * indexed table. renderAll, advanceAll, pauseAll and resumeAll each walk the list from
 * firstObject; renderAll also moves a camera toward a point that keeps focusObject centred within
 * fixed bounds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Level
{
    /**
     * Indexed by the level argument of load; an index outside the array throws inside load's try,
     * so load returns null.
     */
    private static String[] levelNames = new String[]
    {
        "splash.world", "menu.world", "mainmenu.world", "road.world", "field.world",
        "treehouse.world", "tree.world", "cages.world", "help1.world", "help2.world",
        "help3.world", "help4.world", "help5.world", "exit.world", "gametypemenu.world",
        "pausemenu.world", "endgame.world", "paragraph.world", "highscores.world",
        "newhighscore.world", "network.world", "glu_splash.world", "cn_splash.world",
        "getready.world", "gameoveralert.world",
    };

    /**
     * Lookup table filled by slot number; sprites whose slot byte is negative live only in the
     * linked list.
     */
    private Sprite[] objects;
    /**
     * The list from firstObject to lastObject holds every loaded sprite in file order.
     */
    private Sprite firstObject;
    public Sprite lastObject;
    private Sprite focusObject;
    /**
     * Bounds that clamp the camera target in updateCamera.
     */
    private int minX, minY, maxX, maxY;
    /**
     * cameraX and cameraY are the offset passed to every draw; targetX and targetY are where the
     * camera is heading.
     */
    private int cameraX, cameraY, targetX, targetY;
    /**
     * Largest step the camera may take on each axis per updateCamera call.
     */
    private int scrollSpeed;
    private MainCanvas owner;
    /**
     * Non-null only while a constructor runs, so loadImage works only while a Level is being
     * built.
     */
    private static Hashtable imageCache;

    public static final Level load(MainCanvas owner, int level)
    {
        try
        {
            // Pack 1 is open just long enough to copy the level bytes into memory; pack 0 is
            // loaded again before construction, and the in-memory stream stays readable after the
            // switch.
            System.gc();
            MainCanvas.loadPack(1);
            ByteArrayInputStream data = new ByteArrayInputStream(MainCanvas.getResource(levelNames[level]));
            MainCanvas.closeResources();
            System.gc();
            MainCanvas.loadPack(0);
            return new Level(owner, data, level);
        }
        catch (Exception e) {}
        // Any failure, including a bad index or missing resource, is swallowed and reported as
        // null, so callers must check the result.
        return null;
    }

    // Generate a world from an the World file format.
    private Level(MainCanvas owner, InputStream source, int level)
    {
        this.owner = owner;
        // A fresh cache for each load, so sprites read during this load that call loadImage with
        // the same path share one Sprite2.
        imageCache = new Hashtable();

        DataInputStream dataSource = new DataInputStream(source);

        try
        {
            // Number of objects in the world.
            this.objects = new Sprite[dataSource.readByte()];

            // Load in objects.
            while (dataSource.available() != 0)
            {
                Sprite obj = new Sprite(dataSource);
                // The slot byte follows each Sprite record and is signed: values up to 127 index
                // the table, negative ones skip it.
                byte num = dataSource.readByte();
                obj.slot = num;
                setObjectAt(num, obj);
                // Every record is appended, so list order is file order and later records are
                // drawn after earlier ones.
                addObject(obj);
            }

            dataSource.close();
            source.close();

            // Only the last record of the file is examined: a popup is placed at owner.toFixed(4)
            // from the right edge with swapped keys and from the left otherwise, and a tooltips
            // sprite swaps with the record before it.
            if (owner.swapKeys)
            {
                // Switch the alignment and position of popups
                if (this.lastObject.text.equals("popup.png"))
                {
                    this.lastObject.setAlignment(72);
                    this.lastObject.posX = owner.scaledWidth - owner.toFixed(4);
                }

                // Switch the arrow frames of tooltips
                if (this.lastObject.text.equals("tooltips.png"))
                    this.lastObject.swapWith(this.lastObject.prev);
            }
            else if (this.lastObject.text.equals("popup.png"))
            {
                this.lastObject.setAlignment(24);
                this.lastObject.posX = owner.toFixed(4);
            }
        }
        catch (IOException ie) { ie.getMessage(); }

        imageCache = null;
    }

    /**
     * Returns one shared Sprite2 per path, creating it on first request; requires imageCache to be
     * non-null, which holds only during construction.
     */
    public static final Sprite2 loadImage(String path)
    {
        if (imageCache.get(path) == null)
            imageCache.put(path, Sprite2.create(path));
        return (Sprite2)imageCache.get(path);
    }

    /**
     * Stores an object in the indexed object table; negative indices are ignored.
     *
     * @param  index  The slot in the object table.
     * @param  obj    The object to store.
     */
    private final void setObjectAt(byte index, Sprite obj)
    {
        if (index >= 0) this.objects[index] = obj;
    }

    /**
     * Positions the scrolling camera according to the players position.
     */
    private final void updateCamera()
    {
        if (this.focusObject != null)
        {
            // Target is the shift that puts the focus sprite at screen centre, clamped to
            // minX..maxX; e.g. width 176 and posX 200 give 88 - 200 = -112, kept if it lies within
            // the bounds.
            this.targetX = Math.min(Math.max((this.owner.scaledWidth >> 1) - this.focusObject.posX, this.minX), this.maxX);
            this.targetY = Math.min(Math.max((this.owner.scaledHeight >> 1) - this.focusObject.posY, this.minY), this.maxY);
        }

        // The camera moves at most scrollSpeed per call without overshooting: from 0 toward -112
        // at speed 16 it goes -16, -32 and lands on -112 after seven calls.
        if (this.targetX > this.cameraX) cameraX = Math.min(this.targetX, this.cameraX + this.scrollSpeed);
        else if (this.targetX < this.cameraX) cameraX = Math.max(this.targetX, this.cameraX - this.scrollSpeed);

        if (this.targetY > this.cameraY) cameraY = Math.min(this.targetY, this.cameraY + this.scrollSpeed);
        else if (this.targetY < this.cameraY) cameraY = Math.max(this.targetY, this.cameraY - this.scrollSpeed);
    }

    public final void renderAll(GraphicsHelper g)
    {
        // The camera moves once per render, so scrolling speed follows the frame rate.
        updateCamera();
        Sprite o = this.firstObject;

        while (o != null)
        {
            o.draw(g, this.cameraX, this.cameraY);
            o = o.next;
        }
    }
    /**
     * Appends an object to the end of the world linked list.
     *
     * @param  o  The object to add
     */
    public final void addObject(Sprite o)
    {
        if (this.firstObject == null)
        {
            this.firstObject = o;
            this.lastObject = o;
        }
        else
        {
            this.lastObject.insertAfter(o);
            this.lastObject = o;
        }
    }

    public final void advanceAll()
    {
        Sprite o = this.firstObject;

        while(o != null)
        {
            // The successor is read before advance so the walk continues with it even if advance
            // relinks this sprite.
            Sprite next = o.next;
            o.advance();
            o = next;
        }
    }

    public final void clear()
    {
        Sprite o = this.firstObject;

        while (o != null)
        {
            this.firstObject = o.next;
            o = this.firstObject;
        }

        this.lastObject = null;
        // With the table dropped, getObject must not be called on this Level again.
        this.objects = null;
    }

    public final Sprite getObject(int index)
    {
        // Throws for an index outside the table and returns null for a slot no record filled.
        return this.objects[index];
    }

    public final void pauseAll()
    {
        Sprite o = this.firstObject;

        while (o != null)
        {
            // Pairs with resumeAll, which asks each sprite to reload what this releases.
            o.releaseFrames();
            o = o.next;
        }
    }

    public final void resumeAll()
    {
        Sprite o = this.firstObject;

        while (o != null)
        {
            o.reloadFrames();
            o = o.next;
        }
    }
}
