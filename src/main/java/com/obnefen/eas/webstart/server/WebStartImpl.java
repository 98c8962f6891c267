/*
 * Answers the client launcher's queries about this server. getClientContainerFiles lists a fixed
 * set of install-relative files plus every file under the domain's client-config directory, as
 * rows of name, last-modified time and size; JarFileServlet also uses the name column to decide
 * which files it will serve. The URL methods build on JarFileServlet's download signature, and the
 * client-info methods delegate to the repository service that JarFileServlet's init stores,
 * returning null when that call throws.
 */
package com.obnefen.eas.webstart.server;

import com.obnefen.eas.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Default implementation of the WebStart operations.
 */
public class WebStartImpl implements WebStart 
{
	public WebStartImpl(){}

	public String getServerVersion()
	{
		return Util.getVersion();
	}

	public String[][] getClientContainerFiles()
	{
		String[] returnFiles =
		{	"config/log4j-tools.xml",
			"config/kernel-modules-server.xml",
			"config/default.properties",
			"config/templates/client-config/client-container-preferences.xml",

			"lib/dtd/kernel-modules.dtd",
			"lib/dtd/application-client_1_3.dtd",

			"lib/kernel.jar",
			"lib/launcher.jar",

			"lib/boot.jar",
			"lib/obnefen-svc.jar",

			"lib/jmsconnect.jar",
			"lib/antlr.jar",
			"lib/jmxtools.jar",
			"lib/jdom.jar",
			"lib/jakarta-oro-2.0.4.jar",
			"lib/log4j.jar",
			"lib/hsqldb.jar",
			"lib/pac.jar",

			"lib/jini-core.jar",
			"lib/jini-ext.jar",
			"lib/reggie.jar",

			"lib/datadirect.jar",

			"lib/xalan.jar",
			"lib/xerces.jar",
			"lib/crimson.jar",

			"lib/api.jar",

			"lib/solaris-i386/libfieldaccess.so",
			"lib/solaris-sparc/libfieldaccess.so",
			"lib/linux-i386/libfieldaccess.so",
			"bin/fieldaccess.dll",

			"lib/security/jaas.config",
			"lib/security/server.policy",

			"client-launcher/lib/ClientLauncher.jar",
			"client-launcher/lib/log4j.jar"};

		File baseFile = Util.getFile("obnefen.install.dir");
		File clientConfDir = Util.getDomainDir();
		clientConfDir = new File(clientConfDir,"client-config");

		ArrayList returnData = new ArrayList();

		for(int i = 0; i < returnFiles.length; i++) 
		{
			String[] tmp = new String[3]; //name, last modified, filesize
			// Each listed path is split on / and rebuilt with File so it resolves against the
			// install directory with the platform separator.
			File file = new File(baseFile.getPath());
			StringTokenizer tokenizer = new StringTokenizer(returnFiles[i],"/");
			while(tokenizer.hasMoreTokens()) 
			{
				file = new File(file,tokenizer.nextToken());
			}

			tmp[ 0 ] = returnFiles[ i ]; 
			// For a missing file, lastModified and length both return 0, so the row is still
			// emitted.
			tmp[ 1 ] = Long.toString(file.lastModified());
			tmp[ 2 ] = Long.toString(file.length());

			returnData.add(tmp);
		}

		ArrayList clientConfigFiles = new ArrayList();
		getFilesInDir(clientConfDir, clientConfigFiles);

		Iterator iter = clientConfigFiles.iterator();

		while( iter.hasNext() )
		{
			String[] tmp = new String[3]; //name, last modified, filesize
			File file = (File) iter.next();
			String fileString = file.getPath();

			// Names are cut from client-config onward to match what JarFileServlet resolves
			// against the domain directory: /d/client-config/sub/a.xml becomes
			// client-config/sub/a.xml, and any backslashes then turn into /.
			int startIndex = fileString.indexOf( "client-config" );

			String namePart = null;
			if( startIndex > -1 )
			{
				namePart = fileString.substring( startIndex );
			}
			else
			{
				namePart = fileString;
			}
			namePart = namePart.replace('\\','/');

			tmp[ 0 ] = namePart; 
			tmp[ 1 ] = Long.toString( file.lastModified() );
			tmp[ 2 ] = Long.toString( file.length() );

			returnData.add(tmp);
		}

		// Produces a String[][] of the collected rows, fixed paths first and client-config files
		// after them.
		return (String[][]) returnData.toArray( new String[0][3] );
	}

	/**
	 * Recursively searches the specified root-dir and adds the files found to dataList.
	 * @param dir
	 * @param dataList
	 */
	public void getFilesInDir( File dir, List dataList )
	{
		// list returns null when dir is missing or not a directory, in which case nothing is
		// added.
		String[] names = dir.list();
		if( names == null )
		{
			return;
		}

		for( int i = 0; i < names.length; i++ )
		{
			File tmp = new File( dir, names[ i ] );

			if( tmp.isDirectory() )
			{
				getFilesInDir( tmp, dataList );
			}
			else
			{
				dataList.add( tmp );
			}
		}
	}

	public String getClientContainerUrl(String port)
	{
		return "http://" + JarFileServlet.getDownloadServerSignature(port) + "/clientcontainer/";
	}
	
	public String getRepositoryUrl(String port)
	{
		return "http://" + JarFileServlet.getDownloadServerSignature(port) + "/repository";
	}

	public String getHostname()
	{
		return Util.getLocalHost();
	}

	public String[][] getClientInfo()
	{
		try
		{
			// Any exception from the repository service call is turned into a null result.
			return JarFileServlet.repositoryService.getClientInfo();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public String[][] getClientInfo2(String[] systemNames)
	{
		try
		{
			return JarFileServlet.repositoryService.getClientInfo(systemNames);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public String[][] getClientInfo3(String systemName,String[] appNames)
	{
		try
		{
			return JarFileServlet.repositoryService.getClientInfo(systemName,appNames);
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
