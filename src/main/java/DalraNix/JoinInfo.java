package DalraNix;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The joins of a query written in SOQL: the entity the query reads, the kind of join, its join
 * specs, its aliases (alias to entity name) and how many relationships it reads through.
 */
class JoinInfo {
  private final String entityName;
  private final JoinType joinType;
  private final int relationshipCount;
  private final ArrayList<JoinSpec> joins = new ArrayList<JoinSpec>();
  private final Map<String, String> aliases = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public JoinInfo(String entityName, JoinType joinType, int relationshipCount) {
    this.entityName = entityName;
    this.joinType = joinType;
    this.relationshipCount = relationshipCount;
  }

  public String getEntityName() {
    return this.entityName;
  }

  public JoinType getJoinType() {
    return this.joinType;
  }

  public int getRelationshipCount() {
    return this.relationshipCount;
  }

  public ArrayList<JoinSpec> getJoins() {
    return this.joins;
  }

  public Map<String, String> getAliases() {
    return this.aliases;
  }
}
