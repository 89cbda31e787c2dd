/*
 * Builds the SQL commands that record a new or changed entity, attribute or unique constraint in
 * the mapping tables, and the deletes for an entity's attribute and remote-primary-key rows. Each
 * public method appends to the caller's command list in the order the commands are meant to run.
 * Most commands are built as InsertQuery, UpdateQuery or DeleteQuery trees and rendered to text by
 * the shared IOqlRenderer. The entity-identifier insert is written as raw SQL with a bound
 * parameter. All table and column names come from the MappingConstants given to the constructor,
 * and subclasses supply the index and sequence commands that the entity and attribute methods call
 * partway through their own output.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.List;

import scala.jdk.javaapi.CollectionConverters;

/**
 * Renders the rows of the mapping system tables for new entities, attributes and unique
 * constraints, and the deletes that go with a dropped entity.
 */
public abstract class MappingUpdaterBase {

  /**
   * Source of every mapping table and column name used here; the generated commands follow
   * whatever names it returns.
   */
  private final MappingConstants mc;
  /**
   * Turns each built query tree into the SQL text of one SqlCommandImpl.
   */
  private final IOqlRenderer queryRenderer;

  protected MappingUpdaterBase(MappingConstants mc, IOqlRenderer queryRenderer) {
    this.mc = mc;
    this.queryRenderer = queryRenderer;
  }

  /**
   * Called once per index of an entity, after all of that entity's attribute commands;
   * implementations append to the same list.
   */
  public abstract void addCreateIndexCommands(List<SQLCommand> commands, EntityIndex index);

  /**
   * Called right after an auto-number attribute's row is queued, so the sequence commands follow
   * the row they belong to.
   */
  public abstract void addCreateSequenceCommands(List<SQLCommand> commands, AttributeSequence sequence);

  /**
   * The entity row and its identifier, then its attributes (with their sequences), indexes and
   * unique constraints. Associations are added by the caller.
   */
  public void addCreateEntityCommands(List<SQLCommand> commands, Entity entity) {
    // The entity row is queued first, and its identifier, attribute, index and constraint commands
    // all come after it in the list.
    InsertQuery insertQuery = new InsertQuery();
    insertQuery.setLocation(new FromLocation(mc.getEntity()));
    insertQuery.addUpdateTerm(term(mc.getEntityId(), new ValueString(entity.guid().toString())));
    insertQuery.addUpdateTerm(term(mc.getEntityEntityName(), new ValueString(entity.entityName())));
    insertQuery.addUpdateTerm(term(mc.getEntityTableName(), new ValueString(entity.tableName())));
    // An entity without a super entity gets SQL NULL in this column rather than a string.
    insertQuery.addUpdateTerm(term(mc.getEntitySuperentityId(),
      entity.superEntityGuid() != null ? new ValueString(entity.superEntityGuid().toString()) : ValueNull.getInstance()));
    insertQuery.addUpdateTerm(term(mc.getEntityIsConcrete(), ValueBoolean.getInstance(entity.isConcrete())));
    insertQuery.addUpdateTerm(term(mc.getEntityIsRemote(), ValueBoolean.getInstance(entity.isRemote())));
    insertQuery.addUpdateTerm(term(mc.getEntityHasRemotePrimaryKey(), ValueBoolean.getInstance(entity.hasRemotePrimaryKey())));
    commands.add(new SqlCommandImpl(queryRenderer.render(insertQuery)));

    // The short id is the next free one; it is taken when the command runs.
    String table = quote(mc.getEntityIdentifier()), shortId = quote(mc.getEntityIdentifierShortId());
    // Raw SQL, because the short id is computed in the database: COALESCE turns MAX over an empty
    // table into 0, so the first entity gets 1, and with short ids 1 to 7 present the next gets 8.
    // The guid is cast to 36 characters, the length of a UUID's text form.
    SqlCommandImpl identifier = new SqlCommandImpl("INSERT INTO " + table + " (" + quote(mc.getEntityIdentifierId()) + ", " + shortId
      + ") SELECT CAST(? AS VARCHAR(36)), COALESCE(MAX(" + shortId + "), 0) + 1 FROM " + table);
    // Binds the single ? placeholder of the statement above.
    identifier.addParameter(entity.guid().toString());
    commands.add(identifier);

    // The order is: attributes (each followed by its sequence, if any), then indexes, then unique
    // constraints.
    for (Attribute attribute : entity.getAttributes()) {
      addCreateAttributeCommands(commands, attribute);
    }
    for (EntityIndex index : entity.getIndices()) {
      addCreateIndexCommands(commands, index);
    }
    // uniqueConstraintsList is a Scala collection, so it is converted to a Java view before
    // iterating.
    CollectionConverters.asJava(entity.uniqueConstraintsList()).forEach(u -> addCreateUniqueConstraintCommands(commands, u));
  }

  /**
   * The row is keyed by the attribute's guid and tied to its owner by the entity's guid; the
   * remaining columns come from attributeTerms, the same set the update path writes.
   */
  public void addCreateAttributeCommands(List<SQLCommand> commands, Attribute attribute) {
    InsertQuery insertQuery = new InsertQuery();
    insertQuery.setLocation(new FromLocation(mc.attribute().tableName()));
    insertQuery.addUpdateTerm(term(mc.attribute().columns().id(), new ValueString(attribute.getGuid().toString())));
    insertQuery.addUpdateTerm(term(mc.attribute().columns().entityId(), new ValueString(attribute.getEntity().guid().toString())));
    for (UpdateTerm term : attributeTerms(attribute)) {
      insertQuery.addUpdateTerm(term);
    }
    commands.add(new SqlCommandImpl(queryRenderer.render(insertQuery)));

    // Only auto-number attributes get sequence commands.
    if (attribute.isAutoNumber()) {
      addCreateSequenceCommands(commands, attribute.getAttributeSequence());
    }
  }

  /**
   * Rewrites every descriptive column of the row found by the attribute's guid; the id and entity
   * id columns are not part of the update, so the row keeps its owner.
   */
  public void addUpdateAttributeCommands(List<SQLCommand> commands, Attribute attribute) {
    UpdateQuery updateQuery = new UpdateQuery(new FromLocation(mc.attribute().tableName()));
    for (UpdateTerm term : attributeTerms(attribute)) {
      updateQuery.addUpdateTerm(term);
    }
    // The single where term pairs the id column with the guid text, so it targets one attribute
    // row.
    updateQuery.setWhereClause(where(mc.attribute().columns().id(), attribute.getGuid().toString()));
    commands.add(new SqlCommandImpl(queryRenderer.render(updateQuery)));
  }

  /**
   * Column set shared by insert and update, so both write the same columns in the same order. The
   * type is stored as its toString text; length, precision and scale are stored as integers.
   */
  private UpdateTerm[] attributeTerms(Attribute attribute) {
    return new UpdateTerm[] {
      term(mc.attribute().columns().attributeName(), new ValueString(attribute.getAttributeName())),
      term(mc.attribute().columns().columnName(), new ValueString(attribute.getColumnName())),
      term(mc.attribute().columns().type(), new ValueString(attribute.getType().toString())),
      term(mc.attribute().columns().length(), new ValueInt(attribute.getLength())),
      term(mc.attribute().columns().precision(), new ValueInt(attribute.getPrecision())),
      term(mc.attribute().columns().scale(), new ValueInt(attribute.getScale())),
      term(mc.attribute().columns().defaultValue(), new ValueString(attribute.getDefaultValue())),
      term(mc.attribute().columns().isAutoNumber(), ValueBoolean.getInstance(attribute.isAutoNumber()))
    };
  }

  /**
   * One row per column of the constraint.
   */
  public void addCreateUniqueConstraintCommands(List<SQLCommand> commands, UniqueConstraint constraint) {
    // A constraint over n columns yields n insert rows that share the constraint name and owner
    // id. For example, a constraint on two columns gives two inserts, and an empty column list
    // gives none.
    for (String columnName : CollectionConverters.asJava(constraint.columnNames())) {
      InsertQuery insertQuery = new InsertQuery();
      insertQuery.setLocation(new FromLocation(mc.uniqueConstraint().name()));
      insertQuery.addUpdateTerm(term(mc.uniqueConstraint().columns().name(), new ValueString(constraint.name())));
      insertQuery.addUpdateTerm(term(mc.uniqueConstraint().columns().tableId(), new ValueString(constraint.ownerGuid().toString())));
      insertQuery.addUpdateTerm(term(mc.uniqueConstraint().columns().columnName(), new ValueString(columnName)));
      commands.add(new SqlCommandImpl(queryRenderer.render(insertQuery)));
    }
  }

  /**
   * Deletes every remote-primary-key row whose entity id is this entity's guid.
   */
  public void addDropRemotePrimaryKeyAttributesCommand(List<SQLCommand> commands, Entity entity) {
    addDeleteCommand(commands, mc.getRemotePrimaryKey(), mc.getRemotePrimaryKeyEntityId(), entity.guid().toString());
  }

  /**
   * Removes all attribute rows of the entity in one delete, matched on the entity id column rather
   * than on each attribute's guid.
   */
  public void addDropAttributesCommand(List<SQLCommand> commands, Entity entity) {
    addDeleteCommand(commands, mc.attribute().tableName(), mc.attribute().columns().entityId(), entity.guid().toString());
  }

  /**
   * Shared single-condition delete: rows of the table whose column is paired with the given string
   * value.
   */
  private void addDeleteCommand(List<SQLCommand> commands, String table, String column, String value) {
    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation(new FromLocation(table));
    deleteQuery.setWhereClause(where(column, value));
    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
  }

  /**
   * Pairs a column selector with its value, as used by both insert and update queries.
   */
  private static UpdateTerm term(String column, Value value) {
    return new UpdateTerm(new SelectorLocation(column), value);
  }

  /**
   * The clause holds exactly one term, with the column on the left side and the value as a string
   * on the right side.
   */
  private static WhereClause where(String column, String value) {
    WhereClause wc = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(column));
    term.setRightElementField(new ValueString(value));
    wc.addItem(term);
    return wc;
  }

  /**
   * Wraps the name in double quotes, the standard SQL form for a delimited identifier, so the
   * name's exact case is kept.
   */
  private static String quote(String name) {
    return '"' + name + '"';
  }
}
