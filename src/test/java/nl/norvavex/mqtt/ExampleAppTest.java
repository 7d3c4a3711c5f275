/*
 * Runs ExampleApp's main against an embedded broker and captures what it prints by replacing
 * System.out with a stream whose println(String) feeds a queue. The test expects the two lines in
 * this order, each within ten seconds.
 */
package nl.norvavex.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class ExampleAppTest {

	@Test
	void printsBothMessagesFromTheBrokerItIsGiven() throws Exception {
		// Left running: the program's gateway stays connected until its shutdown hook disconnects.
		TestBroker broker = new TestBroker().start(null, null);
		BlockingQueue<String> printed = new LinkedBlockingQueue<>();
		PrintStream out = System.out;
		// Only println(String) is overridden; output through any other print method still reaches
		// the real stream.
		System.setOut(new PrintStream(out) {
			@Override
			public void println(String line) {
				printed.add(line);
			}
		});
		try {
			ExampleApp.main(new String[] { broker.uri() });
			assertEquals("topic: my-topic, message:Hello world", printed.poll(10, SECONDS));
			assertEquals("topic: my-topic/hello, message:Hello again", printed.poll(10, SECONDS));
		} finally {
			// Restoring the real stream keeps the capture from leaking into later tests.
			System.setOut(out);
		}
	}
}
