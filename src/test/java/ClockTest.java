import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the World Clock jobs the way MicroEmulator does: Clock started
 * headless on an in-memory record store, commands through commandAction.
 */
public class ClockTest
{
  private Clock clock;

  private void start()
  {
    Headless.main( new String[] { "--usesystemclassloader", "Clock" } );
    clock = (Clock) MIDletBridge.getCurrentMIDlet();
  }

  private Displayable current()
  {
    return Display.getDisplay( clock ).getCurrent();
  }

  /** Waits until the screen, or the screen with that title, is on show. */
  private Displayable waitFor( Object screen ) throws InterruptedException
  {
    for ( int i = 0; i < 100 && !shows( screen ); i++ )
    {
      Thread.sleep( 100 );
    }
    assertTrue( "not on show: " + screen, shows( screen ) );
    return current();
  }

  private boolean shows( Object screen )
  {
    return current() != null && ( screen == current() || screen.equals( current().getTitle() ) );
  }

  private static Object field( Object owner, String name ) throws Exception
  {
    Field f = owner.getClass().getDeclaredField( name );
    f.setAccessible( true );
    return f.get( owner );
  }

  /** Fires one of Clock's own commands on the screen on show. */
  private void command( String name ) throws Exception
  {
    clock.commandAction( (Command) field( clock, name ), current() );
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

  /** City, letters, Search: the "Cities" list of the matches. */
  private ChoiceGroup search( String letters ) throws Exception
  {
    ( (TextField) field( clock, "cityInput" ) ).setString( letters );
    command( "searchCommand" );
    waitFor( "Cities" );
    return (ChoiceGroup) field( clock, "cityList" );
  }

  private static String[] names( ChoiceGroup list )
  {
    String[] names = new String[list.size()];
    for ( int i = 0; i < names.length; i++ )
    {
      names[i] = list.getString( i );
    }
    return names;
  }

  /** Searches for the first letters of the city, picks it and applies it. */
  private void chooseCity( String name ) throws Exception
  {
    ChoiceGroup list = search( name.substring( 0, 3 ) );
    list.setSelectedIndex( java.util.Arrays.asList( names( list ) ).indexOf( name ), true );
    command( "applyCityCommand" );
  }

  @Test
  public void searchInAnyCaseListsMatchesAndApplySavesTheCity() throws Exception
  {
    start();
    ChoiceGroup list = search( "lon" );
    String found = java.util.Arrays.asList( names( list ) ).toString();
    assertTrue( found, found.contains( "London" ) );
    assertFalse( found, found.contains( "Paris" ) );

    chooseCity( "London" );
    Object canvas = waitFor( field( clock, "canvas" ) );
    assertEquals( "London", field( canvas, "cityName" ) );
    assertEquals( "London", new Preferences().getProfileName() );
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
    ( (ChoiceGroup) field( clock, "searchPagesGroup" ) ).setSelectedIndex( 1, true );
    command( "cityCommand" );
    waitFor( "Cities" );
    Vector cities = (Vector) field( clock, "cities" );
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
    assertEquals( 8, findDayOfMonth.invoke( canvas, march, 2, Calendar.SUNDAY, Calendar.MARCH ) );
    assertEquals( 29, findDayOfMonth.invoke( canvas, march, 5, Calendar.SUNDAY, Calendar.MARCH ) );
  }
}
