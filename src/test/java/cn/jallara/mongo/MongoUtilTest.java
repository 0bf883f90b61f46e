/*
 * Runs MongoUtil against an in-memory Mongo server bound to a free loopback port for each test.
 * setUp starts the server and builds a MongoConfig pointing at it; tearDown destroys MongoUtil's
 * state and then shuts the server down. The tests cover initialising with plain and credentialed
 * databases, mapping beans to documents and back with getDbObject and getDbBean, counting affected
 * documents with checkResult, and the validation and replacement rules of MongoConfig.setDbInfo.
 */
package cn.jallara.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoException;
import com.mongodb.WriteConcern;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoUtilTest {

	/**
	 * Bean whose three properties become the keys username, age and active.
	 */
	public static class User {
		private String userName;
		private int age;
		private boolean active;
		public String getUserName() { return userName; }
		public void setUserName(String userName) { this.userName = userName; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
	}

	private MongoServer server;
	private MongoConfig cfg;

	@Before
	public void setUp() throws Exception {
		server = new MongoServer(new MemoryBackend());
		// Port 0 lets the OS pick the port, which is read back from getLocalAddress.
		server.bind("127.0.0.1", 0);
		cfg = new MongoConfig();
		cfg.addServerAddress("127.0.0.1", server.getLocalAddress().getPort());
	}

	@After
	public void tearDown() {
		// After savesReadsUpdatesAndDestroys this is a second call to destroyMongo.
		MongoUtil.destroyMongo();
		server.shutdownNow();
	}

	private static User user(String name, int age, boolean active) {
		User u = new User();
		u.setUserName(name);
		u.setAge(age);
		u.setActive(active);
		return u;
	}

	@Test
	public void savesReadsUpdatesAndDestroys() throws Exception {
		cfg.setDbInfo("plain");
		// the test server has no logins: authenticate fails and the system.users probe lets it through
		cfg.setDbInfo("secured", "alice", "secret");
		MongoUtil.initMongo(cfg);
		assertSame(cfg, MongoUtil.getMongoConfig());

		DBCollection users = MongoUtil.getMongoDB("secured").getCollection("users");
		MongoUtil.checkResult(users.insert(MongoUtil.getDbObject(user("ann", 30, true))));
		MongoUtil.checkResult(users.insert(MongoUtil.getDbObject(user("bob", 41, false))));
		assertEquals(2, users.count());

		// The query key is lower case because getDbObject lowers property names.
		User ann = MongoUtil.getDbBean(User.class, users.findOne(new BasicDBObject("username", "ann")));
		assertEquals("ann", ann.getUserName());
		assertEquals(30, ann.getAge());
		assertTrue(ann.isActive());

		// checkResult returns the number of documents the write touched, here 1 for bob.
		int n = MongoUtil.checkResult(users.update(new BasicDBObject("username", "bob"),
				new BasicDBObject("$set", new BasicDBObject("age", 42))));
		assertEquals(1, n);
		assertEquals(42, MongoUtil.getDbBean(User.class, users.findOne(new BasicDBObject("username", "bob"))).getAge());

		MongoUtil.getMongoDB("plain").getCollection("c").insert(new BasicDBObject("x", 1));
		assertEquals(1, MongoUtil.getMongoDB("plain").getCollection("c").count());

		MongoUtil.destroyMongo();
		// destroyMongo clears the config, and getMongoDB then throws a RuntimeException.
		assertNull(MongoUtil.getMongoConfig());
		try {
			MongoUtil.getMongoDB("plain");
			fail("getMongoDB after destroyMongo");
		} catch (RuntimeException e) {
			assertEquals("未初始化MongoManager", e.getMessage());
		}
	}

	@Test
	public void beanDocumentKeyRules() throws Exception {
		BasicDBObject doc = MongoUtil.getDbObject(user("ann", 30, true));
		// keys are lower-cased property names, nothing else (no "class")
		assertEquals(3, doc.size());
		assertEquals("ann", doc.get("username"));
		assertFalse(doc.containsField("userName"));

		// any key case reaches the setter; unknown keys and nulls are ignored; Long becomes int
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("USERNAME", "bob");
		// The Long 5 is narrowed to the int age 5.
		m.put("Age", Long.valueOf(5));
		// A null value is skipped, so active keeps its default false.
		m.put("active", null);
		m.put("other", "x");
		User bob = MongoUtil.getDbBean(User.class, new BasicDBObject(m));
		assertEquals("bob", bob.getUserName());
		assertEquals(5, bob.getAge());
		assertFalse(bob.isActive());
	}

	@Test
	public void configAndWriteErrors() throws Exception {
		try {
			// A user name without a password is refused.
			cfg.setDbInfo("db", "alice", null);
			fail("user without password");
		} catch (IllegalArgumentException expected) {
		}
		cfg.setDbInfo("db", "alice", "one");
		// A second call for the same database replaces the first entry, and the password " two "
		// is trimmed to "two".
		cfg.setDbInfo("db", "bob", " two ");
		assertEquals(1, cfg.getDbInfoList().size());
		assertEquals("two", cfg.getDbInfo("db").getPassword());

		MongoUtil.initMongo(cfg);
		DBCollection c = MongoUtil.getMongoDB("db").getCollection("c");
		c.insert(new BasicDBObject("_id", 1));
		try {
			// Even with an unacknowledged write, checkResult surfaces the duplicate key error
			// E11000.
			MongoUtil.checkResult(c.insert(new BasicDBObject("_id", 1), WriteConcern.UNACKNOWLEDGED));
			fail("duplicate key not reported");
		} catch (MongoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("E11000"));
		}
	}
}
