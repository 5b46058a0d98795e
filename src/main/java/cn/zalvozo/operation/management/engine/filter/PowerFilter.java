/*
 * Servlet filter that requires each request to belong to a user logged into a main frame system
 * before the sub-system handles it. doFilter rebuilds the full request URL and lets any URL
 * containing FRAMEFILTEROUT straight through. Otherwise it applies the configured encoding, then
 * forwards to the error page when there is neither a session nor a sessionId parameter, or reuses
 * or rebuilds the UserBean kept in the HTTP session. Two POST calls to the main frame gateway go
 * through getPostResponseWithHttpURL: the first returns a resCode that can end the request on the
 * error page, and the second returns the allowed URLs, read by getValidURLList, that decide
 * whether the request continues down the chain. The session attributes ENGINE_LOGIN_USER_INFO and
 * ENGINE_SESSION_ID carry the user and the main-system session id between requests, and init must
 * run before doFilter so the URLs and pages are set.
 */
package cn.zalvozo.operation.management.engine.filter;

import cn.zalvozo.operation.management.engine.data.UserBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 权限验证过滤器
 * 
 */
public class PowerFilter implements Filter {

	private String encoding;// 编码过滤
	/**
	 * Base address of the main frame; it is joined to mainFrameExecute with "/" to form both
	 * gateway call URLs and the ENGINE_MAIN_FRAME_URL request attribute.
	 */
	private String mainFrameUrl;
	private String mainFrameExecute;// 主框架常规访问的类
	private String mainFrameDispCode; //主框架正常接口的dispcode
	private String mainFrameCmdcode; //主框架正常接口的cmdcode
	/**
	 * Connect timeout in milliseconds, kept as text and parsed on each request; when missing or
	 * empty it is replaced with "0", which the HTTP helper turns into 10000 ms.
	 */
	private String mainFrameReqestTimeOut;
	/**
	 * Dispatcher paths used for forwards: the normal error page for most refusals, and the Ajax
	 * page only for refused XMLHttpRequest calls.
	 */
	private String mainFrameErrorPage;
	private String mainFrameAjaxErrorPage;
	private boolean ignore;// 请求已带编码时是否不再设置编码

	

	protected static Logger logger = Logger.getLogger(PowerFilter.class);

	private static final String LOG_TAG="[ENGINE_FRAME_LOG] : ";

	/**
	 * Reads all settings from the filter's init parameters; any parameter that is absent stays
	 * null.
	 */
	public void init(FilterConfig config) throws ServletException {

		// 得到当前配置的编码方式
		encoding = config.getInitParameter("encoding");

		mainFrameUrl = config.getInitParameter("mainFrameUrl");
		mainFrameExecute = config.getInitParameter("mainFrameExecute");
		mainFrameDispCode = config.getInitParameter("mainFrameDispCode");
		mainFrameCmdcode = config.getInitParameter("mainFrameCmdcode");
		mainFrameReqestTimeOut = config.getInitParameter("mainFrameReqestTimeOut");
		mainFrameErrorPage = config.getInitParameter("mainFrameErrorPage");
		mainFrameAjaxErrorPage = config.getInitParameter("mainFrameAjaxErrorPage");
		// 判断请求已带编码时是否不再设置编码
		String ignoreValue = config.getInitParameter("ignore");
		// Only "true" or "yes", in any letter case, turn ignore on; any other value, or none,
		// leaves it false.
		if ("true".equalsIgnoreCase(ignoreValue)
				|| "yes".equalsIgnoreCase(ignoreValue)) {
			ignore = true;
		}
	}

	/**
	 * Either passes the request on through chain.doFilter or forwards it to an error page; every
	 * path ends in exactly one of these.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		// The full URL plus any non-empty query string is used only to look for the bypass marker.
		String subSysUrl = toString(((HttpServletRequest) request)
				.getRequestURL());
		if (((HttpServletRequest) request).getQueryString() != null
				&& !"".equals(((HttpServletRequest) request).getQueryString())) {
			subSysUrl += "?" + (((HttpServletRequest) request).getQueryString());
		}

		// The marker may appear anywhere in the path or query, so a request such as
		// "/app/x.do?FRAMEFILTEROUT=1" skips every check below.
		if (subSysUrl != null && subSysUrl.indexOf("FRAMEFILTEROUT") != -1) {
			printFrameLog("subSysUrl = " + subSysUrl);
			printFrameLog("不经过主框架的过滤器！！！");
			chain.doFilter(request, response);
			
		} else {
			printFrameLog("PowerFilter ***** start *****");

			if (request instanceof HttpServletRequest) {
				((HttpServletResponse) response).setHeader("P3P", "CP=\"CURa ADMa DEVa PSAo OUR BUS UNI PUR INT DEM STA PRE COM NAV OTC NOI DSP COR\"");
				HttpServletRequest req = (HttpServletRequest)request;				
				
				
				// Builds one diagnostic log line with the client, server and request details.
				String explorerInfo = "[user-agent : " + req.getHeader("user-agent") + "]"; 
				Cookie[] cookies = req.getCookies();
				StringBuffer cookieBuff = new StringBuffer();
				if(cookies!=null && cookies.length>0){
					for(int i=0;i<cookies.length;i++){
						Cookie cookie = cookies[i];
						// cookie 值可能含会话凭证，日志中只记录名称
						cookieBuff.append(cookie.getName() + "=***;");
					}
				}
				String cookieInfo ="[cookie : "+ cookieBuff.toString()+"]";
				String requestPath ="[requestPath : "+ req.getServletPath()+"]";
				String requestUrl ="[requestUrl : "+ req.getRequestURL()+"]";
				String remoteAddr ="[remoteAddr : "+ req.getRemoteAddr()+"]";
				String remoteHost ="[remoteHost : "+ req.getRemoteHost()+"]";
				String serverPort ="[serverPort : "+ req.getServerPort()+"]";
				String queryString ="[queryString : "+ req.getQueryString()+"]";
				printFrameLog("请求参数为 : " + cookieInfo + requestPath + requestUrl + remoteAddr + remoteHost + serverPort + queryString+explorerInfo); 
			
			}
			// Encoding is applied unless ignore is on and the client already declared one; the
			// content type is then fixed to text/html for every response this filter lets through.
			if (!ignore || (request.getCharacterEncoding() == null)) {
				printFrameLog("encoding = " + encoding);
				printFrameLog("getCharacterEncoding = "
						+ request.getCharacterEncoding());
				if (encoding != null) {
					request.setCharacterEncoding(encoding);
					response.setContentType("text/html; charset=" + encoding);
				}
			}
			// 根据条件判断是否正常验证用户信息
			String userId = convertEncoding(toString(request.getParameter("userId")));
			String sessionId = convertEncoding(toString(request.getParameter("sessionId")));
			// The display name is taken from the parameter "userName1".
			String userName = convertEncoding(toString(request.getParameter("userName1")));
			String createDate = convertEncoding(toString(request.getParameter("createDate")));
             String department = convertEncoding(toString(request.getParameter("department")));
            String parentId = convertEncoding(toString(request.getParameter("parentId")));
            String status =convertEncoding(toString(request.getParameter("status")));
            String systemType =convertEncoding(toString(request.getParameter("systemType")));
             printFrameLog("用户id为："+userId+"，用户名称为："+userName+"，用户所属部门为："+department+"，sessionID为：***, dispcode = "+toString(request.getParameter("dispcode")));
			// 得到session对象
			HttpSession session = ((HttpServletRequest) request).getSession(false);

			// getSession(false) above never creates a session, so a null here means this client
			// has none yet.
			printFrameLog("session = " + session);

			String resultcode = "";
			String resultdesc = "";

			// 不单只看session是否存在，还需要看一下请求是否带有主系统的sessionId
			if (session == null && sessionId.length() <= 0) {
				// 防止直接访问子系统的情况
				request.setAttribute("ENGINE_MAIN_FRAME_URL", mainFrameUrl + "/"
						+ mainFrameExecute);
				
				// Reached when there is no session and no sessionId parameter; the gateway URL is
				// put on the request so the error page can point back to the main frame.
				printFrameLog("非法直接访问子系统！");
				printFrameLog("************跳转到主框架错误画面***************");
				printFrameLog("主框架URL:"+request.getAttribute("ENGINE_MAIN_FRAME_URL"));
				printFrameLog("mainFrameErrorPage:"+mainFrameErrorPage);
				RequestDispatcher rd = request.getRequestDispatcher(mainFrameErrorPage);
				rd.forward(request, response);

			} else {

				if (session != null
						&& session.getAttribute("ENGINE_LOGIN_USER_INFO") != null
						&& (session == null
								|| session.getAttribute("ENGINE_SESSION_ID") == null
								|| "".equals(toString(request
										.getParameter("sessionId"))) || (((String) session
								.getAttribute("ENGINE_SESSION_ID")).equals(request
								.getParameter("sessionId"))))) {

					// Reused branch: the session already holds a user and either no main session
					// id is stored, none was sent, or the sent one matches the stored one.
					printFrameLog("非主系统首次访问子系统！");
					if (request.getParameter("sessionId") != null
							&& session.getAttribute("ENGINE_SESSION_ID") == null) {
						// The first sessionId sent is recorded only when none is stored, so a
						// later matching id changes nothing.
						session.setAttribute("ENGINE_SESSION_ID",
								request.getParameter("sessionId"));
					}
					printFrameLog("sessionId = ***");
				} else {
					// Taken when there is no session, no stored user, or a sessionId that differs
					// from the stored one; the user is rebuilt from the request parameters and
					// replaces any earlier one.
					printFrameLog("主系统首次访问子系统！");
					session = ((HttpServletRequest) request).getSession(true);
					UserBean user = new UserBean();
					user.setUserId(userId);
					user.setUserName(userName);
					user.setCreateDate(createDate);
				     user.setDepartment(department);
				      user.setParentId(parentId);
	                 user.setStatus(status);
				      user.setSystemType(systemType);
					session.setAttribute("ENGINE_LOGIN_USER_INFO", user);
					session.setAttribute("ENGINE_SESSION_ID", sessionId);
				}
				printFrameLog("ENGINE_SESSION_ID *******");
				// First gateway call, using the configured dispcode and cmdcode; its resCode
				// decides whether the session is accepted.
				String mainFrameCommonExecuteUrl = mainFrameUrl + "/" + mainFrameExecute
				+ "?dispcode=" + mainFrameDispCode + "&cmdcode=" + mainFrameCmdcode + "&clientType=3";
				printFrameLog("主框架网关URL是 ： " + mainFrameCommonExecuteUrl);
				
				if(mainFrameReqestTimeOut == null || mainFrameReqestTimeOut.length() <=0 ){
					mainFrameReqestTimeOut = "0";
				}
				// A value that is not a whole number throws NumberFormatException out of doFilter.
				int timeout = Integer.parseInt(mainFrameReqestTimeOut);
				// 取得主框架返回结果
				String resultString = getPostResponseWithHttpURL(mainFrameCommonExecuteUrl, "", timeout, 0, "UTF-8", (String) session.getAttribute("ENGINE_SESSION_ID"));
				printFrameLog("主框架请求结果为：" + resultString);
				
				// The result code is read from a nested "header" object when present, otherwise
				// from the top level, which covers the flat failure JSON produced by the HTTP
				// helper.
				JSONObject j = JSONObject.fromObject(resultString);
				JSONObject header = j;
				if (j.has("header")) {
					header = (JSONObject) j.get("header");
				}
				// 主框架返回的处理结果信息
				resultcode = String.valueOf(header.get("resCode"));
				resultdesc = String.valueOf(header.get("headerMsg"));

				// Downstream pages and the error page read these request attributes to show the
				// gateway result.
				request.setAttribute("ENGINE_RESULTCODE", resultcode);
				request.setAttribute("ENGINE_RESULTDESC", resultdesc);

				printFrameLog("resultcode = " + resultcode);
				printFrameLog("resultdesc = " + resultdesc);

				// 主框url
				request.setAttribute("ENGINE_MAIN_FRAME_URL", mainFrameUrl + "/"
						+ mainFrameExecute);

				printFrameLog("ENGINE_MAIN_FRAME_URL = " + mainFrameUrl
						+ "/" + mainFrameExecute);
				
				// Codes 9, 28 and -1 end the request on the error page; -1 also results from any
				// failed or timed-out gateway call.
				if ("9".equals(resultcode) || "28".equals(resultcode) || "-1".equals(resultcode)) {											
					printFrameLog("************跳转到主框架错误画面***************");
					RequestDispatcher rd = request.getRequestDispatcher(mainFrameErrorPage);
					rd.forward(request, response);
				} else {
					// 取得URL地址，判断是否有权限
		             printFrameLog("************正常跳转1***************");
					if (session != null) {
						// 功能权限验证地址
						mainFrameCommonExecuteUrl = mainFrameUrl + "/" + mainFrameExecute
								+ "?dispcode=00010911&cmdcode=1&clientType=3";
						printFrameLog("mainFrameCommonExecuteUrl = "
								+ mainFrameCommonExecuteUrl);

						String sysURL = toString(((HttpServletRequest) request)
								.getRequestURL());
						printFrameLog("getQueryString() = "
								+ ((HttpServletRequest) request).getQueryString());
						if (((HttpServletRequest) request).getQueryString() != null
								&& !"".equals(((HttpServletRequest) request)
										.getQueryString())) {
							sysURL += "?" + (((HttpServletRequest) request).getQueryString());
						} else {
							// With no query string, as for a form POST, a dispcode parameter is
							// still appended so the URL sent for checking carries it.
							if (!"".equals(toString(request.getParameter("dispcode")))) {
								sysURL += "?dispcode="
										+ request.getParameter("dispcode");
							}
						}
						String loginUserId = ((UserBean) session.getAttribute("ENGINE_LOGIN_USER_INFO")).getUserId();
						// Both values are URL-encoded as UTF-8 form fields in the POST body.
						String param = "sysURL=" + URLEncoder.encode(sysURL, "UTF-8") + "&userId="+URLEncoder.encode(loginUserId, "UTF-8");
						printFrameLog("param : " + param);
						resultString = getPostResponseWithHttpURL(mainFrameCommonExecuteUrl, param, 0, 0, "UTF-8", (String) session.getAttribute("ENGINE_SESSION_ID"));
						printFrameLog("resultString = " + resultString);
						printFrameLog("sysURL = " + sysURL);

						// An empty list is returned when the reply has no "datas" field, which
						// leaves access to the parentId rule.
						List<String> urlList = getValidURLList(resultString);

						boolean jumpFlg = false;
						for (int i = 0; i < urlList.size(); i++) {
							URI sysUri;
							try {
								sysUri = new URI(sysURL);
								URI listUri = new URI(urlList.get(i));
								if (sysUri.getPath().equals(listUri.getPath())) {
									jumpFlg = true;
									break;
								}
							} catch (URISyntaxException e) {
								e.printStackTrace();
								logger.info("*********URI转换错误，检查URI地址***********");
							}
						}
						printFrameLog("parentId = "+((UserBean) session.getAttribute("ENGINE_LOGIN_USER_INFO")).getParentId());
						// A user whose parentId is "0" passes even when the URL is not in the
						// allowed list.
						if (jumpFlg || "0".equals(((UserBean) session.getAttribute("ENGINE_LOGIN_USER_INFO")).getParentId())) {
							printFrameLog("************成功跳转***************");
							chain.doFilter(request, response);
						} else {
							printFrameLog("************URL非法***************");
							printFrameLog("跳转到错误画面："+mainFrameErrorPage);
							// Requests marked as XMLHttpRequest get the Ajax error page so a
							// script caller receives that page's response instead of the full
							// error page.
							String  requestType  = (((HttpServletRequest) request).getHeader("X-Requested-With"));
							printFrameLog("requestType："+((HttpServletRequest) request).getHeader("X-Requested-With"));
							if("XMLHttpRequest".equalsIgnoreCase(requestType)){								
								RequestDispatcher rd = request.getRequestDispatcher(mainFrameAjaxErrorPage);
								rd.forward(request, response);
							}else{
								RequestDispatcher rd = request.getRequestDispatcher(mainFrameErrorPage);
								rd.forward(request, response);
							}							
						}
					} else {
						printFrameLog("session is null");
						chain.doFilter(request, response);
					}
				}
			}
			printFrameLog("PowerFilter ***** end *****");
		}
	}

	/**
	 * POSTs param to requrl with the main-system session id as the cookie "mainIframe", and
	 * returns the whole response body.
	 */
	private String getPostResponseWithHttpURL(String requrl, String param, int connectiontimeout,
			int readtimeout, String charset, String sessionId) {
		
		printFrameLog("getPostResponseWithHttpURL 参数 ：requrl = " + requrl + "; param = " + param);
		printFrameLog("getPostResponseWithHttpURL 参数 ：connectiontimeout = " + connectiontimeout + "; readtimeout = " + readtimeout);
		printFrameLog("getPostResponseWithHttpURL 参数 ：charset = " + charset + "; sessionId = ***");

		// A zero timeout means "use the default": 10000 ms to connect and 25000 ms to read.
		if (connectiontimeout == 0) {
			connectiontimeout = 10000;
		}
		if (readtimeout == 0) {
			readtimeout = 25000;
		}

		OutputStreamWriter out = null;
		BufferedReader in = null;
		HttpURLConnection connect = null;
		String result = "";
		try {
			URL url = new URL(requrl);
			connect = (HttpURLConnection) url.openConnection();
			connect.setConnectTimeout(connectiontimeout);
			connect.setReadTimeout(readtimeout);
			connect.setDoInput(true);
			connect.setDoOutput(true);
			connect.setRequestMethod("POST");
			connect.setRequestProperty("cookie", "mainIframe=" + sessionId);
			out = new OutputStreamWriter(connect.getOutputStream(), charset);
			out.write(param);
			out.flush();
			in = new BufferedReader(new InputStreamReader(connect.getInputStream(), charset));
			String line = null;
			StringBuilder content = new StringBuilder();
			// Lines are joined without separators, which does not affect JSON parsing.
			while ((line = in.readLine()) != null) {
				content.append(line);
			}

			result = content.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a timeout or a non-2xx status, yields this JSON with resCode
			// -1, which doFilter sends to the error page.
			result = "{\"resCode\":\"-1\",\"headerMsg\":\"请求超时\"}";
		} finally {
			// Each resource is closed on its own, and close errors are ignored so one failure does
			// not stop the others.
			if (out != null) {
				try {
					out.close();
					out = null;
				} catch (Exception e) {

				}
			}
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (Exception e) {

				}
			}
			if (connect != null) {
				try {
					connect.disconnect();
					connect = null;
				} catch (Exception e) {

				}
			}
		}
		return result;

	}

	/**
	 * The filter holds no resources, so there is nothing to release.
	 */
	public void destroy() {
	}

	private void printFrameLog(String logMessage) {
        logger.info(LOG_TAG+ logMessage);
    }

	/**
	 * Turns null into "", so callers can test with length() or equals("") without a null check.
	 */
	private String toString(Object str) {
		if (str == null)
			return "";
		return str.toString();
	}
	
	
	/**
	 * 修改编码格式
	 * @param str
	 * @return
	 */
	private String convertEncoding(String str){
		// Rebuilds text that was decoded as ISO-8859-1 but sent as UTF-8: "é" arriving as "Ã©"
		// becomes "é" again. The input must not be null.
		String returnStr = str;
		try {
			returnStr = new String(str.getBytes("ISO-8859-1"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return returnStr;
	}

	/**
	 * 取得JSON字符串中所有 地址字段
	 * @param resultStr
	 * @return
	 */
	private List<String> getValidURLList(String resultStr) {
		// Walks the two nested "datas" arrays and collects each item's "URL" value in order.
		List<String> urlList = new ArrayList<String>();

		JSONObject j = JSONObject.fromObject(resultStr);
		if (j.has("datas")) {
			JSONArray datas = (JSONArray) j.get("datas");
			for (int i = 0; i < datas.size(); i++) {
				JSONObject data = datas.getJSONObject(i);
				JSONArray dataArray = data.getJSONArray("datas");
				for (int k = 0; k < dataArray.size(); k++) {
					JSONObject singleItem = dataArray.getJSONObject(k);
					urlList.add((String) singleItem.get("URL"));
				}
			}

			return urlList;
		}

		return urlList;
	}
	

	/**
	 * 测试
	 * @param args
	 */
	 public static void main(String[] args) {
		 // Sample gateway reply for trying out the nested "datas" walk; here the items carry
		 // POWER_ID instead of URL.
		 final String str = "{\"header\":{\"dispCode\":\"00010911\",\"cmdCode\":\"1\",\"dataKind\":1,\"resCode\":-1,\"targetId\":\"\",\"targetIndex\":\"\",\"headerMsg\":\"\",\"error\":\"0\",\"totalRows\":\"0\",\"pageSize\":\"0\"},\"datas\":[{\"targetid\":\"\",\"dataType\":10,\"datas\":[{\"POWER_ID\":\"btn1\"},{\"POWER_ID\":\"checkbox1\"}]}]}";
		 StringBuffer sb = new StringBuffer();
		 final JSONObject j = JSONObject.fromObject(str);
			if (j.has("datas")) {
				JSONArray datas = (JSONArray) j.get("datas");
				for (int i = 0; i < datas.size(); i++) {
					JSONObject data = datas.getJSONObject(i);
					JSONArray dataArray = data.getJSONArray("datas");
					for (int k = 0; k < dataArray.size(); k++) {
						JSONObject singleItem = dataArray.getJSONObject(k);
						sb.append(singleItem.get("POWER_ID"));
						sb.append("@@@");
						
					}
				}
			}
			// Removes the trailing "@@@" separator, so this sample prints "btn1@@@checkbox1".
			if(sb.length() >0){
				sb.delete(sb.length()-3, sb.length());
			}
			System.out.println(sb.toString());
	}
	
}
