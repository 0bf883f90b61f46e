/*
 * Checks the message rules shared by client and server. MessageHelper formats Notice, Command and
 * Result objects into one JSON line and parses them back by the message type key, refusing lines
 * that do not fit. CommandManager maps command names to executor classes read from Properties. The
 * literal JSON strings show the envelope keys: message type 0 parses as a notice and 2 as a
 * result.
 */
package cn.jallara.ics;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class MessageRulesTest {
	public static class Noop extends CommandExecutor {
		public Result executeCommand(Command cmd) {
			return new Result(true);
		}
	}

	@Test
	public void formatAndParseTheThreeTypes() throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("k", "a b 中文");

		Message m = MessageHelper.parse(MessageHelper.format(new Notice(5, values)));
		assertTrue(m instanceof Notice);
		assertEquals(5, ((Notice) m).getNoticeType());
		assertEquals("a b 中文", m.getString("k"));
		// Only k is a value; the type, command name, result and remark stay out of toMap.
		assertEquals("envelope keys are not values", 1, m.toMap().size());

		m = MessageHelper.parse(MessageHelper.format(new Command("Run", values)));
		assertTrue(m instanceof Command);
		assertEquals("Run", ((Command) m).getCommandName());
		assertEquals(1, m.toMap().size());

		m = MessageHelper.parse(MessageHelper.format(new Result(false, "原因", values)));
		assertTrue(m instanceof Result);
		assertFalse(((Result) m).getResult());
		assertEquals("原因", ((Result) m).getRemark());
		assertEquals("a b 中文", m.getString("k"));
		assertEquals(1, m.toMap().size());

		// a notice without its notice type defaults to 0; a result without remark gets ""
		assertEquals(0, ((Notice) MessageHelper.parse("{\"@$MessageType$\":0}")).getNoticeType());
		assertEquals("", ((Result) MessageHelper.parse("{\"@$MessageType$\":2,\"$ResultValue$@\":true}")).getRemark());
	}

	@Test
	public void parseRefusals() {
		// The refused lines are: text that is not JSON, JSON without a type, the unknown type 9, a
		// type 1 message with only a plain key, and a result with a remark but no result value.
		String[] bad = { "not json", "{\"a\":1}", "{\"@$MessageType$\":9}",
				"{\"@$MessageType$\":1,\"a\":1}", "{\"@$MessageType$\":2,\"$ResultRemark$@\":\"x\"}" };
		for (String line : bad) {
			try {
				MessageHelper.parse(line);
				fail("accepted: " + line);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void commandManagerRegistration() throws Exception {
		Properties prop = new Properties();
		prop.put("Login", Noop.class.getName());
		CommandManager manager = new CommandManager(prop);
		// Registered as Login and found in any case.
		assertNotNull(manager.getCommandExecutor("login"));
		assertNotNull(manager.getCommandExecutor("LOGIN"));
		assertNull(manager.getCommandExecutor("logout"));
		try {
			// A second executor under the same name in another case is refused.
			manager.registExecutor("LOGIN", Noop.class);
			fail("duplicate name in other case accepted");
		} catch (RuntimeException expected) {
		}
		manager.unregistExecutor("lOgIn");
		assertNull(manager.getCommandExecutor("login"));

		// Login is still a valid entry, but one unloadable class name makes the whole construction
		// throw.
		prop.put("bad", "no.such.Executor");
		try {
			new CommandManager(prop);
			fail("unknown executor class accepted");
		} catch (RuntimeException expected) {
		}
	}
}
