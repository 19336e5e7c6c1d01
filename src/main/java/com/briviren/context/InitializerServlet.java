/*
 * Keeps the servlet context in a static field when init runs and loads the OSWorkflow default
 * configuration, so other code can read the context through getContext after startup.
 */
package com.briviren.context;

import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.config.DefaultConfiguration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class InitializerServlet extends HttpServlet
{

    private static final long serialVersionUID = -8155814013775084511L;
    /**
     * Null until init has run; one shared value for all instances because it is static.
     */
    private static ServletContext context;    
    
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        context = config.getServletContext();
        try
        {
            // A load failure is only printed, so init still completes.
            DefaultConfiguration.INSTANCE.load(null);
        }
        catch (FactoryException e)
        {
            e.printStackTrace();
        }
    }

    public void destroy()
    {
        super.destroy();
    }

	public static ServletContext getContext() {
		return context;
	}

}
