/*
 * Static lookups over the relationships that a DataSource holds. The id-based overload resolves
 * both ids through the application Config and then delegates to the DataSource overload. Both list
 * helpers return an immutable empty list for null input and a new ArrayList otherwise.
 */
package com.solrafen.norranex.database.relationship;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RelationshipUtils {
	
	public static final String TAG = RelationshipUtils.class.getSimpleName();
	
	private RelationshipUtils() {
		// no public instances
	}
	
	public static Relationship getCommonRelationship(int dataSourceId, int parentDataSourceId) {
        // Returns early on equal ids, so the Config is not consulted.
        if (dataSourceId == parentDataSourceId) {
            return null;
        }
		Config config = NorranexApplication.getConfig();
		DataSource dataSource = config.getDataSourceById(dataSourceId);
		DataSource parentDataSource = config.getDataSourceById(parentDataSourceId);
		return getCommonRelationship(dataSource, parentDataSource);
	}
	
	/**
	 * Returns the first relationship in dataSource's list whose parent id matches
	 * parentDataSource, so list order decides between duplicates. Returns null if either argument
	 * is null or both have the same id.
	 */
	public static Relationship getCommonRelationship(DataSource dataSource, DataSource parentDataSource) {
		if (dataSource == null || parentDataSource == null || dataSource.getId() == parentDataSource.getId()) {
			return null;
		}
		for (Relationship relationship : dataSource.getRelationships()) {
			int parentDataSourceIdForRelation = relationship.getParentDataSourceId();
			if (parentDataSource.getId() == parentDataSourceIdForRelation) {
				return relationship;
			}
		}
		return null;
	}
	
	/**
	 * Collects, for each relationship, the id field on this data source's side. A relationship
	 * that names this source as neither parent nor child adds nothing, a self-referencing one adds
	 * only its child field, and duplicates are kept.
	 */
	public static List<String> getFieldsWithRelations(DataSource dataSource) {
		// Collections.emptyList is immutable, so callers must not add to the result returned for
		// null input.
		List<String> relationFieldIdList = Collections.emptyList();
		if (dataSource != null) {
			relationFieldIdList = new ArrayList<String>();
			for (Relationship rel : dataSource.getRelationships()) {
				if (rel.getChildDataSourceId() == dataSource.getId()) {
					relationFieldIdList.add(rel.getChildIdField());
				} else if (rel.getParentDataSourceId() == dataSource.getId()) {
					relationFieldIdList.add(rel.getParentIdField());
				}
			}
		}
		return relationFieldIdList;
	}
	
	/**
	 * Keeps only the relationships whose parent id equals this data source's id, in list order.
	 */
	public static List<Relationship> getChildRelationships(DataSource dataSource) {
		List<Relationship> childRelationships = Collections.emptyList();
		if (dataSource != null) {
			childRelationships = new ArrayList<Relationship>();
			for (Relationship relationship : dataSource.getRelationships()) {
				int parentDataSourceId = relationship.getParentDataSourceId();
				if (parentDataSourceId == dataSource.getId()) {
					childRelationships.add(relationship);
				}
			}
		}
		return childRelationships;
	}

}
