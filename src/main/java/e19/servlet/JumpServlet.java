/*
 * Handles POST requests by logging them and forwarding them unchanged to the jump page on the
 * server side.
 */
package e19.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JumpServlet extends HttpServlet {

	private static final long serialVersionUID = 8590244700392101167L;

	protected static Logger logger = Logger.getLogger(JumpServlet.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		logger.info("JumpServlet doPost : /jump.jsp");

		RequestDispatcher rd=req.getRequestDispatcher("/jump.jsp");
		// Forwarding reuses this request and response, so the browser URL is unchanged and request
		// attributes reach the page.
		rd.forward(req, resp);


	}


}
