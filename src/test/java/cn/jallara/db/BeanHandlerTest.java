/*
 * Exercises BeanHandler's SQL building for an annotated bean under the MySQL dialect, checking
 * statement text and parameter arrays without touching a database. Item maps the name field to
 * ITEM_NAME, marks id as primary key and code as union key, and excludes note. Bad puts both key
 * annotations on one field. Each test takes a fresh handler from handler() and a bean from item(),
 * so no state carries between calls.
 */
package cn.jallara.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.jallara.db.annotation.Column;
import cn.jallara.db.annotation.Exclude;
import cn.jallara.db.annotation.PK;
import cn.jallara.db.annotation.Table;
import cn.jallara.db.annotation.UK;
import cn.jallara.db.expt.DbException;
import cn.jallara.db.hdle.BeanHandler;
import cn.jallara.db.hdle.ExecuteParam;
import cn.jallara.db.hdle.dialect.MysqlDialect;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class BeanHandlerTest {

	@Table("item")
	public static class Item {
		@PK private Integer id;
		@UK private String code;
		@Column("item_name") private String name;
		@Exclude private String note;
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
	}

	/**
	 * Declares one field as both primary and union key, a mapping the BeanHandler constructor
	 * rejects with DbException in keyHandling.
	 */
	public static class Bad {
		@PK @UK private int id;
		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
	}

	/**
	 * Always fills note, so the insert assertions can show an excluded field never reaches SQL
	 * even when it holds a value.
	 */
	private static Item item(Integer id, String code, String name) {
		Item i = new Item();
		i.setId(id);
		i.setCode(code);
		i.setName(name);
		i.setNote("not stored");
		return i;
	}

	private static BeanHandler<Item> handler() {
		return new BeanHandler<Item>(Item.class, new MysqlDialect());
	}

	@Test
	public void beanToRowUsesColumnNamesAndSkipsExcluded() throws SQLException {
		ExecuteParam p = handler().buildSaveParam(item(null, "c1", "n1"));
		String sql = p.getSql();
		// Column order is not asserted: the list between the first pair of parentheses is compared
		// as a set. Only CODE and ITEM_NAME appear, because id is null and note is excluded; names
		// come out upper-cased, including the @Column value.
		assertTrue(sql, sql.startsWith("INSERT INTO item ("));
		assertEquals(new HashSet<String>(Arrays.asList("CODE", "ITEM_NAME")),
				new HashSet<String>(Arrays.asList(sql.substring(sql.indexOf('(') + 1, sql.indexOf(')')).split(","))));
		assertEquals(new HashSet<Object>(Arrays.asList("c1", "n1")), new HashSet<Object>(Arrays.asList(p.getParams())));

		// a field name is mapped to its column in conditions and updates
		p = handler().buildLoadParam(new String[] {"name"}, new Object[] {"n1"});
		assertTrue(p.getSql(), p.getSql().endsWith(" FROM item WHERE ITEM_NAME=?"));
		// Only the named field goes into SET, and the primary key forms the WHERE, so the
		// parameters run SET values first, then the key: {"n2", 7}.
		p = handler().buildUpdateParam(item(7, "c1", "n2"), "name");
		assertEquals("UPDATE item SET ITEM_NAME=? WHERE ID=?", p.getSql());
		assertArrayEquals(new Object[] {"n2", 7}, p.getParams());
	}

	@Test
	public void keyHandling() throws SQLException {
		assertEquals("DELETE FROM item WHERE ID=?", handler().buildDeleteParamByPk(5).getSql());
		// With an id present, the bean delete uses the primary key even though code is also set.
		assertEquals("DELETE FROM item WHERE ID=?", handler().buildDeleteParam(item(5, "c", null)).getSql());
		// without a primary key value the union key is used
		ExecuteParam p = handler().buildDeleteParam(item(null, "c9", null));
		assertEquals("DELETE FROM item WHERE CODE=?", p.getSql());
		assertArrayEquals(new Object[] {"c9"}, p.getParams());

		Item i = new Item();
		// setObjectPk writes the value into the @PK field and reports success with true.
		assertTrue(handler().setObjectPk(i, 42));
		assertEquals(Integer.valueOf(42), i.getId());

		// Naming a key field as an update target is refused with SQLException.
		try {
			handler().buildUpdateParam(item(1, "c", "n"), "id");
			fail("key fields cannot be updated");
		} catch (SQLException expected) {
		}
		// Neither id nor code is set, so no key remains to build a WHERE from.
		try {
			handler().buildDeleteParam(item(null, null, "n"));
			fail("no key value");
		} catch (SQLException expected) {
		}
		try {
			handler().buildLoadParamByPk(null);
			fail("null pk");
		} catch (SQLException expected) {
		}
		try {
			new BeanHandler<Bad>(Bad.class, new MysqlDialect());
			fail("PK and UK on one field");
		} catch (DbException expected) {
		}
	}
}
