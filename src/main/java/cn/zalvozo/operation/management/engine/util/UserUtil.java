/*
 * Reads the logged-in user stored in an HTTP session under a fixed key.
 */
package cn.zalvozo.operation.management.engine.util;

import cn.zalvozo.operation.management.engine.data.UserBean;

import javax.servlet.http.HttpSession;

public class UserUtil {
	
	public static final String USER_SESSION_KEY = "ENGINE_LOGIN_USER_INFO";
	
	public static final String businessOpenFrameFilterOut = "FRAMEFILTEROUT";
	
	
	public static UserBean getLoginInfo(HttpSession session){
		UserBean userBean = null ;
		// A null session or absent attribute yields a new, unstored UserBean, so the result is
		// never null.
		if(null!=session && session.getAttribute(USER_SESSION_KEY)!=null){
			userBean = (UserBean) session.getAttribute(USER_SESSION_KEY);
		}else{
			userBean = new UserBean();
		}
		return userBean;
	
	}
}
