package com.ibm.domino.servlets.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.domino.servlets.proxy.util.ProxyUtil;

/**
 * The cookie name packing and the JSON error format of ProxyUtil.
 */
public class ProxyUtilTest {

	@Test
	public void cookieNamesPackAndUnpack() {
		String packed = ProxyUtil.encodeCookieNameAndPath("JSESSIONID", "/app/x", "host.example");
		assertTrue(packed, packed.matches("[A-Za-z0-9_-]+[0-3]"));
		assertArrayEquals(new String[] { "JSESSIONID", "/app/x", "host.example" }, ProxyUtil.decodeCookieNameAndPath(packed));
		assertNull(ProxyUtil.decodeCookieNameAndPath("not a packed name!"));
	}

	@Test
	public void errorsAreWrittenAsJson() {
		Fixture.Recorded recorded = new Fixture.Recorded(null);
		ProxyUtil.writeErrorResponse(1234, new String[] { "a", "b" }, new String[] { "1", "2" }, recorded.response, Fixture.request("GET", "", ""));
		assertEquals(500, recorded.status);
		assertEquals("{ \"error\": {\"@code\":\"1234\",\"param\" : [ {\"@name\":\"a\",\"value\" : \"1\"},{\"@name\":\"b\",\"value\" : \"2\"} ],\"details\" : \"\"}}",
				recorded.body.toString());

		recorded = new Fixture.Recorded(null);
		ProxyUtil.writeErrorResponse(401, 1005, null, null, "why", recorded.response, Fixture.request("GET", "", ""));
		assertEquals(401, recorded.status);
		assertEquals("{ \"error\": {\"@code\":\"1005\",\"param\" : [  ],\"details\" : \"why\"}}", recorded.body.toString());

		recorded = new Fixture.Recorded(null);
		ProxyUtil.writeErrorResponse(401, 3000, new String[] { "atturl" }, new String[] { "/a\"b\\c" }, "one\ntwo", recorded.response, Fixture.request("GET", "", ""));
		assertEquals("{ \"error\": {\"@code\":\"3000\",\"param\" : [ {\"@name\":\"atturl\",\"value\" : \"/a\\\"b\\\\c\"} ],\"details\" : \"one\\u000atwo\"}}",
				recorded.body.toString());
	}

	@Test
	public void theAttachmentUrlTakesTheFileNameAsItIs() throws Exception {
		assertEquals("/mail/a.nsf/0/1/$File/cost%24%5C1", ProxyUtil.fixUrl("/mail/a.nsf/0/1/$File/x", "cost%24%5C1"));
		assertEquals("/mail/a.nsf/0/1/$File/a$1\\b", ProxyUtil.fixUrl("/mail/a.nsf/0/1/$File/x", "a$1\\b"));
	}
}
