/*
 * Models a link between a parent data source and a child data source. The JSON keys prefixed
 * "current" feed the parent side and those prefixed "related" feed the child side. Each side has
 * an id field and a label field, and the link also carries a cardinality type and an optional
 * junction table id. Instances come from ParceFromJson or from Android Parcels, and writeToParcel
 * and readFromParcel must list the fields in the same order.
 */
package com.solrafen.norranex.database.relationship;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class Relationship implements Parcelable{

	public enum Type {
		ONE_TO_ONE("OneToOne"), ONE_TO_MANY("OneToMany"), MANY_TO_MANY("ManyToMany");
		
		private String value;
		
		Type(String value) {
			this.value = value;
		}
		
		/**
		 * Scans the constants for an exact, case-sensitive match and falls back to ONE_TO_ONE for
		 * anything else. For example, "ManyToMany" gives MANY_TO_MANY, while "manyToMany" or null
		 * gives ONE_TO_ONE.
		 */
		public static Type resolveType(String value) {
			for (Type type : values()) {
				if (type.value.equals(value)) {
					return  type;
				}
			}
			return Type.ONE_TO_ONE;
		}
		
	}

    /**
     * The string fields start as "" so their getters do not return null until a setter or
     * readFromParcel stores null. type has no default and stays null until it is set.
     */
    private String id = "";
	private Type type;
	private String parentIdField = "";
	private String childIdField = "";
	private String parentLabelField = "";
	private String childLabelField = "";
	private String name = "";
	private int parentDataSourceId;
	private int childDataSourceId;
	private int junctionTableId;

	/**
	 * Every key except junctionTableId must be present: Gson's get returns null for an absent key,
	 * and the chained getAs call then throws NullPointerException. When junctionTableId is absent,
	 * that field keeps its default of 0.
	 */
	public static Relationship ParceFromJson(JsonObject json) {
		final Relationship rel = new Relationship();
		rel.setId(json.get("id").getAsString());
		rel.setType(Type.resolveType(json.get("type").getAsString()));
		rel.setName(json.get("name").getAsString());
		rel.setParentDataSourceId(json.get("currentDsId").getAsInt());
		rel.setParentIdField(json.get("currentIdField").getAsString());
		rel.setParentLabelField(json.get("currentLabelField").getAsString());
		rel.setChildDataSourceId(json.get("relatedDsId").getAsInt());
		rel.setChildIdField(json.get("relatedIdField").getAsString());
		rel.setChildLabelField(json.get("relatedLabelField").getAsString());
		if (json.get("junctionTableId") != null) {
			rel.setJunctionTableId(json.get("junctionTableId").getAsInt());
		}
		return rel;
	}

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public void setParentIdField(String parentIdField) {
		this.parentIdField = parentIdField;
	}

	public String getParentIdField() {
		return parentIdField;
	}

	public void setChildIdField(String childIdField) {
		this.childIdField = childIdField;
	}

	public String getChildIdField() {
		return childIdField;
	}

	public void setParentLabelField(String parentLabelField) {
		this.parentLabelField = parentLabelField;
	}

	public String getParentLabelField() {
		return parentLabelField;
	}

	public void setChildLabelField(String childLabelField) {
		this.childLabelField = childLabelField;
	}

	public String getChildLabelField() {
		return childLabelField;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public int getParentDataSourceId() {
		return parentDataSourceId;
	}

	public void setParentDataSourceId(int parentDataSourceId) {
		this.parentDataSourceId = parentDataSourceId;
	}

	public int getChildDataSourceId() {
		return childDataSourceId;
	}

	public void setChildDataSourceId(int childDataSourceId) {
		this.childDataSourceId = childDataSourceId;
	}

	public int getJunctionTableId() {
		return junctionTableId;
	}

	public void setJunctionTableId(int junctionTableId) {
		this.junctionTableId = junctionTableId;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the Parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Parcels are read back strictly in sequence, so this write order is a contract with
		// readFromParcel. type must be non-null here because its value is read directly.
		parcel.writeString(id);
		parcel.writeString(type.value);
		parcel.writeInt(parentDataSourceId);
		parcel.writeString(parentIdField);
		parcel.writeInt(childDataSourceId);
		parcel.writeString(childIdField);
		parcel.writeString(parentLabelField);
		parcel.writeString(childLabelField);
		parcel.writeString(name);
		parcel.writeInt(junctionTableId);
	}

	public void readFromParcel(Parcel in) {
		id = in.readString();
		// The type's string value goes through resolveType, so an unknown string comes back as
		// ONE_TO_ONE.
		type = Type.resolveType(in.readString());
		parentDataSourceId = in.readInt();
		parentIdField = in.readString();
		childDataSourceId = in.readInt();
		childIdField = in.readString();
		parentLabelField = in.readString();
		childLabelField = in.readString();
		name = in.readString();
		junctionTableId = in.readInt();
	}

	/**
	 * Android finds this static CREATOR field to rebuild instances. Each rebuild starts from an
	 * empty Relationship and fills it through readFromParcel.
	 */
	public static final Parcelable.Creator CREATOR =
		new Parcelable.Creator() {
			public Relationship createFromParcel(Parcel in) {
				Relationship relationship = new Relationship();
				relationship.readFromParcel(in);
				return relationship;
			}

			public Relationship[] newArray(int size) {
				return new Relationship[size];
			}
		};

}
