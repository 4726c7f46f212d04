package DalraNix;

import java.util.List;

/**
 * A query as a node of a query tree: the entity it reads and the entities it joins.
 */
interface QueryNode {
  EntityReference getFrom();

  List<EntityReference> getJoins();
}
