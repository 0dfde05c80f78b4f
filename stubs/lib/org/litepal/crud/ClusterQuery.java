/*
 * Replacement of the LitePal library's org.litepal.crud.ClusterQuery: only the chain this app
 * calls, where(...).order(...).limit(...).find(Class).
 */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {
	String[] mConditions;
	String mOrderBy;
	String mLimit;

	public ClusterQuery order(String column) {
		mOrderBy = column;
		return this;
	}

	public ClusterQuery limit(int value) {
		mLimit = String.valueOf(value);
		return this;
	}

	public <T> List<T> find(Class<T> modelClass) {
		return DataSupport.query(modelClass, mConditions, mOrderBy, mLimit);
	}
}
