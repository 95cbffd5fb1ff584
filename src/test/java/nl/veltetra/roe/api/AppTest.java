/*
 * Checks that App.main prints "Hello World!", capturing System.out in a buffer and restoring it in
 * finally even if main throws.
 */
package nl.veltetra.roe.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppTest {

	@Test
	void printsItsGreeting() {
		PrintStream lOut = System.out;
		ByteArrayOutputStream lBuffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(lBuffer));
		try {
			App.main(new String[0]);
		} finally {
			System.setOut(lOut);
		}
		assertEquals("Hello World!", lBuffer.toString().trim());
	}
}
