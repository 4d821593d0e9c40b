/*
 * Static logger that sends each message to the Android log and appends it to a file. Console
 * output and file output each have their own set of enabled levels. Both sets start empty, so
 * nothing is logged until setAllLevelsEnabled or setFileLevels is called, and file output also
 * needs setLogFile. With daily naming, DAILY messages go to a file whose name starts with the
 * date.
 */
package kr.co.fenvalix.doorlock;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

public class Logger {
	public enum Level {
		SYSTEM,
		DAILY,			//	날짜별 파일에 기록되는 로그
		USER,
		TRACE
	}

	private static EnumSet<Level> consoleLevels = EnumSet.noneOf(Level.class);
	private static EnumSet<Level> fileLevels = EnumSet.noneOf(Level.class);
	private static String logPath = null;
	private static String logName = null;

	public static void setAllLevelsEnabled(boolean enable) {
		if (enable) {
			consoleLevels = EnumSet.allOf(Level.class);
			fileLevels = EnumSet.allOf(Level.class);
		} else {
			consoleLevels = EnumSet.noneOf(Level.class);
			fileLevels = EnumSet.noneOf(Level.class);
		}
	}

	public static void setFileLevels(EnumSet<Level> levels) {
		// The given set is stored by reference, so later changes made by the caller take effect
		// directly.
		fileLevels = levels;
	}

	/**
	 * With daily naming, dir "/d" and name "log" give logPath "/d/" and logName "log.txt".
	 * Otherwise logPath is the whole path "/d/log.txt" and logName is null.
	 */
	public static void setLogFile(File dir, String filename, boolean dailyName) {
		if (dir == null) {
			logPath = null;
			logName = null;
		} else {
			if (dailyName) {
				logPath = dir.getAbsolutePath() + "/";
				logName = filename + ".txt";
			} else {
				logPath = dir.getAbsolutePath() + "/" + filename + ".txt";
				logName = null;
			}
		}
	}

	public static String getLogFilePath(Date date) {
		if (logName != null && date != null) {
			// The pattern ends with a space, so the file name is the date, a space, then logName.
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd ", Locale.US);
			String today = form.format(date);
			return logPath + today + logName;
		} else
			return logPath + (logName != null ? logName : "");
	}

	public static void verbose(Level level, String msg) {
		if (consoleLevels.contains(level))
			Log.v("FENVALIX " + level.name(), msg);
		writeToFile(level, msg);
	}

	public static void debug(Level level, String msg) {
		if (consoleLevels.contains(level))
			Log.d("FENVALIX " + level.name(), msg);
		writeToFile(level, msg);
	}

	public static void info(Level level, String msg) {
		if (consoleLevels.contains(level))
			Log.i("FENVALIX " + level.name(), msg);
		writeToFile(level, msg);
	}

	public static void warn(Level level, String msg) {
		if (consoleLevels.contains(level))
			Log.w("FENVALIX " + level.name(), msg);
		writeToFile(level, msg);
	}

	public static void error(Level level, String msg) {
		if (consoleLevels.contains(level))
			Log.e("FENVALIX " + level.name(), msg);
		writeToFile(level, msg);
	}

	public static void logException(Level level, String msg, Exception e) {
		StringWriter sw = new StringWriter();
		// The stack trace is appended straight after msg and always logged at error priority.
		e.printStackTrace(new PrintWriter(sw));
		error(level, msg + sw.toString());
	}

	private static void writeToFile(Level level, String msg) {
		// File output is gated separately from console output, so a level can go to one without
		// the other.
		if (!fileLevels.contains(level))
			return;

		// Without setLogFile, nothing is written to a file.
		if (logPath == null)
			return;

		FileOutputStream out = null;
		try {
			Date now = new Date(System.currentTimeMillis());
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
			String today = form.format(now);
			// Each line holds a timestamp with zone, the level in brackets, the message, and CRLF.
			String log = String.format(Locale.US, "%s [%s] - %s\r\n", today, level.name(), msg);
			// Only DAILY messages go to the dated file; every other level uses the undated path.
			String path = (level == Level.DAILY) ? getLogFilePath(now) : getLogFilePath(null);
			// The file is opened in append mode and closed after each message, so every line
			// reaches the file as soon as it is logged.
			out = new FileOutputStream(path, true);
			out.write(log.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
