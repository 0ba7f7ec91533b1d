/*
 * Tests BasicProxyPolicy's pattern matching and allow lists, and how one policy takes in another's
 * settings. Also tests how BasicProxyPolicies chooses between the static policy map and the user's
 * policy file, writing JSON refusals. The policy helper builds a policy from the same Pxy* item
 * names that the file and the map use. The last test sets shared static state (the data directory,
 * ProxyUtil.staticPolicyMap and the thread's user) and resets only the user.
 */
package com.ibm.domino.servlets.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpURL;
import org.junit.Test;

import com.ibm.domino.osgi.core.context.ContextInfo;
import com.ibm.domino.servlets.proxy.util.ProxyUtil;

/**
 * The rules of BasicProxyPolicy and BasicProxyPolicies: matching, allow lists, merging, ordering
 * and the refusals they write.
 */
public class PolicyRulesTest {

	private static BasicProxyPolicy policy(String url, String context, String actions, String cookies, String headers, String mimeTypes) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("PxyURL", url);
		map.put("PxyCtxt", context);
		map.put("PxyActions", actions);
		map.put("PxyCookies", cookies);
		map.put("PxyHeaders", headers);
		map.put("PxyMIMETypes", mimeTypes);
		return new BasicProxyPolicy(map);
	}

	@Test
	public void patternsMatchWholeValuesOrTrailingWildcardsIgnoringCase() {
		assertTrue(BasicProxyPolicy.doesMatch("*", "anything"));
		assertTrue(BasicProxyPolicy.doesMatch("http://a.example/*", "HTTP://A.example/x"));
		assertFalse(BasicProxyPolicy.doesMatch("http://a.example/*", "http://b.example/x"));
		// The * after the colon is taken literally, so port 80 can't match it.
		assertFalse("only a trailing * is a wildcard", BasicProxyPolicy.doesMatch("http://a.example:*/x*", "http://a.example:80/x"));
		assertTrue(BasicProxyPolicy.doesMatch("/proxy/", "/Proxy/"));
		// Without a trailing *, the whole value must match, so a longer path fails.
		assertFalse(BasicProxyPolicy.doesMatch("/proxy/", "/proxy/more/"));

		BasicProxyPolicy p = policy("http://a.example", "/proxy", "GET, Post", "", "*", "text/*,application/json");
		assertEquals("/proxy/:http://a.example*", p.toString());
		assertTrue(p.isPolicyMatch("http://a.example/x", "/proxy/"));
		// The list "GET, Post" is matched ignoring case and the space after the comma.
		assertTrue(p.isActionAllowed("get") && p.isActionAllowed("POST"));
		assertFalse(p.isActionAllowed("PUT"));
		assertFalse("an empty list allows nothing", p.isCookieAllowed("session"));
		assertTrue("* allows all", p.isHeaderAllowed("X-Anything"));
		assertTrue(p.isMimeTypeAllowed("text/html") && p.isMimeTypeAllowed("application/json"));
		assertFalse(p.isMimeTypeAllowed("image/png"));
	}

	@Test
	public void aCoveringPolicyTakesTheSettingsOfThePolicyItCovers() {
		BasicProxyPolicy p = policy("http://a.example/*", "*", "GET", "a", "h", "text/plain");
		// The added policy has a narrower URL. Afterwards p allows the union of both policies'
		// lists: GET and PUT, h and k.
		p.addContext(policy("http://a.example/x/*", "*", "PUT", "*", "k", "text/html"));
		assertTrue(p.isActionAllowed("GET") && p.isActionAllowed("PUT"));
		assertFalse(p.isActionAllowed("DELETE"));
		assertTrue("a * in the other policy allows all", p.isCookieAllowed("any"));
		assertTrue(p.isHeaderAllowed("h") && p.isHeaderAllowed("k"));
		assertTrue(p.isMimeTypeAllowed("text/html"));
	}

	private static Vector<Object> values(String... values) {
		// Values take the form Document.getItemValue gives: one Vector per item name.
		return new Vector<Object>(Arrays.asList((Object[]) values));
	}

	@Test
	public void theFileAndUserPoliciesMergeTheMostSpecificWinsAndDefaultPortsAreCopied() throws Exception {
		File data = Files.createTempDirectory("data").toFile();
		new File(data, "policies").mkdir();
		Files.write(new File(data, "policies/tester.properties").toPath(),
				"PxyURL=http://a.example/api/*\nPxyCtxt=*\nPxyActions=GET\nPxyCookies=*\nPxyHeaders=*\nPxyMIMETypes=*\n".getBytes(StandardCharsets.UTF_8));
		ContextInfo.setDataDirectory(data);
		Map<String, Vector<Object>> file = new HashMap<String, Vector<Object>>();
		file.put("PxyURL", values("http://a.example/*"));
		file.put("PxyCtxt", values("*"));
		file.put("PxyActions", values("GET,POST"));
		for (String item : new String[] { "PxyCookies", "PxyHeaders", "PxyMIMETypes" }) {
			file.put(item, values("*"));
		}
		// Replaces the static map for all later code in this JVM; nothing restores it.
		ProxyUtil.staticPolicyMap = file;

		ContextInfo.setUserName("tester");
		HttpServletRequest post = Fixture.request("POST", "/proxy/BasicProxy", "/proxy/BasicProxy/http/a.example:80/api/x");
		BasicProxyPolicies policies = BasicProxyPolicies.getInstance(post, new Fixture.Recorded(null).response);
		assertNotNull(policies.getPolicy(new HttpURL("http://a.example:80/other"), post, new Fixture.Recorded(null).response));
		Fixture.Recorded refused = new Fixture.Recorded(null);
		assertNull("the user's GET-only policy is the most specific", policies.getPolicy(new HttpURL("http://a.example/api/x"), post, refused.response));
		// /api/x matches both patterns. The user's longer one allows only GET, so the POST gets
		// 403 with code 1002. A URL no policy lists gets code 1001.
		assertEquals(403, refused.status);
		assertTrue(refused.body.toString(), refused.body.toString().contains("\"@code\":\"1002\""));
		Fixture.Recorded notListed = new Fixture.Recorded(null);
		assertNull(policies.getPolicy(new HttpURL("http://b.example/"), post, notListed.response));
		assertTrue(notListed.body.toString(), notListed.body.toString().contains("\"@code\":\"1001\"") && notListed.status == 403);

		// An Anonymous user gets no policies at all and a 401.
		ContextInfo.setUserName("Anonymous");
		Fixture.Recorded anonymous = new Fixture.Recorded(null);
		assertNull(BasicProxyPolicies.getInstance(post, anonymous.response));
		assertEquals(401, anonymous.status);
		// Clears the thread's user so that later code on this thread has no signed-in user. The
		// data directory and static map stay set.
		ContextInfo.setUserName(null);
	}
}
