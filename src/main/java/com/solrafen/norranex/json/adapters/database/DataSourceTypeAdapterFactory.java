/*
 * Chooses the adapter Gson uses for the data source model and its nested field, settings and
 * relationship types. Each call tests the requested raw type against these base types in a fixed
 * order and builds a new adapter for the first match; only the DataSource adapter gets the Gson,
 * for its nested values.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceBindingSettings;
import com.solrafen.norranex.database.DataSourceCommonSettings;
import com.solrafen.norranex.database.DataSourceExternalDbSettings;
import com.solrafen.norranex.database.DataSourceWebServiceSettings;
import com.solrafen.norranex.database.relationship.Relationship;

public class DataSourceTypeAdapterFactory implements TypeAdapterFactory {
	@SuppressWarnings("unchecked")
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// isAssignableFrom also matches subtypes, so a subclass requested by runtime class reaches
		// the same adapter.
		if (DataSource.class.isAssignableFrom(type.getRawType())) {
			return (TypeAdapter<T>) new DataSourceTypeAdapter(gson);
		} else if (DataField.class.isAssignableFrom(type.getRawType())) {
			return (TypeAdapter<T>) new DataFieldTypeAdapter();
		} else if (DataSourceCommonSettings.class.isAssignableFrom(type.getRawType())) {
			return (TypeAdapter<T>) new CommonSettingsTypeAdapter();
		} else if (Relationship.class.isAssignableFrom(type.getRawType())) {
			return (TypeAdapter<T>) new RelationshipTypeAdapter();
		} else if (DataSourceBindingSettings.class.isAssignableFrom(type.getRawType())) {
			return (TypeAdapter<T>) new BindingSettingsTypeAdapter();
		} else if (DataSourceWebServiceSettings.class.isAssignableFrom(type.getRawType())) {
			return (TypeAdapter<T>) new WebServiceSettingsTypeAdapter();
		} else if (DataSourceExternalDbSettings.class.isAssignableFrom(type.getRawType())) {
			return (TypeAdapter<T>) new ExternalDbSettingsTypeAdapter();
		}
		// Null tells Gson this factory does not handle the type, so Gson tries its other
		// factories.
		return null;
	}
}
