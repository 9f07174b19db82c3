// Stand-in for the PLM platform's web application: a logged-in page that starts SharePointController.
import com.matrixone.servlet.Framework;

import ds.enovia.apps.msf.sharePointConnect.SharePointController;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import matrix.db.Context;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

public class SharePointConnectPage extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Stores a new Context in the session under the key that Framework.getContext reads back,
		// before the controller is built from this request.
		request.getSession().setAttribute(Framework.CONTEXT, new Context());

		SharePointController controller = new SharePointController(request);

		response.setContentType("text/plain;charset=UTF-8");
		// Prints "Connected" only when IsFaulted() returns null; any other value prints the
		// controller's error message instead.
		response.getWriter().println(null == controller.IsFaulted() ? "Connected" : controller.getErrorMessage());
		response.getWriter().println(controller.getTraces());
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// POST requests get exactly the same handling as GET.
		doGet(request, response);
	}

	public static void main(String[] args) throws Exception
	{
		// The port comes from the system property "port", so -Dport=9090 listens on 9090; without
		// it the server uses 8080.
		Server server = new Server(Integer.getInteger("port", 8080));
		// SESSIONS enables HttpSession support, which request.getSession() in doGet needs.
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addServlet(SharePointConnectPage.class, "/connect");
		server.setHandler(handler);
		server.start();
		// Blocks main until the server stops.
		server.join();
	}
}
