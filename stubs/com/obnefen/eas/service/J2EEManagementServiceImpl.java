// Stand-in for the application server's management service, on the platform MBean server.
package com.obnefen.eas.service;

import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.service.J2EEManagementService;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class J2EEManagementServiceImpl implements J2EEManagementService
{
	public MBeanServer getMBeanServer()
	{
		return ManagementFactory.getPlatformMBeanServer();
	}

	public String getDomainNamePart()
	{
		return "obnefen";
	}

	public String getServerNamePart()
	{
		return getDomainNamePart() + ":J2EEServer=" + com.obnefen.eas.util.Util.getLocalHost();
	}

	/**
	 * Registers a system container for each container in the repository, naming on obnefen.naming.port.
	 */
	public void registerSystemContainers() throws JMException
	{
		String[] names = new File(com.obnefen.eas.util.Util.getDomainDir(), "repository").list();
		for(int i = 0; names != null && i < names.length; i++)
		{
			ObjectName on = new ObjectName(Util.createSystemContainerName(getServerNamePart(), names[ i ], null));
			getMBeanServer().registerMBean(new SystemContainer(com.obnefen.eas.util.Util.getLocalHost() + ":" + System.getProperty("obnefen.naming.port")), on);
		}
	}

	public interface SystemContainerMBean
	{
		public String getNamingHostAndPort();
	}

	public static class SystemContainer implements SystemContainerMBean
	{
		protected String namingHostAndPort;

		public SystemContainer(String namingHostAndPort)
		{
			this.namingHostAndPort = namingHostAndPort;
		}

		public String getNamingHostAndPort()
		{
			return namingHostAndPort;
		}
	}
}
