/*
 * Translates a query's WHERE and HAVING criteria trees into SOQL filter text, checking each node
 * against SOQL filtering limits as it goes. buildWhereClause and buildHavingClause walk the tree
 * through appendCriteriaForEntity and appendCriteriaNode. Those hand each single comparison to
 * appendSimpleCriteria or appendHavingCriteria for writing. A node that cannot be expressed is
 * recorded in the shared errors list, either through CriteriaValidator.reportError or by a direct
 * add, and in most paths writes nothing, so the returned text may cover only part of the criteria.
 * Builder fields (the OR-drop flag, the subquery counter and the captured FilterScope) carry state
 * between calls, so getFilterScope has a value only after buildWhereClause has processed a
 * FilterScope comparison.
 */
package DalraNix;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Works against the one SoqlQuery given at construction; the clause methods read their criteria
 * trees from that query or from the tree passed in.
 */
public class SoqlWhereBuilder {

    /**
     * Main object name used for metadata lookups, view checks, the ContentDocumentLink test and
     * the same-object subquery check.
     */
    private final String entityName;

    /**
     * Value of a "FilterScope = literal" comparison, which is captured here instead of being
     * written into the clause; it stays null when no such comparison is processed.
     */
    private String filterScope;

    /**
     * Number of IN-subquery comparisons accepted in the current appendCriteriaForEntity call; it
     * is reset on each entry, and a comparison arriving when it is already 2 is refused.
     */
    private int subqueryCount = 0;

    /**
     * Passed to every reportError call; in appendSimpleCriteria it also decides whether a
     * non-filterable column throws (false) or is recorded in errors (true).
     */
    private final boolean strict;

    /**
     * Selects tooling-style name mapping in the SchemaInfo lookups for object, field and column
     * names.
     */
    private final boolean useTooling;

    /**
     * Set to true when appendSimpleCriteria rejects a comparison and never cleared in this class;
     * while true, any OR node evaluated afterwards, including one whose own child set it, writes
     * nothing.
     */
    private boolean hasUnsupportedCriteria;

    private final ApiConnection config;
    private final SoqlQuery query;
    private final FunctionWriter functionWriter;
    private final AliasResolver aliasResolver;
    private final JoinInfo joinInfo;
    /**
     * Shared with the caller; it receives both reportError results and bare criteria added
     * directly, and buildWhereClause compares its size before and after validation to detect new
     * problems.
     */
    private final ArrayList<Object> errors;


    /**
     * Only stores collaborators and picks the main entity name; metadata is fetched later by the
     * build methods.
     */
    public SoqlWhereBuilder(ApiConnection config, SoqlQuery query, ArrayList<Object> errors, JoinInfo joinInfo, AliasResolver aliasResolver, FunctionWriter functionWriter, boolean strict, boolean useTooling) throws ConnectorException {
        this.query = query;
        this.joinInfo = joinInfo;
        this.config = config;
        this.strict = strict;
        this.useTooling = useTooling;
        this.functionWriter = functionWriter;
        this.aliasResolver = aliasResolver;
        this.errors = errors;
        // The join info's entity name wins when present; with no join info or an empty name the
        // query's own table name is used.
        this.entityName = (joinInfo == null || StringUtil.isNullOrEmpty(joinInfo.getEntityName())) ? query.getTableName() : joinInfo.getEntityName();
    }

    /**
     * Writes one HAVING comparison as "FUNC(column) op value", for example COUNT over Id with ">
     * 5" gives "COUNT(Id) > 5", with no surrounding parentheses, unlike WHERE comparisons. The
     * left side must be a function with exactly one column reference as its parameter; any other
     * shape is reported under "sql:having" and nothing is written. An enclosing NOT has no effect
     * here because no negation flag is consulted.
     */
    private void appendHavingCriteria(ComparisonCriteria comparison, StringBuilder sb) throws ConnectorException {
        BooleanValue left = comparison.getLeft();
        // Remembered so that a failed value format can roll the builder back to this length,
        // erasing the function text and operator already written.
        int start = sb.length();

        if (!(left instanceof FunctionValue)) {
            CriteriaValidator.reportError(errors, comparison, "sql:having", "The HAVING clause can only have aggregate functions in the criteria.", strict);
        } else {
            if (((FunctionValue)left).getParameters().size() != 1) {
                CriteriaValidator.reportError(errors, comparison, "sql:having", "The HAVING clause can only have aggregate funtions with one parameter in criteria.", strict);
            } else {
                BooleanValue value = ((FunctionValue)left).getParameters().get(0);
                if (value instanceof WildcardValue || value instanceof LiteralValue) {
                    CriteriaValidator.reportError(errors, comparison, "sql:having", "The HAVING clause cannot aggregate functions with values/wildcards.", strict);
                } else {
                    if (!(value instanceof FieldReference)) {
                        CriteriaValidator.reportError(errors, comparison, "sql:having", "The aggregate function  in the HAVING clause must take a column as the parameter.", strict);
                    } else {
                        FieldValue fv = (FieldValue)((FunctionValue) left).getParameters().get(0);
                        sb.append(((FunctionValue)left).getName()).append("(");
                        // The column text comes from the alias resolver, so an alias-qualified
                        // reference is written as the resolved column name.
                        sb.append(aliasResolver.resolve(fv).columnName);
                        sb.append(")");
                        String op = comparison.getOperatorText();
                        // IS and IS NOT become "= null" and "!= null", the forms SOQL accepts for
                        // null tests.
                        if (op.equals("IS")) {
                            sb.append(" = null ");
                        } else if (op.equals("IS NOT")) {
                            sb.append(" != null ");
                        } else {
                            sb.append(" ").append(comparison.getOperatorText()).append(" ");
                            try {
                                // A value that fails to format is reported rather than thrown, and
                                // the comparison is not written.
                                sb.append(comparison.getRight().getValue().formatText(null, config.getValueConverter().isHighPrecision()));
                            } catch (Exception e) {
                                sb.setLength(start);
                                CriteriaValidator.reportError(errors, comparison, "sql:having", ExceptionUtil.getMessage(e), strict);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the WHERE text in three steps, in order: the user criteria, then one Id-not-null term
     * per join for inner joins, then, when ExposeConceptualEntities is on, RecordTypeId terms for
     * entities whose metadata carries a record type id. Each later term is prefixed with " AND"
     * only when text is already present. When relationship validation adds an error, the method
     * returns "" at once and none of the later steps run.
     */
    public String buildWhereClause() throws ConnectorException {
        StringBuilder sb = new StringBuilder();
        Criteria c = query.getWhere();

        // An IN whose subquery reads from a nested query is reported, but processing continues; in
        // non-strict mode the rest of the clause is still built.
        if ((c instanceof SubqueryCriteria) && ((SubqueryCriteria)c).getSubquery().getFrom().isNestedQuery()) {
            CriteriaValidator.reportError(errors, c, "sql:in", "The where clause cannot support the 'IN' which has the NestedQuery", strict);
        }

        if (c != null) {
            // For parent-to-child relationship queries each entity is handled separately: an
            // entity taking part in an in-use join may carry no criteria at all, while every other
            // entity gets only the comparisons that refer to it.
            if (joinInfo != null && joinInfo.getRelationshipCount() > 0) { // only weed out for subquery in case of p2c relationship queries
                // Lowercased names of left entities, plus right entities that differ from the join
                // target, so the later contains checks ignore case; a name already present is not
                // added again.
                ArrayList<String> innerJoinEntities = new ArrayList<>();
                for(JoinSpec joinSpec : joinInfo.getJoins()) {
                    if (!joinSpec.isInUse()) continue;
                    if(!innerJoinEntities.contains(joinSpec.leftEntity.toLowerCase())) innerJoinEntities.add(joinSpec.leftEntity.toLowerCase());
                    if(!StringUtil.areEqual(joinSpec.rightEntity, joinSpec.targetEntity) && !innerJoinEntities.contains(joinSpec.rightEntity.toLowerCase()))
                        innerJoinEntities.add(joinSpec.rightEntity.toLowerCase());
                }

                for (EntityReference er : CriteriaValidator.getEntities(query)) {
                    if(!innerJoinEntities.contains(er.getName().toLowerCase())) {
                        // The entity name serves as the alias filter, so appendCriteriaNode writes
                        // only the comparisons that refer to this entity and silently skips the
                        // rest.
                        appendCriteriaForEntity(c, sb, er.getName(), false, false);
                    } else {
                        // Any error added during validation abandons the whole WHERE clause,
                        // including the join and record-type terms, and the method returns an
                        // empty string.
                        int errorCount = errors.size();
                        validateRelationshipCriteria(c, er.getName());
                        if(errorCount < errors.size()) return ""; // something is weeded out here.
                    }
                }

            } else {
                // Without relationships the whole tree is written in one pass with no entity
                // filter.
                appendCriteria(c, sb, false);
            }
        }
        if (joinInfo != null && joinInfo.getJoins().size() > 0) {
            if (joinInfo.getJoinType() == JoinType.INNER) {
                // Example: after "(Name = 'x')", joins aliased c and o add " AND c.Id != NULL AND
                // o.Id != NULL"; a join without an alias uses its table name instead.
                appendJoinIdFilters(joinInfo.getJoins(), sb);
            }

            if (StringUtil.toBoolean(config.getProperty("ExposeConceptualEntities"), false)) {
                for (EntityReference er : CriteriaValidator.getEntities(query)) {
                    EntityInfo md = ConnectionUtil.getEntityInfo(config, er.getName(), true);
                    String mdName = md.getName();

                    // Entities whose metadata has no record type id get no predicate.
                    if (StringUtil.isNullOrEmpty(md.getProperty("other:recordTypeId"))) continue;

                    // If there is a join, we need to do some alias matching to see which record type id predicate will be generated.
                    for (JoinSpec joinSpec : joinInfo.getJoins()) {
                        // An aliased join writes the unqualified predicate once the entity matches
                        // the join's alias; the break limits the search to one predicate per
                        // entity.
                        if (joinSpec.isAliased()) {
                            if (!CriteriaValidator.matchesJoin(joinSpec, er, joinInfo.getAliases())) continue;
                            if (sb.length() > 0) sb.append(" AND");
                            sb.append(" RecordTypeId = '").append(md.getProperty("other:recordTypeId")).append("'");
                            break;
                        } else {
                            // Reaching a LEFT join that is in use but not required ends the search
                            // for this entity, so no record type term is written from that join or
                            // any later one.
                            if (joinSpec.getJoinType() == JoinType.LEFT && !joinSpec.isRequired() && joinSpec.isInUse()) break;
                            // An entity that is the join target gets the unqualified column; an
                            // entity on the left or right side gets the column qualified with the
                            // join alias or, failing that, the table name.
                            if (StringUtil.areEqual(mdName, joinSpec.targetEntity)) {
                                if (sb.length() > 0) sb.append(" AND");
                                sb.append(" RecordTypeId = '").append(md.getProperty("other:recordTypeId")).append("'");
                                break;
                            }
                            if (StringUtil.areEqual(mdName, joinSpec.leftEntity) || StringUtil.areEqual(mdName, joinSpec.rightEntity)) {
                                if (sb.length() > 0) sb.append(" AND");
                                sb.append(" ").append(StringUtil.firstNonEmpty(joinSpec.alias, joinSpec.tableName)).append(".RecordTypeId = '").append(md.getProperty("other:recordTypeId")).append("'");
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            if (StringUtil.toBoolean(config.getProperty("ExposeConceptualEntities"), false)){
                // With no joins, each listed entity that has a record type id adds an unqualified
                // " RecordTypeId = '<id>'" term, joined to earlier text by AND.
                for (EntityReference er : CriteriaValidator.getEntities(query)) {
                    EntityInfo md = ConnectionUtil.getEntityInfo(config, er.getName(), true);

                    if (StringUtil.isNullOrEmpty(md.getProperty("other:recordTypeId"))) continue;

                    if (sb.length() > 0) sb.append(" AND");
                    sb.append(" RecordTypeId = '").append(md.getProperty("other:recordTypeId")).append("'");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Walks the whole tree, including under NOT and on both sides of AND/OR, and reports each
     * comparison that refers to the given entity; it never writes text. IN comparisons are
     * reported with the drop-full-node action and code "sql:in", all others with an empty code.
     */
    private void validateRelationshipCriteria(Criteria c, String entity) throws ConnectorException {
        if (c instanceof LogicalCriteria) {
            validateRelationshipCriteria(((LogicalCriteria) c).getLeft(), entity);
            validateRelationshipCriteria(((LogicalCriteria) c).getRight(), entity);
        } else if (c instanceof NotCriteria) {
            validateRelationshipCriteria(((NotCriteria) c).getCriteria(), entity);
        } else if (c instanceof ComparisonCriteria) {
            if(!CriteriaValidator.refersToEntity(entity, (ComparisonCriteria)c)) return;
            if((((ComparisonCriteria)c).getOperator())==Operator.IN)
                CriteriaValidator.reportError(errors, new ValidationIssue(c, ValidationIssue.Action.DROP_FULL_NODE), "sql:in", "SUBSOQL: Criteria that could not be honoured in p2C relationship queries is found!", strict);
            else
                CriteriaValidator.reportError(errors, c, "", "SUBSOQL: Criteria that could not be honoured in p2C relationship queries is found!", strict);
        }
    }

    /**
     * Generate and append a where filter for Join ids.
     *
     * @param joinSpecs Join specs
     * @param sb StringBuilder containing the where clause
     */
    public static void appendJoinIdFilters(ArrayList<JoinSpec> joinSpecs, StringBuilder sb) {
        // Each join adds one term, prefixed with " AND" when the builder already holds text, so on
        // an empty builder the output starts with a space, e.g. " c.Id != NULL".
        for (JoinSpec joinSpec : joinSpecs) {
            if (sb.length() > 0) sb.append(" AND");
            sb.append(" ").append(StringUtil.firstNonEmpty(joinSpec.alias, joinSpec.tableName)).append(".Id != NULL");
        }
    }

    /**
     * Shorthand for the unfiltered WHERE pass: no entity alias and not in HAVING mode.
     */
    public void appendCriteria(Criteria c, StringBuilder sb, boolean not) throws ConnectorException {
        appendCriteriaForEntity(c, sb, "", not, false);
    }

    /**
     * Entry point for one tree. For a logical root it derives three modes that then apply to the
     * whole tree: isOr when an IN subquery coexists with any OR, under which subqueries are
     * refused; simple subquery mode when IN subqueries appear without OR, under which groups lose
     * their parentheses; and id-only mode for ContentDocumentLink without a LinkedEntityId
     * equality filter. A NOT root is unwrapped and re-entered with not set. A lone comparison is
     * written with all three modes off.
     */
    public void appendCriteriaForEntity(Criteria c, StringBuilder sb, String entityAlias, boolean not, boolean havingOnly) throws ConnectorException {
        // Reset on every entry, including the recursive NOT unwrap, so the two-subquery limit
        // counts per call rather than per builder.
        subqueryCount = 0;

        if (c == null) return;
        if (c instanceof LogicalCriteria) {
            boolean hasIn = containsInSubquery(c);
            boolean isOr = hasIn && containsOrOperator(c);
            boolean simpleMode = hasIn && !isOr;

            // An entity alias, when given, takes precedence over the main entity for the
            // ContentDocumentLink test.
            String locatedEntityTable = StringUtil.firstNonEmpty(entityAlias, entityName);
            boolean isCDLEntity = StringUtil.areEqual(SchemaInfo.getObjectName(useTooling, config, locatedEntityTable), "ContentDocumentLink");
            // Object metadata for mapping the LinkedEntityId name is fetched only in tooling mode;
            // otherwise null is passed.
            boolean requireIdFieldOnly = isCDLEntity && !containsLinkedEntityFilter(c, useTooling ? ConnectionUtil.getObjectMetadata(config, locatedEntityTable) : null);
            appendCriteriaNode(c, sb, entityAlias, not, havingOnly, isOr, simpleMode, requireIdFieldOnly);
        } else if (c instanceof NotCriteria) {
            appendCriteriaForEntity(((NotCriteria) c).getCriteria(), sb, entityAlias, true, havingOnly);
        } else {
            appendCriteriaNode(c, sb, entityAlias, not, havingOnly, false, false, false);
        }
    }

    /**
     * Recursive writer. A logical node writes each child into its own buffer and then combines
     * them. A NOT node recurses with not set. A comparison goes through validation and then to the
     * WHERE or HAVING writer. A rejected comparison normally contributes no text, so its parent
     * sees an empty child buffer and drops the separator.
     */
    private void appendCriteriaNode(Criteria c, StringBuilder sb, String alias, boolean not, boolean havingOnly, boolean isOr, boolean inSubqueryMode, boolean requireIdFieldOnly) throws ConnectorException {

        if (c == null) {
            return;
        }

        // Logical criteria.
        if (c instanceof LogicalCriteria) {
            LogicalCriteria logicalCr = (LogicalCriteria)c;

            // Separate buffers let the method see whether each side produced text before choosing
            // a separator and grouping.
            StringBuilder groupSb = new StringBuilder();
            StringBuilder leftSb = new StringBuilder();
            StringBuilder rightSb = new StringBuilder();
            // Children of AND/OR are written with not=false; a NOT above this node negates the
            // group as a whole, as "NOT (a AND b)". The HAVING clause, built with not set, is
            // not negated.
            appendCriteriaNode(logicalCr.getLeft(), leftSb, alias, false, havingOnly, isOr, inSubqueryMode, requireIdFieldOnly);
            appendCriteriaNode(logicalCr.getRight(), rightSb, alias, false, havingOnly, isOr, inSubqueryMode, requireIdFieldOnly);

            String logicalOperator = "";
            if(logicalCr.getOperator() == LogicalOperator.And) {
                logicalOperator = "AND";
            } else if(logicalCr.getOperator() == LogicalOperator.Or) {
                // Once any comparison has been rejected, an OR node writes nothing; writing only
                // part of an OR would exclude rows that the missing half would have matched.
                if (hasUnsupportedCriteria) {
                    return;
                }

                logicalOperator = "OR";
                // Views allow only AND; an OR node is reported and writes nothing.
                if (CriteriaValidator.isView(entityName)) {
                    CriteriaValidator.reportError(errors, logicalCr, "300", "Only AND logic operator is supported in views", strict);
                    return;
                }
            }

            // Example: left "(A = 1)" and right "(B = 2)" under AND give "((A = 1) AND (B = 2))".
            // With the right side empty the result is "((A = 1))". In simple subquery mode without
            // NOT the outer parentheses are left off.
            String separator = (leftSb.length() != 0 && rightSb.length() != 0) ? " " + logicalOperator + " " : "";
            if (leftSb.length() != 0 || rightSb.length() != 0) {
                // buildHavingClause passes not=true, so negation is gated on havingOnly to keep
                // NOT out of HAVING text.
                boolean negated = not && !havingOnly;
                if (negated) {
                    groupSb.append("NOT ");
                }
                if (!inSubqueryMode || negated) {
                    groupSb.append("(");
                }
                groupSb.append(leftSb).append(separator).append(rightSb);
                if (!inSubqueryMode || negated) {
                    groupSb.append(")");
                }
            }

            // An OR is written only when both sides produced text; an AND keeps whatever survived.
            // For example, if the right side of "A OR B" was rejected, nothing at all is written
            // for the OR.
            if (logicalCr.getOperator() != LogicalOperator.Or || !StringUtil.isNullOrEmpty(separator)) {
                sb.append(groupSb);
            }
        }
        // Not criteria.
        else if (c instanceof NotCriteria) {
            appendCriteriaNode(((NotCriteria)c).getCriteria(), sb, alias, true, havingOnly, isOr, inSubqueryMode, requireIdFieldOnly);
        }
        // Comparison Criteria.
        else {
            ComparisonCriteria comparison = (ComparisonCriteria)c;

            // At least one side must be a field; two constants cannot be compared in SOQL.
            if ( !((comparison.getLeft() instanceof FieldValue) || (comparison.getRight() instanceof FieldValue) ) ) {
                CriteriaValidator.reportError(errors, comparison, "", "In SOQL criteria, you cannot compare two fixed values.", strict);
                return;
            }

            if(comparison.getLeft() instanceof FieldValue) {
                FieldValue fv = (FieldValue)comparison.getLeft();
                // A field whose source table is a nested query cannot be expressed in SOQL.
                if(fv.getTable()!= null && fv.getTable().isNestedQuery()) {
                    CriteriaValidator.reportError(errors, comparison, "", "Nested query tables are not allowed in SOQL.", strict);
                    return;
                }
            }

            // With an alias set, a comparison that does not refer to that entity is skipped
            // without recording any error.
            if(!StringUtil.isNullOrEmpty(alias) && !CriteriaValidator.refersToEntity(alias, comparison))
                return;

            // A comparison on the fixed id literal checked in isEmptyIdFilter is added to errors
            // directly, bypassing reportError, and nothing is written.
            if(isEmptyIdFilter(comparison)) {
                errors.add(comparison);
                return;
            }

            // In ContentDocumentLink id-only mode, a field on the left must have a reference or id
            // type. Its table is taken from the reference, else the alias, else the main entity.
            if(requireIdFieldOnly) {
                if (comparison.getLeft() instanceof FieldReference) {
                    FieldReference fr = (FieldReference)comparison.getLeft();

                    String refEntityName = fr.getTableName();
                    if (StringUtil.isNullOrEmpty(refEntityName)) {
                        refEntityName = StringUtil.firstNonEmpty(alias, entityName);
                    }

                    ObjectMetadata refEntityMetadata = ConnectionUtil.getObjectMetadata(config, refEntityName);
                    boolean isNotIdField = !isReferenceField(refEntityMetadata.getField(fr.getColumnName()));
                    if (isNotIdField) {
                        CriteriaValidator.reportError(errors, comparison, "", "This case does not allow filtering with non-id fields!", strict);
                        return;
                    }
                }
            }

            // An IN with a subquery passes through a chain of checks; the first one that fails
            // reports against the subquery value and returns without writing. Only a comparison
            // that passes every check increments subqueryCount.
            if (c instanceof SubqueryCriteria) {
                SubqueryCriteria sc = (SubqueryCriteria)c;

                if(sc.getRight() instanceof SubqueryValue && sc.getSubquery() != null) {
                    SubqueryValue sv = (SubqueryValue)sc.getRight();
                    Query subQuery = sv.getQuery();

                    // The not flag comes from an enclosing NOT, so NOT (x IN (subquery)) is
                    // refused here.
                    if(not) {
                        CriteriaValidator.reportError(errors, sv, "", "Criteria nodes with NOT IN operator and subquery are currently not supported.", strict);
                        return;
                    }

                    String entity = StringUtil.firstNonEmpty(alias, entityName);
                    if (StringUtil.areEqual(SchemaInfo.getObjectName(useTooling, config, entity), "ContentDocumentLink")) {
                        CriteriaValidator.reportError(errors, sv, "", "ContentDocumentLink does not support criteria nodes with IN operator and subquery.", strict);
                        return;
                    }
                    else if (isOr) {
                        CriteriaValidator.reportError(errors, sv, "", "Only AND logic operator is supported with subqueries. ", strict);
                        return;
                    }

                    // The count is checked before it is incremented, so the third subquery
                    // reaching this point in one pass is the first one refused.
                    if(subqueryCount == 2) {
                        CriteriaValidator.reportError(errors, sv, "", "No more than two IN or NOT IN statements per WHERE clause with subqueries.", strict);
                        return;
                    }

                    if (!(sc.getLeft() instanceof FieldReference)) {
                        CriteriaValidator.reportError(errors, sv, "", "The left operand is not a reference or primary key column.", strict);
                        return;
                    }

                    if (subQuery.hasRelationships()) {
                        CriteriaValidator.reportError(errors, sv, "", "Cannot use relationships in criteria subquery.", strict);
                        return;
                    }

                    if (subQuery.getFrom().isNestedQuery()) {
                        CriteriaValidator.reportError(errors, sv, "", "Nested semi-joins or anti-joins are not supported in SOQL.", strict);
                        return;
                    }

                    if ((subQuery.getGroupBy() != null && subQuery.getGroupBy().size() > 0)
                            || (subQuery.getOrderBy() != null && subQuery.getOrderBy().size() > 0)
                            || (subQuery.getLimit() != null)) {
                        CriteriaValidator.reportError(errors, sv, "", "GROUP BY, ORDER BY, and LIMIT aren’t supported in subqueries.", strict);
                        return;
                    }

                    // The check compares against the main entity name, not the alias.
                    if (StringUtil.areEqual(subQuery.getTableName(), entityName)) {
                        CriteriaValidator.reportError(errors, sv, "", "You can’t query on the same object in a subquery as in the main query.", strict);
                        return;
                    }

                    if (subQuery.getColumns().size() != 1) {
                        CriteriaValidator.reportError(errors, sv, "", "More than one reference in IN condition.", strict);
                        return;
                    }

                    if (!(subQuery.getColumns().get(0) instanceof FieldReference)) {
                        CriteriaValidator.reportError(errors, sv, "", "The selected column in a subquery must be a reference field.", strict);
                        return;
                    }

                    FieldReference leftField = ((FieldReference) sc.getLeft());
                    // The left column may be unqualified or qualified with the main entity name,
                    // but not with any other table.
                    if (!StringUtil.isNullOrEmpty(leftField.getTableName()) && !StringUtil.areEqual(leftField.getTableName(), entityName) ) {
                        CriteriaValidator.reportError(errors, sv, "", "The left operand can't use relationships and it should be a column of the main table.", strict);
                        return;
                    }

                    String objectName = SchemaInfo.getObjectName(useTooling, config, subQuery.getTableName());
                    // Subqueries on the listed objects, or on any object name that passes the
                    // "Tag" suffix test, are refused before evaluation.
                    if (StringUtil.areEqual(objectName, "ActivityHistory") || StringUtil.areEqual(objectName, "EventAttendee")
                            || StringUtil.areEqual(objectName, "OpenActivity") || StringUtil.areEqual(objectName, "Attachments")
                            || StringUtil.areEqual(objectName, "Event") || StringUtil.areEqual(objectName, "Note")
                            || StringUtil.areEqual(objectName, "Task") || StringUtil.endsWith(objectName, "Tag", false)) {
                        CriteriaValidator.reportError(errors, sv, "", "This object " + objectName + " is not currently supported in subqueries", strict);
                        return;
                    }
                    else {
                        try {
                            // The subquery is run as a trial through the connection's evaluator;
                            // any status other than Complete, or any exception, refuses it.
                            QueryStatement statement = new QueryStatement(subQuery);
                            EvaluationRequest request = new EvaluationRequest(statement, 1, null, null);

                            if (config.getEvaluator().evaluate(request).getStatus() != CompletionStatus.Complete) {
                                CriteriaValidator.reportError(errors, sv, "", "Subquery contains unsupported elements", strict);
                                return;
                            }
                        } catch (Exception ex) {
                            CriteriaValidator.reportError(errors, sv, "", "An error occurred while evaluating the subquery. " + ExceptionUtil.getMessage(ex), strict);
                            return;
                        }
                    }

                    // Metadata for the single column the subquery selects and for the left column;
                    // their referenceto properties name the objects each one points to.
                    ObjectMetadata subMd = ConnectionUtil.getObjectMetadata(config, subQuery.getTableName());
                    FieldMetadata subQueryField = subMd.getField(((FieldValue)subQuery.getColumns().get(0)).getColumnName());
                    ObjectMetadata mainMd = ConnectionUtil.getObjectMetadata(config, entityName);
                    FieldMetadata filterColumn = mainMd.getField(leftField.getColumnName());
                    String subQueryFieldRef = subQueryField.getProperty("referenceto");
                    String filterColumnRef = filterColumn.getProperty("referenceto");
                    // At least one of the two columns must reference another object.
                    if (StringUtil.isNullOrEmpty(subQueryFieldRef) && StringUtil.isNullOrEmpty(filterColumnRef)) {
                        CriteriaValidator.reportError(errors, sv, "", "The left and right operand must query a reference field.", strict);
                        return;
                    }

                    // Make sure that one of the fields on either side of the IN statement references the object on the other side.
                    if (!StringUtil.areEqual(subQueryFieldRef, SchemaInfo.getObjectName(useTooling, config, entityName))
                            && !StringUtil.areEqual(filterColumnRef, SchemaInfo.getObjectName(useTooling, config, subQueryField.getEntityName()))
                            && !StringUtil.areEqual(subQueryFieldRef, filterColumnRef)) {
                        // Polymorphic fields list several targets in referenceto, separated by
                        // commas, e.g. "Account,Contact". A match between one of those targets and
                        // the object on the other side is enough.
                        boolean foundMatchingRefTo = false;
                        if (StringUtil.toBoolean(subQueryField.getProperty("isPolymorphic"), false)) { // manage polymorphic fields
                            String[] subFieldReferences = StringUtil.split(subQueryFieldRef, ",");
                            for (String subFieldReference : subFieldReferences) {
                                if (StringUtil.areEqual(subFieldReference, SchemaInfo.getObjectName(useTooling, config, entityName))) {
                                    foundMatchingRefTo = true;
                                    break;
                                }
                            }
                        }
                        if (!foundMatchingRefTo) {
                            if (StringUtil.toBoolean(filterColumn.getProperty("isPolymorphic"), false)) { // manage polymorphic fields
                                String[] filterColumnReferences = StringUtil.split(filterColumnRef, ",");
                                for (String filterColumnReference : filterColumnReferences) {
                                    if (StringUtil.areEqual(filterColumnReference, SchemaInfo.getObjectName(useTooling, config, subQueryField.getEntityName()))) {
                                        foundMatchingRefTo = true;
                                        break;
                                    }
                                }
                            }
                            if (!foundMatchingRefTo) {
                                CriteriaValidator.reportError(errors, sv, "", "The left operand must query a primary key or foreign key field. "
                                        + "The selected field in a subquery can be a reference field (can’t traverse relationships) "
                                        + "and it should reference the same object type as the main query.", strict);
                                return;
                            }
                        }
                    }

                    // A subquery whose own WHERE contains another IN subquery is refused.
                    if (subQuery.getWhere() != null && containsInSubquery(subQuery.getWhere())) {
                        CriteriaValidator.reportError(errors, sv, "", "You can’t use subqueries with IN, NOT IN.", strict);
                        return;
                    }

                    subqueryCount++;
                }
            }

            // HAVING comparisons use the HAVING writer, which ignores the not flag.
            if (!havingOnly) {
                appendSimpleCriteria(comparison, sb, not);
            } else {
                appendHavingCriteria(comparison, sb);
            }
        }
    }

    /**
     * Check if an id filter has been provided on the LinkedEntityId column for the object under consideration
     * @param c Criteria to be checked
     * @param meta ObjectMetadata object
     * @return true if the filter is present; false otherwise
     */
    private boolean containsLinkedEntityFilter(Criteria c, ObjectMetadata meta) throws ConnectorException {
        // Scans the whole tree, including under NOT and on either side of an OR, for an EQUAL
        // comparison whose field maps to LinkedEntityId. meta is null outside tooling mode.
        if (c == null) return false;
        if (c instanceof LogicalCriteria) {
            return containsLinkedEntityFilter(((LogicalCriteria)c).getLeft(), meta)
                    || containsLinkedEntityFilter(((LogicalCriteria)c).getRight(), meta);
        }
        if (c instanceof NotCriteria) {
            return containsLinkedEntityFilter(((NotCriteria)c).getCriteria(), meta);
        }
        if (c instanceof ComparisonCriteria) {
            ComparisonCriteria comparison = (ComparisonCriteria)c;
            return comparison.getOperator() == Operator.EQUAL && StringUtil.areEqual(SchemaInfo.getFieldName(useTooling, meta, comparison.getFieldName()), "LinkedEntityId");
        }
        return false;
    }

    /**
     * Check whether the provided criteria nodes contain an IN operator with a subquery.
     *
     * @param c Criteria tested
     * @return True if one or more of the subtree nodes contains the IN operator and a subquery.
     */
    private boolean containsInSubquery(Criteria c) {
        // Only the IN operator counts; a subquery value under any other operator returns false.
        if (c == null) return false;
        if (c instanceof LogicalCriteria) {
            return  containsInSubquery(((LogicalCriteria)c).getLeft()) ||
                    containsInSubquery(((LogicalCriteria)c).getRight());
        }
        if (c instanceof NotCriteria) {
            return containsInSubquery(((NotCriteria)c).getCriteria());
        }
        if (c instanceof ComparisonCriteria) {
            ComparisonCriteria comparison = (ComparisonCriteria)c;
            return comparison.getRight() instanceof SubqueryValue && comparison.getOperator() == Operator.IN;
        }
        return false;
    }

    /**
     * Check whether the provided criteria nodes contain an OR logical operator
     *
     * @param c Criteria tested
     * @return True if one or more of the subtree nodes contains an OR logical operator
     */
    private boolean containsOrOperator(Criteria c) {
        // Only logical nodes are examined; NOT nodes and comparisons return false, so an OR that
        // sits below a NOT is not found.
        if (c instanceof LogicalCriteria) {
            if (((LogicalCriteria)c).getOperator() == LogicalOperator.Or) {
                return true;
            }
            return  containsOrOperator(((LogicalCriteria)c).getLeft()) ||
                    containsOrOperator(((LogicalCriteria)c).getRight());
        }
        return false;
    }

    /**
     * Writes one WHERE comparison wrapped in parentheses, e.g. "(Name = 'Acme')", choosing the
     * value format from the column's data type. It may instead capture FilterScope, refuse the
     * comparison (recording it and leaving the caller's builder untouched), or throw for value
     * errors. isNot carries an enclosing NOT and is applied only to LIKE, IN and IS/IS NOT.
     */
    private void appendSimpleCriteria(ComparisonCriteria c, StringBuilder sb, boolean isNot) throws ConnectorException {

        if (c == null) {
            return;
        }

        String field = c.getFieldName();
        boolean validField = true;
        boolean isFunction = false;
        String functionName = null;
        ObjectMetadata md = null;
        FieldMetadata fm = null;
        ResolvedField resolvedField = null;

        BooleanValue left = c.getLeft();

        if (!(left instanceof FunctionValue)) {
            if (!(left instanceof FieldReference)) {
                // The left side must be a function or a field reference; anything else is recorded
                // directly and sets hasUnsupportedCriteria, which makes OR nodes drop.
                errors.add(c);
                hasUnsupportedCriteria = true;
                return;
            }
            else {
                String fieldName = field;
                String tableName;

                // A scoped resolver maps an alias-qualified reference to a real table and column,
                // and the written field becomes that column. Otherwise the table is the
                // reference's qualifier or the main entity.
                if (aliasResolver instanceof ScopedAliasResolver) {
                    resolvedField = aliasResolver.resolve((FieldValue)c.getLeft());
                    tableName = resolvedField.tableName;
                    field = resolvedField.columnName;
                } else {
                    tableName = StringUtil.firstNonEmpty((c.getLeft() instanceof FieldReference) ? ((FieldReference)c.getLeft()).getTableName() : null, entityName);
                }

                md = ConnectionUtil.getObjectMetadata(config, tableName);

                fm = md.getField(fieldName);

                // A ConnectorException raised anywhere in this block is caught and ignored, and
                // the comparison continues toward being written.
                try {
                    // Guard against atypical columns, such as those in PickListValues custom functionality
                    boolean filterable;
                    // A column counts as filterable when either its filterable flag or its
                    // IsPseudoColumn flag is true.
                    filterable = StringUtil.toBoolean(fm.getProperty("filterable"), false);
                    if(!filterable)
                        filterable = StringUtil.toBoolean(fm.getProperty("IsPseudoColumn"), false);
                    // A polymorphic name-pointing column is filtered on the relationship's Type,
                    // so the written field changes and the name check below no longer matches the
                    // metadata name.
                    if((!StringUtil.isNullOrEmpty(fm.getProperty("polymorphicnamepointing")))) {
                        field = fm.getProperty("polymorphicnamepointing") + ".Type"; // e.g.: PolyField__r.Type
                    }
                    // Tables PickListValues and JobRecordResultsV2 only allow the equality operator.
                    if (filterable && (StringUtil.areEqual(entityName, "PickListValues") || StringUtil.areEqual(entityName, "JobRecordResultsV2"))) {
                        filterable = (c.getOperator() == Operator.EQUAL);
                    }
                    // With AggregateCompoundFields on, any column that belongs to a compound field
                    // is treated as not filterable.
                    if((filterable) && (StringUtil.toBoolean(config.getProperty("AggregateCompoundFields"), false))) {
                        filterable = StringUtil.isNullOrEmpty(SchemaInfo.getCompoundFieldName(fm));
                    }
                    // Rejection applies only while the written field still equals the metadata
                    // name: non-strict throws SoapFaultException, strict records the comparison
                    // and sets hasUnsupportedCriteria.
                    if((StringUtil.areEqual(fm.getName(), field)) && !filterable) {
                        if(!strict)
                            throw new SoapFaultException("Column is not filterable.");
                        errors.add(c);
                        hasUnsupportedCriteria = true;
                        return;
                    }
                }
                catch (ConnectorException ignored) {
                }
            }
        } else {
            // A function on the left is rendered by FunctionWriter, and that text becomes the
            // field; an unsupported function marks the comparison invalid.
            StringBuilder functionBuf = new StringBuilder();
            functionWriter.write(functionBuf, (FunctionValue)left);
            if (CriteriaValidator.isSupportedFunction((FunctionValue)left)) {
                isFunction = true;
                functionName = ((FunctionValue) left).getName();
                field = functionBuf.toString();
            } else {
                validField = false;
            }
        }

        String operator = c.getOperatorText();

        // A field named description, by written or resolved name, is always refused.
        if (StringUtil.areEqual(field, "description") || (resolvedField != null && StringUtil.areEqual(resolvedField.fieldName, "description"))) {
            validField = false;
        } else if (operator.equals("LIKE")) {
            // LIKE expects a literal on the right. A bracketed digit range such as "[0-9]" or a
            // single-letter range such as "[a-f]" (case-insensitive) anywhere in the pattern makes
            // it unsupported; "AB[1-3]%" is refused while "AB%" passes. LIKE on id fields or
            // reference-typed fields is refused too.
            String actual = ((LiteralValue)c.getRight()).getStringValue();
            boolean supported = !Pattern.compile("^.*\\[(\\d+-\\d+|[A-Z]-[A-Z])].*$", Pattern.CASE_INSENSITIVE).matcher(actual).matches();

            if (StringUtil.areEqual(field, "id") || !supported) {
                validField = false;
            } else if (md != null) {
                // Load the field metadata for the filter column in the Where clause.
                fm = md.findField(field, null);
                if (fm != null) {
                    validField = !"reference".equals(fm.getProperty("sf_type"));
                }
            }
        }

        // Views accept only "=" and only on TableName or RecordTypeId.
        if (CriteriaValidator.isView(entityName)) {
            if (!operator.equals("=")) {
                CriteriaValidator.reportError(errors, c, "300", "Only '=' is supported for this view.", strict);
                return;
            }
            if (!StringUtil.areEqual(field,"TableName") && !StringUtil.areEqual(field,"RecordTypeId")) {
                CriteriaValidator.reportError(errors, c, "300", "You can only filter with TableName.", strict);
                return;
            }
        }

        boolean isIdField = false;

        // From here an invalid comparison writes into a throwaway builder, leaving the caller's
        // clause untouched; its error is reported at the end of the method.
        if (!validField) {
            sb = new StringBuilder();
        }

        // Service searches
        if (operator.equals("=") && StringUtil.areEqual(field, "FilterScope")) {
            if (c.getRight() instanceof LiteralValue) {
                filterScope = ((LiteralValue) c.getRight()).getStringValue();
            }
            return;
        } else if (validField) {

            // isIdField drives the 15- or 18-character id check applied to every value below.
            isIdField = isReferenceField(fm);
            sb.append("(");
            if (operator.equals("LIKE") && isNot) {
                sb.append("NOT ");
            }

            // Under an enclosing NOT, IN is written as NOT IN.
            if ((operator.equals("IN") && isNot) || operator.equals("NOT IN")) {
                operator = "NOT IN";
            }

            sb.append(SchemaInfo.getQualifiedField(useTooling, config, entityName, field));
            // Example: "Email IS NULL" gives "(Email = null )", and under NOT gives "(Email !=
            // null )".
            if (operator.equals("IS")) {
                sb.append(isNot ? " != null " : " = null ");
            } else if (operator.equals("IS NOT")) {
                sb.append(isNot ? " = null " : " != null ");
            } else {
                String dataType;

                // if the left of comparison criteria is function format, then data type of left is always number except if it is the function "toLabel()".
                dataType = (isFunction && !StringUtil.areEqual(functionName, "tolabel")) ? "number" : "string";

                boolean constantInComparison = false;
                String rightValue = null;
                boolean inOp = false;
                // Only the symbolic comparison operators are checked here. Column-to-column
                // comparisons and null constants are refused, since IS handles nulls above.
                if (isComparisonOperator(operator)) {
                    if (c.getLeft() instanceof FieldReference && c.getRight() instanceof FieldReference) {
                        CriteriaValidator.reportError(errors, c, "300", "Filtering using operators `=, !=, <, >, <=, >=, <>` does not work when both operands are columns.", strict);
                        return;
                    }
                    if (c.getRight().getValue().getType() == ValueType.NULL) {
                        CriteriaValidator.reportError(errors, c, "300", "Filtering using operators `=, !=, <, >, <=, >=, <>` with null is not supported properly in SOQL query.", strict);
                        return;
                    }
                }

                if (!isFunction) {
                    String fld = c.getFieldName();
                    if (resolvedField != null) {
                        // Use the column field name to get the metadata about this entity field.
                        fld = resolvedField.fieldName;
                    }

                    // The int_dstype attribute, when present, overrides the default "string" type,
                    // so a value such as DateTime becomes datetime after lowercasing.
                    if (md != null) {
                        fm = md.getField(fld);

                        String dstype = SchemaInfo.getAttribute(fm, "int_dstype");
                        if (dstype != null) {
                            dataType = dstype.toLowerCase();
                        }
                    }
                    dataType = dataType.toLowerCase();

                    try {
                        BooleanValue bv = c.getRight();
                        // A SOQL subquery on the right is written as its own text, e.g. "(SELECT
                        // AccountId FROM Contact WHERE ...)". The type is forced to string and
                        // constantInComparison is set, so the text is neither quoted nor treated
                        // as an IN list, and "=" is turned into IN.
                        if (bv instanceof SubqueryValue) {
                            Query q = ((SubqueryValue) bv).getQuery();
                            if (q instanceof SoqlQuery) {
                                ConnectorQueryWriter qw = new ConnectorQueryWriter(config, q, strict);
                                String soqlCriteria = qw.buildWhere();

                                // Write the query.
                                StringBuilder psb = new StringBuilder();
                                psb.append("(SELECT ");

                                // List fields to query.
                                psb.append(qw.buildSelectList());

                                psb.append(" FROM ").append(SchemaInfo.getObjectName(useTooling, config, q.getTableName()));

                                if (soqlCriteria != null && !soqlCriteria.equals("")) {
                                    psb.append(" WHERE ").append(soqlCriteria);
                                }
                                psb.append(")");
                                constantInComparison = true;
                                rightValue = psb.toString();
                                dataType = "string";

                                if (StringUtil.areEqual(operator, "=")) {
                                    operator = "IN";
                                }
                            }
                        }

                        // Only constant right sides reach this point. An empty string for a
                        // non-VARCHAR field raises ValidationException.
                        if (rightValue == null) {
                            if (c.getRight().getValue().getType() != ValueType.NULL) {
                                if (c.getRight() instanceof LiteralValue) {
                                    validateEmptyValue(c.getRight().getValue().getText((String) null), fm.getDataType());
                                }
                                if (dataType.endsWith("datetime") || dataType.endsWith("date")) {
                                    rightValue = c.getRight().getValue().formatText(null, false).trim();
                                } else if (dataType.endsWith("time")) {
                                    rightValue = SchemaInfo.formatTime(c.getRight().getValue().getText((String) null));
                                } else {
                                    ValueConverter vc = config.getValueConverter();
                                    rightValue = c.getRight().getValue().formatText(null, vc.isHighPrecision()).trim();

                                    // Doubles are converted and reformatted so that their decimals
                                    // survive; for a custom field ending in "__c", a result with
                                    // no "." gets ".0" appended, so "5" becomes "5.0".
                                    if (dataType.endsWith("double") && !StringUtil.isNullOrEmpty(rightValue)) {
                                        rightValue = StringUtil.formatDouble((double)vc.convert(rightValue, java.sql.Types.DOUBLE, -1)); // ensure that decimals are maintained
                                        // Custom fields get the double written out with a ".0"
                                        if (fm != null && StringUtil.firstNonEmpty(SchemaInfo.getOriginalName(fm), fm.getName()).endsWith("__c") && !rightValue.contains(".")) {
                                            rightValue += ".0";
                                        }
                                    }
                                }

                                // Perform ID validation.
                                if (isIdField && !isValidSalesforceId(rightValue)) {
                                    // An id is accepted when it is null or exactly 15 or 18
                                    // characters long; a 10-character value is reported with code
                                    // 500 and the method stops.
                                    CriteriaValidator.reportError(errors, c, "500", StringUtil.format("Invalid Salesforce ID: {0}", rightValue), strict);
                                    return;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A ValidationException passes through unchanged; any other exception is
                        // wrapped in a ConnectorException with an empty code.
                        if (ex instanceof ValidationException) {
                            throw (ValidationException)ex;
                        }
                        throw new ConnectorException("", ExceptionUtil.getMessage(ex));
                    }

                    // IN values are rendered differently by type. Date-like values become an
                    // equality chain with no parentheses; all others become a comma list inside
                    // parentheses, with numbers left unquoted and other values passed through
                    // quoteValue. For example, numbers 1 and 2 give "(1,2)".
                    if ((StringUtil.areEqual(operator, "IN") || StringUtil.areEqual(operator, "NOT IN")) && !constantInComparison) {
                        inOp = true;

                        boolean dateLikeConstantValue = dataType.endsWith("datetime") || dataType.endsWith("date");
                        boolean isNotOp = StringUtil.areEqual(operator, "NOT IN");
                        StringBuilder parenBuf = new StringBuilder();
                        StringBuffer innerBuf = new StringBuffer();
                        // Logic to enclose in parentheses
                        if (!dateLikeConstantValue) {
                            parenBuf.append("(");
                        }

                        try {
                            if (c.getRight() instanceof ValueList) {
                                ValueList vl = (ValueList)c.getRight();
                                int sqlType = fm.getDataType();
                                for (BooleanValue lv : vl.getValues()) {
                                    rightValue = valueOrNull(lv.getValue());

                                    validateEmptyValue(rightValue, sqlType);

                                    // Perform ID validation.
                                    if (isIdField && !isValidSalesforceId(rightValue)) {
                                        CriteriaValidator.reportError(errors, c, "500", StringUtil.format("Invalid Salesforce ID: {0}", rightValue), strict);
                                        return;
                                    }

                                    // Date values become "col = v1 OR col = v2", or "col != v1 AND
                                    // col != v2" for NOT IN, so the IN operator is not used for
                                    // dates.
                                    if (dateLikeConstantValue) {
                                        appendInValue(innerBuf, dataType, rightValue, isNotOp, fm);
                                    } else {
                                        if (innerBuf.length() > 0) {
                                            innerBuf.append(",");
                                        }
                                        if (ValueType.NUMBER == lv.getValue().getType()) {
                                            innerBuf.append(rightValue);
                                        } else {
                                            innerBuf.append(CriteriaValidator.quoteValue(rightValue, c.getOperator()));
                                        }
                                    }
                                }
                                parenBuf.append(innerBuf.toString());
                            } else if (c.getRight() instanceof FieldReference) {   // General column.
                                // A column on the right side of IN throws instead of being
                                // written.
                                throw new SoapFaultException("The right criteria is a general column which does not supported in this version.");
                            } else { // When the comparison criteria is (IN $VALUE),
                                // A single non-list value still yields a one-item list, e.g. "(5)"
                                // for a number.
                                rightValue = valueOrNull(c.getRight().getValue());

                                // Perform ID validation.
                                if (isIdField && !isValidSalesforceId(rightValue)) {
                                    CriteriaValidator.reportError(errors, c, "500", StringUtil.format("Invalid Salesforce ID: {0}", rightValue), strict);
                                    return;
                                }

                                if (dateLikeConstantValue) {
                                    appendInValue(innerBuf, dataType, rightValue, isNotOp, fm);
                                    parenBuf.append(innerBuf);
                                } else if (ValueType.NUMBER == ((LiteralValue)c.getRight()).getValue().getType()) {
                                    parenBuf.append(rightValue);
                                } else {
                                    parenBuf.append(CriteriaValidator.quoteValue(rightValue, c.getOperator()));
                                }
                            }

                            if (!dateLikeConstantValue) {
                                parenBuf.append(")");
                            }
                            rightValue = parenBuf.toString();

                        } catch (Exception ex) {
                            if (ex instanceof ValidationException) {
                                throw (ValidationException)ex;
                            }
                            throw new ConnectorException("", ExceptionUtil.getMessage(ex));
                        }
                    }
                } else {
                    try {
                        rightValue = c.getRight().getValue().formatText(null, config.getValueConverter().isHighPrecision()).trim();
                    } catch (Exception ex) {
                        throw new ConnectorException("", ExceptionUtil.getMessage(ex));
                    }
                }

                // Substitute a simple =/!= operator with includes/excludes if the filter column is a multi-select picklist field.
                if (operator.equals("IN") || operator.equals("NOT IN") || operator.equals("=") || operator.equals("!=")) {
                    // On a multi-select picklist, IN and = become includes, while NOT IN and !=
                    // become excludes.
                    if (fm != null) {
                        String sfType = fm.getProperty("sf_type");
                        if (!StringUtil.isNullOrEmpty(sfType) && sfType.equals("multipicklist") ) {
                            operator = (operator.equals("IN") || operator.equals("=")) ? "includes" : "excludes";
                        }
                    }
                }

                sb.append(" ").append(operator).append(" ");

                // For string and id types, plain constants are quoted and an empty value becomes
                // ''. Values from includes/excludes that came from = or != are additionally
                // wrapped in parentheses.
                if (dataType.endsWith("string") || dataType.endsWith("id")) {
                    if (!inOp && !constantInComparison) {
                        rightValue = StringUtil.isNullOrEmpty(rightValue) ? "''" : CriteriaValidator.quoteValue(rightValue, c.getOperator());
                    }

                    String operatorText = c.getOperatorText();
                    if (((operator.equals("includes") || operator.equals("excludes")) && (operatorText.equals("=") || operatorText.equals("!=")))) { // picklist handling
                        rightValue = "(" + rightValue + ")";
                    }

                    sb.append(rightValue);
                } else if (dataType.endsWith("datetime") || dataType.endsWith("date")) {
                    String datetime = "";
                    // A single date constant is reparsed and reformatted as a date or date-time
                    // pattern; a parse failure leaves the earlier formatted text as it is.
                    if (!inOp) {
                        try {
                            DateValue dv = DateValue.parse(rightValue, false, true);
                            if (dataType.endsWith("datetime"))
                                datetime = dv.format("yyyy-MM-dd'T'HH:mm:sszzz");
                            else if (dataType.endsWith("date")) {
                                datetime = dv.format("yyyy-MM-dd");
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        // For a date IN chain the chain already names the column, so the text
                        // after the last "(" (the column and " IN ") is removed. "(CloseDate IN "
                        // becomes "(", then the chain and ")" give "(CloseDate = v1 OR CloseDate =
                        // v2)".
                        sb.replace(sb.lastIndexOf("(") + 1, sb.length(), "");
                    }
                    if (!datetime.equals("")) {
                        rightValue = datetime;
                    }
                    sb.append(rightValue);
                } else if (dataType.endsWith("boolean")) {
                    // Boolean columns cannot take IN or NOT IN.
                    if (inOp) {
                        throw new ConnectorException("SFSQL", "The IN and NOT IN operators are supported with only string and number columns.");
                    }
                    // Booleans are written as true or false; text that toBoolean does not
                    // recognise defaults to false.
                    sb.append(StringUtil.toBoolean(rightValue, false) ? "true" : "false");
                } else {
                    sb.append(rightValue);
                }
            }
            sb.append(")");
        }

        // Check to see whether this is a valid filter that will be allowed through.
        if (!validField) {
            // An invalid comparison wrote only to the throwaway builder, so this is where it is
            // recorded.
            CriteriaValidator.reportError(errors, c, "Evaluation", "The specified criteria cannot be supported by SOQL.", strict);
            return;
        }
    }

    /**
     * Appends one date IN entry as "column = value", or "column != value" for NOT IN, joined to
     * earlier entries by OR or AND. An unparsable value keeps its raw text, and a null or empty
     * value is skipped.
     */
    private void appendInValue(StringBuffer buf, String type, String inValue, boolean isNotOp, FieldMetadata fm) {
        String datetime = "";
        try {
            DateValue dv = DateValue.parse(inValue, false, true);
            if (type.endsWith("datetime")) {
                datetime = dv.format("yyyy-MM-dd'T'HH:mm:sszzz");
            } else if (type.endsWith("date")) {
                datetime = dv.format("yyyy-MM-dd");
            }
        } catch (ConnectorException ex) {
        }

        if (!datetime.equals("")) {
            inValue = datetime;
        }

        if (!StringUtil.isNullOrEmpty(inValue)) {
            if (buf.length() > 0) {
                buf.append(isNotOp ? " AND " : " OR ");
            }
            buf.append(SchemaInfo.getColumnName(useTooling, fm, fm.getName())).append(isNotOp ? " != " : " = ").append(inValue);
        }

    }

    /**
     * Throws only for an empty string on a non-VARCHAR type; null and VARCHAR values pass. For
     * example, "" on an INTEGER column raises code 500.
     */
    private void validateEmptyValue(String value, int sqlType) throws ValidationException {
        if (sqlType != java.sql.Types.VARCHAR && value != null && value.equals("")) {
            throw new ValidationException("500", "Cannot convert empty string to dataType: " + TypeNames.getName(sqlType));
        }
    }

    /**
     * A column with sf_type reference or id counts; null metadata returns false.
     */
    private boolean isReferenceField(FieldMetadata fm) {
        if (fm != null) {
            String sfType = fm.getProperty("sf_type");
            return StringUtil.areEqual(sfType, "reference") || StringUtil.areEqual(sfType, "id");
        }
        return false;
    }

    /**
     * A length-only check: null, or a value of 15 or 18 characters, passes, and the characters
     * themselves are not examined.
     */
    private boolean isValidSalesforceId(String id) {
        return id == null || id.length() == 15 || id.length() == 18;
    }

    /**
     * A null-typed value becomes Java null; any other value becomes its text.
     */
    private String valueOrNull(ValueExpression ve) {
        return (ve.getType() == ValueType.NULL) ? null : ve.getText((String) null);
    }

    /**
     * IS, LIKE and IN are not in this set, so they skip the null and column-to-column checks.
     */
    private static boolean isComparisonOperator(String op) {
        return op.equals("=") || op.equals("!=") || op.equals("<>") || op.equals("<") || op.equals("<=") || op.equals(">") || op.equals(">=");
    }

    /**
     * Extracts the comparison's filter values under other:internalname and returns true when any
     * listed value, or the single value if the list is empty, equals the literal checked here. A
     * comparison from which no values can be extracted returns false.
     */
    private boolean isEmptyIdFilter(ComparisonCriteria crit) throws ConnectorException {
        FieldFilterInfo idfi = new FieldFilterInfo();
        if(ConnectionUtil.extractFilterValues(crit, new FieldFilterInfo(), idfi, null, crit.getOperator(), "other:internalname")) {
            if (idfi.getValues() != null && idfi.getValues().size() > 0) {
                for (String id : idfi.getValues()) {
                    if ("000000000000000AAA".equals(id))
                        return true;
                }
            } else if ("000000000000000AAA".equals(idfi.getValue()))
                return true;
        }
        return false;
    }

    /**
     * Meaningful only after buildWhereClause has run; null when no FilterScope equality was seen.
     */
    public String getFilterScope() {
        return filterScope;
    }

    /**
     * HAVING reuses the same recursion with not=true and havingOnly=true; a null query or a
     * missing HAVING tree yields an empty string.
     */
    public String buildHavingClause() throws ConnectorException {
        StringBuilder sb = new StringBuilder();
        if (this.query == null || this.query.getHaving() == null) return  sb.toString();

        appendCriteriaForEntity(this.query.getHaving(), sb, "", true, true);
        return sb.toString();
    }
}
