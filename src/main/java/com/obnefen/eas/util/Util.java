package com.obnefen.eas.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * The server's settings, read from system properties, and facts about this machine and build.
 */
public class Util
{
	/**
	 * @return The file that the system property key names.
	 */
	public static File getFile(String key)
	{
		// An unset property gives null, and new File(null) throws NullPointerException.
		return new File(System.getProperty(key));
	}

	public static File getDomainDir()
	{
		return getFile("obnefen.domain.dir");
	}

	public static int getServerPort()
	{
		// An unset or non-numeric port throws NumberFormatException.
		return Integer.parseInt(System.getProperty("obnefen.server.port"));
	}

	public static String getLocalHost()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException e)
		{
			return "localhost";
		}
	}

	/**
	 * @return The version that the build wrote into version.properties.
	 */
	public static String getVersion()
	{
		Properties props = new Properties();
		try
		{
			// The name is resolved relative to this class's package.
			InputStream in = Util.class.getResourceAsStream("version.properties");
			try
			{
				props.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException e)
		{
			// A read failure is only printed, and the version is then null.
			e.printStackTrace();
		}
		return props.getProperty("version");
	}
}
