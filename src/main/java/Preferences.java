/*
 * Keeps the clock settings in memory and mirrors them into one record of the "Preferences" record
 * store, serialized field by field with DataOutputStream. The constructor loads that record, or
 * fills in defaults when the store is empty. Each value setter other than setAutoSave rewrites the
 * whole record through saveToRecordStore while autoSave is on. The record holds no field names, so
 * loadFromRecordStore must read the fields in exactly the order and types that saveToRecordStore
 * writes them.
 */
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
  /**
   * Placeholder city name that loadFromRecordStore assigns when no record exists yet.
   */
  public static String noCityName     = "#";
  public static int    defaultStateOff = 0;
  public static int    defaultStateOn = 1;

  private String cityName             = null;
  private int    themeIndex           = 0;
  private int    searchPagesIndex     = 0;
  private String language             = null;
  private int    zoneOffset           = 0;

  /**
   * Milliseconds, as passed to setTimeOffset; stored as an 8-byte long.
   */
  private long   timeOffset           = 0;
  private boolean twentyFourHour      = true;

  /**
   * These strings are only carried through the record: loaded, then written back unchanged. They
   * start as "" so that a first save after the defaults branch still has a value to pass to
   * writeUTF.
   */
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

  /**
   * The defaults branch of loadFromRecordStore leaves these at 0 until a record supplies them.
   */
  private int offsetHours;
  private int offsetMinutes;
  private int offsetSign;

  /**
   * Like the text fields above, these styles are loaded and written back but never changed in this
   * class.
   */
  private int dateFormatIndex;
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
    // loadFromRecordStore assigns fields directly rather than through setters, so no save happens
    // during construction even though autoSave is already on.
    autoSave = true;

    loadFromRecordStore();
  }

  public final void setTwentyFourHour( boolean on )
  {
    twentyFourHour = on;
    // Each call rewrites the full record, not just this value.
    if ( autoSave ) saveToRecordStore();
  }

  public final boolean isTwentyFourHour()
  {
    return twentyFourHour;
  }

  public final void setZoneOffset( int zoneOffset )
  {
    this.zoneOffset = zoneOffset;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getZoneOffset()
  {
    return zoneOffset;
  }

  /**
   * @param timeOffsetMilliseconds
   */
  public final void setTimeOffset( long timeOffsetMilliseconds )
  {
    // store the long value
    timeOffset = timeOffsetMilliseconds;
    if ( autoSave ) saveToRecordStore();
  }

  public final long getTimeOffset()
  {
    return timeOffset;
  }

  public final void setCityName( String name )
  {
    cityName = name;
    if ( autoSave ) saveToRecordStore();
  }

  public final String getCityName()
  {
    return cityName;
  }

  public final void setThemeIndex( int themeIndex )
  {
    this.themeIndex = themeIndex;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getThemeIndex()
  {
    return themeIndex;
  }

  public final void setSearchPagesIndex( int searchPagesIndex )
  {
    this.searchPagesIndex = searchPagesIndex;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getSearchPagesIndex()
  {
    return searchPagesIndex;
  }

  /**
   * When enabled, every setter immediately persists all settings.
   * 
   * @param autoSave
   */
  public final void setAutoSave( boolean autoSave )
  {
    // This does not save anything by itself. Values set while it is off stay in memory until
    // saveToRecordStore is called.
    this.autoSave = autoSave;
  }

  public final void setOffsetHours( int offsetHours )
  {
    this.offsetHours = offsetHours;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getOffsetHours()
  {
    return offsetHours;
  }

  public final void setOffsetMinutes( int offsetMinutes )
  {
    this.offsetMinutes = offsetMinutes;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getOffsetMinutes()
  {
    return offsetMinutes;
  }

  public final void setOffsetSign( int offsetSign )
  {
    this.offsetSign = offsetSign;
    if ( autoSave ) saveToRecordStore();
  }

  public final int getOffsetSign()
  {
    return offsetSign;
  }

  public final int getDateFormatIndex()
  {
    return dateFormatIndex;
  }

  public final void setDateFormatIndex( int dateFormatIndex )
  {
    this.dateFormatIndex = dateFormatIndex;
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

      // This write order defines the record layout. writeUTF adds a 2-byte length, writeInt writes
      // 4 bytes, writeLong 8 and writeBoolean 1. With first-run values the first seven fields take
      // 3 ("#") + 4 + 4 + 4 ("en") + 4 + 8 + 1 = 28 bytes. The ten empty strings add 20 bytes and
      // the ten trailing ints add 40, for 88 bytes in all.
      dos.writeUTF( cityName );
      dos.writeInt( themeIndex );
      dos.writeInt( searchPagesIndex );
      dos.writeUTF( language );
      dos.writeInt( zoneOffset );
      dos.writeLong( timeOffset ); 
      dos.writeBoolean( twentyFourHour );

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

      dos.writeInt( offsetHours );
      dos.writeInt( offsetMinutes );
      dos.writeInt( offsetSign );

      dos.writeInt( dateFormatIndex );
      dos.writeInt( weekStyle );
      dos.writeInt( monthStyle );
      dos.writeInt( yearStyle );

      dos.writeInt( tickStyle );
      dos.writeInt( handStyle );
      dos.writeInt( faceStyle );

      // Flush so every written byte is in the byte array before it is copied out.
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
        // An empty store gets the record added. Otherwise record 1 is overwritten in place, which
        // relies on the only record ever added having ID 1.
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
      // Any failure is printed and dropped, so the in-memory value stays changed even when it was
      // not persisted.
      thr.printStackTrace();
    }
    finally
    {
      try
      {
        // The store is opened on every call, so it is closed here even after a failure; errors
        // from closing are ignored.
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
      // Opening with create set to true makes an empty store on first run, so a count of 0 means
      // nothing has been saved yet.
      if ( rs.getNumRecords() == 0 )
      {
        // no record yet: use default values
        cityName     = noCityName;
        // Only these seven fields get defaults; the rest keep their initializer values. Nothing is
        // written to the store until a later save.
        themeIndex   = 0;
        searchPagesIndex = 0;
        language     = "en";
        zoneOffset   = 0;
        timeOffset   = 0;
        twentyFourHour = true;
      }
      else
      {
        // since there will be exactly one record
        byte[] record = rs.getRecord( 1 );

        // Parses record 1 in the same field order that saveToRecordStore writes.
        ByteArrayInputStream bais = new ByteArrayInputStream( record );
        DataInputStream      dis = new DataInputStream( bais );

        // read the data one-by-one.
        // ***
        // the sequence *must* be identical for
        // successful decode

        cityName     = dis.readUTF();
        // A record shorter than this layout makes a read throw. The exception is caught below,
        // leaving the fields read so far assigned and the rest at their initial values.
        themeIndex   = dis.readInt();
        searchPagesIndex = dis.readInt();
        language     = dis.readUTF();
        zoneOffset   = dis.readInt();
        timeOffset   = dis.readLong();
        twentyFourHour = dis.readBoolean();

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

        offsetHours  = dis.readInt();
        offsetMinutes = dis.readInt();
        offsetSign   = dis.readInt();

        dateFormatIndex = dis.readInt();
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
      // On a failure no defaults are applied, so fields keep whatever was assigned before the
      // error.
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
