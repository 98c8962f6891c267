package com.obnefen.eas.api.management.servermodel;

/**
 * Builds the ObjectNames of the server model's MBeans.
 */
public class Util
{
	/**
	 * @param serverNamePart domain:J2EEServer=name of the server the container runs on
	 * @param containerName the system container's name
	 * @param moreProperties further key properties, or null
	 * @return The ObjectName text of that system container.
	 */
	public static String createSystemContainerName(String serverNamePart, String containerName, String moreProperties)
	{
		// A null moreProperties adds no trailing comma; otherwise it is appended after
		// name=containerName.
		String name = serverNamePart + ",j2eeType=J2EESystemContainer,name=" + containerName;
		return moreProperties == null ? name : name + "," + moreProperties;
	}
}
