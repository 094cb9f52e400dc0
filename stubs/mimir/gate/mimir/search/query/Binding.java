/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.search.query;

/** One hit: a run of tokens in a document. */
public class Binding {
  private final int documentId;
  private final int termPosition;
  private final int length;

  public Binding(int documentId, int termPosition, int length) {
    this.documentId = documentId;
    this.termPosition = termPosition;
    this.length = length;
  }

  public int getDocumentId() {
    return documentId;
  }

  public int getTermPosition() {
    return termPosition;
  }

  public int getLength() {
    return length;
  }
}
