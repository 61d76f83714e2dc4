/*
 * Tests the World Clock MIDlet by running it under MicroEmulator's headless runner and reaching
 * into its private fields and methods by reflection to fire commands, select choices and paint the
 * canvas. Each test calls start, then polls with waitFor until the expected screen is current
 * before acting on it. The helpers build on one another: search fills the city field and fires
 * Search, chooseCity picks a match from the resulting list, and paintedText captures the strings
 * the canvas draws. Saved values are checked through a fresh Preferences, and the restart test
 * uses a file-backed record store so that the second start sees what the first one saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Drives World Clock the way MicroEmulator does: Clock started
 * headless on an in-memory record store (in files for the restart),
 * commands through commandAction.
 */
public class ClockTest
{
  /**
   * The MIDlet that is currently running; each call to start replaces it, and every command and
   * field read targets it.
   */
  private MIDlet clock;

  /** Starts Clock afresh, by default from the classes on an empty in-memory record store. */
  private void start( String... args )
  {
    // Any arguments replace the defaults entirely, so callers that pass arguments must name the
    // MIDlet or jar themselves, as the restart and About tests do.
    Headless.main( args.length > 0 ? args : new String[] { "--usesystemclassloader", "Clock" } );
    clock = MIDletBridge.getCurrentMIDlet();
  }

  private Displayable current()
  {
    return Display.getDisplay( clock ).getCurrent();
  }

  /** Waits until the screen, or the screen with that title, is on show. */
  private Displayable waitFor( Object screen ) throws InterruptedException
  {
    // Polls up to 100 times at 100 ms, about ten seconds in all, before the assertion fails with
    // the screen's name.
    for ( int i = 0; i < 100 && !shows( screen ); i++ )
    {
      Thread.sleep( 100 );
    }
    assertTrue( "not on show: " + screen, shows( screen ) );
    return current();
  }

  private boolean shows( Object screen )
  {
    // A Displayable such as the canvas matches by identity and a String matches the title by
    // equals; the null check covers the moment before any screen is set.
    return current() != null && ( screen == current() || screen.equals( current().getTitle() ) );
  }

  /**
   * getDeclaredField finds private fields but only those declared on the object's own class, not
   * inherited ones, and throws NoSuchFieldException otherwise.
   */
  private static Object field( Object owner, String name ) throws Exception
  {
    Field f = owner.getClass().getDeclaredField( name );
    f.setAccessible( true );
    return f.get( owner );
  }

  /** Fires one of Clock's own commands on the screen on show. */
  private void command( String name ) throws Exception
  {
    ( (CommandListener) clock ).commandAction( (Command) field( clock, name ), current() );
  }

  private void select( String group, int index ) throws Exception
  {
    ( (ChoiceGroup) field( clock, group ) ).setSelectedIndex( index, true );
  }

  /** City, letters, Search: the "Cities" list of the matches. */
  private ChoiceGroup search( String letters ) throws Exception
  {
    ( (TextField) field( clock, "cityInput" ) ).setString( letters );
    // The list is read only after "Cities" is on show, so it holds this search's matches.
    command( "searchCommand" );
    waitFor( "Cities" );
    return (ChoiceGroup) field( clock, "cityList" );
  }

  private static List<String> names( ChoiceGroup list )
  {
    List<String> names = new ArrayList<String>();
    for ( int i = 0; i < list.size(); i++ )
    {
      names.add( list.getString( i ) );
    }
    return names;
  }

  /** Searches for the first letters of the city, picks it and applies it. */
  private void chooseCity( String name ) throws Exception
  {
    // The first three letters are the query, so the city must be among their matches; otherwise
    // indexOf gives -1, which setSelectedIndex rejects with IndexOutOfBoundsException.
    ChoiceGroup list = search( name.substring( 0, 3 ) );
    list.setSelectedIndex( names( list ).indexOf( name ), true );
    command( "applyCityCommand" );
  }

  /** Paints the clock and returns the text it draws: city, time, date and weekday. */
  private List<String> paintedText() throws Exception
  {
    final List<String> drawn = new ArrayList<String>();
    // A 240 by 320 off-screen image gives paint a real surface, and the clip bounds where it may
    // draw.
    Graphics2D screen = new BufferedImage( 240, 320, BufferedImage.TYPE_INT_RGB ).createGraphics();
    screen.setClip( 0, 0, 240, 320 );
    // The drawString override records each string in draw order without rendering it, so callers
    // read city, time and date by index.
    Graphics g = new J2SEDisplayGraphics( screen, null )
    {
      public void drawString( String text, int x, int y, int anchor )
      {
        drawn.add( text );
      }
    };
    Object canvas = field( clock, "canvas" );
    // paint is protected in Canvas, so it is fetched on the canvas class and made accessible
    // before invoking it.
    Method paint = canvas.getClass().getDeclaredMethod( "paint", Graphics.class );
    paint.setAccessible( true );
    paint.invoke( canvas, g );
    return drawn;
  }

  @Test
  public void firstStartWelcomesThenAsksForCity() throws Exception
  {
    start();
    Alert welcome = (Alert) waitFor( "Welcome" );
    assertEquals( "Please set your nearest city.", welcome.getString() );

    // the user dismisses the alert
    Method listener = Displayable.class.getDeclaredMethod( "getCommandListener" );
    listener.setAccessible( true );
    ( (CommandListener) listener.invoke( welcome ) ).commandAction( Alert.DISMISS_COMMAND, welcome );
    waitFor( "City Search" );
  }

  @Test
  public void searchInAnyCaseListsMatchesAndApplySavesTheCity() throws Exception
  {
    start();
    String found = names( search( "lon" ) ).toString();
    assertTrue( found, found.contains( "London" ) );
    assertFalse( found, found.contains( "Paris" ) );
    // no match: Apply on the empty list goes back to the start screen
    assertEquals( 0, search( "qqq" ).size() );
    command( "applyCityCommand" );
    waitFor( "Welcome" );

    chooseCity( "London" );
    // Applying a city switches to the canvas, which waitFor matches by identity.
    Object canvas = waitFor( field( clock, "canvas" ) );
    assertEquals( "London", field( canvas, "cityName" ) );
    assertEquals( "London", new Preferences().getCityName() );
  }

  /** The clock's offset from UTC is the city's, in either hemisphere. */
  @Test
  public void cityGetsTheOffsetTheTimeZoneGivesItNow() throws Exception
  {
    start();
    String[][] cities = { { "St. John's", "America/St_Johns" }, { "Sydney", "Australia/Sydney" } };
    for ( int i = 0; i < cities.length; i++ )
    {
      chooseCity( cities[i][0] );
      Object canvas = field( clock, "canvas" );
      long now = System.currentTimeMillis();
      // Only the sum is compared, so it does not matter how it splits between the two fields; for
      // example, on a host at +1 h with Sydney at +11 h, the two fields must total 10 h, which is
      // 36,000,000 ms.
      long shown = ( (Long) field( canvas, "timeOffset" ) ).longValue()
          + ( (Integer) field( canvas, "zoneOffset" ) ).intValue() + TimeZone.getDefault().getOffset( now );
      assertEquals( cities[i][0], TimeZone.getTimeZone( cities[i][1] ).getOffset( now ), shown );
    }
  }

  /** With "Page City Search Results: No", City lists every city at once. */
  @Test
  public void unpagedSearchListsEveryCity() throws Exception
  {
    start();
    select( "searchPagesGroup", 1 );
    command( "cityCommand" );
    waitFor( "Cities" );
    Vector cities = (Vector) field( clock, "cities" );
    // The cities vector is expected to hold ten entries per city, so its size is a multiple of 10
    // and the unpaged list has size / 10 rows.
    assertEquals( 0, cities.size() % 10 );
    assertEquals( cities.size() / 10, ( (ChoiceGroup) field( clock, "cityList" ) ).size() );
  }

  @Test
  public void daylightSavingDayIsTheNthOrLastWeekdayOfTheMonth() throws Exception
  {
    start();
    Object canvas = field( clock, "canvas" );
    Method findDayOfMonth = canvas.getClass().getDeclaredMethod( "findDayOfMonth",
        Calendar.class, int.class, int.class, int.class );
    findDayOfMonth.setAccessible( true );
    Calendar march = Calendar.getInstance();
    march.set( 2026, Calendar.MARCH, 15 );
    // March 2026 starts on a Sunday, so its Sundays are 1, 8, 15, 22 and 29: n = 2 gives 8, and n
    // = 5 gives 29, the last.
    assertEquals( 8, findDayOfMonth.invoke( canvas, march, 2, Calendar.SUNDAY, Calendar.MARCH ) );
    assertEquals( 29, findDayOfMonth.invoke( canvas, march, 5, Calendar.SUNDAY, Calendar.MARCH ) );
  }

  @Test
  public void settingsApplySavesEveryFieldAndTheClockFollows() throws Exception
  {
    start();
    command( "settingsCommand" );
    // Themes 0 to 3 are applied in turn, and index 3, applied last, is what Preferences must show
    // as saved.
    for ( int i = 0; i < 4; i++ )
    {
      select( "themeGroup", i );
      command( "applySettingsCommand" );
      ClockTheme theme = (ClockTheme) field( field( clock, "canvas" ), "theme" );
      // Wood, Silver and Simple have their images, Full Screen draws the dial
      assertEquals( "theme " + i, i < 3, theme.getBackgroundImage() != null );
    }
    select( "searchPagesGroup", 1 );
    select( "twentyFourHourGroup", 1 );
    select( "dateFormatGroup", 1 );
    select( "offsetGroup", 1 );
    ( (TextField) field( clock, "hourField" ) ).setString( "2" );
    ( (TextField) field( clock, "minuteField" ) ).setString( "30" );
    command( "applySettingsCommand" );

    Preferences saved = new Preferences();
    assertEquals( 3, saved.getThemeIndex() );
    assertEquals( 1, saved.getSearchPagesIndex() );
    assertFalse( saved.isTwentyFourHour() );
    assertEquals( 1, saved.getDateFormatIndex() );
    assertEquals( 1, saved.getOffsetSign() );
    assertEquals( 2, saved.getOffsetHours() );
    assertEquals( 30, saved.getOffsetMinutes() );

    // 12-hour time and month-first date, two and a half hours back
    SimpleDateFormat format = new SimpleDateFormat( "KK:mm:ssa MM/dd/yy", Locale.ENGLISH );
    // before and after bracket the paint, so the shown time matches one of them even if a second
    // ticks over; with sign 1, 2 h and 30 min, 9,000,000 ms is subtracted.
    long before = System.currentTimeMillis() - ( 2 * 60 + 30 ) * 60 * 1000;
    List<String> text = paintedText();
    long after = System.currentTimeMillis() - ( 2 * 60 + 30 ) * 60 * 1000;
    String shown = text.get( 1 ) + " " + text.get( 2 );
    // The expected text is lowercased, so the clock must draw am or pm in lower case, as in
    // "02:15:07pm 03/15/26".
    assertTrue( shown, shown.equals( format.format( new Date( before ) ).toLowerCase() )
        || shown.equals( format.format( new Date( after ) ).toLowerCase() ) );

    // a cleared field counts as 0
    ( (TextField) field( clock, "hourField" ) ).setString( "" );
    command( "applySettingsCommand" );
    assertEquals( 0, new Preferences().getOffsetHours() );
  }

  @Test
  public void restartOpensOnTheSavedCityAndSettings() throws Exception
  {
    // a record store in files, under target/home (user.home in the pom), outlives the MIDlet
    String[] args = { "--rms", "file", "--usesystemclassloader", "Clock" };
    // Deleting the store file first makes this start a first run, which is why the Welcome alert
    // shows.
    new File( System.getProperty( "user.home" ), ".microemulator/suite-null/Preferences.rs" ).delete();
    start( args );
    waitFor( "Welcome" );
    chooseCity( "Sydney" );
    // Sydney's zone offset is kept so it can be compared after the restart.
    Object zoneOffset = field( field( clock, "canvas" ), "zoneOffset" );
    select( "themeGroup", 2 );
    select( "twentyFourHourGroup", 1 );
    command( "applySettingsCommand" );

    // The second start reads the same files, so it should open straight on the canvas.
    start( args );
    Object canvas = waitFor( field( clock, "canvas" ) );
    assertEquals( "Sydney", field( canvas, "cityName" ) );
    assertEquals( zoneOffset, field( canvas, "zoneOffset" ) );
    // Theme index 2 is expected to give a ClockThemeDark.
    assertTrue( field( canvas, "theme" ) instanceof ClockThemeDark );
    // In 12-hour mode the time ends in "am" or "pm", so it ends with "m".
    assertTrue( paintedText().get( 1 ).endsWith( "m" ) );
  }

  @Test
  public void aboutShowsTheManifestVersionAndBackReturns() throws Exception
  {
    String jar = "target/world-clock.jar";
    // The version comes from the built jar, and the MIDlet starts from that same jar so that About
    // reads the same manifest.
    String version = new JarFile( jar ).getManifest().getMainAttributes().getValue( "MIDlet-Version" );
    start( jar );
    waitFor( "Welcome" );
    command( "aboutCommand" );
    String text = ( (StringItem) ( (Form) waitFor( "About" ) ).get( 0 ) ).getText();
    // The trailing space makes the version match whole, so "1.0" does not pass against a shown
    // "1.0.1".
    assertTrue( text, version != null && text.contains( "World Clock v" + version + " " ) );
    command( "backCommand" );
    waitFor( "Welcome" );
  }

  @Test
  public void exitDestroysTheMIDlet() throws Exception
  {
    start();
    command( "exitCommand" );
    // After exit, MIDletBridge no longer holds a context for the MIDlet.
    assertNull( MIDletBridge.getMIDletContext( clock ) );
  }
}
