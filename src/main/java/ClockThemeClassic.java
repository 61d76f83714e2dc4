import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Clock theme with the "/temp1.png" background image.
 */
public final class ClockThemeClassic implements ClockTheme
{
  private Font  font            = null;
  private Image backgroundImage = null;

  public ClockThemeClassic()
  {
    // font
    font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

    // load image
    try
    {
      // A missing or unreadable resource is caught here, so construction never fails. The image
      // then stays null and getBackgroundImage returns null.
      backgroundImage = Image.createImage( "/temp1.png" );
    }
    catch( IOException iox )
    {
      System.out.println( "clock image not loaded:" + iox.getMessage() );
    }
  }

  public final Font getFont()
  {
    return font;
  }

  /**
   * RGB = white
   */
  public final int getTextColor()
  {
    return 0xffffff;
  }

  /**
   * RGB = black
   */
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
    // All three hands share this 0xRRGGBB value: red 0x4f, green 0x4e, blue 0x4c.
    return 0x4f4e4c;
  }

  public final int getMinuteHandColor()
  {
    return 0x4f4e4c;
  }

  public final int getSecondHandColor()
  {
    return 0x4f4e4c;
  }

  /**
   * @return the background image, or null if it could not be loaded
   */
  public final Image getBackgroundImage()
  {
    return backgroundImage;
  }
}
