package com.lanvebex.plmsession;

import com.lanvebex.plmmask.MaskInitServices;
import com.lanvebex.plmsecurity.authentication.CASAuthenticationWithReauth;
import com.lanvebex.plmsecurity.servlet.BaseServlet;
import com.lanvebex.plmsecurity.util.UserAgent;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.lanvebex.vplmsecurity.util.MQL;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkProperties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import matrix.db.Context;

/**
 * Prefetch ENOVIA/Dictionary/mask during server start-up.
 * 
 * Best effort, exceptions get catched, detailed messages get dumped into console.
 *
 */

public class PLMSessionServlet extends PLMBaseServlet
{
	/**
	 * Figures are in units of 1000 bytes; used is total minus free.
	 */
	private void verbMemory(String s)
	{
		long total = Runtime.getRuntime().totalMemory() / 1000;
		long free = Runtime.getRuntime().freeMemory() / 1000;
		verb("init memory: (" + s + ") total=" + total + ", free=" + free + ", used=" + (total - free));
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
        // Runs first so the verbose flag is set before the first verb call.
        super.init(config);
        
		// t is reset before each step, so each printed time covers only that step.
		long t = System.currentTimeMillis();

		// The outer catch keeps any exception from these steps from leaving init; it is printed
		// instead, and container startup goes on.
		try
		{
			verb("init memory: max=" + (Runtime.getRuntime().maxMemory() / 1000));
			verbMemory("before");

			// first, initialize properties if not yet done, by reading one of them
			String s = FrameworkProperties.getProperty("emxFramework.External.Authentication");

			verb("init properties done in " + (System.currentTimeMillis() - t) + " ms, ext auth value=" + s);
			
			verbMemory("after properties");

			// test if PLMInstance relationship exists
			boolean bVPLMExists = true;
			// bVPLMExists starts true, so if the check throws, the later steps still run; only a
			// null or empty result skips them.
			try
			{
				t = System.currentTimeMillis();
				// The query runs through runInAnonymousContext, which hands the callable a context
				// named superUser.
				String[] ret = (String[])ContextUtil.runInAnonymousContext(new ContextUtil.Callable()
				{
					@Override
					public Object call(Context superUser) throws Exception
					{
						return MQL.execListWithParams(superUser, "list relationship $1", new String[]{"PLMInstance"});
					}
				});
				if (ret == null || ret.length < 1) bVPLMExists = false;
			}
			catch (Exception ee)
			{
				System.out.println(getServletName() + ": checking VPLM exists error - Reason: " + ee.getMessage());
				ee.printStackTrace(System.out);
			}

			verb("checking VPLM exists (" + bVPLMExists + ") done in " + (System.currentTimeMillis() - t) + " ms");

			// The dictionary, UserAgent, PLM and mask steps run only when the PLMInstance
			// relationship exists; the CAS setup below always runs.
			if (bVPLMExists)
			{
				// then, instantiate dictionary to allow dictionary initialization in current thread. 
				t = System.currentTimeMillis();
				// Only RuntimeException is caught here; any other throwable reaches the outer
				// catch, which skips every later step, including the CAS setup.
				try
				{
					VPLMCoreDictionaryFactory.createInstance().getDictionary();
				}
				catch (RuntimeException ee)
				{
					System.out.println(getServletName() + ": Dictionary initialization error - Reason: " + ee.getMessage());
					ee.printStackTrace(System.out);
				}
				
				verb("init dictionary done in " + (System.currentTimeMillis() - t) + " ms");

				verbMemory("after dictionary");

				// initialize UserAgent
				t = System.currentTimeMillis();
				try
				{
					// The empty host is the same as null to UserAgent; on failure the agent is not
					// kept, so its first later use retries.
					UserAgent.onGlobalInit("");
					verb("init UserAgent done in " + (System.currentTimeMillis() - t) + " ms");
				}
				catch (Exception ee)
				{
					System.out.println(getServletName() + ": init UserAgent error - Reason: " + ee.getMessage());
				}

				verbMemory("after init UserAgent");

				// initialize PLM
				t = System.currentTimeMillis();
				try
				{
					// Loaded by reflection, so there is no compile-time dependency; init must be a
					// public static method with no arguments.
					Class<?> c = Class.forName("com.lanvebex.vplmsecurity.Initializer");
					Method m = c.getMethod("init", (Class<?>[])null);
					m.invoke(null, (Object[])null);
					verb("init PLM done in " + (System.currentTimeMillis() - t) + " ms");
				}
				catch (Exception e)
				{
					System.out.println(getServletName() + ": init PLM error - Reason: " + e.getMessage());
				}

				verbMemory("after init PLM");

				// optional, default is true
				if (getBooleanInitParameter(config, "defaultMaskPreLoad", true))
				{
					// default common mask
					t = System.currentTimeMillis();
					try
					{
						MaskInitServices.onStartup();
						verb("init default common mask done in " + (System.currentTimeMillis() - t) + " ms");
					}
					catch (Exception ee)
					{
						System.out.println(getServletName() + ": init default common mask error - Reason: " + ee.getMessage());
					}

					verbMemory("after init mask");
				}
			}
			
			// init CASAuthentication reauth settings based on cas url prefix
			ServletContext context = getServletContext();
			// A missing or unreadable filter parameter is only printed and leaves the CAS URL
			// unset here.
			try
			{
				String casServerUrlPrefix = BaseServlet.getFilterParameter(context, "CAS Validation Filter", "casServerUrlPrefix");
				System.out.println(getServletName() + ": info - init CASAuthenticationWithReauth with 'casServerUrlPrefix' = " + casServerUrlPrefix);
				CASAuthenticationWithReauth.setCasURL(casServerUrlPrefix);
			}
			catch (IllegalArgumentException iae)
			{
				System.out.println(getServletName() + ": warning - " + iae.getMessage());
			}
			catch (IllegalAccessException iae)
			{
				System.out.println(getServletName() + ": error - " + iae.getMessage());
			}
        }
		catch (Exception e)
		{
			System.out.println(getServletName() + ": init failed - Reason: " + e.getMessage());
			e.printStackTrace(System.out);
		}
    }
	
    /**
     * Processes request.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException Error
     * @throws IOException Error
     */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Answers every request with a minimal empty HTML page; the writer is closed in finally.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try
        {
            out.println("<html>");
            out.println("</html>");
        }
        finally
        {
            out.close();
        }
    }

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
