/*
 * Answers the client launcher's text queries: the command parameter selects one HTTPWebStartImpl
 * operation, and the result is written as text/plain, a single string as one line and a table as
 * one comma-joined line per row. A new HTTPWebStartImpl is created for each request. An unknown
 * command produces an empty body.
 */
package com.obnefen.eas.webstart.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches the requested command to HTTPWebStartImpl and writes the result as plain text.
 */
public class WebServiceServlet extends HttpServlet
{
	protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException
	{
		doGet( req, resp );
	}

	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException
	{
		String command = req.getParameter("command");

		HTTPWebStartImpl ws = new HTTPWebStartImpl();

		// Setting the content type before obtaining the writer lets the writer take its character
		// encoding from it.
		PrintWriter pw = preparePrintWriter(resp);

		if(command.equals("getServerVersion"))
		{
			String serverVersion = ws.getServerVersion();
			sendBackData( pw, resp, serverVersion );
		}
		else if(command.equals("getClientContainerFiles"))
		{
			String[][] ccFiles = ws.getClientContainerFiles();
			sendBackData(pw, resp, ccFiles);
		}
		else if(command.equals("getClientContainerUrl"))
		{
			String port = req.getParameter("port");
			String ccUrl = ws.getClientContainerUrl(port);
			sendBackData(pw, resp,ccUrl);
		}
		else if(command.equals("getRepositoryUrl"))
		{
			String port = req.getParameter("port");
			String repositoryUrl = ws.getRepositoryUrl(port);
			sendBackData(pw, resp, repositoryUrl);
		}
		else if(command.equals("getHostname"))
		{
			String hostname = ws.getHostname();
			sendBackData(pw, resp, hostname);
		}
		else if(command.equals("getClientInfo"))
		{
		    String[][] clientInfo = ws.getClientInfo();
			sendBackData(pw, resp, clientInfo);
		}
		else if(command.equals("getClientInfo2"))
		{
			String systemNames = req.getParameter("systemNames");
			// systemNames is a comma-separated list: a,b becomes the array {a, b}.
			String[][] clientInfo = ws.getClientInfo2( systemNames.split(",") );
			sendBackData(pw, resp, clientInfo);
		}
		else if(command.equals("getClientInfo3"))
		{
			String systemName = req.getParameter("systemName");
			String appNames = req.getParameter("appNames");
			String[][] clientInfo = ws.getClientInfo3( systemName, appNames.split(",") );
			sendBackData(pw, resp, clientInfo);
		}
		else if(command.equals("hostsAndPorts"))
		{
			String systemName = req.getParameter("systemName");
			String hostsAndPorts = ws.hostsAndPorts( systemName );
			sendBackData(pw, resp, hostsAndPorts);
		}

		// Every branch, including an unknown command, reaches this close, which commits the
		// response.
		pw.close();
	}

	void sendBackData(PrintWriter pw, HttpServletResponse resp, String data) throws ServletException
	{
		pw.println(data);
	}

	void sendBackData(PrintWriter pw, HttpServletResponse resp, String[][] data) throws ServletException
	{
		// Each row becomes one line, e.g. {lib/kernel.jar, 123, 456} gives lib/kernel.jar,123,456.
		for(int i=0;i<data.length;i++)
		{
			String dataLine = array2String(data[ i ]);
			pw.println(dataLine);
		}
	}

	/**
	 * Creates a comma delimited string.
	 * @param array
	 * @return A comma delimited string of the array given as parameter.
	 */
	protected String array2String(String[] array){
		boolean first = true;

		StringBuffer result = new StringBuffer();

		// A comma goes before every element except the first, so an empty array yields an empty
		// string; elements are appended as they are, with no escaping.
		for(int i = 0; i < array.length; i++){
			if(!first){
				result.append(",");
			}
			result.append(array[i]);
			first = false;
		}

		return result.toString();
	}

	protected PrintWriter preparePrintWriter(HttpServletResponse resp) throws IOException
	{
		resp.setContentType("text/plain");
		return resp.getWriter();
	}
}
