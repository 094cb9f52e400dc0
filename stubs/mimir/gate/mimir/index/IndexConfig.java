/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.index;

import java.io.File;

/**
 * What an index holds: its directory, the annotation set whose Token annotations are its tokens
 * (null for the default set) and the token features that can be searched.
 */
public class IndexConfig {
  final File indexDirectory;
  final String annotationSetName;
  final String[] features;

  public IndexConfig(File indexDirectory, String annotationSetName, String... features) {
    this.indexDirectory = indexDirectory;
    this.annotationSetName = annotationSetName;
    this.features = features;
  }
}
