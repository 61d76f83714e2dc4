import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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

  /** Waits until the screen titled {@code title} is on show. */
  private Displayable waitFor( String title ) throws InterruptedException
  {
    for ( int i = 0; i < 100 && ( current() == null || !title.equals( current().getTitle() ) ); i++ )
    {
      Thread.sleep( 100 );
    }
    assertEquals( title, current().getTitle() );
    return current();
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
}
