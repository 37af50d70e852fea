/*
 * Starts the server's shared context when the servlet container initializes this servlet, and
 * shuts that context down when the container destroys the servlet.
 */
package coined.server;

import coined.server.exceptions.ServerNotAvailableException;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class COIDServerInitServlet extends HttpServlet {

	private static final long serialVersionUID = 7144779484467168318L;
	/**
	 * File name only; ServerContext looks for it beside the classpath "classes" directory.
	 */
	private static final String CONFIG_FILE = "coidConfig.xml";

	public void init()
    {
		try {
            Logger.getRootLogger().info("--- COINEDServer is starting ---");
            ServerContext.init(CONFIG_FILE);
            Logger.getRootLogger().info("--- COINEDServer successfully started ---");
        } catch (ServerNotAvailableException e) {
            Logger.getRootLogger().error("--- COINEDServer could not be initialized!\n"+e);
            e.getStackTrace();
        }
    }
	
	@Override
	public void destroy()
	{
		ServerContext.getInstance().shutdown();
		System.err.println("COINEDServer is shutting down!");
		super.destroy();
	}
}
