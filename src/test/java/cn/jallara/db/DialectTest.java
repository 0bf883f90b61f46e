/*
 * Checks the SQL text and parameter order that the dialects build on their own, with no database.
 * The first test drives MysqlDialect through select, insert, update and delete builders. The
 * second compares page SQL for MySQL and Oracle and expects the ANSI dialect to refuse paging.
 */
package cn.jallara.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.jallara.db.hdle.ExecuteParam;
import cn.jallara.db.hdle.dialect.AnsiDialect;
import cn.jallara.db.hdle.dialect.Dialect;
import cn.jallara.db.hdle.dialect.MysqlDialect;
import cn.jallara.db.hdle.dialect.OracleDialect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;

public class DialectTest {

	@Test
	public void buildsSelectSaveUpdateDelete() {
		Dialect d = new MysqlDialect();
		// An empty field set selects every column.
		assertEquals("*", d.buildSelectFields(Collections.<String>emptySet()));
		// Condition columns are joined with AND, and the parameters follow the value array in
		// order.
		ExecuteParam p = d.buildSelect(d.buildSelectFields(new LinkedHashSet<String>(java.util.Arrays.asList("ID", "NAME"))),
				"person", new String[] {"ID", "NAME"}, new Object[] {1, "a"});
		assertEquals("SELECT ID,NAME FROM person WHERE ID=? AND NAME=?", p.getSql());
		assertArrayEquals(new Object[] {1, "a"}, p.getParams());

		// null values are left out of the insert, so the database fills them (auto keys)
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("ID", null);
		values.put("NAME", "张三");
		values.put("AGE", 3);
		// The LinkedHashMap fixes the column order, so the insert lists NAME before AGE and drops
		// ID because it is null.
		p = d.buildSave("person", null, values);
		assertEquals("INSERT INTO person (NAME,AGE) VALUES (?,?)", p.getSql());
		assertArrayEquals(new Object[] {"张三", 3}, p.getParams());

		// update keeps nulls in SET and puts the key values last
		Map<String, Object> set = new LinkedHashMap<String, Object>();
		set.put("NAME", null);
		set.put("AGE", 4);
		Map<String, Object> keys = new LinkedHashMap<String, Object>();
		keys.put("A", 1);
		keys.put("B", 2);
		p = d.buildUpdate("person", set, keys);
		assertEquals("UPDATE person SET NAME=?,AGE=? WHERE A=? AND B=?", p.getSql());
		assertArrayEquals(new Object[] {null, 4, 1, 2}, p.getParams());

		// The values array is passed straight through as parameters, matching the column array
		// position for position.
		p = d.buildDelete("person", new String[] {"A", "B"}, new Object[] {1, "x"});
		assertEquals("DELETE FROM person WHERE A=? AND B=?", p.getSql());
		assertArrayEquals(new Object[] {1, "x"}, p.getParams());
	}

	@Test
	public void pagingPerDialect() {
		// The MySQL offset is (page - 1) * size: page 3 of size 5 gives LIMIT 10,5, and page 1
		// gives LIMIT 0,5. Oracle nests ROWNUM twice, keeping rows up to page * size (15) and then
		// above the offset (10).
		assertEquals("SELECT T.* FROM (SELECT * FROM t) T LIMIT 10,5", new MysqlDialect().buildPageSql("SELECT * FROM t", 5, 3));
		assertEquals("SELECT T.* FROM (SELECT * FROM t) T LIMIT 0,5", new MysqlDialect().buildPageSql("SELECT * FROM t", 5, 1));
		assertEquals("SELECT T.* FROM (SELECT ROW_DATA.*, ROWNUM ROWNUM_XXABC_XX FROM (SELECT * FROM t) ROW_DATA"
				+ " WHERE ROWNUM <= 15) T WHERE ROWNUM_XXABC_XX > 10", new OracleDialect().buildPageSql("SELECT * FROM t", 5, 3));
		try {
			new AnsiDialect().buildPageSql("SELECT * FROM t", 5, 1);
			fail("ANSI has no paging");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
