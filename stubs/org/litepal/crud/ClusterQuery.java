// Stand-in for LitePal 1.x (org.litepal:core, not served by any registry): org.litepal.crud.ClusterQuery,
// the query built by DataSupport.where/select.
package org.litepal.crud;

import java.util.List;

/**
 * Columns (select), conditions (where: clause with ?, then its arguments) and order of one query.
 */
public class ClusterQuery {

	String[] columns;
	private String[] conditions;
	private String orderBy;

	ClusterQuery() {
	}

	public ClusterQuery where(String... conditions) {
		this.conditions = conditions;
		return this;
	}

	public ClusterQuery order(String column) {
		this.orderBy = column;
		return this;
	}

	public <T> List<T> find(Class<T> modelClass) {
		return DataSupport.query(modelClass, columns, conditions, orderBy, null);
	}

	public int count(Class<?> modelClass) {
		return DataSupport.count(modelClass, conditions);
	}
}
