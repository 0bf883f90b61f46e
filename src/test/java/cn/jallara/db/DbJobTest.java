/*
 * Runs one database job end to end against live servers: MariaDB through three connection sources,
 * PostgreSQL through the ANSI dialect, and an idle-reconnect check for DefaultManager. settings()
 * gathers the five connection values for a prefix and skips a test through Assume when any is
 * missing, so unconfigured servers skip rather than fail. job() drops and recreates job_person,
 * drives one DbUtil through save, load, update, list, query, batch update, paging and delete, and
 * leaves the table empty. Its paging flag separates dialects that read back generated keys and
 * page results from the ANSI one, which does neither.
 */
package cn.jallara.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.jallara.cfg.PropertyMap;
import cn.jallara.db.annotation.Column;
import cn.jallara.db.annotation.Exclude;
import cn.jallara.db.annotation.PK;
import cn.jallara.db.annotation.Table;
import cn.jallara.db.hdle.ResultData;
import cn.jallara.db.hdle.dialect.MysqlDialect;
import cn.jallara.db.hdle.key.PrimaryKeyGenerator;
import cn.jallara.db.mgr.DefaultManager;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/**
 * The database job on MariaDB (and PostgreSQL through the ANSI dialect). Server settings come from
 * jallara-db.properties on the test class path, overridden by system properties of the same names.
 */
public class DbJobTest {

	/**
	 * Looks up each of host, port, db, user and password as prefix plus key and returns them under
	 * the bare key, so mysql.host becomes host. A missing key aborts the test as skipped, not
	 * failed.
	 */
	private static Properties settings(String prefix) throws Exception {
		Properties file = new Properties();
		InputStream in = DbJobTest.class.getResourceAsStream("/jallara-db.properties");
		// An absent resource is allowed; then only system properties can supply the values.
		if (in != null) {
			file.load(in);
			in.close();
		}
		Properties p = new Properties();
		for (String k : new String[] {"host", "port", "db", "user", "password"}) {
			String v = System.getProperty(prefix + k, file.getProperty(prefix + k));
			Assume.assumeTrue("no setting " + prefix + k, v != null);
			p.setProperty(k, v);
		}
		return p;
	}

	/**
	 * The port setting must parse as an int, or Integer.parseInt throws and the test errors.
	 */
	private static DB mariaDb() throws Exception {
		Properties s = settings("mysql.");
		return DB.createDB(DB.MYSQL_DRIVER, s.getProperty("host"), Integer.parseInt(s.getProperty("port")),
				s.getProperty("db"), s.getProperty("user"), s.getProperty("password"));
	}

	/**
	 * born is fixed at 1000000000000 ms so a load can be compared to the exact millisecond; age
	 * maps to age_years and note is never stored.
	 */
	@Table("job_person")
	public static class Person {
		@PK private Integer id;
		private String name;
		@Column("age_years") private int age;
		private Date born;
		@Exclude private String note;
		public Person() {
		}
		public Person(String name, int age) {
			this.name = name;
			this.age = age;
			this.born = new Date(1000000000000L);
		}
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
	}

	/** A key taken from a PostgreSQL sequence before the insert. */
	@Table("job_person")
	public static class Keyed {
		@PK(generator = SeqGen.class) private Integer id;
		private String name;
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	/**
	 * Reads the next value of the sequence PostgreSQL creates for a SERIAL id column of
	 * job_person. Any failure yields a null key.
	 */
	public static class SeqGen implements PrimaryKeyGenerator {
		public Object generatePrimaryKey(Connection conn) {
			try {
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT nextval('job_person_id_seq')");
				rs.next();
				int v = rs.getInt(1);
				st.close();
				return v;
			} catch (Exception e) {
				return null;
			}
		}
	}

	public static class NoTable {
		private int id;
		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
	}

	/** Save, load, update, list, page, query, delete: what a caller does with one DbUtil. */
	private static void job(DbUtil db, String idColumn, boolean paging) {
		// Both statements run in one update call, and the table is rebuilt with the given id
		// column type so ids restart for the consecutive-id check below.
		assertTrue(db.update("DROP TABLE IF EXISTS job_person",
				"CREATE TABLE job_person (id " + idColumn + " PRIMARY KEY, name VARCHAR(50), age_years INT, born TIMESTAMP NULL)"));
		Person a = new Person("张三", 30), b = new Person("Bob", 25), c = new Person("Carol", 30);
		assertTrue(db.saveObject(a) && db.saveObject(b) && db.saveObject(c));
		// Without read-back keys the beans keep null ids, so they are taken from the table in id
		// order, which matches save order on a fresh table.
		if (!paging) { // the ANSI dialect reads back no generated keys
			assertNull(a.getId());
			List<Map> ids = db.query("SELECT id FROM job_person ORDER BY id");
			a.setId(((Number) ids.get(0).get("ID")).intValue());
			b.setId(((Number) ids.get(1).get("ID")).intValue());
			c.setId(((Number) ids.get(2).get("ID")).intValue());
		}
		assertNotNull(a.getId());
		// Ids must be consecutive: b is a's id plus 1 and c is a's id plus 2.
		assertEquals(Arrays.asList(a.getId() + 1, a.getId() + 2), Arrays.asList(b.getId(), c.getId()));

		Person loaded = db.loadObject(Person.class, b.getId());
		assertEquals("Bob", loaded.getName());
		assertEquals(25, loaded.getAge());
		assertEquals(b.getBorn().getTime(), loaded.getBorn().getTime());
		// The name change is deliberately not saved: only the age property is named in the update,
		// so the reload still shows the old name and age 26.
		b.setAge(26);
		b.setName("ignored");
		assertTrue(db.updateObject(b, "age"));
		loaded = new Person();
		loaded.setId(b.getId());
		assertTrue(db.loadObject(loaded));
		assertEquals("Bob", loaded.getName());
		assertEquals(26, loaded.getAge());

		// a and c were both saved with age 30, so two beans come back.
		List<Person> thirty = db.listObject(Person.class, new String[] {"age"}, new Object[] {30});
		assertEquals(2, thirty.size());
		// Map rows are keyed by upper-case column labels, so the name column is read as "NAME".
		List<Map> chinese = db.prepareQuery("SELECT name, age_years FROM job_person WHERE name=?", "张三");
		assertEquals("张三", chinese.get(0).get("NAME"));
		// A null parameter binds SQL NULL; the single-row form returns the affected count, here 1.
		assertEquals(1, db.prepareUpdate("UPDATE job_person SET born=? WHERE id=?", null, c.getId()));
		assertNull(db.prepareQuery(Person.class, "SELECT * FROM job_person WHERE id=?", c.getId()).get(0).getBorn());
		// a SQL NULL in an Integer property stays null, not 0
		assertNull(db.prepareQuery(Person.class, "SELECT NULL AS id, name FROM job_person WHERE id=?", c.getId()).get(0).getId());
		// An Object[][] runs the statement once per row and returns one count per row.
		assertArrayEquals(new int[] {1, 1}, db.prepareUpdate("UPDATE job_person SET age_years=? WHERE id=?",
				new Object[][] {{31, a.getId()}, {31, c.getId()}}));

		// After the batch, a and c are 31 and b is 26, so two rows exceed 30, a first by id.
		// getTitle keeps the labels as written in the SQL, lower case, unlike the upper-case map
		// keys.
		ResultData rd = db.queryResult("SELECT name, age_years AS age FROM job_person WHERE age_years>? ORDER BY id", 30);
		assertArrayEquals(new String[] {"name", "age"}, rd.getTitle());
		assertEquals(2, rd.getDataCount());
		assertEquals("张三", rd.getDataList().get(0)[0]);
		if (paging) {
			// With the dialect's page size then page number, page 2 of size 2 holds only the third
			// row, c.
			List<Map> page2 = db.getPageList("SELECT * FROM job_person ORDER BY id", 2, 2);
			assertEquals(1, page2.size());
			assertEquals("Carol", page2.get(0).get("NAME"));
			// Read as page size 2, page 1, and 20 bound to the placeholder: all three ages (31,
			// 26, 31) qualify, so the first page holds two beans.
			List<Person> beans = db.getPageList(Person.class, "SELECT * FROM job_person WHERE age_years>? ORDER BY id", 2, 1, 20);
			assertEquals(2, beans.size());
			assertEquals(2, db.getPageResult("SELECT id FROM job_person", 2, 1).getDataCount());
		} else {
			// The ANSI dialect cannot build page SQL, and getPageList reports that as null instead
			// of throwing.
			assertNull(db.getPageList("SELECT * FROM job_person", 2, 1)); // no paging in the ANSI dialect
		}

		assertTrue(db.deleteObject(Person.class, a.getId()));
		assertNull(db.loadObject(Person.class, a.getId()));
		assertTrue(db.deleteObject(b));
		// The condition form of deleteObject returns the number of rows removed.
		assertEquals(1, db.deleteObject(Person.class, new String[] {"name"}, new Object[] {"Carol"}));
		assertEquals(0, ((Number) db.query("SELECT COUNT(*) AS n FROM job_person").get(0).get("N")).intValue());
		// a bean class without @Table maps to a table named after the class: a failed query, null
		assertNull(db.listObject(NoTable.class, new String[] {"id"}, new Object[] {1}));
		// A statement the server rejects gives -1 instead of an exception.
		assertEquals(-1, db.executeUpdate("SELEC nonsense"));
	}

	/**
	 * Runs the same job three times on one MariaDB: through a direct DB, through a DB built from a
	 * PropertyMap with db_ keys and a two-connection pool, and through a driver DataSource. Each
	 * run rebuilds the table, so the order of the three runs does not matter.
	 */
	@Test
	public void jobOnMariaDbThroughTheThreeManagers() throws Exception {
		DB db = mariaDb();
		DbUtil direct = DbUtil.getInstance(db);
		try {
			job(direct, "INT AUTO_INCREMENT", true);
		} finally {
			direct.destroy();
		}

		Map<String, String> m = new HashMap<String, String>();
		m.put("db_driver", DB.MYSQL_DRIVER);
		m.put("db_url", db.getUrl());
		m.put("db_user", db.getUsername());
		m.put("db_password", db.getPassword());
		m.put("db_max_pool_size", "2");
		DbUtil pooled = DbUtil.getInstance(DB.createDB(new PropertyMap(m)), true);
		try {
			job(pooled, "INT AUTO_INCREMENT", true);
		} finally {
			pooled.destroy();
		}

		MysqlDataSource ds = new MysqlDataSource();
		ds.setURL(db.getUrl());
		ds.setUser(db.getUsername());
		ds.setPassword(db.getPassword());
		DbUtil fromDs = DbUtil.getInstance(ds);
		// A plain DataSource is given the MySQL dialect explicitly; the paging and key read-back
		// assertions in job() depend on it.
		fromDs.setDialect(new MysqlDialect());
		job(fromDs, "INT AUTO_INCREMENT", true);
	}

	@Test
	public void jobOnPostgreSqlThroughAnsiDialect() throws Exception {
		Properties s = settings("pg.");
		DB db = DB.createDB(DB.POSTGRESQL_DRIVER, s.getProperty("host"), Integer.parseInt(s.getProperty("port")),
				s.getProperty("db"), s.getProperty("user"), s.getProperty("password"));
		DbUtil util = DbUtil.getInstance(db);
		try {
			job(util, "SERIAL", false);
			// Keyed gets its id from SeqGen before the insert, so it can be loaded straight back
			// by that id.
			Keyed k = new Keyed();
			k.setName("李四");
			assertTrue(util.saveObject(k));
			assertEquals("李四", util.loadObject(Keyed.class, k.getId()).getName());
		} finally {
			util.destroy();
		}
	}

	@Test
	public void defaultManagerReconnectsAfterIdle() throws Exception {
		DB db = mariaDb();
		// With a limit of 1 and waits of 1200 ms, the limit is expected to be in seconds.
		db.setMaxIdleTime(1);
		DefaultManager mgr = new DefaultManager(db);
		try {
			Connection first = mgr.getConnection();
			// While the first connection is held, the manager hands the same connection out again.
			assertSame(first, mgr.getConnection());
			Thread.sleep(1200);
			// run() is the idle sweep, called directly here instead of on a timer.
			mgr.run(); // in use: never closed under a caller
			assertFalse(first.isClosed());
			mgr.closeConnection(first);
			Thread.sleep(1200);
			mgr.run(); // idle past maxIdleTime: closed
			assertTrue(first.isClosed());
			Connection second = mgr.getConnection();
			assertNotSame(first, second);
			assertTrue(second.createStatement().executeQuery("SELECT 1").next());
		} finally {
			mgr.destroy();
		}
	}
}
