package cn.zalvozo.operation.management.engine.filter;

import static cn.zalvozo.operation.management.engine.filter.Pages.post;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the filter does with the main-frame stand-in of stubs/ running, started as the README starts it.
 */
public class MainFrameIT {

	private static Process mainFrame;

	@BeforeClass
	public static void startMainFrame() throws Exception {
		mainFrame = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MainFrame.java")
				.inheritIO().start();
		for (int i = 0; i < 150; i++) {
			try {
				new Socket("localhost", 8090).close();
				return;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		fail("main frame stand-in did not start");
	}

	@AfterClass
	public static void stopMainFrame() throws Exception {
		mainFrame.destroy();
		// Waits for the process to end so port 8090 is free again, as NoMainFrameIT expects.
		mainFrame.waitFor();
	}

	@Test
	public void arrivalFromMainFrameKeepsUserInSession() throws Exception {
		assertTrue(post("/jump", "userId=u1&sessionId=S1").contains("已进入子系统跳转画面"));
		// This post has no userId or sessionId, only the cookie Pages kept from the first answer,
		// so it passes only if the user stayed in the session.
		assertTrue(post("/jump", "", "Cookie", Pages.cookie).contains("已进入子系统跳转画面"));
	}

	@Test
	public void unknownSessionGetsMainFrameMessage() throws Exception {
		String page = post("/jump", "userId=u1&sessionId=NOPE");
		assertTrue(page, page.contains("session not signed in at the main frame (9)"));
	}

	@Test
	public void pageNotGrantedIsRefusedUnlessParentIdIsZero() throws Exception {
		String user = "userId=u1&sessionId=S1";
		assertTrue(post("/submit", user).contains("<title>错误</title>"));
		assertTrue(post("/jump.jsp", user).contains("<title>错误</title>"));
		// With the XMLHttpRequest header the refusal comes as a short message carrying the
		// main-frame URL instead of the error page.
		String ajax = post("/submit", user, "X-Requested-With", "XMLHttpRequest");
		assertTrue(ajax, ajax.contains("错误，请返回主框架：http://localhost:8090/main/execute"));
		assertTrue(post("/submit", user + "&parentId=0").contains("提交已完成"));
	}

	@Test
	public void grantedUserSubmits() throws Exception {
		assertTrue(post("/submit", "userId=u2&sessionId=S2").contains("提交已完成"));
	}
}
