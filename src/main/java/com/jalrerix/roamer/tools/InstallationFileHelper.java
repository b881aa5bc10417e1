/*
 * Keeps a JSON file, Roamer/ApplicationData.dat on external storage, that maps each app id to an
 * object with a user_id and the timestamp of its last write. Readers return null or -1 when
 * storage isn't mounted, the file is missing or parsing fails. Writes read the whole file, change
 * one entry and rewrite it. The public methods are static synchronized, so within the process one
 * call's read-modify-write doesn't interleave with another call.
 */
package com.jalrerix.roamer.tools;

import android.os.Environment;

import com.jalrerix.roamer.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

public class InstallationFileHelper
{
	private static final String INSTALLATION_DIR = "Roamer";
	private static final String INSTALLATION_FILE = "ApplicationData.dat";

	/**
	 * With userId -1 it returns the id with the largest positive timestamp, otherwise the first id
	 * whose user_id matches. Example: {"a":{user_id:5,timestamp:10},"b":{user_id:7,timestamp:20}}
	 * gives "b" for both 7 and -1, and null for 9.
	 */
	public synchronized static String readAppId(long userId) {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return null;

		String currentInstallationDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + INSTALLATION_DIR;

		File installation = new File(currentInstallationDir, INSTALLATION_FILE);
		// Most recently written app id, used when no user id is given
		String appId = null;
		try
		{
			if(installation.exists())
			{
				long maxTimestamp = 0;

				String installationString = readInstallationFile(installation);
				if (!Utils.isStringEmpty(installationString))
				{
					JSONObject roamerInstallationData = new JSONObject(installationString);

					Iterator<String> currentApp = roamerInstallationData.keys();
					while(currentApp.hasNext())
					{
						String currentAppId = currentApp.next();
						JSONObject appData = roamerInstallationData.getJSONObject(currentAppId);
						if(userId == -1)
						{
							// An entry without a timestamp throws; the best id found so far is
							// returned.
							long currentTimestamp = appData.getLong("timestamp");
							if (currentTimestamp > maxTimestamp)
							{
								appId = currentAppId;
								maxTimestamp = currentTimestamp;
							}
						}
						else
						{
							if(userId == appData.getLong("user_id"))
							{
								return currentAppId;
							}
						}
					}
				}

				return appId;
			}
		}
		catch (Exception e)
		{
		}

		return appId;
	}

	/**
	 * Returns -1 when the app id has no entry or the entry has no user_id.
	 */
	public synchronized static long readUserIdByAppId(String app_id)
	{
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return -1;

		String currentInstallationDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + INSTALLATION_DIR;

		File installation = new File(currentInstallationDir, INSTALLATION_FILE);
		try
		{
			if(installation.exists())
			{
				String installationString = readInstallationFile(installation);
				if (!Utils.isStringEmpty(installationString))
				{
					JSONObject roamerInstallationData = new JSONObject(installationString);

					JSONObject appData = roamerInstallationData.getJSONObject(app_id);

					return appData.optLong("user_id", -1);
				}
			}
		}
		catch (Exception e)
		{
		}

		return -1;
	}

	/**
	 * Creates the directory if needed and stamps the entry with the current time. An existing
	 * entry is left as is when userId is -1, but a new one is written with -1.
	 */
	public synchronized static void writeAppId(String appId, Long userId)
	{
		if(Utils.isStringEmpty(appId)) return;

		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return;

		String currentInstallationDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + INSTALLATION_DIR;

		File folder = new File(currentInstallationDir);
		folder.mkdirs();


		File installation = new File(currentInstallationDir, INSTALLATION_FILE);
		try
		{
			JSONObject roamerInstallationData = new JSONObject();
			if (installation.exists())
			{
				String installationString = readInstallationFile(installation);
				if (!Utils.isStringEmpty(installationString))
				{
					roamerInstallationData = new JSONObject(installationString);
				}
			}

			JSONObject appData = roamerInstallationData.optJSONObject(appId);
			if(appData == null) {
				appData = new JSONObject();
			}
			else if(userId == -1)
			{
				return;
			}

			appData.put("user_id", userId);
			appData.put("timestamp", Calendar.getInstance().getTimeInMillis());

			roamerInstallationData.put(appId, appData);

			writeInstallationFile(installation, roamerInstallationData.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String readInstallationFile(File installation) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes;
		try
		{
			// Reads the whole file into one array sized from its length.
			bytes = new byte[(int) f.length()];
			f.readFully(bytes);
		}
		finally
		{
			f.close();
		}

		// Decodes with the platform default charset.
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation, String data) throws IOException
	{
		// Overwrites the whole file; empty data leaves it untouched.
		if(Utils.isStringEmpty(data)) return;

		FileOutputStream out = new FileOutputStream(installation);
		try
		{
			out.write(data.getBytes());
		}
		finally
		{
			out.close();
		}
	}
}
