import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, colours and background image with which ClockCanvas draws the clock.
 */
public interface ClockTheme
{
  Font getFont();

  /**
   * Colours are ints in the RGB form that lcdui Graphics.setColor(int) takes.
   */
  int getTextColor();

  int getShadowColor();

  int getHighlightColor();

  int getAccentColor();

  int getHourHandColor();

  int getMinuteHandColor();

  int getSecondHandColor();

  /**
   * @return the background image, or null to draw the dial instead
   */
  Image getBackgroundImage();
}
