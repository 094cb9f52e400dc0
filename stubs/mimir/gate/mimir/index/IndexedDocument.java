/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.index;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One indexed document: its title, its tokens in document order, the text after each token and,
 * per indexed feature, each token's value (null where the token has none).
 */
public class IndexedDocument implements Serializable {
  private static final long serialVersionUID = 1L;

  final String title;
  final String[] tokens;
  final String[] spaces;
  final Map<String, String[]> features = new HashMap<String, String[]>();

  IndexedDocument(String title, int size) {
    this.title = title;
    this.tokens = new String[size];
    this.spaces = new String[size];
  }

  public String getTitle() {
    return title;
  }

  public String[] getTokens() {
    return tokens;
  }

  public String[] getSpaces() {
    return spaces;
  }

  /** The value of a feature at a token position, null when the feature is not indexed or unset. */
  public String getFeature(String feature, int position) {
    String[] values = features.get(feature);
    return values == null ? null : values[position];
  }

  public int size() {
    return tokens.length;
  }
}
