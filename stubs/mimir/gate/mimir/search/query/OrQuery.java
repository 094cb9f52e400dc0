/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.search.query;

import gate.mimir.index.IndexedDocument;

import java.util.Arrays;

/** Hits every token that any of its parts hits. */
public class OrQuery extends QueryNode {
  private final QueryNode[] nodes;

  public OrQuery(QueryNode... nodes) {
    this.nodes = nodes;
  }

  @Override
  public boolean matches(IndexedDocument doc, int position) {
    for (QueryNode node : nodes) {
      if (node.matches(doc, position)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "OR" + Arrays.toString(nodes);
  }
}
