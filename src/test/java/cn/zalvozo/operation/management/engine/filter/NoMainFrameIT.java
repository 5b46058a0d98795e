/*
 * Integration tests for the filter when the main frame cannot be reached, posting to the app on
 * port 8080 through Pages.post.
 */
package cn.zalvozo.operation.management.engine.filter;

import static cn.zalvozo.operation.management.engine.filter.Pages.post;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the filter does with no main frame: nothing listens on port 8090 here.
 */
public class NoMainFrameIT {

	@Test
	public void directAccessGetsErrorPageWithMainFrameLink() throws Exception {
		String page = post("/jump", "");
		assertTrue(page, page.contains("<a href=\"http://localhost:8090/main/execute\">"));
		// A missing value must not show up in the page as the text null.
		assertFalse(page, page.contains("null"));
	}

	@Test
	public void frameFilterOutPassesWithoutSession() throws Exception {
		// The FRAMEFILTEROUT parameter lets the request through with no session at all.
		assertTrue(post("/submit?FRAMEFILTEROUT=1", "").contains("提交已完成"));
	}

	@Test
	public void unreachableMainFrameShowsTimeout() throws Exception {
		String page = post("/jump", "userId=u1&sessionId=S1");
		assertTrue(page, page.contains("请求超时 (-1)"));
		// A parentId of 0 still needs the main-frame check, so it times out too.
		assertTrue(post("/jump", "userId=u1&sessionId=S1&parentId=0").contains("请求超时 (-1)"));
	}
}
