// Stand-in for the application server's repository: client archives under <domain dir>/repository/<containerName>/<archiveName>/<clientName>.tda.
package com.obnefen.eas.service;

import com.obnefen.eas.api.service.RepositoryService;
import com.obnefen.eas.util.Util;
import com.obnefen.util.CRC32Hash;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RepositoryServiceImpl implements RepositoryService
{
	protected File repositoryDir = new File(Util.getDomainDir(), "repository");

	public String[][] getClientInfo() throws IOException
	{
		return getClientInfo(repositoryDir.list(), null, false);
	}

	public String[][] getClientInfo(String[] systemNames) throws IOException
	{
		return getClientInfo(systemNames, null, false);
	}

	public String[][] getClientInfo(String systemName, String[] appNames) throws IOException
	{
		return getClientInfo(new String[]{ systemName }, appNames, false);
	}

	public String[][] getClientInfoWithHashCodes() throws IOException
	{
		return getClientInfo(repositoryDir.list(), null, true);
	}

	public String[][] getClientInfoWithHashCodes(String[] systemNames) throws IOException
	{
		return getClientInfo(systemNames, null, true);
	}

	public String[][] getClientInfoWithHashCodes(String systemName, String[] appNames) throws IOException
	{
		return getClientInfo(new String[]{ systemName }, appNames, true);
	}

	public String getClientHome(String containerName, String archiveName)
	{
		File clientHome = new File(new File(repositoryDir, containerName), archiveName);
		return clientHome.isDirectory() ? clientHome.getPath() : null;
	}

	/**
	 * One row per client archive of the named containers (and archives, all when null):
	 * containerName, archiveName, clientName, lastModified or CRC-32, size.
	 */
	protected String[][] getClientInfo(String[] containerNames, String[] archiveNames, boolean hashCodes) throws IOException
	{
		ArrayList rows = new ArrayList();
		for(int i = 0; containerNames != null && i < containerNames.length; i++)
		{
			File containerDir = new File(repositoryDir, containerNames[ i ]);
			String[] names = archiveNames != null ? archiveNames : containerDir.list();
			for(int j = 0; names != null && j < names.length; j++)
			{
				File[] clients = new File(containerDir, names[ j ]).listFiles();
				for(int k = 0; clients != null && k < clients.length; k++)
				{
					String clientName = clients[ k ].getName();
					if(clientName.endsWith(".tda"))
					{
						long stamp = hashCodes ? new CRC32Hash().getHashValue(clients[ k ]) : clients[ k ].lastModified();
						rows.add(new String[]{ containerNames[ i ], names[ j ], clientName.substring(0, clientName.length() - 4),
								Long.toString(stamp), Long.toString(clients[ k ].length()) });
					}
				}
			}
		}
		return (String[][]) rows.toArray(new String[0][5]);
	}
}
