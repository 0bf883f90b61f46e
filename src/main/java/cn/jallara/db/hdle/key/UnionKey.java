/*
 * Composite-key column set that drops duplicate names and caches the names as an array. Adding
 * names clears the cache, so the next getColumnNames call rebuilds it.
 */
package cn.jallara.db.hdle.key;

import java.util.HashSet;
import java.util.Set;

public class UnionKey {
    private Set<String> columnNames = new HashSet<String>();
    private String[] namesArray = new String[0];

    public UnionKey(String... names) {
        addColumnNames(names);
    }

    public void addColumnNames(String... names) {
        if (names == null) {
            return;
        }

        for (String name : names) {
            columnNames.add(name);
        }
        namesArray = null;
    }

    public String[] getColumnNames() {
        if (namesArray == null) {
            // The array follows HashSet order, not the order in which names were added. Callers
            // receive the cached array itself, shared between calls.
            namesArray = columnNames.toArray(new String[columnNames.size()]);
        }
        return namesArray;
    }
}
