package com.obnefen.eas.api.service;

import javax.management.MBeanServer;

/**
 * The application server's management service: its MBean server and the JMX names of this server.
 */
public interface J2EEManagementService
{
	public MBeanServer getMBeanServer();

	/**
	 * @return The JMX domain of the server's MBeans.
	 */
	public String getDomainNamePart();

	/**
	 * @return The ObjectName part that names this server: domain:J2EEServer=name
	 */
	public String getServerNamePart();
}
