/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.search.query;

import gate.mimir.index.IndexedDocument;
import gate.mimir.search.QueryEngine;

import java.io.IOException;

/** A query over single tokens. */
public abstract class QueryNode {

  /** True when the token at this position of the document is a hit. */
  public abstract boolean matches(IndexedDocument doc, int position);

  public QueryExecutor getQueryExecutor(QueryEngine engine) throws IOException {
    return new QueryExecutor(engine, this);
  }
}
