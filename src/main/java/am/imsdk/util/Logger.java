/*
 * Appends log entries to two files in the app directory, DEL for errors and DL for the rest, and
 * echoes errors to the console and the Android log. Every file write goes through the synchronized
 * writeLog, which stamps each entry with the time and up to five caller stack frames. logError
 * writes the same text to both files, logInfo and logIf write only to DL, and logSilently drops
 * its message. The remaining helpers print single values or stack frames, or read or delete the
 * files.
 */
package am.imsdk.util;

import am.base.lib.app.env.AppEnv;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**日志类*/
public final class Logger
{

	private static String getDelPath() {
		return new File(AppEnv.getAppDir(),"DEL").toString();
	}
	private static String getDlPath(){
		return new File(AppEnv.getAppDir(),"DL").toString();
	}

	private static boolean isExistingDir(String path)
	{
		File file = new File(path);
		if (file.exists() && file.isDirectory())
			return true;
		return false;
	}

	/**
	 * Creates the directory with any missing parents; an existing directory is left alone, and a
	 * failed mkdirs, for example when a plain file holds the path, is only logged.
	 */
	public static void createDir(String fullPath)
	{
		File file = new File(fullPath);
		if (file.exists() && file.isDirectory())
			return;
		if (!file.mkdirs())
		{
			logError("filepath is can't create ! fullPath=" + fullPath);
		}
	}

	private static void logCallerLine()
	{
		logStackFrame(4);
	}

	public static void logIf(boolean expression, String message)
	{
		if (expression)
		{
			writeLog(message, false);
		}
	}

	private static void doNothing(String message)
	{
	}

	/**
	 * The body is empty, so each call discards its message.
	 */
	public static void logSilently(String message)
	{
	}

	/**
	 * Prints the caller's frame, then prints the value to standard output only; the other value
	 * loggers also use Log.d.
	 */
	public static void logInt(int value)
	{
		logStackFrame(4);
		System.out.println(String.valueOf(value));
	}

	private static void logFloat(float value)
	{
		logStackFrame(4);
		Log.d("IMSDK", String.valueOf(value));
		System.out.println(String.valueOf(value));
	}

	private static void logLong(long value)
	{
		logStackFrame(4);
		Log.d("IMSDK", String.valueOf(value));
		System.out.println(String.valueOf(value));
	}

	private static void logByte(byte value)
	{
		logStackFrame(4);
		Log.d("IMSDK", String.valueOf(value));
		System.out.println(String.valueOf(value));
	}

	private static void logBoolean(boolean value)
	{
		logStackFrame(4);
		Log.d("IMSDK", String.valueOf(value));
		System.out.println(String.valueOf(value));
	}

	/**
	 * Prints depth frames starting at index 4, each one step further down the call chain; for
	 * example, depth 3 prints frames 4, 5 and 6.
	 */
	private static void logStackDepth(int depth)
	{
		for (int i = 0; i < depth; ++i)
		{
			logStackFrame(4 + i);
		}
	}

	private static void logStackFrame(int frameIndex)
	{
		// Index 4 is a fixed depth into the array from getStackTrace, whose first entries belong
		// to getStackTrace and the logger methods, so calling through an extra wrapper shifts
		// which frame is printed. Each field calls getStackTrace again.
		System.out.println("File:"
				+ Thread.currentThread().getStackTrace()[frameIndex].getFileName()
				+ " Line:"
				+ Thread.currentThread().getStackTrace()[frameIndex].getLineNumber()
				+ " Class:"
				+ Thread.currentThread().getStackTrace()[frameIndex].getClassName()
				+ " Method:"
				+ Thread.currentThread().getStackTrace()[frameIndex].getMethodName());
		Log.d("IMSDK", "File:"
				+ Thread.currentThread().getStackTrace()[frameIndex].getFileName()
				+ " Line:"
				+ Thread.currentThread().getStackTrace()[frameIndex].getLineNumber()
				+ " Class:"
				+ Thread.currentThread().getStackTrace()[frameIndex].getClassName()
				+ " Method:"
				+ Thread.currentThread().getStackTrace()[frameIndex].getMethodName());
	}

	private static void logBlank()
	{
		// A null content makes writeLog write a blank line in place of the message.
		writeLog(null, false);
		logStackFrame(4);
	}

	public static void logInfo(String message)
	{
		writeLog(message, false);
	}

	public static void logError(String message)
	{
		// The same text goes to the DEL file, with console output, and then to the DL file.
		writeLog("Error Occured! " + message, true);
		writeLog("Error Occured! " + message, false);
	}

	private static void logBytes(byte[] bytes)
	{
		String text = "";
		try
		{
			// If UTF-8 decoding is unsupported, the entry is written with empty text.
			text = new String(bytes, "UTF8");
		} catch (UnsupportedEncodingException e)
		{
		}
		writeLog(text, false);
	}

	private static synchronized void writeLog(String content, boolean error)
	{
		// 定义时间格式
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// 添加时间
		String dateString = dateFormat.format(new Date());
		// 添加代码行数
		dateString += "  \r\n" + "  \r\n";
		// Frame 4 is read without a length check; frames 5 to 8 are added only if the stack is
		// deep enough, so a stack of length 7 adds frames 4, 5 and 6.
		dateString += "File:"
				+ Thread.currentThread().getStackTrace()[4].getFileName()
				+ "  \r\n-" + "--" + "Line:"
				+ Thread.currentThread().getStackTrace()[4].getLineNumber()
				+ "  \r\n-" + "--"+"Class:"
				+ Thread.currentThread().getStackTrace()[4].getClassName()
				+ "  \r\n-" + "--"+"Method:"
				+ Thread.currentThread().getStackTrace()[4].getMethodName()
				+ "  \r\n" + "  \r\n";
		if (Thread.currentThread().getStackTrace().length > 5) {
			dateString += "File:"
					+ Thread.currentThread().getStackTrace()[5].getFileName()
					+ "  \r\n-" + "--" + "Line:"
					+ Thread.currentThread().getStackTrace()[5].getLineNumber()
					+ "  \r\n-" + "--"+"Class:"
					+ Thread.currentThread().getStackTrace()[5].getClassName()
					+ "  \r\n-" + "--"+"Method:"
					+ Thread.currentThread().getStackTrace()[5].getMethodName()
					+ "  \r\n" + "  \r\n";
		}
		if (Thread.currentThread().getStackTrace().length > 6) {
			dateString += "File:"
					+ Thread.currentThread().getStackTrace()[6].getFileName()
					+ "  \r\n-" + "--" + "Line:"
					+ Thread.currentThread().getStackTrace()[6].getLineNumber()
					+ "  \r\n-" + "--"+"Class:"
					+ Thread.currentThread().getStackTrace()[6].getClassName()
					+ "  \r\n-" + "--"+"Method:"
					+ Thread.currentThread().getStackTrace()[6].getMethodName()
					+ "  \r\n" + "  \r\n";
		}
		if (Thread.currentThread().getStackTrace().length > 7) {
			dateString += "File:"
					+ Thread.currentThread().getStackTrace()[7].getFileName()
					+ "  \r\n-" + "--" + "Line:"
					+ Thread.currentThread().getStackTrace()[7].getLineNumber()
					+ "  \r\n-" + "--"+"Class:"
					+ Thread.currentThread().getStackTrace()[7].getClassName()
					+ "  \r\n-" + "--"+"Method:"
					+ Thread.currentThread().getStackTrace()[7].getMethodName()
					+ "  \r\n" + "  \r\n";
		}

		if (Thread.currentThread().getStackTrace().length > 8) {
			dateString += "File:"
					+ Thread.currentThread().getStackTrace()[8].getFileName()
					+ "  \r\n-" + "--" + "Line:"
					+ Thread.currentThread().getStackTrace()[8].getLineNumber()
					+ "  \r\n-" + "--"+"Class:"
					+ Thread.currentThread().getStackTrace()[8].getClassName()
					+ "  \r\n-" + "--"+"Method:"
					+ Thread.currentThread().getStackTrace()[8].getMethodName()
					+ "  \r\n" + "  \r\n";
		}
		
		final String path;
		if (error)
		{
			path = getDelPath();
		}
		else
		{
			path = getDlPath();
		}
		
		File file = new File(path);
		if (!file.exists())
		{
			// Missing parent directories are created first; if that fails, the entry is dropped.
			if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
			{
				System.err.println("create logfile path error! " + path);
				Log.d("IMSDK", "create logfile path error! " + path);
				return;
			}

			try
			{
				// createNewFile returns false if the file already exists, and the entry is then
				// dropped. An IOException here is only reported, and the write below is still
				// tried.
				if (!file.createNewFile())
				{
					System.err.println("create logfile fail! ");
					Log.d("IMSDK",  "create logfile fail! ");
					return;
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				System.err.println("create logfile error! " + e.getMessage());
				Log.d("IMSDK", "create logfile error! " + e.getMessage());
			}
		}

		// 写入数据
		try
		{
			// Opened in append mode, so entries accumulate. Each entry is framed by three blank
			// lines before and after, with the message line prefixed by three dashes.
			FileWriter fileWriter = new FileWriter(path,  
				     true);
			fileWriter.append("  \r\n");
			fileWriter.append("  \r\n");
			fileWriter.append("  \r\n");
			if (content == null)
				fileWriter.append("  \r\n");
			else
				fileWriter.append("---" + content + "  \r\n");
			fileWriter.append(dateString);
			fileWriter.append("  \r\n");
			fileWriter.append("  \r\n");
			fileWriter.append("  \r\n");
			fileWriter.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// Only error entries are echoed to standard error and the Android log, with the header
		// before the message.
		if (error)
		{
			System.err.println(dateString + " " + content);
			Log.d("IMSDK", dateString + " " + content);
		}
	}

	/**
	 * Reads only the DEL file and joins its lines with CRLF. On failure it returns an empty string
	 * after logging through logError, which creates the DEL file again.
	 */
	private static String readLogFile()
	{
		String logFileContent = "";
		try
		{
			FileReader fileReader = new FileReader(getDelPath());
			BufferedReader bufferedReader = new BufferedReader(fileReader, 500);
			String line;
			while ((line = bufferedReader.readLine()) != null)
				logFileContent = logFileContent + line + "\r\n";
			bufferedReader.close();
			fileReader.close();
			return logFileContent;
		} catch (FileNotFoundException e)
		{
			logError(e.toString() + "\n filepath=" + getDelPath());
			return "";
		} catch (IOException e)
		{
			logError(e.toString() + "\n filepath=" + getDelPath());
			return "";
		}
	}

	private static void deleteLogFiles()
	{
		File file = new File(getDelPath());
		// A failed delete is logged through logError, which appends to both files and so recreates
		// any of them already deleted.
		if (!file.delete())
		{
			logError("del file error! path=" + getDelPath());
		}
		file = new File(getDlPath());
		if (!file.delete())
		{
			logError("del file error! path=" + getDlPath());
		}
	}
}
