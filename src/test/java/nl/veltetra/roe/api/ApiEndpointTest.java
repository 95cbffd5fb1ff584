/*
 * Exercises the HTTP endpoint through RoeTestSupport in two ways. The first test checks the status
 * codes of requests it turns away: 401 for a missing or unknown key, 415 for a content type the
 * type does not take, 404 for a message type the supplier lacks and 400 for the bare root path.
 * The second test sends twenty posts at once to one message type whose pipeline cannot run. It
 * checks that each post still leaves its own body in the archive directory.
 */
package nl.veltetra.roe.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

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
		// A null key and a key the server does not know both give 401 here, with an otherwise
		// acceptable content type.
		assertEquals(401, RoeTestSupport.post("/dimass/catalog", null, "text/csv", "a;b").statusCode());
		assertEquals(401, RoeTestSupport.post("/dimass/catalog", "no-such-key", "text/csv", "a;b").statusCode());
		assertEquals(415, RoeTestSupport.post("/dimass/catalog", "dimass-key", "text/plain", "a;b").statusCode());
		// neither Dimass nor Thimbletoys has a type of that name
		assertEquals(404, RoeTestSupport.post("/dimass/prices", "dimass-key", "text/csv", "a;b").statusCode());
		assertEquals(404, RoeTestSupport.post("/thimbletoys/invoice", "thimbletoys-key", "application/xml", "<a/>").statusCode());
		// The root path with a valid key gives 400 rather than 404.
		assertEquals(400, RoeTestSupport.post("/", "dimass-key", "text/csv", "a;b").statusCode());
	}

	@Test
	void keepsEveryBodyOfPostsAtOnce() throws Exception {
		// The archive folder exists before the row that points at it is inserted.
		File lArchive = new File(RoeTestSupport.BASE + "cynax/same");
		lArchive.mkdirs();
		// Copies parent, workdir and send_recv 2 from CYNAX_STOCK into a CYNAX_PRICES type, with
		// msg_type looked up as the PRICES enum, archivedir bound to the folder above and pipeline
		// no.such.Pipeline. Each post is therefore expected to answer 500 while its body is still
		// archived.
		RoeTestSupport.update("insert into bp_msg_type (parent_id, msg_code, msg_type, send_recv, description, workdir, archivedir, pipeline) "
				+ "select parent_id, 'CYNAX_PRICES', (select enum_id from gen_enum where enum_text_val = 'PRICES'), 2, 'Same millisecond', workdir, ?, 'no.such.Pipeline' "
				+ "from bp_msg_type where msg_code = 'CYNAX_STOCK'", lArchive.getPath());
		List<CompletableFuture<Integer>> lPosts = new ArrayList<>();
		// Each of the twenty bodies differs ("body 0" to "body 19"), and supplyAsync runs the
		// posts in parallel so several can arrive together.
		for (int i = 0; i < 20; i++) {
			String lBody = "body " + i;
			lPosts.add(CompletableFuture.supplyAsync(() -> {
				try {
					return RoeTestSupport.post("/cynax/prices", "cynax-key", "text/csv", lBody).statusCode();
				} catch (Exception e) {
					// The checked exception is wrapped so the lambda compiles; get() at the check
					// below then fails the test with an ExecutionException.
					throw new RuntimeException(e);
				}
			}));
		}
		for (CompletableFuture<Integer> lPost : lPosts) assertEquals(500, lPost.get());
		// The extra type is removed before the archive is read, but only when all twenty posts
		// gave 500.
		RoeTestSupport.update("delete from bp_msg_type where msg_code = 'CYNAX_PRICES'");
		// Twenty distinct contents means no archived body replaced another under a shared file
		// name.
		Set<String> lBodies = new TreeSet<>();
		for (File lFile : lArchive.listFiles()) lBodies.add(Files.readString(lFile.toPath()));
		assertEquals(20, lBodies.size());
	}
}
