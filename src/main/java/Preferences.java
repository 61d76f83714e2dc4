import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Miscellaneous settings persisted as a single record in the
 * "Preferences" record store.
 */
public final class Preferences
{
  public static String separator      = "#";
  public static int    defaultStateOff = 0;
  public static int    defaultStateOn = 1;

  private String profileName          = null;
  private int    sortOrder            = 0;
  private int    fontStyle            = 0;
  private String language             = null;
  private int    orientation          = 0;

  private long   lastUpdateTime       = 0;
  private boolean soundEnabled        = true;

  private String hourText    = "";
  private String minuteText  = "";
  private String secondText  = "";
  private String dateFormat  = "";
  private String timeFormat  = "";
  private String alarmText   = "";
  private String weekdayText = "";
  private String monthText   = "";

  private String greeting    = "";
  private String footer      = "";

  private int hourStyle;
  private int minuteStyle;
  private int secondStyle;

  private int dayStyle;
  private int weekStyle;
  private int monthStyle;
  private int yearStyle;

  private int tickStyle;
  private int handStyle;
  private int faceStyle;

  private boolean  autoSave;

  /**
   * Constructor takes no arguments since the initial state will be
   * pulled from the RMS itself.
   */
  public Preferences()
  {
    autoSave = true;

    loadFromRecordStore();
  }

  public final void setSoundEnabled( boolean on )
  {
    soundEnabled = on;
    if ( autoSave ) saveToRecordStore();
  }

  public final boolean isSoundEnabled()
  {
    return soundEnabled;
  }

  public final void setOrientation( int orientation )
  {
    this.orientation = orientation;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getOrientation()
  {
    return orientation;
  }

  /**
   * @param lastUpdateTimeMilliseconds
   */
  public final void setLastUpdateTime( long lastUpdateTimeMilliseconds )
  {
    // store the long value
    lastUpdateTime = lastUpdateTimeMilliseconds;
    if ( autoSave ) saveToRecordStore();
  }

  public final long getLastUpdateTime()
  {
    return lastUpdateTime;
  }

  public final void setProfileName( String name )
  {
    profileName = name;
    if ( autoSave ) saveToRecordStore();
  }

  public final String getProfileName()
  {
    return profileName;
  }

  public final void setSortOrder( int sortOrder )
  {
    this.sortOrder = sortOrder;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getSortOrder()
  {
    return sortOrder;
  }

  public final void setFontStyle( int fontStyle )
  {
    this.fontStyle = fontStyle;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getFontStyle()
  {
    return fontStyle;
  }

  /**
   * When enabled, every setter immediately persists all settings.
   * 
   * @param autoSave
   */
  public final void setAutoSave( boolean autoSave )
  {
    this.autoSave = autoSave;
  }

  public final void setHourStyle( int hourStyle )
  {
    this.hourStyle = hourStyle;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getHourStyle()
  {
    return hourStyle;
  }

  public final void setMinuteStyle( int minuteStyle )
  {
    this.minuteStyle = minuteStyle;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getMinuteStyle()
  {
    return minuteStyle;
  }

  public final void setSecondStyle( int secondStyle )
  {
    this.secondStyle = secondStyle;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getSecondStyle()
  {
    return secondStyle;
  }

  public final int getDayStyle()
  {
    return dayStyle;
  }

  public final void setDayStyle( int dayStyle )
  {
    this.dayStyle = dayStyle;
    if ( autoSave ) saveToRecordStore();
  }
  

  /**
   * Writes all settings into the single record of the record store.
   */
  public final void saveToRecordStore()
  {
    RecordStore rs = null;
    try
    {
      // write the object to the byte output stream
      ByteArrayOutputStream baos;
      DataOutputStream      dos;

      byte[] record;

      baos = new ByteArrayOutputStream();
      dos  = new DataOutputStream( baos );

      dos.writeUTF( profileName );
      dos.writeInt( sortOrder );
      dos.writeInt( fontStyle );
      dos.writeUTF( language );
      dos.writeInt( orientation );
      dos.writeLong( lastUpdateTime ); 
      dos.writeBoolean( soundEnabled );

      dos.writeUTF( hourText );
      dos.writeUTF( minuteText );
      dos.writeUTF( secondText );
      dos.writeUTF( dateFormat );
      dos.writeUTF( timeFormat );
      dos.writeUTF( alarmText );
      dos.writeUTF( weekdayText );
      dos.writeUTF( monthText );

      dos.writeUTF( greeting );
      dos.writeUTF( footer );

      dos.writeInt( hourStyle );
      dos.writeInt( minuteStyle );
      dos.writeInt( secondStyle );

      dos.writeInt( dayStyle );
      dos.writeInt( weekStyle );
      dos.writeInt( monthStyle );
      dos.writeInt( yearStyle );

      dos.writeInt( tickStyle );
      dos.writeInt( handStyle );
      dos.writeInt( faceStyle );

      dos.flush();
      record = baos.toByteArray();

      int recordSize = record.length;

      baos.close();
      dos.close();

      // open (or possibly create) the record store
      rs = RecordStore.openRecordStore( "Preferences", true );

      // add the settings byte array to the record store
      // since there's only this single record, it will automatically be recordId =1
      if ( rs.getNumRecords() == 0 )
      {
        rs.addRecord( record, 0, recordSize );
      }
      else
      {
        // update the values
        rs.setRecord( 1, record, 0, recordSize );
      }
    }
    catch( Throwable thr )
    {
      thr.printStackTrace();
    }
    finally
    {
      try
      {
        if ( rs != null )
          rs.closeRecordStore();
      }
      catch( Throwable thr )
      {
      }
    }
  }

  /**
   * Reads all settings from the record store, or sets defaults if there
   * is no record yet.
   */
  private void loadFromRecordStore()
  {
    RecordStore rs = null;
    try
    {
      // open (or possibly create) the record store
      rs = RecordStore.openRecordStore( "Preferences", true );
      if ( rs.getNumRecords() == 0 )
      {
        // no record yet: use default values
        profileName  = separator;
        sortOrder    = 0;
        fontStyle    = 0;
        language     = "en";
        orientation  = 0;
        lastUpdateTime = 0;
        soundEnabled = true;
      }
      else
      {
        // since there will be exactly one record
        byte[] record = rs.getRecord( 1 );

        ByteArrayInputStream bais = new ByteArrayInputStream( record );
        DataInputStream      dis = new DataInputStream( bais );

        // read the data one-by-one.
        // ***
        // the sequence *must* be identical for
        // successful decode

        profileName  = dis.readUTF();
        sortOrder    = dis.readInt();
        fontStyle    = dis.readInt();
        language     = dis.readUTF();
        orientation  = dis.readInt();
        lastUpdateTime = dis.readLong();
        soundEnabled = dis.readBoolean();

        hourText     = dis.readUTF();
        minuteText   = dis.readUTF();
        secondText   = dis.readUTF();
        dateFormat   = dis.readUTF();
        timeFormat   = dis.readUTF();
        alarmText    = dis.readUTF();
        weekdayText  = dis.readUTF();
        monthText    = dis.readUTF();

        greeting     = dis.readUTF();
        footer       = dis.readUTF();

        hourStyle    = dis.readInt();
        minuteStyle  = dis.readInt();
        secondStyle  = dis.readInt();

        dayStyle     = dis.readInt();
        weekStyle    = dis.readInt();
        monthStyle   = dis.readInt();
        yearStyle    = dis.readInt();

        tickStyle    = dis.readInt();
        handStyle    = dis.readInt();
        faceStyle    = dis.readInt();

        bais.close();
        dis.close();
      }
    }
    catch( Throwable thr )
    {
      thr.printStackTrace();
    }
    finally
    {
      try
      {
        if ( rs != null )
          rs.closeRecordStore();
      }
      catch( Throwable thr )
      {
      }
    }
  }
}
