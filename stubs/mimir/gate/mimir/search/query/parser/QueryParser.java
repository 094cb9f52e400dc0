/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.search.query.parser;

import gate.mimir.search.query.OrQuery;
import gate.mimir.search.query.QueryNode;
import gate.mimir.search.query.TermQuery;

/** Parses queries of feature:value terms joined by OR, such as "ConceptId:C1 OR ConceptId:C2". */
public class QueryParser {

  public static QueryNode parse(String query) throws ParseException {
    String[] terms = query.trim().split("\\s+OR\\s+");
    QueryNode[] nodes = new QueryNode[terms.length];
    for (int i = 0; i < terms.length; i++) {
      if (!terms[i].matches("[^:\\s]+:[^:\\s]+")) {
        throw new ParseException("Not a feature:value term: '" + terms[i] + "' in " + query);
      }
      int colon = terms[i].indexOf(':');
      nodes[i] = new TermQuery(terms[i].substring(0, colon), terms[i].substring(colon + 1));
    }
    return nodes.length == 1 ? nodes[0] : new OrQuery(nodes);
  }
}
