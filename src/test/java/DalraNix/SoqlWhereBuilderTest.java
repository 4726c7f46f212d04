/*
 * Exercises SoqlWhereBuilder against an in-memory connection whose entity map holds five entities
 * with typed, property-tagged fields. Criteria trees are assembled from small factory helpers and
 * turned into WHERE or HAVING text. Every clause is built through builder(), which hands over the
 * shared errors list. Depending on strict and on the kind of refusal, a refused node either raises
 * ValidationException or is appended to that list. setUp recreates the connection and the list for
 * each test, and the assertions pin exact text, including the parentheses, literal formats,
 * dropped branches, and refusal messages and codes.
 */
package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SoqlWhereBuilderTest {
  private ApiConnection conn;
  /**
   * Sink the builder appends refused nodes to; tests compare its contents by identity with the
   * exact criterion or value that was dropped, so the list must start empty in each test.
   */
  private ArrayList<Object> errors;

  @BeforeEach
  void setUp() {
    conn = new ApiConnection();
    errors = new ArrayList<Object>();
    // Account carries one field for each case the builder treats differently: id and reference
    // sf_type, the double, boolean, datetime, date and time int_dstype values, a multipicklist,
    // and two fields marked not filterable, one of them also a pseudo column.
    ObjectMetadata account = entity("Account",
        field("Account", "Id", Types.VARCHAR, "sf_type", "id"),
        field("Account", "Name", Types.VARCHAR),
        field("Account", "Description", Types.VARCHAR),
        field("Account", "Amount", Types.DOUBLE, "int_dstype", "double"),
        field("Account", "Score__c", Types.DOUBLE, "int_dstype", "double"),
        field("Account", "IsActive__c", Types.BOOLEAN, "int_dstype", "boolean"),
        field("Account", "CreatedDate", Types.TIMESTAMP, "int_dstype", "datetime"),
        field("Account", "CloseDate", Types.DATE, "int_dstype", "date"),
        field("Account", "OpenTime", Types.TIME, "int_dstype", "time"),
        field("Account", "Colors__c", Types.VARCHAR, "sf_type", "multipicklist"),
        field("Account", "OwnerId", Types.VARCHAR, "sf_type", "reference", "referenceto", "User"),
        field("Account", "Formula__c", Types.VARCHAR, "filterable", "false"),
        field("Account", "FilterScope", Types.VARCHAR, "filterable", "false", "IsPseudoColumn", "true"));
    // This recordTypeId property is what later shows up as an appended RecordTypeId = '012A' term
    // once ExposeConceptualEntities is set.
    account.setProperty("other:recordTypeId", "012A");
    ObjectMetadata contact = entity("Contact",
        field("Contact", "Id", Types.VARCHAR, "sf_type", "id"),
        field("Contact", "LastName", Types.VARCHAR),
        field("Contact", "AccountId", Types.VARCHAR, "sf_type", "reference", "referenceto", "Account"));
    contact.setProperty("other:recordTypeId", "012C");
    ObjectMetadata user = entity("User", field("User", "Id", Types.VARCHAR, "sf_type", "id"), field("User", "Alias", Types.VARCHAR));
    ObjectMetadata view = entity("PicklistValuesByRecordType", field("PicklistValuesByRecordType", "TableName", Types.VARCHAR),
        field("PicklistValuesByRecordType", "Label", Types.VARCHAR));
    // Task gets only the reference column that the Task subquery case selects.
    ObjectMetadata task = entity("Task", field("Task", "WhatId", Types.VARCHAR, "sf_type", "reference", "referenceto", "Account"));
    for (ObjectMetadata md : new ObjectMetadata[] {account, contact, user, view, task}) {
      conn.metadata.entityNames.add(md.getName());
      conn.getEntityMap().put(md.getName(), new EntityHandle(md));
    }
  }

  private static ObjectMetadata entity(String name, FieldMetadata... fields) {
    ObjectMetadata md = new ObjectMetadata(name);
    for (FieldMetadata f : fields) {
      md.addField(f);
    }
    return md;
  }

  /**
   * Every field starts as filterable, and the trailing varargs are read as key/value pairs set
   * afterwards, so a "filterable", "false" pair overrides that default; props must therefore have
   * an even length.
   */
  private static FieldMetadata field(String entity, String name, int type, String... props) {
    FieldMetadata f = new FieldMetadata(entity, name, type).setProperty("filterable", "true");
    for (int i = 0; i < props.length; i += 2) {
      f.setProperty(props[i], props[i + 1]);
    }
    return f;
  }

  private static FieldReference col(String name) {
    return new FieldReference(name);
  }

  private static LiteralValue lit(Object value) {
    return new LiteralValue(value);
  }

  private static ComparisonCriteria cmp(BooleanValue left, Operator op, BooleanValue right) {
    return new ComparisonCriteria(left, op, right);
  }

  private static Criteria and(Criteria a, Criteria b) {
    return new LogicalCriteria(a, LogicalOperator.And, b);
  }

  private static Criteria or(Criteria a, Criteria b) {
    return new LogicalCriteria(a, LogicalOperator.Or, b);
  }

  private static SoqlQuery query(String table, Criteria where) {
    SoqlQuery q = new SoqlQuery(new EntityReference(table, null));
    q.setWhere(where);
    return q;
  }

  /**
   * strict is the only flag the tests vary; the last constructor argument stays false for every
   * builder built here.
   */
  private SoqlWhereBuilder builder(SoqlQuery q, JoinInfo joins, AliasResolver resolver, boolean strict) throws ConnectorException {
    return new SoqlWhereBuilder(conn, q, errors, joins, resolver, new FunctionWriter(), strict, false);
  }

  private String where(String table, Criteria c, boolean strict) throws ConnectorException {
    return builder(query(table, c), null, new AliasResolver(), strict).buildWhereClause();
  }

  private String where(Criteria c) throws ConnectorException {
    return where("Account", c, false);
  }

  /**
   * Runs in strict mode so that a refusal surfaces as the thrown exception, whose message or code
   * the caller then checks.
   */
  private ValidationException refused(String table, Criteria c) {
    return assertThrows(ValidationException.class, () -> where(table, c, true));
  }

  @Test
  void buildsWhereClauseFromCriteria() throws Exception {
    Criteria c = and(and(cmp(col("Name"), Operator.EQUAL, lit("O'Brien")),
            or(cmp(col("Amount"), Operator.GREATER, lit(2.50)), cmp(col("IsActive__c"), Operator.EQUAL, lit(true)))),
        and(cmp(col("CreatedDate"), Operator.GREATER_EQUAL, lit("2024-01-15 10:30:00")),
            and(cmp(col("CloseDate"), Operator.LESS, lit(LocalDate.of(2024, 2, 1))), cmp(col("OpenTime"), Operator.LESS_EQUAL, lit("10:30")))));
    Criteria c2 = and(and(cmp(col("Score__c"), Operator.EQUAL, lit(5)), cmp(col("Description"), Operator.IS_NOT, lit(null))),
        and(cmp(col("OwnerId"), Operator.EQUAL, lit("005000000000001")), cmp(col("FilterScope"), Operator.EQUAL, lit("Mine"))));
    // The expected text shows each literal being normalised: the quote escaped with a backslash,
    // 2.50 printed as 2.5, the datetime string rewritten to ISO form with T and Z, the LocalDate
    // as a bare date, and 10:30 widened to 10:30:00.000Z; every comparison and every AND/OR gets
    // its own parentheses.
    assertEquals("(((Name = 'O\\'Brien') AND ((Amount > 2.5) OR (IsActive__c = true))) AND ((CreatedDate >= 2024-01-15T10:30:00Z) AND "
        + "((CloseDate < 2024-02-01) AND (OpenTime <= 10:30:00.000Z))))", where(c));
    // Score__c is a double field, so the integer 5 prints as 5.0. The IS NOT null on Description
    // is dropped, and the FilterScope comparison is taken out of the text and exposed through
    // getFilterScope. Each emptied AND branch leaves its surviving term inside doubled
    // parentheses.
    SoqlWhereBuilder b = builder(query("Account", and(c2, cmp(new FunctionValue("CALENDAR_YEAR", col("CreatedDate")), Operator.EQUAL, lit(2024)))),
        null, new AliasResolver(), false);
    assertEquals("((((Score__c = 5.0)) AND ((OwnerId = '005000000000001'))) AND (CALENDAR_YEAR(CreatedDate) = 2024))", b.buildWhereClause());
    assertEquals("Mine", b.getFilterScope());
    // Description is never filtered: it is recorded.
    assertEquals(1, errors.size());
  }

  @Test
  void buildsHavingClause() throws Exception {
    SoqlQuery q = query("Account", null);
    q.setHaving(and(cmp(new FunctionValue("COUNT", col("Id")), Operator.GREATER, lit(2)),
        cmp(new FunctionValue("SUM", col("Amount")), Operator.IS_NOT, lit(null))));
    // HAVING text puts no parentheses around each comparison, and IS NOT null becomes != null
    // followed by a space.
    assertEquals("(COUNT(Id) > 2 AND SUM(Amount) != null )", builder(q, null, new AliasResolver(), true).buildHavingClause());
    assertEquals("", builder(query("Account", null), null, new AliasResolver(), true).buildHavingClause());
    // a comparison refused but not thrown leaves no text behind
    q.setHaving(and(cmp(new FunctionValue("COUNT", col("Id")), Operator.GREATER, lit(2)),
        cmp(new FunctionValue("MAX", col("Amount"), col("Id")), Operator.GREATER, lit(1))));
    assertEquals("(COUNT(Id) > 2)", builder(q, null, new AliasResolver(), false).buildHavingClause());
    // A NaN literal in the only HAVING comparison leaves an empty clause when not strict.
    q.setHaving(cmp(new FunctionValue("SUM", col("Amount")), Operator.GREATER, lit(Double.NaN)));
    assertEquals("", builder(q, null, new AliasResolver(), false).buildHavingClause());
  }

  @Test
  void refusedCriteriaThrowWhenStrictAndAreRecordedOtherwise() throws Exception {
    // Comparing two literals is refused; in strict mode the exception is thrown and the node is
    // still appended to errors, as the count of 1 shows.
    Criteria fixed = cmp(lit(1), Operator.EQUAL, lit(1));
    ValidationException ex = refused("Account", fixed);
    assertEquals("In SOQL criteria, you cannot compare two fixed values.", ex.getMessage());
    assertEquals(1, errors.size());
    errors.clear();
    // Not strict, the refused AND side is dropped, and errors holds that very criterion object, as
    // assertSame checks.
    assertEquals("((Name = 'a'))", where(and(fixed, cmp(col("Name"), Operator.EQUAL, lit("a")))));
    assertSame(fixed, errors.get(0));
    ex = refused("Account", cmp(col("Name"), Operator.EQUAL, col("Description")));
    assertEquals("300", ex.getCode());
    assertTrue(refused("Account", cmp(col("Name"), Operator.EQUAL, lit(null))).getMessage().contains("with null"));
  }

  @Test
  void orWithDroppedSideWritesNothingButAndKeepsItsSide() throws Exception {
    // With the literal on the left of the column, this comparison is refused, so it is dropped
    // wherever it appears.
    Criteria dropped = cmp(lit(5), Operator.EQUAL, col("Amount"));
    assertEquals("((Name = 'a'))", where(and(cmp(col("Name"), Operator.EQUAL, lit("a")), dropped)));
    assertEquals(List.of(dropped), errors);
    errors.clear();
    // Keeping one side of an OR would match fewer rows than the OR asks for, so the whole OR
    // writes nothing. Dropping a side of an AND only widens the match, so the AND above kept its
    // other side.
    assertEquals("", where(or(cmp(col("Name"), Operator.EQUAL, lit("a")), dropped)));
    assertEquals(List.of(dropped), errors);
  }

  @Test
  void notOverInLikeAndIs() throws Exception {
    // NOT is folded into the operator where one exists: IN becomes NOT IN and IS becomes !=. Over
    // LIKE it stays a NOT prefix inside the parentheses, and over a logical node it prefixes the
    // parenthesised group.
    assertEquals("(Name NOT IN ('a','b'))", where(new NotCriteria(cmp(col("Name"), Operator.IN, new ValueList(lit("a"), lit("b"))))));
    assertEquals("(NOT Name LIKE 'Ac%')", where(new NotCriteria(cmp(col("Name"), Operator.LIKE, lit("Ac%")))));
    assertEquals("(Name != null )", where(new NotCriteria(cmp(col("Name"), Operator.IS, lit(null)))));
    assertEquals("NOT ((Name = 'a') OR (Amount > 2.5))",
        where(new NotCriteria(or(cmp(col("Name"), Operator.EQUAL, lit("a")), cmp(col("Amount"), Operator.GREATER, lit(2.5))))));
    // Unlike the single Score__c comparison, the integer in this list on the double Amount column
    // stays 1 rather than 1.0.
    assertEquals("(Amount IN (1,2.5))", where(cmp(col("Amount"), Operator.IN, new ValueList(lit(1), lit(2.5)))));
  }

  @Test
  void likeRefusesBracketRangesIdsAndReferences() throws Exception {
    // A bracket holding plain characters passes through unchanged; a bracket with a dash range is
    // refused, and so is any LIKE on an id or reference field.
    assertEquals("(Name LIKE 'A[xy]%')", where(cmp(col("Name"), Operator.LIKE, lit("A[xy]%"))));
    // Not strict, each of these gives empty text with only that criterion recorded (errors is
    // cleared per case); strict, each throws.
    for (Criteria c : new Criteria[] {cmp(col("Name"), Operator.LIKE, lit("A[0-9]%")), cmp(col("Name"), Operator.LIKE, lit("a[b-d]")),
        cmp(col("Id"), Operator.LIKE, lit("001%")), cmp(col("OwnerId"), Operator.LIKE, lit("005%"))}) {
      errors.clear();
      assertEquals("", where(c));
      assertEquals(List.of(c), errors);
      refused("Account", c);
    }
    assertEquals("Evaluation", refused("Account", cmp(col("Name"), Operator.LIKE, lit("A[0-9]%"))).getCode());
  }

  @Test
  void dateInListsBecomeOrAndTerms() throws Exception {
    ValueList dates = new ValueList(lit("2024-01-15"), lit(LocalDate.of(2024, 2, 1)));
    // Date and datetime columns get no IN list. IN becomes ORed equalities and NOT IN ANDed
    // inequalities, and on the datetime column each date is padded to midnight with a Z.
    assertEquals("(CloseDate = 2024-01-15 OR CloseDate = 2024-02-01)", where(cmp(col("CloseDate"), Operator.IN, dates)));
    assertEquals("(CreatedDate != 2024-01-15T00:00:00Z AND CreatedDate != 2024-02-01T00:00:00Z)",
        where(cmp(col("CreatedDate"), Operator.NOT_IN, dates)));
    // On a boolean column an IN list fails with ConnectorException even though this call is not
    // strict.
    assertThrows(ConnectorException.class, () -> where(cmp(col("IsActive__c"), Operator.IN, new ValueList(lit(true)))));
  }

  @Test
  void multiSelectPicklistsUseIncludesAndExcludes() throws Exception {
    // Equality and IN on a multipicklist become includes, inequality and NOT IN become excludes,
    // and the values always sit in a parenthesised list.
    assertEquals("(Colors__c includes ('Red'))", where(cmp(col("Colors__c"), Operator.EQUAL, lit("Red"))));
    assertEquals("(Colors__c excludes ('Red'))", where(cmp(col("Colors__c"), Operator.NOT_EQUAL, lit("Red"))));
    assertEquals("(Colors__c includes ('Red','Blue'))", where(cmp(col("Colors__c"), Operator.IN, new ValueList(lit("Red"), lit("Blue")))));
    assertEquals("(Colors__c excludes ('Red'))", where(cmp(col("Colors__c"), Operator.NOT_IN, new ValueList(lit("Red")))));
  }

  @Test
  void salesforceIdsMustHave15Or18Characters() throws Exception {
    // An 18-character id is written quoted; a 6-character one is refused with code 500 and the
    // value in the message.
    assertEquals("(Id = '001000000000001AAA')", where(cmp(col("Id"), Operator.EQUAL, lit("001000000000001AAA"))));
    ValidationException ex = refused("Account", cmp(col("Id"), Operator.EQUAL, lit("001abc")));
    assertEquals("500", ex.getCode());
    assertEquals("Invalid Salesforce ID: 001abc", ex.getMessage());
    // A single bad id anywhere in an IN list refuses the whole comparison.
    assertEquals("500", refused("Account", cmp(col("OwnerId"), Operator.IN, new ValueList(lit("005000000000001"), lit("bad")))).getCode());
    // The literal empty id is recorded directly, even when strict.
    errors.clear();
    Criteria empty = cmp(col("Id"), Operator.EQUAL, lit("000000000000000AAA"));
    assertEquals("", where("Account", empty, true));
    assertEquals(List.of(empty), errors);
  }

  @Test
  void columnThatIsNotFilterable() throws Exception {
    Criteria c = cmp(col("Formula__c"), Operator.EQUAL, lit("x"));
    // Not strict: the refusal is swallowed and the criterion is written.
    assertEquals("(Formula__c = 'x')", where(c));
    assertTrue(errors.isEmpty());
    // Strict: recorded without an exception, and an OR built afterwards writes nothing.
    assertEquals("", where("Account", or(cmp(col("Name"), Operator.EQUAL, lit("a")), c), true));
    assertEquals(List.of(c), errors);
    // With AggregateCompoundFields set and Name given a compound field name, a strict filter on
    // Name is recorded and writes nothing.
    conn.setProperty("AggregateCompoundFields", "true");
    ((ObjectMetadata) conn.getEntityMap().get("Account").getDefinition()).getField("Name").setProperty("compoundfieldname", "FullName");
    errors.clear();
    assertEquals("", where("Account", cmp(col("Name"), Operator.EQUAL, lit("a")), true));
    assertEquals(1, errors.size());
  }

  /**
   * Builds a subquery on one table that selects a single column and has no WHERE.
   */
  private static SoqlQuery sub(String table, String column) {
    SoqlQuery q = query(table, null);
    q.getColumns().add(col(column));
    return q;
  }

  /**
   * Wraps a subquery as the right side of an IN on a column of the outer table.
   */
  private static Criteria in(String column, SoqlQuery sub) {
    return new SubqueryCriteria(col(column), Operator.IN, new SubqueryValue(sub));
  }

  @Test
  void subqueriesAreInlinedOrRefused() throws Exception {
    SoqlQuery ok = sub("Contact", "AccountId");
    ok.setWhere(cmp(col("LastName"), Operator.EQUAL, lit("Smith")));
    // An accepted subquery is inlined with its own WHERE in the same bracket style; in the next
    // case EQUAL against a subquery is written as IN.
    assertEquals("(Id IN (SELECT AccountId FROM Contact WHERE (LastName = 'Smith')))", where(in("Id", ok)));
    assertEquals("(Id IN (SELECT AccountId FROM Contact))", where(cmp(col("Id"), Operator.EQUAL, new SubqueryValue(sub("Contact", "AccountId")))));

    // Maps a fragment of each expected refusal message to a criterion that triggers it;
    // LinkedHashMap keeps the cases in the order they are written.
    Map<String, Criteria> cases = new LinkedHashMap<String, Criteria>();
    cases.put("NOT IN operator", new NotCriteria(in("Id", sub("Contact", "AccountId"))));
    cases.put("Only AND", or(in("Id", sub("Contact", "AccountId")), cmp(col("Name"), Operator.EQUAL, lit("a"))));
    // Three semi-joins under AND exceed the limit named in the message.
    cases.put("No more than two", and(and(in("Id", sub("Contact", "AccountId")), in("Id", sub("Contact", "AccountId"))),
        in("Id", sub("Contact", "AccountId"))));
    cases.put("left operand is not", new SubqueryCriteria(new FunctionValue("DAY_ONLY", col("CreatedDate")), Operator.IN,
        new SubqueryValue(sub("Contact", "AccountId"))));
    SoqlQuery joined = sub("Contact", "AccountId");
    joined.getJoins().add(new EntityReference("User", "u"));
    cases.put("relationships", in("Id", joined));
    // A subquery whose FROM is itself a subquery, used alone and beside another term.
    SoqlQuery nested = new SoqlQuery(new EntityReference(sub("Contact", "AccountId"), "n"));
    nested.getColumns().add(col("AccountId"));
    cases.put("which has the NestedQuery", in("Id", nested));
    cases.put("Nested semi-joins", and(in("Id", nested), cmp(col("Name"), Operator.EQUAL, lit("a"))));
    SoqlQuery limited = sub("Contact", "AccountId");
    limited.setLimit(5);
    cases.put("LIMIT", in("Id", limited));
    cases.put("same object", in("Id", sub("Account", "Id")));
    SoqlQuery two = sub("Contact", "AccountId");
    two.getColumns().add(col("Id"));
    cases.put("More than one reference", in("Id", two));
    SoqlQuery fn = query("Contact", null);
    fn.getColumns().add(new FunctionValue("COUNT", col("Id")));
    cases.put("must be a reference field", in("Id", fn));
    cases.put("column of the main table", new SubqueryCriteria(new FieldReference(new EntityReference("User", null), "Id"), Operator.IN,
        new SubqueryValue(sub("Contact", "AccountId"))));
    cases.put("Task is not currently supported", in("Id", sub("Task", "WhatId")));
    SoqlQuery unsupported = sub("Contact", "AccountId");
    unsupported.setWhere(cmp(new FunctionValue("UPPER", col("LastName")), Operator.EQUAL, lit("X")));
    cases.put("unsupported elements", in("Id", unsupported));
    cases.put("must query a reference field", in("Name", sub("Contact", "LastName")));
    cases.put("primary key or foreign key", in("OwnerId", sub("Contact", "Id")));
    SoqlQuery deep = sub("Contact", "AccountId");
    // A subquery whose own WHERE contains another IN subquery.
    deep.setWhere(in("AccountId", sub("Account", "Id")));
    cases.put("subqueries with IN", in("Id", deep));
    // Each case must throw in strict mode, with its key found as a substring of the message; the
    // message is shown when an assertion fails.
    for (Map.Entry<String, Criteria> e : cases.entrySet()) {
      ValidationException ex = refused("Account", e.getValue());
      assertTrue(ex.getMessage().contains(e.getKey()), e.getKey() + ": " + ex.getMessage());
    }
    // The outer table matters too: ContentDocumentLink is not registered in setUp, and the refusal
    // message starts with its name.
    assertTrue(refused("ContentDocumentLink", in("Id", sub("Contact", "AccountId"))).getMessage().startsWith("ContentDocumentLink does not"));
    // Not strict: the refused subquery is recorded (as its value) and its sibling written.
    errors.clear();
    // Not strict, the LIMIT subquery is dropped while its sibling is written, and errors receives
    // the SubqueryValue rather than the enclosing SubqueryCriteria.
    SubqueryValue sv = new SubqueryValue(limited);
    assertEquals("(Name = 'a')", where(and(cmp(col("Name"), Operator.EQUAL, lit("a")), new SubqueryCriteria(col("Id"), Operator.IN, sv))));
    assertEquals(List.of(sv), errors);
  }

  @Test
  void viewsAllowOnlyEqualityOnTableNameJoinedByAnd() throws Exception {
    String view = "PicklistValuesByRecordType";
    // On this view only TableName = value passes; another operator, another column, or OR each
    // throws with its own message.
    assertEquals("(TableName = 'Account')", where(view, cmp(col("TableName"), Operator.EQUAL, lit("Account")), true));
    assertEquals("Only '=' is supported for this view.", refused(view, cmp(col("TableName"), Operator.NOT_EQUAL, lit("A"))).getMessage());
    assertEquals("You can only filter with TableName.", refused(view, cmp(col("Label"), Operator.EQUAL, lit("A"))).getMessage());
    assertEquals("Only AND logic operator is supported in views",
        refused(view, or(cmp(col("TableName"), Operator.EQUAL, lit("A")), cmp(col("TableName"), Operator.EQUAL, lit("B")))).getMessage());
  }

  private SoqlQuery contactWithAccount(Criteria where) {
    SoqlQuery q = query("Contact", where);
    q.getJoins().add(new EntityReference("Account", "a"));
    return q;
  }

  @Test
  void relationshipCriteriaOnAJoinedEntityEmptyTheClause() throws Exception {
    JoinInfo joins = new JoinInfo("Contact", JoinType.LEFT, 1);
    joins.getJoins().add(new JoinSpec("Account", "Contact", "Contact", "Account", "", JoinType.LEFT, false, true));
    EntityReference a = new EntityReference("Account", "a");
    EntityReference c = new EntityReference("Contact", "c");
    Criteria onContact = cmp(new FieldReference(c, "LastName"), Operator.EQUAL, lit("Smith"));
    // A filter on the base entity is written without any alias prefix.
    assertEquals("(LastName = 'Smith')", builder(contactWithAccount(onContact), joins, new AliasResolver(), false).buildWhereClause());
    Criteria onAccount = cmp(new FieldReference(a, "Name"), Operator.IN, new ValueList(lit("Acme")));
    // A filter on the left-joined Account empties the whole clause, and the recorded issue points
    // at that Account comparison with the action of dropping the full node.
    assertEquals("", builder(contactWithAccount(and(onContact, onAccount)), joins, new AliasResolver(), false).buildWhereClause());
    ValidationIssue issue = (ValidationIssue) errors.get(0);
    assertSame(onAccount, issue.getNode());
    assertEquals(ValidationIssue.Action.DROP_FULL_NODE, issue.getAction());
  }

  @Test
  void innerJoinIdFiltersAndRecordTypeIds() throws Exception {
    JoinInfo joins = new JoinInfo("Contact", JoinType.INNER, 0);
    joins.getJoins().add(new JoinSpec("Contact", "Account", "Contact", "Account", "", JoinType.INNER, true, true));
    Criteria c = and(cmp(col("LastName"), Operator.EQUAL, lit("Smith")),
        cmp(new FieldReference(new EntityReference("Account", "a"), "Name"), Operator.EQUAL, lit("Acme")));
    // With INNER join info and a ScopedAliasResolver, the joined column is written as
    // Account.Name, and an Account.Id != NULL term is appended outside the parentheses.
    assertEquals("((LastName = 'Smith') AND (Account.Name = 'Acme')) AND Account.Id != NULL",
        builder(contactWithAccount(c), joins, new ScopedAliasResolver(joins), true).buildWhereClause());
    // With ExposeConceptualEntities set and no WHERE, the clause is only the appended terms and so
    // starts with a space: the join's Id check, then RecordTypeId for Contact and for Account,
    // taken from their recordTypeId properties.
    conn.setProperty("ExposeConceptualEntities", "true");
    assertEquals(" Account.Id != NULL AND RecordTypeId = '012C' AND Account.RecordTypeId = '012A'",
        builder(contactWithAccount(null), joins, new ScopedAliasResolver(joins), true).buildWhereClause());
    // The property stays set on conn, so a plain Account query without joins still gets its
    // RecordTypeId term.
    assertEquals("(Name = 'x') AND RecordTypeId = '012A'", where(cmp(col("Name"), Operator.EQUAL, lit("x"))));
  }

  @Test
  void havingRefusals() throws Exception {
    // A bare column, a two-argument COUNT, COUNT over a wildcard and an aggregate over another
    // function are each refused in HAVING with code sql:having.
    Criteria[] refusedHaving = {
        cmp(col("Amount"), Operator.GREATER, lit(2)),
        cmp(new FunctionValue("COUNT", col("Id"), col("Name")), Operator.GREATER, lit(2)),
        cmp(new FunctionValue("COUNT", new WildcardValue()), Operator.GREATER, lit(2)),
        cmp(new FunctionValue("MAX", new FunctionValue("DAY_ONLY", col("CreatedDate"))), Operator.GREATER, lit(2))};
    for (Criteria c : refusedHaving) {
      SoqlQuery q = query("Account", null);
      q.setHaving(c);
      ValidationException ex = assertThrows(ValidationException.class, () -> builder(q, null, new AliasResolver(), true).buildHavingClause());
      assertEquals("sql:having", ex.getCode());
    }
  }
}
