/*
 * Serves file downloads over HTTP for the client launcher. doGet strips the context path and
 * routes by the first path segment: clientcontainer requests stream a listed file from the install
 * or domain directory, repository requests stream a client archive from a directory the repository
 * service supplies, and any other path gets no body. The static repositoryService and
 * managementService are looked up in init and read directly by WebStartImpl and HTTPWebStartImpl,
 * so their calls depend on this servlet having been initialised first.
 */
package com.obnefen.eas.webstart.server;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.RepositoryService;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.web.container.EasWebApplication;

import java.beans.beancontext.BeanContextServiceRevokedEvent;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.beans.beancontext.BeanContextServices;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Download servlet serving client container files and client archives from the repository.
 */
public class JarFileServlet extends HttpServlet
{
	private static final Category log = Category.getInstance( JarFileServlet.class.getName() );

	private	String serverName;
	private	String serverPort;
	private	String contextRoot;

	/**
	 * Static, so one lookup is shared by every servlet instance and by the WebStart classes; it
	 * stays null until init obtains it.
	 */
	public static RepositoryService	repositoryService = null;
	public static J2EEManagementService managementService = null;

	public void init() throws ServletException
	{
		// The lookup runs only while repositoryService is still null, so later instances reuse the
		// first result.
		if( repositoryService == null )
		{
			EasWebApplication webcontext = (EasWebApplication)getServletContext();
			BeanContextServices bcs = (BeanContextServices)webcontext.getBeanContext();

			try
			{
				// The revocation listeners do nothing, so a revoked service stays referenced in
				// these fields.
				repositoryService = (RepositoryService)bcs.getService( webcontext, webcontext, RepositoryService.class, null, new BeanContextServiceRevokedListener(){public void serviceRevoked(BeanContextServiceRevokedEvent e){}} );
				managementService = (J2EEManagementService)bcs.getService( webcontext, webcontext, J2EEManagementService.class, null, new BeanContextServiceRevokedListener(){public void serviceRevoked(BeanContextServiceRevokedEvent e){}} );
			}
			catch( TooManyListenersException e ) { log.error( "", e ); }
		}
        super.init();
	}

	
	public static String getDownloadServerSignature(String port)
	{
		// The /cl suffix is the context root that the URLs in WebStartImpl build on, e.g.
		// host:8080/cl.
		return Util.getLocalHost() + ":" + port + "/cl";
	}
	
	protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException
	{
		doGet( req, resp );
	}

	
	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException
	{
		String requestURI = req.getRequestURI();
		String contextRoot = req.getContextPath();
		// Drops the context path and the slash after it: URI /cl/clientcontainer with context /cl
		// gives clientcontainer.
		String checkString = requestURI.substring( contextRoot.length()+1, requestURI.length() );

		if( checkString.startsWith( "clientcontainer" ) )
		{
			clientContainer( req, resp );
		}
		else if( checkString.startsWith( "repository" ) )
		{
			repository( req, resp );
		}
		else
		{
			error( req, resp );
		}
	}
	
	void clientContainer( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException
	{
		if( log.isDebugEnabled() ) log.debug( "clientcontainer" );
		String filePath = req.getParameter( "file" );

		// refuse paths that could leave the base directories
		if( filePath.indexOf( ".." ) > -1 )
		{
			return;
		}

		// only the files listed for the client launcher are served
		if( !isClientContainerFile( filePath ) )
		{
			return;
		}
		
		// get path to client launcher
		File file = Util.getFile( "obnefen.install.dir" );
		// Names starting with client-config resolve against the domain directory and all others
		// against the install directory, matching how getClientContainerFiles names them:
		// client-config/a.xml maps to domainDir/client-config/a.xml, while
		// config/templates/client-config/... stays under the install directory.
		File clientBaseFile = Util.getDomainDir();
		
		// Splitting on / and chaining File objects builds the path with the platform separator.
		StringTokenizer tokenizer = new StringTokenizer(filePath,"/");

		if(filePath.startsWith("client-config"))
		{
			while(tokenizer.hasMoreTokens())
			{
				clientBaseFile = new File(clientBaseFile ,tokenizer.nextToken());
			}
			sendBackFile( resp, clientBaseFile );
		}
		else
		{
			while(tokenizer.hasMoreTokens())
			{
				file = new File(file,tokenizer.nextToken());
			}
			sendBackFile( resp, file );
		}
		if( log.isDebugEnabled() ) log.debug( "clientcontainer - slut" );
	}

	private boolean isClientContainerFile( String filePath )
	{
		// Rebuilds the whole list, including a walk of the client-config directory, on every
		// request; only an exact name match is accepted, so lib/./kernel.jar is refused.
		String[][] files = new WebStartImpl().getClientContainerFiles();
		for( int i = 0; i < files.length; i++ )
		{
			if( files[ i ] != null && filePath.equals( files[ i ][ 0 ] ) )
			{
				return true;
			}
		}
		return false;
	}

	void repository( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException
	{
		if( log.isDebugEnabled() ) log.debug( "repository" );
		String command = req.getParameter("command");

		// Only getclients produces output; any other command ends with an empty response.
		if( command.equals( "getclients" ) )
		{
			String containerName = req.getParameter( "containerName" );
			String archiveName	 = req.getParameter( "archiveName" );
			String clientName 	 = req.getParameter( "clientName" );

			if( clientName != null && !clientName.endsWith( ".tda" ) )
			{
				// A name given without the extension gets it appended: app becomes app.tda.
				clientName = clientName + ".tda";
			}

			String clientHome = null;
			try
			{
				clientHome = repositoryService.getClientHome( containerName, archiveName );
			}
			catch( Exception e )
			{
				log.error( "repository", e );
			}


			// The file is sent only when the repository returned a home directory and the client
			// name is present and contains no "..".
			if( (clientHome != null) && (clientName != null) && (clientName.indexOf( ".." ) == -1) )
			{
				File file = new File( clientHome + File.separator + clientName );
				sendBackFile( resp, file );
			}
		}

		if( log.isDebugEnabled() ) log.debug( "repository - slut!" );
	}

	
	void sendBackFile( HttpServletResponse resp, File file ) throws IOException, ServletException
	{
		try
		{
			// The status is set before the file is opened, so a missing file gives a 200 response
			// with an empty body and a warning in the log.
			resp.setStatus(HttpServletResponse.SC_OK);
			OutputStream dataOut = resp.getOutputStream();

 			// 	Open the file using the given path
			FileInputStream fis = new FileInputStream(file);

			// The file might be bigger than our buffer,
			// so it is copied block by block.
			try
			{
				int len;
				// Copies in 8000-byte blocks until read returns -1, so a file of any size streams
				// without being held in memory.
				final byte[] buffer = new byte[8000];
				len = fis.read(buffer);
				while ( len != -1 )
				{
					dataOut.write( buffer, 0, len );

					// Read next block
					len = fis.read(buffer);
				}
			}
			finally
			{
				// Closing in finally releases the file handle even when writing to the client
				// throws.
				fis.close();
			}

			dataOut.flush();
		}
		catch ( FileNotFoundException fnfe )
		{
			log.warn(fnfe);
		}
	}

	/**
	 * Writes nothing, so the container sends its default empty response.
	 */
	void error( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException
	{
		// Unknown requests are ignored.
	}
}
