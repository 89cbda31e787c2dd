/*
 * Pairs a meta association name with a retrieval schema, with value equality on both fields.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.requests.MetaAssociationSchema;

import java.util.Objects;

public class InternalMetaAssociationSchema implements MetaAssociationSchema
{
	private String metaAssociationName;
	private InternalRetrievalSchema retrievalSchema;

	public InternalMetaAssociationSchema(String metaAssociationName, InternalRetrievalSchema retrievalSchema)
	{
		super();
		this.metaAssociationName = metaAssociationName;
		this.retrievalSchema = retrievalSchema;
	}

	@Override
	public String getMetaAssociationName()
	{
		return metaAssociationName;
	}

	@Override
	public InternalRetrievalSchema getRetrievalSchema()
	{
		return retrievalSchema;
	}

	@Override
	public String toString() {
		// Prints only the name, so unequal instances that share a name but hold different schemas
		// print alike.
		return metaAssociationName;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, which keeps the two methods consistent;
		// either field may be null.
		return Objects.hash(metaAssociationName, retrievalSchema);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof also accepts subclasses and rejects null.
		if (!(obj instanceof InternalMetaAssociationSchema)) {
			return false;
		}
		InternalMetaAssociationSchema other = (InternalMetaAssociationSchema) obj;
		return Objects.equals(this.metaAssociationName, other.metaAssociationName) && Objects.equals(this.retrievalSchema, other.retrievalSchema);
	}
}
