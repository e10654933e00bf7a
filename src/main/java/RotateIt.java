import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class RotateIt extends MIDlet
{
	public static RotateIt instance;			// public singleton instance
	private static GameCanvas screen = null;	// the display-able object

	// ctor
	public RotateIt()
	{
		instance = this;
	}

	// Flow control methods
	public void startApp()
	{
		// Create the canvas once
		if( screen == null ) {
			screen = new GameCanvas();
		}

		// Show the canvas
		Display.getDisplay( this ).setCurrent( screen );
	}

	public static void quit()
	{
		// destroyApp runs before notifyDestroyed, and instance is cleared afterward, so quit can
		// run only once.
		instance.destroyApp( false );
		instance.notifyDestroyed();
		instance = null;
	}

	public void pauseApp()
	{
	}

	public void destroyApp( boolean unconditional )
	{
	}

	// utility methods

	// Returns null if the image cannot be loaded
	public static Image loadImage(String fileName)
	{
		Image image = null;
		try
		{
			image = Image.createImage(fileName);
		}
		catch( Exception e )
		{
		}
		return image;
	}

	// Reads characters up to the sentinel byte; returns null if the stream ends first
	public String readUntil( InputStream in, byte sentinel )
	{
		try
		{
			int c;
			StringBuffer buffer = new StringBuffer();
			// read() yields 0 to 255, so only a sentinel from 0 to 127 can match; the sentinel is
			// consumed, not returned.
			while( ( c = in.read() ) != -1 ) {
				if( c == sentinel ) {
					return buffer.toString();
				}
				buffer.append( ( char )c );
			}

			return null;
		}
		catch( IOException e )
		{
			System.out.println( "IOException : " + e );
			e.printStackTrace();
			return null;
		}
	}

}
