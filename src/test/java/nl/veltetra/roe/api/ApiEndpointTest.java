package nl.veltetra.roe.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nl.veltetra.roe.RoeTestSupport;

class ApiEndpointTest {

	@BeforeAll
	static void setUp() throws Exception {
		RoeTestSupport.setUp();
	}

	@Test
	void refusesWhatItCanNotTake() throws Exception {
		assertEquals(401, RoeTestSupport.post("/dimass/catalog", null, "text/csv", "a;b").statusCode());
		assertEquals(401, RoeTestSupport.post("/dimass/catalog", "no-such-key", "text/csv", "a;b").statusCode());
		assertEquals(415, RoeTestSupport.post("/dimass/catalog", "dimass-key", "text/plain", "a;b").statusCode());
		// neither Dimass nor Thimbletoys has a type of that name
		assertEquals(404, RoeTestSupport.post("/dimass/prices", "dimass-key", "text/csv", "a;b").statusCode());
		assertEquals(404, RoeTestSupport.post("/thimbletoys/invoice", "thimbletoys-key", "application/xml", "<a/>").statusCode());
		assertEquals(400, RoeTestSupport.post("/", "dimass-key", "text/csv", "a;b").statusCode());
	}
}
