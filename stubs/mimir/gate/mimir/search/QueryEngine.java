/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.search;

import gate.mimir.index.IndexException;
import gate.mimir.index.IndexedDocument;
import gate.mimir.index.Indexer;
import gate.mimir.search.query.Binding;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;

/** Opens an index written by the Indexer and answers questions about its documents. */
public class QueryEngine {
  private List<IndexedDocument> documents;

  @SuppressWarnings("unchecked")
  public QueryEngine(File indexDir) throws IndexException {
    File indexFile = new File(indexDir, Indexer.INDEX_FILE_NAME);
    if (!indexFile.isFile()) {
      throw new IndexException("No index in " + indexDir);
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
          new FileInputStream(indexFile)));
      try {
        documents = (List<IndexedDocument>) in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new IndexException(e);
    }
  }

  /** Number of documents in the index; their ids run from 0 to this less one. */
  public int getDocumentsCount() {
    return documents.size();
  }

  public IndexedDocument getDocument(int documentId) throws IndexException {
    if (documentId < 0 || documentId >= documents.size()) {
      throw new IndexException("No document " + documentId);
    }
    return documents.get(documentId);
  }

  public String getDocumentTitle(int documentId) throws IndexException {
    return getDocument(documentId).getTitle();
  }

  /** The token texts of a hit and the text that follows each of them. */
  public String[][] getHitText(Binding hit) throws IndexException {
    IndexedDocument doc = getDocument(hit.getDocumentId());
    int from = hit.getTermPosition();
    int to = from + hit.getLength();
    return new String[][] {Arrays.copyOfRange(doc.getTokens(), from, to),
        Arrays.copyOfRange(doc.getSpaces(), from, to)};
  }

  public void close() {
    documents = null;
  }
}
