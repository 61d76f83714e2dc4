/*
 * Shows the time of a chosen city on an analogue dial with digital text, plus forms for picking
 * the city and changing display settings. The constructor loads saved preferences into the
 * settings form and the canvas, then starts the canvas thread, which repaints once a second. To
 * pick a city the user goes from the search form to a list built from a delimited resource, which
 * is loaded once in a background thread. The chosen city then goes through selectCity, which reads
 * that city's ten fields; the canvas works out its offsets and stores them back into preferences.
 * Each paint shifts the device time by the city offset, the daylight-saving correction and the
 * user's manual offset, and draws the dial with an integer sine table in 6-degree steps.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/** Analogue and digital world clock MIDlet.
 */
public class Clock extends MIDlet  implements CommandListener {

	/**
	 * Set by the constructor and used wherever Display or the command listener needs the MIDlet,
	 * including from the canvas and the background runnables.
	 */
	private static Clock instance = null;
	private ClockCanvas canvas = null; 
	
	private Form citiesForm = null;
	private Form settingsForm = null;
	private Form citySearchForm = null;
	
	private ChoiceGroup cityList = null;
	private ChoiceGroup themeGroup = null;
	private TextField cityInput = null;
	private ChoiceGroup searchPagesGroup = null;
	private ChoiceGroup twentyFourHourGroup = null;
	private ChoiceGroup dateFormatGroup = null;
	private ChoiceGroup offsetGroup = null;
	private TextField hourField = null;
	private TextField minuteField = null;
	
	/**
	 * Flat list read from cities.dat with ten entries per city: name, zone hours, zone minutes,
	 * daylight offset in hours, then the start week, day and month and the end week, day and month
	 * of daylight saving. It stays null until the city list is first opened.
	 */
	private java.util.Vector cities = null;
	/**
	 * ClockCanvas.updateLayout reads this field to choose the theme, so it must be assigned before
	 * that call.
	 */
	private int themeIndex = 0;
	private Preferences preferences = null;
	
	private Command backCommand = null; 
	private Command exitCommand = null;
	private Command aboutCommand = null;
	private Command searchCommand = null;
	private Command applyCityCommand = null;
	private Command settingsCommand = null;
	private Command applySettingsCommand = null;
	private Command cityCommand = null;
	private Command findCommand = null;
	
	public Clock() {
		instance = this;
		preferences = new Preferences();
		backCommand = new Command("Back",Command.SCREEN,1); 
		exitCommand = new Command("Exit",Command.SCREEN,1);
		aboutCommand = new Command("About",Command.SCREEN,1);
		searchCommand = new Command("Search",Command.SCREEN,1);
		applyCityCommand = new Command("Apply",Command.SCREEN,1);
		settingsCommand = new Command("Settings",Command.SCREEN,1);
		applySettingsCommand = new Command("Apply",Command.SCREEN,1);
		cityCommand = new Command("City",Command.SCREEN,1);
		findCommand = new Command("Find",Command.SCREEN,1);
		
		// The canvas runs updateLayout in its own constructor while themeIndex is still 0, so the
		// stored theme only takes effect at the later updateLayout call below.
		canvas = new ClockCanvas("Halifax");  
		canvas.addCommand(cityCommand);	
		canvas.addCommand(settingsCommand);
		canvas.addCommand(aboutCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		
		// Settings page
		settingsForm = new Form("Settings");
		themeGroup = new ChoiceGroup("Themes",Choice.EXCLUSIVE);
		themeGroup.append("Wood",null);
		themeGroup.append("Silver",null);
		themeGroup.append("Simple",null);
		themeGroup.append("Full Screen",null);
		themeIndex = preferences.getThemeIndex();
		themeGroup.setSelectedIndex(themeIndex,true);
		settingsForm.append(themeGroup);
		
		searchPagesGroup = new ChoiceGroup("Page City Search Results",Choice.EXCLUSIVE);
		searchPagesGroup.append("Yes",null);
		searchPagesGroup.append("No",null);
		searchPagesGroup.setSelectedIndex(preferences.getSearchPagesIndex(),true);
		settingsForm.append(searchPagesGroup);
		
		twentyFourHourGroup = new ChoiceGroup("Twenty four hour clock",Choice.EXCLUSIVE);
		twentyFourHourGroup.append("Yes",null);
		twentyFourHourGroup.append("No",null);
		if(preferences.isTwentyFourHour()) {
			twentyFourHourGroup.setSelectedIndex(0,true);
		} else {
			twentyFourHourGroup.setSelectedIndex(1,true);
		}
		settingsForm.append(twentyFourHourGroup);
		
		dateFormatGroup = new ChoiceGroup("Date format",Choice.EXCLUSIVE);
		dateFormatGroup.append("DD/MM/YYYY",null);
		dateFormatGroup.append("MM/DD/YYYY",null);
		// The date format is stored as one of two Preferences constants; the off value means day
		// first.
		if(preferences.getDateFormatIndex() == preferences.defaultStateOff) {
			dateFormatGroup.setSelectedIndex(0,true);
		} else {
			dateFormatGroup.setSelectedIndex(1,true);
		}
		settingsForm.append(dateFormatGroup);
		
		offsetGroup = new ChoiceGroup("Time offset override",Choice.EXCLUSIVE);
		offsetGroup.append("+",null);
		offsetGroup.append("-",null);
		// Sign 0 adds the override and 1 subtracts it; the choices are listed in that order, so
		// the selected index equals the sign.
		if(preferences.getOffsetSign()==0) {
			offsetGroup.setSelectedIndex(0,true);
		} else {
			offsetGroup.setSelectedIndex(1,true);
		}
		settingsForm.append(offsetGroup);
		
		// Numeric fields of two characters, so each part of the override holds at most two digits.
		hourField = new TextField("Hour","" + preferences.getOffsetHours(),2,TextField.NUMERIC);
		minuteField = new TextField("Minute","" + preferences.getOffsetMinutes(),2,TextField.NUMERIC);
		settingsForm.append(hourField);
		settingsForm.append(minuteField);
		
		// City search page
		citySearchForm = new Form("City Search");
		cityInput = new TextField("","",5,TextField.ANY);
		citySearchForm.append("Please enter the starting letter(s) of the city you are looking for:");
		citySearchForm.append(cityInput);
		citySearchForm.addCommand(searchCommand);
		citySearchForm.addCommand(backCommand);
		citySearchForm.setCommandListener(this);
		
		settingsForm.addCommand(applySettingsCommand);
		settingsForm.addCommand(backCommand);
		settingsForm.setCommandListener(this);
		
		//start timer
		canvas.setTimeOffset(preferences.getTimeOffset());
		canvas.setZoneOffset(preferences.getZoneOffset());
		canvas.setCityName(preferences.getCityName());
		canvas.updateLayout();
		
		Thread t = new Thread(canvas);  
		t.start();   
		
	}
	
	public final void showStartScreen() {
		// Ask for a city first if none has been chosen yet
		if(preferences.getCityName().equals(preferences.noCityName)) {
			Alert alert = new Alert("Welcome","Please set your nearest city.",null,AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			
			Display.getDisplay(this).setCurrent(alert,citySearchForm);
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}
	
	protected final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null); 
	}

	protected final void pauseApp() {
	}

	protected final void startApp() {
		showStartScreen();
	}
	
	/**
	 * Shown while the city file is read on first use; showForm returns the form so the gauge can
	 * be added after it is displayed.
	 */
	private void showWaitScreen() {
		// Show please wait form
		final Form waitForm = showForm("Please Wait","Building city list please wait...",null);
		final Gauge gauge = new Gauge("",false,10,0);
		waitForm.append(gauge);
		
		// Animate progress gauge
		Runnable task = new Runnable() {
			int tick = 0;
			int maxTick = 10;
			
			// Every 500 ms the gauge moves through 0 to 10 and wraps: when tick reaches 11 it
			// resets to 0. loops only counts down while the form is hidden, so the thread ends
			// about ten ticks (five seconds) after another screen replaces it.
			public final void run() {
				int loops = 10;
				
				while(loops > 0) {
					try { 
						Thread.sleep(500);
						gauge.setValue(tick++);
						
						if(tick > maxTick) {
							tick = 0;
						}
						
						if(!waitForm.isShown()) {
							loops--;
						}
					}
					catch (InterruptedException ie) {
					}
				}		
			}
		};
		// Start animation thread
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * Commands are matched by identity; back and both apply branches return through
	 * showStartScreen.
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c == exitCommand) {
			destroyApp(false);
			this.notifyDestroyed();
		} else if(c == backCommand) {
			showStartScreen();
		} else if(c == aboutCommand) {
			showAbout();
		} else if(c == settingsCommand) {
			Display.getDisplay(instance).setCurrent(settingsForm);
		} else if(c == applySettingsCommand) {
			// themeIndex is assigned before updateLayout because the canvas reads this field to
			// choose the theme.
			themeIndex = themeGroup.getSelectedIndex();
			canvas.updateLayout();
			
			// Auto-save is off while the earlier values are written and back on just before the
			// sign, so setOffsetSign is the only setter in this block called with auto-save on.
			preferences.setAutoSave(false);
			
			preferences.setThemeIndex(themeIndex);
			
			preferences.setSearchPagesIndex(searchPagesGroup.getSelectedIndex());
	
			if(twentyFourHourGroup.getSelectedIndex()==0) {
				preferences.setTwentyFourHour(true);
			} else {
				preferences.setTwentyFourHour(false);
			}
			if(dateFormatGroup.getSelectedIndex()==0) {
				preferences.setDateFormatIndex(preferences.defaultStateOff);
			} else {
				preferences.setDateFormatIndex(preferences.defaultStateOn);
			}
			String hourString = hourField.getString();
			// An empty field counts as 0; a blank hour and a minute of 30 store 0 hours and 30
			// minutes.
			preferences.setOffsetHours(hourString.length() == 0 ? 0 : Integer.parseInt(hourString));
			String minuteString = minuteField.getString();
			preferences.setOffsetMinutes(minuteString.length() == 0 ? 0 : Integer.parseInt(minuteString));
			int offsetSign = 0;
			if(offsetGroup.getSelectedIndex()==1) offsetSign = 1;
			preferences.setAutoSave(true);
			preferences.setOffsetSign(offsetSign);
			
			showStartScreen();
		} else if(c == cityCommand || c == findCommand) {
			showCitySearch();
		} else if(c == searchCommand) {
			openCityList();
		} else if(c == applyCityCommand && cityList.getSelectedIndex() == -1) {
			showStartScreen();
		} else if(c == applyCityCommand) {
			// The city is applied to the canvas, then saved by name so showStartScreen skips the
			// welcome alert from then on.
			String option = cityList.getString(cityList.getSelectedIndex());
			selectCity(option);
			preferences.setCityName(option);
			showStartScreen();
		}
	}
	
	private void showCitySearch() {
		// If show all cities set then bypass search page
		if(searchPagesGroup.getSelectedIndex() == 1) {
			cityInput.setString("*");
			openCityList();
		} else { // Otherwise show the search page
			Display.getDisplay(instance).setCurrent(citySearchForm);
		}
	}
	
	public final void selectCity(String cityName) {
		// A city's fields follow its name at offsets 1 to 9 in cities; an unknown name leaves the
		// canvas unchanged.
		int cityIndex = findCityIndex(cityName);
		
		if(cityIndex != -1) {
			String city = (String)cities.elementAt(cityIndex);
			int zoneOffsetHours = Integer.parseInt((String)cities.elementAt(cityIndex+1));
			int zoneOffsetMinutes = Integer.parseInt((String)cities.elementAt(cityIndex+2));
			int daylightOffset = Integer.parseInt((String)cities.elementAt(cityIndex+3));
			int dlsStartWeek = 0;
			int dlsStartDay = 0;
			int dlsStartMonth = 0;
			int dlsEndWeek = 0;
			int dlsEndDay = 0;
			int dlsEndMonth = 0;
			
			// The daylight-saving dates are parsed only when the city has a daylight offset;
			// otherwise they are passed on as zeros.
			if(daylightOffset != 0) {
				dlsStartWeek = Integer.parseInt((String)cities.elementAt(cityIndex+4));
				dlsStartDay = Integer.parseInt((String)cities.elementAt(cityIndex+5));
				dlsStartMonth = Integer.parseInt((String)cities.elementAt(cityIndex+6));
				dlsEndWeek = Integer.parseInt((String)cities.elementAt(cityIndex+7));
				dlsEndDay = Integer.parseInt((String)cities.elementAt(cityIndex+8));
				dlsEndMonth = Integer.parseInt((String)cities.elementAt(cityIndex+9));				
			}
			
			canvas.setCity(city,zoneOffsetHours,zoneOffsetMinutes,daylightOffset,dlsStartWeek,dlsStartDay,dlsStartMonth,dlsEndWeek,dlsEndDay,dlsEndMonth);
		}
	}
	
	public final void openCityList() {
		// If first time called show wait screen and build city list in new thread
		if(citiesForm == null) {
			showWaitScreen();

			Thread t = new Thread(new Runnable() { 
				private final Clock owner = Clock.this;
				
				public final void run() {
					// Runs off the UI thread; buildCityList then shows the list form, which
					// replaces the wait screen and lets the gauge thread wind down.
					owner.cities = owner.readLines("cities.dat",'|');
					owner.buildCityList();
				}
			});
			t.start();
		} else {
			buildCityList();
		}
	}
	
	/**
	 * Builds a new list form each time, matching a case-insensitive prefix: input "pa" keeps every
	 * name that starts with "Pa", "PA" or "pa", and "*" keeps all names.
	 */
	public final void buildCityList() {
		// Build city list
		citiesForm = new Form("Cities");
		cityList = new ChoiceGroup("Cities",Choice.EXCLUSIVE);
		String searchString = cityInput.getString();
		String uppercaseSearchString = searchString.toUpperCase();
		int cityCount = cities.size();
		String city = "";
		String uppercaseCityString = "";
		
		// A step of 10 lands on each city name, so the list keeps file order.
		for(int i = 0; i < cityCount; i+=10) {
			city = (String)cities.elementAt(i);
			uppercaseCityString = city.toUpperCase();

			if(uppercaseCityString.startsWith(uppercaseSearchString) || uppercaseSearchString.equals("*")) {
				cityList.append(city,null);
			}
		}
		
		citiesForm.append(cityList);
		citiesForm.addCommand(applyCityCommand);
		citySearchForm.addCommand(cityCommand);
		citiesForm.addCommand(backCommand);
		citiesForm.setCommandListener(instance);
		Display.getDisplay(instance).setCurrent(citiesForm);
	}
	/**
	 * Exact, case-sensitive match; returns the index of the name entry (a multiple of 10), the
	 * first match when names repeat, or -1 when none match.
	 */
	public final int findCityIndex(String cityName) {
		int cityCount = cities.size();
		String currentCity = "";
		int cityIndex = -1;
		
		for(int i = 0; i < cityCount; i+=10) {
			currentCity = (String)cities.elementAt(i);
			if(currentCity.equals(cityName)) { 
				cityIndex = i;
				break;
			}
		}
		
		return cityIndex;
	}
	
	/**
	 * Reads the resource one character at a time, and each delimiter closes a field. Two
	 * delimiters in a row add an empty string, and every other character, line breaks included,
	 * goes into the current field; only the last field is trimmed. For example "A|1||B" gives "A",
	 * "1", "", "B". On IOException it prints the error and returns the fields collected so far.
	 */
	public final Vector readLines(String filename,char delimeter) {
		Vector v = new Vector(3000);
		StringBuffer sb = new StringBuffer(30);
		String deliberateEmpty = "";
		
		try {
			InputStream stream = getClass().getResourceAsStream("/" + filename);
			InputStreamReader reader = new InputStreamReader(stream);
			char[] buffer = new char[1];
			int i = 0;
			
			while (reader.read(buffer,0,buffer.length) > -1) {
				if(buffer[0] == delimeter) {
					if(sb.length() == 0) {
						v.addElement(deliberateEmpty);
					} else {
						v.addElement(sb.toString());
					}
					
					sb.setLength(0);
				} else {
					sb.append(buffer[0]);
				}
			}

			v.addElement(sb.toString().trim()); //add the final element / line
			
		} catch (IOException ioe) {
			System.out.println("IO Exception:" + ioe);
			ioe.printStackTrace();
		}	
		
		return v;
	}
	
	/**
	 * Builds a diagnostics page from the canvas offsets, the user offset, the device zone, the
	 * screen size and the platform properties, with Back as its only command.
	 */
	private void showAbout() {
		
		String config = System.getProperty("microedition.configuration");
		String profiles = System.getProperty("microedition.profiles");
		String platform = System.getProperty("microedition.platform");
		String encoding = System.getProperty("microedition.encoding");
		String locale = System.getProperty("microedition.locale");
		// The raw offset is in milliseconds; "+" is added only for positive values, because
		// negative values already print a minus and zero shows no sign.
		int GMToffset = TimeZone.getDefault().getRawOffset();
		String GMTstring = "";
		if(GMToffset > 0) GMTstring = "+"; //prepend plus char to positive GMT's
		String timezone = TimeZone.getDefault().getID();
		if(timezone == null) timezone = "null";
		Calendar calendar = Calendar.getInstance(); 
		// The time parts are not zero-padded, so five past nine and three seconds shows as 9:5:3.
		String time = ""+calendar.get(Calendar.HOUR_OF_DAY);
		time += ":";
		time += calendar.get(Calendar.MINUTE);
		time += ":";
		time += calendar.get(Calendar.SECOND);
		String[] zones = TimeZone.getAvailableIDs();
		// Covers a null ID list or a null first entry so the zone list always prints something.
		if(zones == null) zones = new String[1];
		if(zones[0] == null) zones[0] = "null";
		StringBuffer sb = new StringBuffer(20);
		//create list of available timezones
		for(int ii=0; ii<zones.length; ii++) {
			if (ii!=0) sb.append(", ");
			sb.append(zones[ii]);
		}
		
		showForm("About",
			(
				"If you find World Clock v"+this.getAppProperty("MIDlet-Version")+" useful please support it through donations via the website www.worldclockapps.example."+
				" It's only a couple of pounds and it makes all the difference. Thank you."+
				"\n\nSupport and more free applications can be downloaded from www.worldclockapps.example."+
				
				"\n\nGMT addition : " + canvas.getTimeOffset() +
				"\nDLS : " + canvas.getZoneOffset() +
				"\nUser Offset : " + getUserOffset() +
				"\nGMT Offset : "+GMTstring+GMToffset+
				"\nTime Zone : "+timezone+
				"\nTime : "+time+
				"\nZones : "+sb+
				
				"\n\nWidth : "+canvas.getWidth()+
				"\nHeight : "+canvas.getHeight()+
				
				"\n\nConfig : "+config+
				"\nProfile : "+profiles+
				"\nPlatform : "+platform+
				"\nEncoding : "+encoding+
				"\nLocale : "+locale
			).toString(),new Command[]{backCommand});
	}

	/**
	 * A null command array adds no commands; the form is shown at once and returned so callers can
	 * append more items.
	 */
	private Form showForm(String title,String body,Command[] c) {
		Form form = null;
		form = new Form(title);
		form.append(body);
		
		if(c != null) {
			for(int i = 0; i < c.length; ++i) {
				form.addCommand(c[i]);
			}
		}
		
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
		
		return form;
	}
	
	/**
	 * Converts the stored hours and minutes to milliseconds and takes the sign from offsetGroup's
	 * current selection, not the stored sign. For 1 h 30 min: 3,600,000 + 1,800,000 = 5,400,000,
	 * and with "-" selected the result is -5,400,000.
	 */
	private int getUserOffset() {
		int offset = 0;
		int offsetHours = preferences.getOffsetHours();
		int offsetMinutes = preferences.getOffsetMinutes();
		
		offset = offsetHours * 60 *60 *1000 + offsetMinutes * 60 * 1000;
		
		int offsetIndex = offsetGroup.getSelectedIndex();
		
		if (offsetIndex == 0) {
			return offset;
		} else {
			return -offset;
		}
	}
	
		/**
		 * Draws the clock and also runs as the repaint thread; it holds the two offsets that paint
		 * applies to the device time.
		 */
		final private class ClockCanvas extends Canvas implements Runnable{
		/**
		 * Reassigned on every paint, and dayName reads this field, so dayName only works after
		 * paint has set it.
		 */
		private java.util.Calendar calendar = null;
		private boolean running = true;
		private int width = 0;
		private int height = 0;
		private int graphicsSize = 0;
		private int fontHeight = 0;
		private int imageY = 0;
		private int textTop = 0;
		private boolean showMarks = true;
		private String cityName = null;
		/**
		 * The city's standard offset from UTC, in milliseconds, taken from its zone hours and
		 * minutes.
		 */
		private long timeOffset = 0;
		/**
		 * The negated offset of the device zone, plus the city's daylight saving when it is in
		 * effect, in milliseconds.
		 */
		private int zoneOffset = 0;
		private int margin = 6; // space between edge of screen and start of clock		
		private ClockTheme theme = null;
		private final Clock owner = Clock.this;
		/**
		 * Indexed by the zero-based month passed to findDayOfMonth.
		 */
		private int dayLengths[] = new int[]{31,28,31,30,31,30,31,31,30,31,30,31};
		// February is always treated as 28 days.
		
		public ClockCanvas(String city) {
			cityName = city;
			// Screen size is read once here; layout and paint use these stored values.
			width = this.getWidth();
			height = this.getHeight();
			
			updateLayout();
		}
		
		public final void updateLayout() {
			
			// Index 0, 1 and 2 choose their own themes, and any other index gets the plain theme.
			if(owner.themeIndex == 0) theme = new ClockThemeClassic();
			else if(owner.themeIndex == 1) theme = new ClockThemeSilver();
			else if(owner.themeIndex == 2) theme = new ClockThemeDark();
			else theme = new ClockThemePlain();
			fontHeight = theme.getFont().getHeight();
			
			// With no background image, the dial diameter is the smaller screen side minus the
			// margin on both sides, so 240x320 gives 228. With an image, graphicsSize is its
			// radius plus 3, the image is centred vertically and the four text lines are centred
			// around mid-height.
			if(theme.getBackgroundImage() == null) {
				graphicsSize = Math.min(height, width);
				graphicsSize -= margin * 2;
			} else {
				int radius = theme.getBackgroundImage().getHeight() / 2;
				
				graphicsSize = radius + 3;
				imageY = (height / 2 - radius);
				textTop = height / 2 - (fontHeight * 4) / 2;
			}
			int stringWidth = theme.getFont().stringWidth("00:00:00");
			
			// Called after the theme is set because setCityName measures text with the theme font.
			setCityName(cityName);
		}
		
		public final long getTimeOffset() {
			return timeOffset;
		}
		public final int getZoneOffset() {
			return zoneOffset;
		}
		public final void setTimeOffset(long offset) {
			timeOffset = offset;
		}
		public final void setZoneOffset(int offset) {
			zoneOffset = offset;
		}
		private void setCityName(String city) {
				cityName = city;
				
				int cityWidth = theme.getFont().stringWidth(cityName);
				
		}
		/**
		 * Sets the name and both offsets, then saves the offsets in preferences so the next start
		 * can restore them without the city file.
		 */
		public final void setCity(String city,int timeZoneOffsetHours,int timeZoneOffsetMinutes,int daylightOffset,int dlsStartWeek,int dlsStartDay, int dlsStartMonth,int dlsEndWeek, int dlsEndDay,int dlsEndMonth) {
			setCityName(city);
			// For a zone of +5:30 this gives 18,000,000 + 1,800,000 = 19,800,000 ms.
			timeOffset = (timeZoneOffsetHours * 60 * 60 * 1000) + (timeZoneOffsetMinutes * 60 * 1000);
			
			Calendar today = Calendar.getInstance();
			int year = today.get(Calendar.YEAR);
			int month = today.get(Calendar.MONTH);
			int day = today.get(Calendar.DAY_OF_MONTH);
			int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
			int offset = 0;
			// Cancel out the device's own time zone offset
			zoneOffset = -TimeZone.getDefault().getOffset(1, year, month, day, dayOfWeek, offset);
			if(daylightOffset > 0) { // if time zone has a daylight saving
				Calendar dlsCalendarStart = Calendar.getInstance();
				
				
				// The boundary calendars start from now, so only month and day change and they
				// keep this year and the present time of day; the month is a zero-based Calendar
				// month.
				dlsCalendarStart.set(Calendar.MONTH,dlsStartMonth);
				int startDlsDayNumber = findDayOfMonth(dlsCalendarStart,dlsStartWeek,dlsStartDay,dlsStartMonth);
				dlsCalendarStart.set(Calendar.DAY_OF_MONTH,startDlsDayNumber); //set calendar day of the month to the nth occurrence of the week day
				
				long dlsStart = dlsCalendarStart.getTime().getTime();
				Calendar dlsCalendarEnd = Calendar.getInstance();
				dlsCalendarEnd.set(Calendar.MONTH,dlsEndMonth);
				int endDlsDayNumber = findDayOfMonth(dlsCalendarEnd,dlsEndWeek,dlsEndDay,dlsEndMonth);
				dlsCalendarEnd.set(Calendar.DAY_OF_MONTH,endDlsDayNumber);
				
				long dlsEnd = dlsCalendarEnd.getTime().getTime();
				
				long current = Calendar.getInstance().getTime().getTime();
				
				// A start later than the end in the same year means daylight saving spans the new
				// year. With a start in October and an end in April, a current date in January
				// (before the end) or November (after the start) adds the offset, but July does
				// not.
				if(dlsStart > dlsEnd) { // daylight saving period spans the turn of the year
					if(current < dlsEnd) {
						zoneOffset += hoursToMillis(daylightOffset);
					} else if(current > dlsStart) {
						zoneOffset += hoursToMillis(daylightOffset);
					}
				} else {
					// Otherwise the offset applies only strictly between start and end.
					if(current > dlsStart && current < dlsEnd) {
						zoneOffset += hoursToMillis(daylightOffset);
					}
				}
			}
			owner.preferences.setTimeOffset(timeOffset);
			owner.preferences.setZoneOffset(zoneOffset);
		}
		
		/**
		 * One hour gives 3,600,000.
		 */
		public final int hoursToMillis(int hours) {
			return hours * 1000 * 60 * 60;
		}
		
		
		public final String formatDate(Calendar calendar) {
			String date = "";
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar months are zero-based, hence the +1; the year is shown as its distance from
			// 2000, padded to two digits.
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR) - 2000;
			if(owner.preferences.getDateFormatIndex() == owner.preferences.defaultStateOff){
				date += twoDigits(day);
				date += "/";
				date += twoDigits(month);
				date += "/";
				date += twoDigits(year);
			} else {
				date += twoDigits(month);
				date += "/";
				date += twoDigits(day);
				date += "/";
				date += twoDigits(year);
			}
			
			return date;
		}
		
		public final String dayName() {
			// Calendar weekdays run from 1 (Sunday) to 7 (Saturday); any other value gives an
			// empty string.
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			String dayOfWeek = "";
			switch(day){
				case Calendar.SUNDAY: dayOfWeek = "Sunday";
				break;
				case Calendar.MONDAY: dayOfWeek = "Monday";
				break;
				case Calendar.TUESDAY: dayOfWeek = "Tuesday";
				break;
				case Calendar.WEDNESDAY: dayOfWeek = "Wednesday";
				break;
				case Calendar.THURSDAY: dayOfWeek = "Thursday";
				break;
				case Calendar.FRIDAY: dayOfWeek = "Friday";
				break;
				case Calendar.SATURDAY: dayOfWeek = "Saturday";
				break;
			}
			
			return dayOfWeek;
		}
		
		// Returns the number of the day of the month where the nth Sunday for example occurs.
		public final int findDayOfMonth(Calendar calendar,int week,int day,int month) {
			// Moves the passed calendar to day 1, then lists the weekday of every day of the month
			// using the fixed month lengths. Week 1 to 4 gives the nth occurrence, 5 gives the
			// last one and any other value gives 0. If a month starts on a Wednesday (4), week 2
			// of Sunday (1) finds Sundays at indexes 4 and 11 and returns 12.
			int daysOfMonth[] = null;
			calendar.set(Calendar.DAY_OF_MONTH,1); //set calendar day to the 1st
			int firstDay = calendar.get(Calendar.DAY_OF_WEEK); // find the first weekday of the month 
			int monthLength = dayLengths[month];
			daysOfMonth = new int[monthLength];
			
			for(int i = 0; i < daysOfMonth.length; ++i) {
				daysOfMonth[i] = firstDay;
				++firstDay;
				// Weekday values wrap from 7 (Saturday) back to 1 (Sunday).
				if(firstDay > 7) {
					firstDay = 1;
				}
			}
		
			int dayNumber = 0;
			
			if(week == 1) {
				dayNumber = findWeekdayPosition(daysOfMonth,day,1);
			} else if(week == 2) {
				dayNumber = findWeekdayPosition(daysOfMonth,day,2);
			} else if(week == 3) {
				dayNumber = findWeekdayPosition(daysOfMonth,day,3);
			} else if(week == 4) {
				dayNumber = findWeekdayPosition(daysOfMonth,day,4);
			} else if(week == 5) {
				dayNumber = findWeekdayPosition(daysOfMonth,day,5);
			}
			
			return dayNumber;
		}
		
		// Go through array and return the position of the nth day requested
		public final int findWeekdayPosition(int[] daysOfMonth,int daySought,int week) { // week numbers 1 to 5
			// Returns a 1-based day number, or -1 when there are too few occurrences; every month
			// here has at least 28 days, so each weekday occurs at least four times and weeks 1 to
			// 4 are always found.
			int day = 0;
			
			if(week != 5) { // if not last week of month
				int weeksFound = 0;
				
				// Look for nth day in array
				for(int i = 0; i < daysOfMonth.length; ++i) {
					day = daysOfMonth[i];
	
					if(day == daySought) {
						++weeksFound;
						
						if(weeksFound == week) {
							return i + 1;
						}
					}
				}
		
			} else { // last week of month
				// Scans backward for the last occurrence; the final seven days contain every
				// weekday, so a match comes before index 0.
				for(int i = daysOfMonth.length-1; i > 0; --i) {
					day = daysOfMonth[i];
					
					if(day == daySought) {
						return i + 1;
					}
				}
			}
			
			return -1;
		}
		
		/**
		 * Sleeps a second, then repaints; an interrupt only brings the repaint forward.
		 */
		public final void run() {
			while(running) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) { }
				repaint();
			}
		}
		
		protected final void paint(Graphics g) {
			calendar = Calendar.getInstance();
		
			int userOffset = owner.getUserOffset();
			
			// The shift is skipped when all three offsets are zero. For a device at UTC+1 and a
			// city at UTC-5 without daylight saving, timeOffset -18,000,000 and zoneOffset
			// -3,600,000 move the time back six hours, so 12:00 on the device shows as 06:00.
			if(timeOffset != 0 || zoneOffset != 0 || userOffset != 0) {
				long now = calendar.getTime().getTime() + timeOffset + zoneOffset + userOffset;
				calendar.setTime(new Date(now));
			}

			int hour = 0;
			
			if(owner.preferences.isTwentyFourHour()) { 
				hour = calendar.get(Calendar.HOUR_OF_DAY);
			} else {
				hour = calendar.get(Calendar.HOUR);
			}
			
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			g.setFont(theme.getFont());
			g.setColor(theme.getTextColor());
			
			// The screen is cleared in the theme's text colour; the text itself is drawn in the
			// shadow colour set next.
			g.fillRect(0,0,width,height); // Clear the whole screen
			
			if(theme.getBackgroundImage() != null) {
				g.drawImage(theme.getBackgroundImage(),0,imageY,Graphics.LEFT|Graphics.TOP);
			}
			
			g.setColor(theme.getShadowColor());
			
			String time = (twoDigits(hour) + ":" + twoDigits(minute) + ":" + twoDigits(second));
			
			if(!owner.preferences.isTwentyFourHour()) {
				int amPm = calendar.get(Calendar.AM_PM);
				if (amPm == Calendar.AM) {
					time += "am";
				} else {
					time += "pm";
				}
			}
			
			if(theme.getBackgroundImage() == null) {
				// On screens 100 pixels wide or less, only the dial is drawn.
				if(width > 100) { // Show if more than 100 pixels wide
					g.drawString(cityName,0,0,Graphics.LEFT|Graphics.TOP);
					g.drawString(time,width,0,Graphics.RIGHT|Graphics.TOP);
					g.drawString(formatDate(calendar),0,height,Graphics.LEFT|Graphics.BOTTOM);
					g.drawString(dayName(),width,height,Graphics.RIGHT|Graphics.BOTTOM);
				}			
			} else {
				int imageWidth = theme.getBackgroundImage().getWidth();
				
				// The four lines sit to the right of the image, one font height apart from
				// textTop.
				g.drawString(cityName,imageWidth,textTop,Graphics.LEFT|Graphics.TOP);
				g.drawString(time,imageWidth,textTop+fontHeight,Graphics.LEFT|Graphics.TOP);
				g.drawString(formatDate(calendar),imageWidth,textTop+(fontHeight*2),Graphics.LEFT|Graphics.TOP);
				g.drawString(dayName(),imageWidth,textTop+(fontHeight*3),Graphics.LEFT|Graphics.TOP);
			}
			
			if(theme.getBackgroundImage() == null) {
				// Moves the origin to the dial centre so marks and hands use coordinates around
				// it; with an image, that centre is the image's horizontal middle.
				g.translate(width/2,height/2);
			} else {
				g.translate(theme.getBackgroundImage().getWidth()/2,height/2);
			}
			
			if(theme.getBackgroundImage() == null) { // If no image then draw circle and lines		

				g.setColor(theme.getAccentColor());
				g.fillArc(-(graphicsSize+margin)/2,-(graphicsSize+margin)/2,graphicsSize + margin,graphicsSize + margin,0,360); 
				g.setColor(0,0,0);
				g.drawArc(-(graphicsSize+margin)/2,-(graphicsSize+margin)/2,graphicsSize + margin,graphicsSize + margin,0,360); 
				g.setColor(theme.getHighlightColor());
				g.fillArc(-graphicsSize/2,-graphicsSize/2,graphicsSize,graphicsSize,0,360); 
				g.setColor(0,0,0);
				g.drawArc(-graphicsSize/2,-graphicsSize/2,graphicsSize,graphicsSize,0,360);
				
				int x = 0;
				int y = 0;
			
				if(showMarks) {
					for(int theta=0;theta<12;theta++) {
						// Subtracting 90 puts angle 0 at the top, and screen y grows downward, so
						// angles run clockwise; sin and cos are scaled by 10000, hence the
						// division. Theta 3 gives angle 0, x = radius and y = 0, the three o'clock
						// mark.
						x = cos(theta * 30 - 90) * ((graphicsSize/2-3)) / 10000;
						y = sin(theta * 30 - 90) * ((graphicsSize/2-3)) / 10000;
						// Draws dots around the perimeter
						g.drawLine(x,y,x,y);
					}
				}
			}
			
			// For graphicsSize 228 this gives hourWidth 25 and minuteWidth 47, so the second hand
			// is 114 long, the minute hand 89 and the hour hand 67.
			int hourWidth = 11 * graphicsSize / 100;
			int minuteWidth = 21 * graphicsSize / 100;
						
			int secondX = cos(second*6 - 90) * (graphicsSize / 2) / 10000;
			int secondY = sin(second*6 - 90) * (graphicsSize / 2) / 10000;
			
			g.setColor(theme.getHourHandColor());
			g.drawLine(0,0,secondX,secondY);
			
			int minuteX = cos(minute*6 - 90) * (graphicsSize / 2 - hourWidth) / 10000;
			int minuteY = sin(minute*6 - 90) * (graphicsSize / 2 - hourWidth) / 10000;
			
			g.setColor(theme.getMinuteHandColor());
			g.drawLine(0,0,minuteX,minuteY);
			
			// The hour angle gains half a degree per minute: 3:30 gives 90 + 15 = 105, minus 90 is
			// 15, and the sine table rounds that down to 12 degrees.
			int hourX = cos(hour*30 + minute/2 - 90) * (graphicsSize / 2 - minuteWidth) / 10000;
			int hourY = sin(hour*30 + minute/2 - 90) * (graphicsSize / 2 - minuteWidth) / 10000;
			
			g.setColor(theme.getSecondHandColor());
			g.drawLine(0,0,hourX,hourY);			
		}
		
		private String twoDigits(int d) {
			// Pads single-digit values with a leading zero.
			if(d < 10) {
				return "0" + d;
			} else {
				return "" + d;
			}
		}
	}
	
	/**
	 * Sines of 0, 6, 12 and so on up to 90 degrees, times 10000, in 16 entries.
	 */
	private final static int[] SIN_TABLE = { 0, 1045, 2079, 3090, 4067, 5000, 5877, 6691, 7431, 8090, 8660, 9135, 9510, 9781, 9945, 10000 };
			
	// Sine of an angle in degrees, scaled by 10000, in 6 degree steps
	public final static int sin(int a) 
	{
		// Angles beyond ±360 are reduced, negative angles are moved into 0 to 360, and each
		// quadrant maps back to the first by symmetry; sin(-90) becomes 270 and returns -sin(90) =
		// -10000. First-quadrant angles between steps drop to the lower entry through a/6.
		if ( a > 360 || a<-360 ) 
		{
			a = a % 360;
		}
		if ( a <0 ) 
		{
			a = 360+a;
		}
		if ( a <=90 ) 	
			return SIN_TABLE[a/6];
		else if ( a>90 && a<=180 ) 
			return sin(180-a);
		else if ( a>180 && a<=270 ) 
			return -sin(a-180);
		else if ( a>270 && a<=360 ) 
			return -sin(a-180);
		return 0;
	}
	
	/**
	 * Cosine as sine shifted by 90 degrees, so cos(-90) = sin(0) = 0 and cos(0) = 10000.
	 */
	public final static int cos(int a)
	{
		return sin(a+90);
	}
}
