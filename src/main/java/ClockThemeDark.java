import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A dark theme with the "/temp2.png" background image and black hands.
 */
public final class ClockThemeDark implements ClockTheme
{
  private Font  font            = null;
  private Image backgroundImage = null;

  /**
   * The font is fetched once here, and every getFont call returns the same object.
   */
  public ClockThemeDark()
  {
    // font
    font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

    // image
    try
    {
      // A load failure is only printed. backgroundImage stays null, so callers of
      // getBackgroundImage must handle null.
      backgroundImage = Image.createImage( "/temp2.png" );
    }
    catch( IOException iox )
    {
      System.out.println( "clock image not loaded:" + iox.getMessage() );
    }
  }

  /**
   * Returns the font.
   */
  public final Font getFont()
  {
    return font;
  }

  public final int getTextColor()
  {
    return 0xffffff; 
  }

  public final int getShadowColor()
  {
    return 0x000000;
  }

  public final int getHighlightColor()
  {
    return 0xffffff;
  }

  public final int getAccentColor()
  {
    return 0x00ffff;
  }

  public final int getHourHandColor()
  {
    // The hands use the same 0x000000 as getShadowColor, but each value is set separately.
    return 0x000000;
  }

  public final int getMinuteHandColor()
  {
    return 0x000000;
  }

  public final int getSecondHandColor()
  {
    return 0x000000;
  }

  /**
   * @return the background image, or null if it could not be loaded
   */
  public final Image getBackgroundImage()
  {
    return backgroundImage;
  }
}
