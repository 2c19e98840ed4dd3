/*
 * Starts the app once: the instance goes into a static field, a string table is loaded from a
 * resource, and the canvas is made current before a loop thread starts. The loop updates and
 * repaints the canvas about every 50 ms until stop() clears the running flag, then asks the
 * platform to end the app. The static text helpers work only after startApp has set midlet and
 * loaded texts.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable
{
	private static MainCanvas canvas;
	private Thread thread;
	private static boolean running;
	private static String[] texts;

	public static MIDlet midlet;

	public final void startApp()
	{
		// The null check limits setup to the first startApp call, so a later call does not build a
		// second canvas or thread.
		if(midlet == null)
		{
			try
			{
				midlet = this;
				loadTexts("/lang.dat");
				canvas = new MainCanvas();
				Sprite.setScreen(canvas);
				show(canvas);
				thread = new Thread(this);
				thread.start();
			}
			catch(Exception e)
			{
			}
		}
	}

	public static final void show(Displayable d)
	{
		Display.getDisplay(midlet).setCurrent(d);
	}

	public static final void showCanvas()
	{
		show(canvas);
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
	}

    public final void run()
    {
		running = true;
			
		// The canvas is painted once, with a 20 ms pause, before initialize runs.
		canvas.repaintNow();
		
		try
		{
			Thread.sleep(20);
		}
		catch(Exception e) {}
    	
    	canvas.initialize();
    	
    	while(running)
    	{
    		long startTime = System.currentTimeMillis();

    		canvas.update();
			canvas.repaintNow();

    		long elapsed;

    		// Aim for a 50 ms frame, but always sleep at least 20 ms
    		try
        	{
        		if((elapsed = System.currentTimeMillis() - startTime) < 50L)
        		{
        			try
        			{
        				// For example, a 10 ms frame sleeps 40 ms, while a 40 ms frame sleeps
        				// max(10, 20) = 20 ms.
        				Thread.sleep(Math.max(50L - elapsed, 20L));
        			}
        			catch(Exception e) {}
        		}
        		else
        		{
        			try
        			{
        				Thread.sleep(20L);
        			}
        			catch(Exception e) {}
        		}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		//	Thank the system for the ride
		midlet.notifyDestroyed();		
    }

	public static final int loadTexts(String resource) throws Exception
	{
		DataInputStream in = null;
		InputStream is = null;
		texts = null;
		is = midlet.getClass().getResourceAsStream(resource);
		// The resource holds an int count followed by that many readUTF strings.
		texts = new String[(in= new DataInputStream(is)).readInt()];
		
		for(int i = 0; i < texts.length; i++)
			texts[i] = in.readUTF();

		is.close();

		return texts.length;
	}

	public static final String getText(int index)
	{
		// An index past the table returns a "No text: n" marker instead of throwing.
		if(index < texts.length)
			return texts[index];
		else return "No text: " + index;
	}
	public static final String getFormattedText(int index, String[] params)
	{
		String s = new String(getText(index));
		if ( params.length == 1 )
		{
			s = replace ( s,"%U",params[0] );
		}
		else
		{
			// Since replace changes only the first %U, each parameter fills the next placeholder
			// from left to right.
			for ( int i = 0 ; i < params.length ; i++ )
				s = replace(s,"%U",params[i]);
		}
		return s;
	}
	

	// Replaces only the first occurrence of the pattern
	public static final String replace ( String original, String pattern, String replace ) {
		final int len = pattern.length();
		int found = -1;
		String str = null;
		if( (found = original.indexOf( pattern )) != -1 ) 
		  str =  original.substring(0, found) + replace + original.substring( (found + len) );
		else
		 str = original;
		return str;
	}

	public static final void stop()
	{
		// The loop checks this flag once per frame, so it finishes the current frame before
		// ending.
		running = false;
	}

	public static final String getProperty(String key)
	{
		return midlet.getAppProperty(key);
	}
}
