package com.obnefen.eas.api.service;

/**
 * The application server's repository of deployed client archives.
 */
public interface RepositoryService
{
	/**
	 * @return One row per client archive: containerName, archiveName, clientName, lastModified, size.
	 */
	public String[][] getClientInfo() throws Exception;

	/**
	 * The same rows, only for the systems named in systemNames.
	 */
	public String[][] getClientInfo(String[] systemNames) throws Exception;

	/**
	 * The same rows for one system, only for the named apps.
	 */
	public String[][] getClientInfo(String systemName, String[] appNames) throws Exception;

	/**
	 * @return The rows of getClientInfo with the archive's hash code in place of lastModified.
	 */
	public String[][] getClientInfoWithHashCodes() throws Exception;

	/**
	 * Each overload takes the same arguments as its getClientInfo counterpart and puts hash codes
	 * in place of lastModified.
	 */
	public String[][] getClientInfoWithHashCodes(String[] systemNames) throws Exception;

	public String[][] getClientInfoWithHashCodes(String systemName, String[] appNames) throws Exception;

	/**
	 * @return The directory holding the client archives of that archive, or null when there is none.
	 */
	public String getClientHome(String containerName, String archiveName) throws Exception;
}
