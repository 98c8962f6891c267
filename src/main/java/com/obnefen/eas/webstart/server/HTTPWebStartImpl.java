package com.obnefen.eas.webstart.server;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.util.Util;
import com.obnefen.util.CRC32Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.ReflectionException;

/**
 * Variant of WebStartImpl whose second column per file is a CRC32 hash instead of a modification
 * time. Hashes are cached between calls in hashValues.properties under the install dir.
 */
public class HTTPWebStartImpl extends WebStartImpl
{
	/**
	 * Keyed by absolute file path, with values of the form "hash,lastModified". Replaced on every
	 * getClientContainerFiles call by loadHashValueProperties.
	 */
	protected Properties hashValueProps;
	
	/**
	 * Lists the files the client launcher downloads, with their hash values
	 * and sizes. Hash values are cached in hashValues.properties.
	 */
	public String[][] getClientContainerFiles()
	{
		// Keep in step with the list in WebStartImpl. JarFileServlet only serves names found in
		// that list, so a name added only here is reported to clients but never served.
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
		File hashValuesFile = new File(baseFile, "hashValues.properties");
		// Must run before the first getHashValue call, which reads hashValueProps.
		loadHashValueProperties(hashValuesFile);
		
		File clientConfDir = Util.getDomainDir();
		clientConfDir = new File(clientConfDir,"client-config");

		ArrayList returnData = new ArrayList();

		for(int i=0;i<returnFiles.length;i++)
		{
			String[] tmp = new String[3]; //name, hashcode, filesize

			// Each listed path is rebuilt under the install dir one "/" segment at a time, so the
			// platform separator is used. A listed file that does not exist reports length 0.
			File file = new File(baseFile.getPath());
			
			StringTokenizer tokenizer = new StringTokenizer(returnFiles[i],"/");
			while(tokenizer.hasMoreTokens())
			{
				file = new File(file, tokenizer.nextToken());
			}

			long hashValue = getHashValue(file);
			
			tmp[ 0 ] = returnFiles[ i ]; 
			tmp[ 1 ] = Long.toString(hashValue);
			tmp[ 2 ] = Long.toString(file.length());
			returnData.add(tmp);
		}

		ArrayList clientConfigFiles = new ArrayList();
		getFilesInDir(clientConfDir, clientConfigFiles);

		Iterator iter = clientConfigFiles.iterator();
		while(iter.hasNext())
		{
			String[] tmp = new String[3]; //name, hashcode, filesize
			File file = (File) iter.next();
			
			String fileString = file.getPath();

			// The name is the path from the first "client-config" onward, with '/' separators. For
			// example, C:\dom\client-config\a\b.xml gives client-config/a/b.xml. JarFileServlet
			// resolves such names against the domain dir.
			int startIndex = fileString.indexOf("client-config");

			String namePart = null;
			if(startIndex > -1)
			{
				namePart = fileString.substring(startIndex);
			}
			else
			{
				namePart = fileString;
			}
			namePart = namePart.replace('\\','/');

			long hashValue = getHashValue(file);

			tmp[ 0 ] = namePart; 
			tmp[ 1 ] = Long.toString(hashValue);
			tmp[ 2 ] = Long.toString(file.length());

			returnData.add(tmp);
		}
		
		// Written only after every hash has been looked up, so new and refreshed entries are kept.
		// Entries loaded for files no longer listed are written back unchanged. A write failure
		// only loses the cache; the result is still returned.
		try(FileOutputStream out = new FileOutputStream(hashValuesFile))
		{
			hashValueProps.store(out,"Hashvalues for files downloaded by the clientlauncher");	
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		// Rows are {name, hash, size}: the fixed list first, then client-config files in directory
		// listing order.
		return (String[][]) returnData.toArray(new String[0][3]);
	}

	/**
	 * Always starts from an empty cache. A missing or unreadable file leaves it empty, so every
	 * hash is recomputed.
	 */
	protected void loadHashValueProperties(File hashValuesFile)
	{
		hashValueProps = new Properties();

		if(hashValuesFile.exists())
		{
			try(FileInputStream in = new FileInputStream(hashValuesFile))
			{
				hashValueProps.load(in);	
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}			
		}
	}

	/**
	 * Returns the cached hash only when the entry splits into two numbers and its timestamp equals
	 * the file's current lastModified. Otherwise it recomputes and updates the cache. For example,
	 * entry "12345,1000" with lastModified 1000 returns 12345; with lastModified 2000 it rehashes.
	 */
	protected long getHashValue(File file)
	{
		String hashValueKey = file.getAbsolutePath();
		String hashAndTimestampValue = (String)hashValueProps.get(hashValueKey);

		if(hashAndTimestampValue == null)
		{
			//File is not present in properties !
			return createNewHashValue(file,hashValueKey);
		}

		String[] hashAndTimestampArray = hashAndTimestampValue.split(",");

		if(hashAndTimestampArray.length != 2)
		{
			//There is something wrong with this entry.
			//Create new one.
			return createNewHashValue(file,hashValueKey);
		}

		try
		{
			long storedTimestamp = Long.parseLong(hashAndTimestampArray[ 1 ]);

			//If the saved timestamp differs from the file's lastModified, then recalculate the hash value.
			if(storedTimestamp != file.lastModified())
			{
				//Timestamp of file is changed.
				return createNewHashValue(file,hashValueKey);
			}

			return Long.parseLong(hashAndTimestampArray[ 0 ]);
		}
		catch(NumberFormatException e)
		{
			//Something wrong with this entry, create a new one.
			return createNewHashValue(file,hashValueKey);
		}
	}

	/**
	 * Stores "hash,lastModified", e.g. "12345,1000", for the next lookup of the same path.
	 */
	protected long createNewHashValue(File file, String hashValueKey)
	{
		long hashValue = hashValue(file);
		hashValueProps.put(	hashValueKey, Long.toString(hashValue) + "," + Long.toString(file.lastModified()));
		return hashValue;
	}

	/**
	 * Recursively searches the specified root dir and adds files from that dir and its sub dirs to the specified list.
	 * @param dir
	 * @param dataList
	 */
	public void getFilesInDir(File dir, List dataList)
	{
		// list() returns null when dir is missing or not a directory, so a missing client-config
		// dir adds nothing.
		String[] names = dir.list();
		if(names == null)
		{
			return;
		}

		for(int i=0;i<names.length;i++)
		{
			File tmp = new File(dir, names[ i ]);
			if(tmp.isDirectory())
			{
				getFilesInDir(tmp, dataList);
			}
			else
			{
				dataList.add(tmp);
			}
		}
	}
	
	/**
	 * @see com.obnefen.eas.webstart.server.WebStart#getClientInfo()
	 */
	public String[][] getClientInfo()
	{
		try
		{
			// Any failure from the repository is reported as null rather than thrown.
			return JarFileServlet.repositoryService.getClientInfoWithHashCodes();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * @see com.obnefen.eas.webstart.server.WebStart#getClientInfo2(java.lang.String[])
	 */
	
	public String[][] getClientInfo2(String[] systemNames)
	{
		try
		{
			return JarFileServlet.repositoryService.getClientInfoWithHashCodes(systemNames);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * @see com.obnefen.eas.webstart.server.WebStart#getClientInfo3(java.lang.String, java.lang.String[])
	 */
	public String[][] getClientInfo3(String systemName, String[] appNames)
	{
		try
		{
			return JarFileServlet.repositoryService.getClientInfoWithHashCodes(systemName, appNames);
		}
		catch(Exception e)
		{
			return null;
		}

	}
	
	/**
	 * A read failure yields 0, which is cached like a real hash until the file's timestamp
	 * changes.
	 */
	protected long hashValue(File file)
	{
		CRC32Hash crc32Hash = new CRC32Hash();
		try
		{
			return crc32Hash.getHashValue(file);
		}
		catch(IOException e)
		{
			return 0;
		}
		
	}

	/**
	 * Constructs a string containing host and port of every pc in the cluster 
	 * @param systemName
	 * @return A comma seperated string of host+port for every member of the cluster 
	 */
	public String hostsAndPorts(String systemName)
	{
		// Only the JMX exceptions caught below fall back to this server's own host and port. Any
		// other exception propagates to the caller.
		try
		{
			Collection systems = systemContainersInSameCluster(systemName);

			MBeanServer mbs = JarFileServlet.managementService.getMBeanServer();

			StringBuffer sb = new StringBuffer();

			// Builds "host1:port1,host2:port2" with no leading or trailing comma.
			boolean first = true;
			
			Iterator it = systems.iterator();
			while ( it.hasNext() )
			{
				if( !first )
				{
					sb.append(',');
				}
				first = false;
			
				ObjectName on = (ObjectName) it.next();
				String hostAndPort = (String)mbs.getAttribute(on,"NamingHostAndPort");
				sb.append(hostAndPort);
			}

			return sb.toString();
		}
		catch ( MalformedObjectNameException e )
		{
			e.printStackTrace();
		}
		catch ( AttributeNotFoundException e )
		{
			e.printStackTrace();
		}
		catch ( InstanceNotFoundException e )
		{
			e.printStackTrace();
		}
		catch ( MBeanException e )
		{
			e.printStackTrace();
		}
		catch ( ReflectionException e )
		{
			e.printStackTrace();
		}

		// Lookup failed, fall back to this instance alone
		
		return Util.getLocalHost() + ":" + Util.getServerPort();
	}	

	private Collection systemContainersInSameCluster(String containerName)
	throws MalformedObjectNameException
	{
		J2EEManagementService managementService = JarFileServlet.managementService;
		
		// make query for cluster containing the specified container
		
		ObjectName on = new ObjectName( managementService.getDomainNamePart() + ":" + "j2eeType=Cluster,*" );
		
		// finalSubString is a suffix match: it selects Cluster MBeans whose SystemContainerName
		// attribute ends with containerName.
		Set queryResults = managementService.getMBeanServer().queryNames(on, Query.finalSubString( Query.attr( "SystemContainerName" ), Query.value( containerName ) ) );
		
		List res = new ArrayList(); 
		
		// Not in any cluster, so the result is the single name built for this container.
		if (queryResults.isEmpty())
		{
			// was not found in a cluster, so the container stands alone;
			// build its name directly instead of querying all system containers
			
			ObjectName system = new ObjectName( com.obnefen.eas.api.management.servermodel.Util.createSystemContainerName(managementService.getServerNamePart(),
									containerName, null) );
			res.add( system );
			return res;
		}
		
		// got the cluster, now query out all systems that are registered under it
		on = new ObjectName( managementService.getDomainNamePart() + ":" + "j2eeType=J2EESystemContainer,name=" + containerName + ",*" );
		queryResults = managementService.getMBeanServer().queryNames(on, null );
		
		return queryResults;
	}
}
