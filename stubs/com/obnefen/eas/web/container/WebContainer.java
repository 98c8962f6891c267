// Stand-in for the application server that hosts the web start server: Jetty 9.4 and a bean context with the two services.
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.RepositoryService;
import com.obnefen.eas.service.J2EEManagementServiceImpl;
import com.obnefen.eas.service.RepositoryServiceImpl;
import com.obnefen.eas.util.Util;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.beans.beancontext.BeanContextServicesSupport;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Deploys src/main/webapp at /cl on the port obnefen.server.port names, its servlets loaded from the class path.
 */
public class WebContainer
{
	public static void main(String[] args) throws Exception
	{
		start().join();
	}

	public static Server start() throws Exception
	{
		J2EEManagementServiceImpl managementService = new J2EEManagementServiceImpl();
		managementService.registerSystemContainers();

		final Map services = new HashMap();
		services.put(RepositoryService.class, new RepositoryServiceImpl());
		services.put(J2EEManagementService.class, managementService);

		BeanContextServiceProvider provider = new BeanContextServiceProvider()
		{
			public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
			{
				return services.get(serviceClass);
			}

			public void releaseService(BeanContextServices bcs, Object requestor, Object service)
			{
			}

			public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
			{
				return null;
			}
		};
		BeanContextServicesSupport beanContext = new BeanContextServicesSupport();
		beanContext.addService(RepositoryService.class, provider);
		beanContext.addService(J2EEManagementService.class, provider);

		WebAppContext webapp = new WebAppContext()
		{
			{
				_scontext = new EasWebApplication(this);
			}
		};
		beanContext.add(webapp.getServletContext());
		webapp.setContextPath("/cl");
		webapp.setResourceBase("src/main/webapp");
		webapp.setParentLoaderPriority(true);

		Server server = new Server(Util.getServerPort());
		server.setHandler(webapp);
		server.start();
		return server;
	}
}
