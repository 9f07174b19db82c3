/*
 * Drives SharePointController through mock requests against a register file in a temporary
 * directory, checking that a good connection saves the site's tokens and that each refusal gives
 * its own message. Before each test, the register holds a client secret for SITE and only a
 * refresh token for SITE + "/bare". Tokens are built locally as HS256 JWTs signed with the
 * Base64-decoded secret.
 */
package ds.enovia.apps.msf.sharePointConnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.matrixone.servlet.Framework;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import matrix.db.Context;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

class SharePointControllerTest
{
	private static final String SITE   = "https://example.sharepoint.com/sites/dev";
	private static final String SECRET = Base64.encodeBase64String("the app's client secret".getBytes());
	/**
	 * Seconds since the epoch, the unit of the JWT exp claim.
	 */
	private static final long   NOW    = System.currentTimeMillis() / 1000L;

	@TempDir
	Path dir;

	@BeforeEach
	void register() throws Exception
	{
		// SharePointRegister reads this property on every call, so each test gets its own fresh
		// file.
		System.setProperty("sharepoint.register", dir.resolve("register.properties").toString());
		Properties register = new Properties();
		register.setProperty(SITE + ".clientSecret", SECRET);
		// A site with token entries but no client secret, which gives the "not registered
		// properly" refusal.
		register.setProperty(SITE + "/bare.refreshToken", "old");
		try (FileWriter out = new FileWriter(System.getProperty("sharepoint.register")))
		{
			register.store(out, null);
		}
	}

	@Test
	void connectionSavesTheSiteTokens() throws Exception
	{
		String token = token(SECRET, NOW + 600);

		SharePointController controller = connect(true, SITE, token);
		assertNull(controller.IsFaulted());
		// Part 2 of the token is its signature, which must not appear in the traces.
		assertFalse(controller.getTraces().contains(token.split("\\.")[2]));
		assertFalse(controller.getTraces().contains("the refresh token"));

		Properties register = new Properties();
		try (FileReader in = new FileReader(System.getProperty("sharepoint.register")))
		{
			register.load(in);
		}
		assertEquals("the refresh token", register.getProperty(SITE + ".refreshToken"));
		// The context token is stored whole, and the client secret written before the test is
		// still there after the save.
		assertEquals(token, register.getProperty(SITE + ".contextToken"));
		assertEquals(SECRET, register.getProperty(SITE + ".clientSecret"));
	}

	@Test
	void refusals() throws Exception
	{
		String token = token(SECRET, NOW + 600);
		String other = Base64.encodeBase64String("another secret".getBytes());

		// No Context in the session gives this refusal.
		assertEquals("Not authorized to access this resource", connect(false, SITE, token).IsFaulted());
		// An empty SPHostUrl counts as missing connection information.
		SharePointController noSite = connect(true, "", token);
		assertTrue(noSite.IsFaulted().startsWith("SharePoint connection request did not send connection information"));
		assertFalse(noSite.getTraces().contains(token.split("\\.")[2]));
		assertTrue(connect(true, SITE + "/other", token).IsFaulted().startsWith("The site that attempted to connect is not registered  with"));
		assertTrue(connect(true, SITE + "/bare", token).IsFaulted().startsWith("The site that attempted to connect is not registered properly with"));
		// Signed with a different key, so the signature check fails.
		assertEquals("Requesting site signature could not be verified", connect(true, SITE, token(other, NOW + 600)).IsFaulted());
		// The exp claim is 60 seconds in the past.
		assertEquals("Refresh token is already expired", connect(true, SITE, token(SECRET, NOW - 60)).IsFaulted());

		// A string without dot-separated parts makes decoding throw, and the traces must then hold
		// a stack trace naming decodeContext.
		SharePointController notJwt = connect(true, SITE, "notajwt");
		assertTrue(notJwt.IsFaulted().contains(" exception due: "));
		assertFalse(notJwt.getTraces().startsWith("null"));
		assertTrue(notJwt.getTraces().contains("SharePointController.decodeContext("));
	}

	private static SharePointController connect(boolean loggedIn, String site, String token)
	{
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/connect");
		// This stores the Context a platform login would leave; without it the controller refuses.
		if (loggedIn)
			request.getSession().setAttribute(Framework.CONTEXT, new Context());
		request.addParameter("SPHostUrl", site);
		request.addParameter("SPAppToken", token);
		return new SharePointController(request);
	}

	private static String token(String secret, long exp) throws Exception
	{
		// Header and payload are Base64url without padding, joined by a dot; the payload's
		// refreshtoken claim is the value the success test expects under .refreshToken.
		String content = Base64.encodeBase64URLSafeString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes()) + "." +
				Base64.encodeBase64URLSafeString(("{\"exp\":" + exp + ",\"refreshtoken\":\"the refresh token\"}").getBytes());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Base64.decodeBase64(secret), "HmacSHA256"));
		// The HMAC covers the "header.payload" text, and its Base64url form becomes the third
		// part.
		return content + "." + Base64.encodeBase64URLSafeString(mac.doFinal(content.getBytes()));
	}
}
