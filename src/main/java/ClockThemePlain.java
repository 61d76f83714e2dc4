import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A plain theme without a background image.
 */
public final class ClockThemePlain implements ClockTheme
{
  private Font font = null;
  
  /**
   * Only the font is created. No image resource is read, so a missing file cannot affect this
   * theme.
   */
  public ClockThemePlain()
  {
    // font
    font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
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

  /**
   * light gray
   */
  public final int getHighlightColor()
  {
    return 0xcedece;
  }

  /**
   * grayish green
   */
  public final int getAccentColor()
  {
    return 0x8bb093;
  }

  public final int getHourHandColor()
  {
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
   * For the plain theme, there is no background image at all.
   * 
   * @return null
   */
  public final Image getBackgroundImage()
  {
    // Callers must already handle null here, because the image themes also return null when their
    // load fails.
    return null;
  }
}
