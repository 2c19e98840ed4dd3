/*
 * Wraps a drawable image loaded from resources and bundles the game's static sound and music
 * playback. Images are decoded once per path into a static cache shared by every Sprite2, so
 * sprites from one file share one Image; variants are clipped windows into an image, optionally
 * taken from a companion file with a _flip.png suffix. Sound first probes for the media Player
 * class: if present, five MIDI players are prepared and used, otherwise four sounds read from .ott
 * resources. selectTrack, stopTrack and resumeTrack remember the looping track in currentTrack and
 * route through playSound and stopSound.
 */
import com.nokia.mid.sound.Sound;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sprite2
{
    /**
     * offsetX and offsetY locate a variant's window in the source image; width and height are the
     * window size, or the whole image size for unclipped sprites.
     */
    public short offsetX, offsetY, width, height;
    /**
     * True only for variants; draw then limits painting to the window.
     */
    private boolean clipped;
    public String path;
    public Image image;
    /**
     * Maps resource path to decoded Image; entries are never removed, so releaseImage does not
     * free what is cached here.
     */
    private static Hashtable imageCache;
    private static boolean cacheReady = false;

    /**
     * Creates the cache on first use; each constructor calls it, so create and createVariant need
     * no setup.
     */
    private static final void initCache()
    {
        if (cacheReady) return;
        imageCache = new Hashtable();
        cacheReady = true;
    }

    public static final Sprite2 create(String filename)
    {
        return new Sprite2(filename);
    }

    public static final Sprite2 createVariant(Sprite2 original, int ox, int oy, int w, int h, byte transf)
    {
        return new Sprite2(original, ox, oy, w, h, transf);
    }

    private Sprite2(Sprite2 original, int ox, int oy, int w, int h, byte transf)
    {
        initCache();

        // Bit 0 selects the mirrored image
        if ((transf & 1) != 0)
        {
            this.path = original.path + "_flip.png";
            this.image = new Sprite2(this.path).image;
        }
        else
        {
            this.path = original.path;
            this.image = original.image;
        }

        // Casting to short keeps only the low 16 bits.
        this.width = (short)w;
        this.height = (short)h;
        this.offsetX = (short)ox;
        this.offsetY = (short)oy;
        this.clipped = true;
    }

    private Sprite2(String filename)
    {
        initCache();

        // On a miss the bytes are read and decoded once; later sprites with the same filename
        // reuse the same Image.
        if (imageCache.get(filename) == null)
        {
            // Set new image
            byte[] bytes = MainCanvas.getResource(filename);
            this.image = Image.createImage(bytes, 0, bytes.length);
            imageCache.put(filename, this.image);
        }
        else
        {
            // Set existing image
            this.image = (Image) imageCache.get(filename);
        }

        this.path = filename;
        this.width = (short)this.image.getWidth();
        this.height = (short)this.image.getHeight();
        this.clipped = false;
    }

    public final void draw(GraphicsHelper g, int x, int y)
    {
        if (this.clipped)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            
            // The window width is cut at the current clip's right edge: x = 10, width 32 and a
            // clip from 0 of width 30 give min(42, 30) - 10 = 20. The image is then shifted by the
            // offset so that its (offsetX, offsetY) pixel lands at (x, y).
            g.clipRect(x, y,
                       Math.min(x + this.width, clipX + clipW) - x,
                       Math.min(y + this.height, clipY + clipH) - y);

            // x and y give the image's top-left corner.
            g.drawImage(this.image, x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);

            // Restoring the saved clip keeps later draws from being limited to this window.
            g.setClip(clipX, clipY, clipW, clipH);
        }
        else g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void releaseImage()
    {
        // Only this reference is dropped; the cache still holds the Image.
        this.image = null;
    }

    public final void reloadImage()
    {
        // Because the cache keeps its entries, this normally returns the same Image without
        // reading the resource again.
        if (imageCache.get(this.path) == null)
        {
            // Set new image
            byte[] bytes = MainCanvas.getResource(this.path);
            this.image = Image.createImage(bytes, 0, bytes.length);
            imageCache.put(this.path, this.image);
        }
        else this.image = (Image) imageCache.get(this.path);
    }

    /**
     * sounds is used when MIDI is unavailable and midiPlayers when it is; currentMidi is the
     * player last started, or null after stopMidi.
     */
    public static Sound[] sounds;
    public static Player[] midiPlayers;
    public static Player currentMidi;
    public static boolean midiSupported;
    
    public static final void initSounds()
    {
        // -2 matches no track, so the next selectTrack call plays whatever it is given.
        currentTrack = -2;
        // If the class is absent, forName throws, the exception is caught and midiSupported stays
        // false.
        try { Class.forName("javax.microedition.media.Player"); midiSupported = true; }
        catch (Exception e) {}

        if (midiSupported) { initMidi(); return; }
            
        // The sounds are built once; a failure partway leaves the remaining entries null and is
        // ignored.
        if (sounds != null) return; // Already initialized
        try
        {
            sounds = new Sound[4];
            for (int i = 0; i < sounds.length; i++)
                sounds[i] = new Sound(MainCanvas.readAll(MainMidlet.midlet.getClass().getResourceAsStream((i + 1) + ".ott")), 1);
        }
        catch (Exception e) {}
    }

    public static final void playSound(int sound, boolean loop)
    {
        // Play a random sound.
        if (sound == -1)
            sound = Math.abs(new Random().nextInt() % 4);

        if (midiSupported) { playMidi(sound, loop); return; }
        
        try
        {
            // Looping maps to 0 and a single play to 1 as the argument of Sound.play.
            int repeat = (loop) ? 0 : 1;
            if (!MainCanvas.isSoundEnabled()) return;
            if (sound < 0 || sound >= sounds.length) return;
            sounds[sound].play(repeat);
        }
        catch (Throwable e) {}
    }

    public static final void stopSound(int sound)
    {
        if (midiSupported) { stopMidi(sound); return; }
        
        try
        {
            for (int i = 0; i < sounds.length; i++)
                sounds[i].stop();
        }
        catch (Throwable e) {}
    }

    public static final void initMidi()
    {
        try
        {
            midiPlayers = new Player[5];
            for (int i = 0; i < midiPlayers.length; i++)
            {
                // Players are made for resources numbered 1 to 5 and realized and prefetched up
                // front so start needs no further loading; a failure ends the loop and leaves
                // later entries null.
                midiPlayers[i] = Manager.createPlayer(MainMidlet.midlet.getClass().getResourceAsStream("/cknd_00" + (i + 1) + ".mid"), "audio/midi");
                midiPlayers[i].realize();
                midiPlayers[i].prefetch();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final void playMidi(int track, boolean loop)
    {
        // Whatever is playing is stopped first, even when sound is off or the track is out of
        // range.
        stopMidi(0);
        
        // A loop count of -1 makes a Player repeat indefinitely.
        int repeat = (loop) ? -1 : 1;
        try
        {        
            if (!MainCanvas.isSoundEnabled()) return;
            if (track < 0 || track >= midiPlayers.length) return;
            stopMidi(track);
            currentMidi = midiPlayers[track];

            // The setup and start are repeated until the player reports that it started.
            while (currentMidi.getState() != Player.STARTED)
            {
                // Set the volume of the player.
                VolumeControl vc = (VolumeControl)currentMidi.getControl("VolumeControl");
                if (vc != null) vc.setLevel(100);

                // Set the loop count
                currentMidi.setLoopCount(repeat);

                // Play back from the beginning
                currentMidi.setMediaTime(0);

                // Start playing the MIDI
                currentMidi.start();
            }
        }
        catch (Throwable e) {}
    }

    /**
     * The track argument is unused; only currentMidi is stopped, rewound and forgotten.
     */
    public static final void stopMidi(int track)
    {
        try
        {
            if (currentMidi != null)
            {
                currentMidi.stop();
                currentMidi.setMediaTime(0);
                currentMidi = null;
            }
        }
        catch (Throwable e) {}
    }

    private static int currentTrack;
    public static final void selectTrack(int track)
    {
        // With sound off nothing changes, so turning sound on and calling again with a different
        // track plays it.
        if (!MainCanvas.isSoundEnabled()) return;
        
        // A request for the track already selected does not restart it.
        if (track != currentTrack)
        {
            currentTrack = track;
            playSound(currentTrack, true);
        }
    }

    public static final void stopTrack()
    {
         stopSound(currentTrack);
         // -2 rather than -1, since -1 would make playSound pick a random sound; resumeTrack after
         // stopTrack plays nothing because -2 is out of range for both sound paths.
         currentTrack = -2;
    }

    public static final void resumeTrack()
    {
        // Replays the remembered track from the start as a loop.
        playSound(currentTrack, true);
    }
}
