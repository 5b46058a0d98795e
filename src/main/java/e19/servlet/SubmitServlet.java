/*
 * Handles POST requests by printing the logged-in user's custom number and forwarding to the
 * submit result page.
 */
package e19.servlet;

import cn.zalvozo.operation.management.engine.data.UserBean;
import cn.zalvozo.operation.management.engine.util.UserUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SubmitServlet extends HttpServlet {

	private static final long serialVersionUID = 8590244700392101167L;

	protected static Logger logger = Logger.getLogger(SubmitServlet.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		logger.info("SubmitServlet doPost : /submitResult.jsp");



		// getSession() creates a session when none exists; with no stored user, the helper returns
		// an empty UserBean, not null.
		UserBean userBean = UserUtil.getLoginInfo(req.getSession());
		System.out.println(userBean.getCustomNumber());





		// Forwarding keeps the same request, so its parameters reach the result page.
		RequestDispatcher rd=req.getRequestDispatcher("/submitResult.jsp");
		rd.forward(req, resp);


	}


}
