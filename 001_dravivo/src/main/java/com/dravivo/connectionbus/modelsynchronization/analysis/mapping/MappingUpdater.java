/*
 * Turns model changes into rendered SQL commands that insert, update or delete rows in the mapping
 * tables. Those tables describe entities, attributes, indices and their columns, sequences,
 * associations, unique constraints and the version record. Each public method takes a command list
 * owned by the caller and appends to it. It builds an OQL query object (InsertQuery, UpdateQuery
 * or DeleteQuery) with table and column names from MappingConstants, renders it with the
 * IOqlRenderer and wraps the text in a SqlCommandImpl. Drop methods fan out into helper calls, so
 * one entity or association drop appends several commands in a fixed order. Nothing is executed
 * here; the order of the list is the only sequencing the caller gets.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import scala.collection.JavaConverters;

/**
 * Passes the same constants and renderer to MappingUpdaterBase, so inherited and local methods
 * render against one set of mapping table names.
 */
public class MappingUpdater extends MappingUpdaterBase {

  /**
   * Renders every OQL query built in this class into the SQL text held by each SqlCommandImpl;
   * assigned once in the constructor.
   */
  private IOqlRenderer queryRenderer;
  /**
   * Supplies every mapping table and column name used in locations and where terms; a different
   * MappingConstants changes which tables every generated command touches.
   */
  private MappingConstants mc;

  /**
   * Takes the constants and renderer directly, so a subclass can supply its own pair instead of
   * deriving them from a JdbcDataStore.
   */
  protected MappingUpdater(MappingConstants mc, IOqlRenderer queryRenderer) {
    super(mc, queryRenderer);
    this.mc = mc;
    this.queryRenderer = queryRenderer;
  }

  /**
   * Builds the constants from the store's mapper and reuses the store's renderer, so generated
   * commands use that store's mapping names and rendering.
   */
  public MappingUpdater(JdbcDataStore store) {
    this(new MappingConstants(store.getMapper()), store.getQueryRenderer());
  }

  // for entities
  public void addUpdateEntityCommands(List<SQLCommand> commands, Entity entity) {

    // create a Update Query
    FromLocation fromLocation = new FromLocation(mc.getEntity());
    // Appends one UPDATE that rewrites the name, table name, super-entity id and both remote flags
    // of the entity row whose id equals the entity guid; the id column itself is not among the
    // update terms.
    UpdateQuery updateQuery = new UpdateQuery(fromLocation);

    // with values for our keys
    Value value = new ValueString(entity.entityName());
    SelectorLocation location = new SelectorLocation(mc.getEntityEntityName());
    updateQuery.addUpdateTerm(new UpdateTerm(location, value));

    value = new ValueString(entity.tableName());
    location = new SelectorLocation(mc.getEntityTableName());
    updateQuery.addUpdateTerm(new UpdateTerm(location, value));

    // A missing super entity is written as an explicit NULL rather than left out, so an entity
    // that no longer has a parent gets its old super-entity id cleared.
    if (entity.superEntityGuid() != null) {
      value = new ValueString(entity.superEntityGuid().toString());
    } else {
      value = ValueNull.getInstance();
    }
    location = new SelectorLocation(mc.getEntitySuperentityId());
    updateQuery.addUpdateTerm(new UpdateTerm(location, value));

    // Both remote flags go through ValueBoolean.getInstance, so the stored value follows the
    // current model value on every update.
    value = ValueBoolean.getInstance(entity.isRemote());
    location = new SelectorLocation(mc.getEntityIsRemote());
    updateQuery.addUpdateTerm(new UpdateTerm(location, value));

    value = ValueBoolean.getInstance(entity.hasRemotePrimaryKey());
    location = new SelectorLocation(mc.getEntityHasRemotePrimaryKey());
    updateQuery.addUpdateTerm(new UpdateTerm(location, value));

    // using a WhereClause
    WhereClause wc = new WhereClause();

    // specifying our EntityGuid and a WhereTerm
    WhereTerm term = new WhereTerm();
    // The row is matched by the entity id column holding the guid string; without this where
    // clause the update would apply to every entity row.
    term.setLeftElementField(new SelectorLocation(mc.getEntityId()));
    term.setRightElementField(new ValueString(entity.guid().toString()));

    // adding the term to the clause
    wc.addItem(term);

    // adding the WhereClause to the Query
    updateQuery.setWhereClause(wc);

    // encapsulate the query in a SQLCommand
    commands.add(new SqlCommandImpl(queryRenderer.render(updateQuery)));
  }

  // for entities
  public void addDropEntityCommands(List<SQLCommand> commands, Entity entity) {
    // Appends the delete of the entity row first, then in this order deletes for its identifier
    // row, sequences, remote primary key attributes, attributes, indices and unique constraints.
    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation(new FromLocation((mc.getEntity())));
    WhereClause wc = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.getEntityId()));
    term.setRightElementField(new ValueString(entity.guid().toString()));
    wc.addItem(term);
    deleteQuery.setWhereClause(wc);
    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));

    addDropEntityIdentifierCommand(commands, entity);
    // Sequence rows are found through a subquery over the attribute table, so this command is
    // added before the attribute deletions; if the list runs in order, deleting attributes first
    // would leave the subquery empty and the sequence rows in place.
    addDropSequencesCommand(commands, entity);
    addDropRemotePrimaryKeyAttributesCommand(commands, entity);
    addDropAttributesCommand(commands, entity);
    addDropIndicesCommand(commands, entity);
    // Converts the Scala constraint list to a Java iterable and appends one delete per constraint;
    // an empty list adds nothing.
    JavaConverters.asJavaIterableConverter(entity.uniqueConstraintsList()).asJava().forEach(u -> addDropUniqueConstraintCommands(commands, u));
  }

  private void addDropEntityIdentifierCommand(List<SQLCommand> commands, Entity entity) {
    DeleteQuery deleteQuery = new DeleteQuery();
    // The identifier table keys its rows by the entity guid, so the same guid string that selected
    // the entity row selects this one.
    deleteQuery.setLocation(new FromLocation((mc.getEntityIdentifier())));

    // Built with chained calls; this works because addItem returns the WhereClause and each setter
    // returns the WhereTerm.
    WhereClause wc = new WhereClause()
      .addItem(new WhereTerm()
        .setLeftElementField(new SelectorLocation(mc.getEntityIdentifierId()))
        .setRightElementField(new ValueString(entity.guid().toString())));

    deleteQuery.setWhereClause(wc);

    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
  }

  private void addDropIndicesCommand(List<SQLCommand> commands, Entity entity) {
    // An entity without indices gets no commands from this method. Otherwise the index rows are
    // matched by their table id column holding the entity guid, and a delete for their column rows
    // follows.
    Collection indices = entity.getIndices();
    if (indices.size() < 1) {
      return;
    } else {
      DeleteQuery deleteQuery = new DeleteQuery();
      deleteQuery.setLocation(new FromLocation((mc.getIndex())));
      WhereClause wc = new WhereClause();
      WhereTerm term = new WhereTerm();
      term.setLeftElementField(new SelectorLocation(mc.getIndexTableId()));
      term.setRightElementField(new ValueString(entity.guid().toString()));
      wc.addItem(term);
      deleteQuery.setWhereClause(wc);

      commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
      // The IN list for the column delete comes from entity.getIndices() in memory, not from the
      // index table, so deleting the index rows first does not change which column rows are
      // matched.
      addDropIndexColumnCommands(commands, entity);
    }
  }

  // for attributes
  public void addDropAttributeCommands(List<SQLCommand> commands, Attribute attribute) {
    // The attribute's sequence rows are deleted before the attribute row itself.
    addDropSequencesCommand(commands, attribute);
    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation(new FromLocation((mc.attribute().tableName())));
    WhereClause wc = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.attribute().columns().id()));
    term.setRightElementField(new ValueString(attribute.getGuid().toString()));
    wc.addItem(term);
    deleteQuery.setWhereClause(wc);

    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));

    // Auto-number attributes also get a delete keyed by the guid of the attribute that owns their
    // AttributeSequence.
    if (attribute.isAutoNumber()) {
      addDropSequenceCommands(commands, attribute.getAttributeSequence());
    }
  }

  // for attributes
  private void addDropSequencesCommand(List<SQLCommand> commands, Attribute attribute) {
    // An attribute with no sequence object appends nothing here. With one, every sequence row
    // whose attribute id equals this attribute's guid is deleted.
    if (attribute.getAttributeSequence() == null) {
      return;
    }
    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation(new FromLocation((mc.getSequence())));
    WhereClause wc = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    term.setRightElementField(new ValueString(attribute.getGuid().toString()));
    wc.addItem(term);
    deleteQuery.setWhereClause(wc);

    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
  }

  // for entities
  private void addDropSequencesCommand(List<SQLCommand> commands, Entity entity) {
    // Produces DELETE FROM sequence WHERE attribute id IN (SELECT id FROM attribute WHERE entity
    // id = guid), so one command covers every attribute of the entity without listing them. For
    // example, if attributes a1 and a2 each have a sequence row, both rows go; an attribute
    // without a sequence matches nothing.
    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation(new FromLocation((mc.getSequence())));

    // Select the attribute ids of the table
    SelectQuery selectQuery = new SelectQuery();
    SelectColumns sc = new SelectColumns(new SelectorLocation(mc.attribute().columns().id()));
    selectQuery.setSelectColumns(sc);
    FromClause fc = new FromClause(new FromLocation(mc.attribute().tableName()));
    selectQuery.setFrom(fc);

    WhereClause selectWhere = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.attribute().columns().entityId()));
    term.setRightElementField(new ValueString(entity.guid().toString()));
    selectWhere.addItem(term);
    selectQuery.setWhere(selectWhere);

    // Delete the sequences that are found in the first query.
    WhereClause deleteWhere = new WhereClause();
    WhereTerm deleteTerm = new WhereTerm();

    // The operator is switched to IN because the right side is a subquery that can yield many
    // attribute ids instead of one value.
    deleteTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
    deleteTerm.setLeftElementField(new SelectorLocation((mc.getSequenceAttributeId())));
    deleteTerm.setRightElementField(new SubQuery(selectQuery));
    deleteWhere.addItem(deleteTerm);
    deleteQuery.setWhereClause(deleteWhere);

    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
  }

  @Override
  public void addCreateIndexCommands(List<SQLCommand> commands, EntityIndex index) {
    // Appends the insert of the index row (its guid, the owning entity guid and its name),
    // followed by one insert per index column.
    InsertQuery insertQuery = new InsertQuery();
    insertQuery.setLocation(new FromLocation((mc.getIndex())));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getIndexId()),
      new ValueString(index.getGuid().toString())));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getIndexTableId()),
      new ValueString(index.getEntityGuid().toString())));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getIndexIndexName()),
      new ValueString(index.getName())));

    commands.add(new SqlCommandImpl(queryRenderer.render(insertQuery)));
    // The column rows reference the index guid, so they are appended after the index row they
    // belong to.
    addCreateIndexColumnCommands(commands, index);
  }

  public void addDropIndexCommands(List<SQLCommand> commands, EntityIndex index) {
    // Deletes the index row by its own guid and then every column row that carries the same guid
    // as its index id.
    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation(new FromLocation((mc.getIndex())));

    WhereClause wc = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.getIndexId()));
    term.setRightElementField(new ValueString(index.getGuid().toString()));
    wc.addItem(term);
    deleteQuery.setWhereClause(wc);

    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
    addDropIndexColumnCommands(commands, index);
  }

  private void addCreateIndexColumnCommands(List<SQLCommand> commands, EntityIndex index) {

    // The ordinal is the position in index.getAttributes(), starting at 0 and increasing by one
    // per row, so the iteration order of the attributes becomes the stored column order.
    int ordinal = 0;
    for (IndexAttribute iAttribute : index.getAttributes()) {
      InsertQuery insertQuery = new InsertQuery();
      insertQuery.setLocation((new FromLocation(mc.getIndexColumn())));

      insertQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getIndexColumnIndexId()),
        new ValueString(index.getGuid().toString())
      ));

      insertQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getIndexColumnColumnId()),
        new ValueString(iAttribute.getIndexColumnGuid().toString())));

      // Sort direction is stored as a boolean: ASC becomes false and any other direction becomes
      // true. For example, [A ASC, B DESC] inserts (ordinal 0, false) and (ordinal 1, true).
      insertQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getIndexColumnSortOrder()),
        iAttribute.getSortDirection() == SortDirection.ASC ? ValueBoolean.getInstanceFalse() : ValueBoolean.getInstanceTrue())
      );

      insertQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getIndexColumnOrdinal()),
        new ValueInt(ordinal)));

      commands.add(new SqlCommandImpl(queryRenderer.render(insertQuery)));
      ordinal++;
    }
  }

  // for entities
  private void addDropIndexColumnCommands(List<SQLCommand> commands, Entity entity) {
    Collection indices = entity.getIndices();
    if (indices.size() > 0) { // if there were no Indices then there is no need for these commands
      // Collects the guid of every index of the entity into one value list, so a single IN delete
      // removes the column rows of all of them.
      ValueSequence sequence = new ValueSequence();
      java.util.Iterator iter = indices.iterator();
      while (iter.hasNext()) {
        // The collection is raw, so each element is cast; an element that is not an EntityIndex
        // raises ClassCastException while commands are being built.
        EntityIndex index = (EntityIndex) iter.next();
        sequence.addValue(new ValueString(index.getGuid().toString()));
      }

      DeleteQuery deleteQuery = new DeleteQuery();
      deleteQuery.setLocation(new FromLocation((mc.getIndexColumn())));
      WhereClause wc = new WhereClause();
      WhereTerm term = new WhereTerm();
      term.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
      term.setLeftElementField(new SelectorLocation(mc.getIndexColumnIndexId()));
      term.setRightElementField(sequence);
      wc.addItem(term);
      deleteQuery.setWhereClause(wc);
      commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
    }
  }

  // for indices
  private void addDropIndexColumnCommands(List<SQLCommand> commands, EntityIndex index) {
    // Deletes every column row of this one index, matched by the index guid in the column table's
    // index id column.
    Value value = new ValueString(index.getGuid().toString());

    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation(new FromLocation((mc.getIndexColumn())));
    WhereClause wc = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.getIndexColumnIndexId()));
    term.setRightElementField(value);
    wc.addItem(term);
    deleteQuery.setWhereClause(wc);
    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
  }

  // for entities and associations
  public void addDropUniqueConstraintCommands(List<SQLCommand> commands, UniqueConstraint constraint) {
    // Matches on the constraint name rather than a guid, so every row in the target table whose
    // name column equals constraint.name() is deleted, including rows from another owner with the
    // same name.
    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation(new FromLocation((mc.uniqueConstraint().name())));
    WhereClause wc = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.uniqueConstraint().columns().name()));
    term.setRightElementField(new ValueString(constraint.name()));
    wc.addItem(term);
    deleteQuery.setWhereClause(wc);
    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
  }

  // for associations
  public void addCreateAssociationCommands(List<SQLCommand> commands, Association association) {
    // Appends the insert of the association row with its guid, name, table name, parent and child
    // entity guids and both column names, then one create command per unique constraint.
    InsertQuery insertQuery = new InsertQuery();
    insertQuery.setLocation((new FromLocation(mc.getAssociation())));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getAssociationId()),
      new ValueString(association.guid().toString())
    ));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getAssociationAssociationName()),
      new ValueString(association.associationName())));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getAssociationTableName()),
      new ValueString(association.tableName())));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getAssociationParentEntityId()),
      new ValueString(association.parentEntity().guid().toString())));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getAssociationChildEntityId()),
      new ValueString(association.childEntity().guid().toString())));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getAssociationParentColumnName()),
      new ValueString(association.parentColumnName())));

    insertQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getAssociationChildColumnName()),
      new ValueString(association.childColumnName())));

    // A null primary-key index name or index name leaves that column out of the insert instead of
    // writing NULL explicitly.
    if (association.pkIndexName() != null) {
      insertQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getAssociationPkIndexName()),
        new ValueString(association.pkIndexName())));
    }
    if (association.indexName() != null) {
      insertQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getAssociationIndexName()),
        new ValueString(association.indexName())));
    }
    commands.add(new SqlCommandImpl(queryRenderer.render(insertQuery)));

    // Constraint commands are appended after the association insert, one per element of the
    // converted Scala list.
    JavaConverters.asJavaIterableConverter(association.uniqueConstraintsList()).asJava().forEach(u -> addCreateUniqueConstraintCommands(commands, u));
  }

  // for associations
  public void addUpdateAssociationCommands(List<SQLCommand> commands, Association association) {

    // create a Update Query
    FromLocation fromLocation = new FromLocation(mc.getAssociation());
    // Rewrites every descriptive column of the association row matched by its guid; the guid
    // itself is not updated.
    UpdateQuery updateQuery = new UpdateQuery(fromLocation);

    // with values for our keys
    updateQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getAssociationAssociationName()),
        new ValueString(association.associationName())));

    updateQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getAssociationTableName()),
        new ValueString(association.tableName())));

    updateQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getAssociationParentEntityId()),
        new ValueString(association.parentEntity().guid().toString())));

    updateQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getAssociationChildEntityId()),
        new ValueString(association.childEntity().guid().toString())));

    updateQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getAssociationParentColumnName()),
        new ValueString(association.parentColumnName())));

    updateQuery.addUpdateTerm(new UpdateTerm(
        new SelectorLocation(mc.getAssociationChildColumnName()),
        new ValueString(association.childColumnName())));

    // Unlike the insert, null index names are written as explicit NULL here, so names stored from
    // an earlier state are cleared rather than kept.
    Value value;
    //**********************
    // possible null values
    //**********************
    if (association.pkIndexName() != null) {
      value = new ValueString(association.pkIndexName());
    } else {
      value = ValueNull.getInstance();
    }
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationPkIndexName()), value));

    if (association.indexName() != null) {
      value = new ValueString(association.indexName());
    } else {
      value = ValueNull.getInstance();
    }
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationIndexName()), value));
    //**********************

    // using a WhereClause
    WhereClause wc = new WhereClause();

    // specifying our AssociationGuid and a WhereTerm
    WhereTerm term = new WhereTerm();
    // Without this guid match the update would rewrite every association row.
    term.setLeftElementField(new SelectorLocation(mc.getAssociationId()));
    term.setRightElementField(new ValueString(association.guid().toString()));

    // adding the term to the clause
    wc.addItem(term);

    // adding the WhereClause to the Query
    updateQuery.setWhereClause(wc);

    commands.add(new SqlCommandImpl(queryRenderer.render(updateQuery)));
  }

  // for associations
  public void addDropAssociationCommands(List<SQLCommand> commands, Association association) {
    // Deletes the association row by guid and then appends one delete per unique constraint, each
    // matched by constraint name.
    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation((new FromLocation(mc.getAssociation())));
    WhereClause wc = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.getAssociationId()));
    term.setRightElementField(new ValueString(association.guid().toString()));
    wc.addItem(term);
    deleteQuery.setWhereClause(wc);
    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));

    JavaConverters.asJavaIterableConverter(association.uniqueConstraintsList()).asJava().forEach(u -> addDropUniqueConstraintCommands(commands, u));
  }

  @Override
  public void addCreateSequenceCommands(List<SQLCommand> commands, AttributeSequence sequence) {
    // The sequence row is keyed by the guid of its owning attribute; the update and delete methods
    // below match on the same column.
    InsertQuery insertQuery = new InsertQuery();
    insertQuery.setLocation(new FromLocation(mc.getSequence()));
    insertQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getSequenceAttributeId())
        , new ValueString(sequence.getAttribute().getGuid().toString())));
    insertQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getSequenceName())
        , new ValueString(sequence.getName())));
    insertQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getSequenceStartValue())
        , new ValueInt(sequence.getStartValue())));
    // A null current database value is stored as 0; otherwise its longValue is used. For example,
    // start 1 with no current value inserts (start 1, current 0), while a current value of 42
    // inserts 42.
    insertQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getSequenceCurrentValue())
        , sequence.getCurrentDbValue() == null ? new ValueInt(0L) : new ValueInt(sequence.getCurrentDbValue().longValue())));
    commands.add(new SqlCommandImpl(queryRenderer.render(insertQuery)));
  }

  // for sequences
  public void addUpdateSequenceCommands(List<SQLCommand> commands, AttributeSequence sequence) {

    // create a Update Query
    FromLocation fromLocation = new FromLocation(mc.getSequence());
    // Changes only the name and start value of the row matched by attribute guid. The current
    // value is left untouched and has its own method below.
    UpdateQuery updateQuery = new UpdateQuery(fromLocation);

    // with values for our keys
    updateQuery.addUpdateTerm(
      new UpdateTerm(
        new SelectorLocation(mc.getSequenceName())
        , new ValueString(sequence.getName())));

    updateQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getSequenceStartValue())
        , new ValueInt(sequence.getStartValue())));

    // using a WhereClause
    WhereClause wc = new WhereClause();

    // specifying our AttributeGuid and a WhereTerm
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    term.setRightElementField(new ValueString(sequence.getAttribute().getGuid().toString()));

    // adding the term to the clause
    wc.addItem(term);

    // adding the WhereClause to the Query
    updateQuery.setWhereClause(wc);

    commands.add(new SqlCommandImpl(queryRenderer.render(updateQuery)));
  }

  public void addUpdateSequenceCurrentValueCommands(List<SQLCommand> commands, AttributeSequence sequence) {
    // create a Update Query
    FromLocation fromLocation = new FromLocation(mc.getSequence());
    // Writes only the current value, using the same null-to-0 rule as the insert, for the row
    // matched by attribute guid.
    UpdateQuery updateQuery = new UpdateQuery(fromLocation);

    // with values for our keys
    updateQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getSequenceCurrentValue())
        , sequence.getCurrentDbValue() == null ? new ValueInt(0L) : new ValueInt(sequence.getCurrentDbValue().longValue())));

    // using a WhereClause
    WhereClause wc = new WhereClause();

    // specifying our AttributeGuid and a WhereTerm
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    term.setRightElementField(new ValueString(sequence.getAttribute().getGuid().toString()));

    // adding the term to the clause
    wc.addItem(term);

    // adding the WhereClause to the Query
    updateQuery.setWhereClause(wc);

    commands.add(new SqlCommandImpl(queryRenderer.render(updateQuery)));
  }

  public void addUpdateSequenceNameCommands(List<SQLCommand> commands, AttributeSequence sequence) {
    // create a Update Query
    FromLocation fromLocation = new FromLocation(mc.getSequence());
    // Writes only the sequence name, leaving the start and current values as stored.
    UpdateQuery updateQuery = new UpdateQuery(fromLocation);

    // with values for our keys
    updateQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getSequenceName())
        , new ValueString(sequence.getName())));

    // using a WhereClause
    WhereClause wc = new WhereClause();

    // specifying our AttributeGuid and a WhereTerm
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    term.setRightElementField(new ValueString(sequence.getAttribute().getGuid().toString()));

    // adding the term to the clause
    wc.addItem(term);

    // adding the WhereClause to the Query
    updateQuery.setWhereClause(wc);

    commands.add(new SqlCommandImpl(queryRenderer.render(updateQuery)));
  }

  public void addDropSequenceCommands(List<SQLCommand> commands, AttributeSequence sequence) {
    // Deletes every sequence row whose attribute id equals the guid of sequence.getAttribute().
    DeleteQuery deleteQuery = new DeleteQuery();
    deleteQuery.setLocation(new FromLocation(mc.getSequence()));
    WhereClause wc = new WhereClause();
    WhereTerm term = new WhereTerm();
    term.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    term.setRightElementField(new ValueString(sequence.getAttribute().getGuid().toString()));
    wc.addItem(term);
    deleteQuery.setWhereClause(wc);

    commands.add(new SqlCommandImpl(queryRenderer.render(deleteQuery)));
  }

  public void addInsertVersionCommands(List<SQLCommand> commands, Version version, Date date, Version preAnalysisVersion) {
    // Inserts one version row holding the version string, the last sync date and the pre-analysis
    // version string. Both versions go through toString(), so a null preAnalysisVersion throws
    // NullPointerException.
    InsertQuery q = new InsertQuery();
    q.setLocation(new FromLocation(mc.getVersion()));
    q.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getVersionVersionnumber()),
      new ValueString(version.toString())));
    // The Date becomes a java.sql.Timestamp built from getTime(), which keeps millisecond
    // precision.
    q.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getVersionLastsyncdate()),
        ValueUnknown.getInstanceWithValue(new Timestamp(date.getTime()))));
    q.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getVersionPreAnalysisMigrationVersionNumber()),
      new ValueString(preAnalysisVersion.toString())));
    commands.add(new SqlCommandImpl(queryRenderer.render(q)));

  }

  public void addUpdateVersionCommands(List<SQLCommand> commands, Version version, Date date) {
    // No where clause is attached, so this update is not limited to any one version row. The
    // pre-analysis version column is not touched.
    UpdateQuery updateQuery = new UpdateQuery(new FromLocation(mc.getVersion()));
    updateQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getVersionVersionnumber()),
      new ValueString(version.toString())));
    updateQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getVersionLastsyncdate()),
      ValueUnknown.getInstanceWithValue(new Timestamp(date.getTime()))));

    commands.add(new SqlCommandImpl(queryRenderer.render(updateQuery)));
  }

  public void addUpdatePreanalysisVersionCommands(List<SQLCommand> commands, Version version) {
    // Also unrestricted by a where clause; it sets only the pre-analysis version column.
    UpdateQuery updateQuery = new UpdateQuery(new FromLocation(mc.getVersion()));
    updateQuery.addUpdateTerm(new UpdateTerm(
      new SelectorLocation(mc.getVersionPreAnalysisMigrationVersionNumber()),
      new ValueString(version.toString())));

    commands.add(new SqlCommandImpl(queryRenderer.render(updateQuery)));
  }

  public java.util.List<SQLCommand> updatePreanalysisVersionCommands(Version version) {
    // Collects the single command in a new ArrayList for callers that have no list of their own.
    java.util.List<SQLCommand> list = new java.util.ArrayList<SQLCommand>();
    addUpdatePreanalysisVersionCommands(list, version);

    return list;
  }
}
