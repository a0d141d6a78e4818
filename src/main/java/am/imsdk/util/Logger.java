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

	public static void createDir(String fullPath)
	{
		File file = new File(fullPath);
		if (file.exists() && file.isDirectory())
			return;
		// A failure to create the directory is logged, not thrown.
		if (!file.mkdirs())
		{
			logError("filepath is can't create ! fullPath=" + fullPath);
		}
	}

	private static void logCallerLine()
	{
		// The frame index is fixed and counts Logger's own frames. Adding or removing a wrapper
		// between the caller and logStackFrame moves it off the caller.
		logStackFrame(4);
	}

	public static void logIf(boolean expression, String s)
	{
		if (expression)
		{
			writeLog(s, false);
		}
	}

	private static void doNothing(String s)
	{
	}

	/**
	 * Discards the message. Callers still pay for building the string.
	 */
	public static void logSilently(String s)
	{
	}

	public static void logInt(int i)
	{
		logStackFrame(4);
		System.out.println(String.valueOf(i));
	}

	private static void logFloat(float f)
	{
		logStackFrame(4);
		Log.d("IMSDK", String.valueOf(f));
		System.out.println(String.valueOf(f));
	}

	private static void logLong(long l)
	{
		logStackFrame(4);
		Log.d("IMSDK", String.valueOf(l));
		System.out.println(String.valueOf(l));
	}

	private static void logByte(byte b)
	{
		logStackFrame(4);
		Log.d("IMSDK", String.valueOf(b));
		System.out.println(String.valueOf(b));
	}

	private static void logBoolean(boolean l)
	{
		logStackFrame(4);
		Log.d("IMSDK", String.valueOf(l));
		System.out.println(String.valueOf(l));
	}

	private static void logStackDepth(int depth)
	{
		for (int i = 0; i < depth; ++i)
		{
			// Prints frames 4 through 4+depth-1, from the caller outward.
			logStackFrame(4 + i);
		}
	}

	private static void logStackFrame(int i)
	{
		System.out.println("File:"
				+ Thread.currentThread().getStackTrace()[i].getFileName()
				+ " Line:"
				+ Thread.currentThread().getStackTrace()[i].getLineNumber()
				+ " Class:"
				+ Thread.currentThread().getStackTrace()[i].getClassName()
				+ " Method:"
				+ Thread.currentThread().getStackTrace()[i].getMethodName());
		Log.d("IMSDK", "File:"
				+ Thread.currentThread().getStackTrace()[i].getFileName()
				+ " Line:"
				+ Thread.currentThread().getStackTrace()[i].getLineNumber()
				+ " Class:"
				+ Thread.currentThread().getStackTrace()[i].getClassName()
				+ " Method:"
				+ Thread.currentThread().getStackTrace()[i].getMethodName());
	}

	private static void logBlank()
	{
		writeLog(null, false);
		logStackFrame(4);
	}

	public static void logInfo(String s)
	{
		writeLog(s, false);
	}

	public static void logError(String s)
	{
		// Written once with error=true (DEL plus console) and once with error=false (DL), so DL
		// holds errors as well.
		writeLog("Error Occured! " + s, true);
		writeLog("Error Occured! " + s, false);
	}

	private static void logBytes(byte abyte0[])
	{
		String s = "";
		try
		{
			// The charset name is fixed. If it is rejected, an empty entry is written.
			s = new String(abyte0, "UTF8");
		} catch (UnsupportedEncodingException unsupportedencodingexception)
		{
		}
		writeLog(s, false);
	}

	/**
	 * Synchronized so that entries from different threads are not interleaved in a file.
	 */
	private static synchronized void writeLog(String content, boolean error)
	{
		// 定义时间格式
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// 添加时间
		String dateString = sDateFormat.format(new Date());
		// 添加代码行数
		dateString += "  \r\n" + "  \r\n";
		// Frame 4 is the caller of logInfo or logError. Frames 5 to 8 are added only if the trace
		// is that deep; for example, a trace of length 7 records frames 4, 5 and 6.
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
			// Creates the data directory first; without it createNewFile cannot succeed.
			if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
			{
				System.err.println("create logfile path error! " + path);
				Log.d("IMSDK", "create logfile path error! " + path);
				return;
			}

			try
			{
				if (!file.createNewFile())
				{
					System.err.println("create logfile fail! ");
					Log.d("IMSDK",  "create logfile fail! ");
					return;
				}
			} catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				System.err.println("create logfile error! " + ioexception.getMessage());
				Log.d("IMSDK", "create logfile error! " + ioexception.getMessage());
			}
		}

		// 写入数据
		try
		{
			// Append mode: every call adds an entry and earlier entries are kept.
			FileWriter filerWriter = new FileWriter(path,  
				     true);
			filerWriter.append("  \r\n");
			filerWriter.append("  \r\n");
			filerWriter.append("  \r\n");
			// A null content, as from logBlank, writes only a blank line.
			if (content == null)
				filerWriter.append("  \r\n");
			else
				filerWriter.append("---" + content + "  \r\n");
			filerWriter.append(dateString);
			filerWriter.append("  \r\n");
			filerWriter.append("  \r\n");
			filerWriter.append("  \r\n");
			filerWriter.close();
		} catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}

		// Only errors are echoed to the console and logcat.
		if (error)
		{
			System.err.println(dateString + " " + content);
			Log.d("IMSDK", dateString + " " + content);
		}
	}

	private static String readLogFile()
	{
		String logFileContent = "";
		try
		{
			// Reads only the error file, DEL.
			FileReader fileReader = new FileReader(getDelPath());
			BufferedReader bufferedreader = new BufferedReader(fileReader, 500);
			String s1;
			while ((s1 = bufferedreader.readLine()) != null)
				logFileContent = logFileContent + s1 + "\r\n";
			bufferedreader.close();
			fileReader.close();
			return logFileContent;
		} catch (FileNotFoundException filenotfoundexception)
		{
			// logError writes into DEL itself, so a missing file is recreated holding this
			// message.
			logError(filenotfoundexception.toString() + "\n filepath=" + getDelPath());
			return "";
		} catch (IOException ioexception)
		{
			logError(ioexception.toString() + "\n filepath=" + getDelPath());
			return "";
		}
	}

	private static void deleteLogFiles()
	{
		File file = new File(getDelPath());
		if (!file.delete())
		{
			// Reporting the failure through logError appends to both files, so they may exist
			// again after this call.
			logError("del file error! path=" + getDelPath());
		}
		file = new File(getDlPath());
		if (!file.delete())
		{
			logError("del file error! path=" + getDlPath());
		}
	}
}
