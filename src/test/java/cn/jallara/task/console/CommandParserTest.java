/*
 * Checks how CommandParser splits a console line into a name and -option values, and how
 * ActionControl dispatches parsed commands.
 */
package cn.jallara.task.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CommandParserTest {
	private CommandParser parser = new CommandParser();

	@Test
	public void parsesNameOptionsAndValues() {
		// A word after an option is its value; -w at the end has none.
		Command c = parser.parseCommand("status -t job1 -w");
		assertEquals("status", c.getName());
		assertEquals("job1", c.getOptionValue("t"));
		assertTrue(c.containsOption("w"));
		assertNull(c.getOptionValue("w"));

		// a bare flag followed by another option keeps both
		c = parser.parseCommand("count -r -t job-2");
		assertTrue(c.containsOption("r"));
		assertNull(c.getOptionValue("r"));
		assertEquals("job-2", c.getOptionValue("t"));

		c = parser.parseCommand("load -t");
		assertTrue(c.containsOption("t"));
		assertNull(c.getOptionValue("t"));
		// A line that starts with an option has no name and parses to null.
		assertNull(parser.parseCommand("-t job1"));
	}

	@Test
	public void dispatchesCaseInsensitivelyAndRefusesUnknown() {
		// The upper-case name still reaches status, and -? returns its help text.
		assertTrue(ActionControl.processCommand(parser.parseCommand("STATUS -?")).startsWith("使用status命令"));
		try {
			ActionControl.processCommand(parser.parseCommand("bogus -t x"));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("未知的Action命令：bogus", e.getMessage());
		}
	}
}
