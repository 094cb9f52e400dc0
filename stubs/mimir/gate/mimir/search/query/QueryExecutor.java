/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.search.query;

import gate.mimir.index.IndexException;
import gate.mimir.index.IndexedDocument;
import gate.mimir.search.QueryEngine;

import java.io.IOException;

/** Walks the documents that hold hits of a query, and the hits inside each, in order. */
public class QueryExecutor {
  private final QueryEngine engine;
  private final QueryNode query;
  private int currentDocument = -1;
  private IndexedDocument current;
  private int position;

  public QueryExecutor(QueryEngine engine, QueryNode query) {
    this.engine = engine;
    this.query = query;
  }

  /**
   * Moves to the next document with a hit that comes after both the current one and greaterThan.
   * @return its id, or -1 when none is left
   */
  public int nextDocument(int greaterThan) throws IOException {
    try {
      for (int d = Math.max(currentDocument, greaterThan) + 1;
          d < engine.getDocumentsCount(); d++) {
        IndexedDocument doc = engine.getDocument(d);
        for (int i = 0; i < doc.size(); i++) {
          if (query.matches(doc, i)) {
            currentDocument = d;
            current = doc;
            position = i;
            return d;
          }
        }
      }
    } catch (IndexException e) {
      throw new IOException(e);
    }
    currentDocument = engine.getDocumentsCount();
    current = null;
    return -1;
  }

  /** The next hit in the current document, or null when there is none. */
  public Binding nextHit() throws IOException {
    for (; current != null && position < current.size(); position++) {
      if (query.matches(current, position)) {
        return new Binding(currentDocument, position++, 1);
      }
    }
    return null;
  }

  public void close() throws IOException {
    current = null;
  }
}
