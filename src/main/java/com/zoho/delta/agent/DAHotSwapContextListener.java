/*
 * Records each web application's class loader when its servlet context starts, keyed by the
 * application's WEB-INF/lib folder path, in a static map that other classes in this package can
 * read.
 */
package com.zoho.delta.agent;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class DAHotSwapContextListener implements ServletContextListener  
{
	private static final Logger LOGGER = Logger.getLogger(DAHotSwapContextListener.class.getName());
    
	/**
	 * Package-private and static, so every listener instance and the rest of the package share one
	 * map; the concurrent map lets contexts register and readers look up entries from different
	 * threads.
	 */
	static Map<String, ClassLoader> classLoaders = new ConcurrentHashMap<>();
	
    @Override
    public void contextInitialized(ServletContextEvent sce) 
	{
		LOGGER.info("Web application started.");
		ServletContext servletContext = sce.getServletContext();
		String contextPath = servletContext.getContextPath();
        String realPath = servletContext.getRealPath(contextPath);
		ClassLoader webClassLoader = servletContext.getClassLoader();
		// strip the trailing context path from the real path, which leaves the application's folder
		realPath = realPath.substring(0, realPath.lastIndexOf(contextPath));
		// For example, "/srv/webapps/app/app" of the context "/app" gives the key
		// "/srv/webapps/app/WEB-INF/lib" in the platform's separator form.
		realPath = Paths.get(realPath, "WEB-INF", "lib").toString();
		LOGGER.log(Level.INFO, "Real Path :: {0}", realPath);
		LOGGER.log(Level.INFO, "Context Path :: {0}", contextPath);
		// The first loader stored for a folder path is kept, and a later context that resolves to
		// the same path does not replace it.
		classLoaders.putIfAbsent(realPath, webClassLoader);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) 
	{
		// Only logs; the entry added at startup stays in the map.
		LOGGER.fine("Web application is shutting down.");
    }
}
