package com.lanvebex.plmsession;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Base servlet: GET and POST both go to processRequest, and the verbose flag comes from init
 * parameters.
 */
public abstract class PLMBaseServlet extends HttpServlet
{
	/** the verbose flag */
	protected boolean verbose = false;
	
	/**
	 * Conditional Console print (according to verbose value).
	 *
	 * @param s
	 *        Something to print
	 */
	protected void verb(String s)
	{
        // Output goes to standard out, prefixed with the thread name and servlet name.
        if (verbose)
        {
        	StringBuilder sb = new StringBuilder();
        	sb.append("[").append(Thread.currentThread().getName()).append("] ");
        	sb.append(getServletName()).append(": ").append(s);
        	System.out.println(sb.toString());
        }
	}
	
	/**
	 * A context parameter "<servletName>.<name>" wins over the servlet's own init parameter, then
	 * defaultValue, e.g. servlet "PLMSession" checks "PLMSession.verbose" first.
	 */
	protected String getInitParameter(ServletConfig config, String name, String defaultValue)
	{
		// first search context param prefixed with this servlet's name
		String value = config.getServletContext().getInitParameter(getServletName() + "." + name);
		// if not found, search the servlet's own init param
		if (value == null) value = config.getInitParameter(name);
		// if still not found, then take optional backup value
		if (value == null && defaultValue != null) value = defaultValue;
		return value;
	}
	
	/**
	 * Only "true" or "false", ignoring case, is accepted; any other value prints a warning and
	 * keeps the default, and a missing value keeps it silently.
	 */
	protected boolean getBooleanInitParameter(ServletConfig config, String name, boolean defaultValue)
	{
		boolean result = defaultValue;
		String value = getInitParameter(config, name, null);
		if (value != null)
		{
			if (value.equalsIgnoreCase("true")) result = true;
			else
				if (value.equalsIgnoreCase("false")) result = false;
				else
					System.out.println(getServletName() + ": WARNING: parameter [" + name + "] has an invalid boolean value [" + value + "] - Take default: " + defaultValue);
		}
		return result;
	}

	/**
     * Initializes the servlet.
     * 
     * @param config A ServletConfig object containing servlet's configuration and initialization parameters
     * @throws ServletException Error
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // super.init comes first so the servlet name and context are available to the parameter
        // lookup.
        super.init(config);
        verbose = getBooleanInitParameter(config, "verbose", false);
    }
	
    protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    /**
     * Handles the HTTP <code>GET</code> method.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException Error
     * @throws IOException Error
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException Error
     * @throws IOException Error
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }


    /**
     * Returns a short description of the servlet.
     * 
     * @return A String containing the servlet description
     */
    @Override
    public String getServletInfo()
    {
        return "PLMSession Servlet";
    }
}
