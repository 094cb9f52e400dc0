/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.search.query;

import gate.mimir.index.IndexedDocument;

/** Hits every token whose feature has the given value, ignoring case. */
public class TermQuery extends QueryNode {
  private final String feature;
  private final String value;

  public TermQuery(String feature, String value) {
    this.feature = feature;
    this.value = value;
  }

  @Override
  public boolean matches(IndexedDocument doc, int position) {
    return value.equalsIgnoreCase(doc.getFeature(feature, position));
  }

  @Override
  public String toString() {
    return feature + ":" + value;
  }
}
