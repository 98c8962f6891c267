package com.obnefen.eas.webstart.server;

/**
 * The operations the client launcher calls on the web start server.
 */
public interface WebStart
{
	public String getServerVersion();

	public String[][] getClientContainerFiles();

	public String getClientContainerUrl(String port);

	public String getRepositoryUrl(String port);

	public String getHostname();

	public String[][] getClientInfo();

	public String[][] getClientInfo2(String[] systemNames);

	public String[][] getClientInfo3(String systemName, String[] appNames);
}
