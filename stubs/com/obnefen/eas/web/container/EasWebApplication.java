// Stand-in for the application server's servlet context of a web application, on Jetty 9.4.
package com.obnefen.eas.web.container;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.beancontext.BeanContext;
import java.beans.beancontext.BeanContextChild;
import java.beans.beancontext.BeanContextChildSupport;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The servlet context that the container hands the servlets; as a member of the server's
 * bean context it can ask that context for the server's services.
 */
public class EasWebApplication extends ServletContextHandler.Context implements BeanContextChild
{
	protected BeanContextChildSupport beanContextChild = new BeanContextChildSupport(this);

	public EasWebApplication(ServletContextHandler handler)
	{
		handler.super();
	}

	public void setBeanContext(BeanContext bc) throws PropertyVetoException
	{
		beanContextChild.setBeanContext(bc);
	}

	public BeanContext getBeanContext()
	{
		return beanContextChild.getBeanContext();
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener pcl)
	{
		beanContextChild.addPropertyChangeListener(name, pcl);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener pcl)
	{
		beanContextChild.removePropertyChangeListener(name, pcl);
	}

	public void addVetoableChangeListener(String name, VetoableChangeListener vcl)
	{
		beanContextChild.addVetoableChangeListener(name, vcl);
	}

	public void removeVetoableChangeListener(String name, VetoableChangeListener vcl)
	{
		beanContextChild.removeVetoableChangeListener(name, vcl);
	}
}
