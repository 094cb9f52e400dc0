/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.index;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the tokens of each document given to it; documents are numbered 0, 1, 2... in the order
 * they are indexed, and close() writes them all into the index directory.
 */
public class Indexer {
  /** Name of the file, inside the index directory, that holds the index. */
  public static final String INDEX_FILE_NAME = "mimir-index.ser";

  private final IndexConfig config;
  private final ArrayList<IndexedDocument> documents = new ArrayList<IndexedDocument>();

  public Indexer(IndexConfig config) throws IndexException {
    this.config = config;
    File dir = config.indexDirectory;
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IndexException("Cannot create the index directory " + dir);
    }
  }

  public void indexDocument(Document doc) {
    AnnotationSet set = config.annotationSetName == null ? doc.getAnnotations()
        : doc.getAnnotations(config.annotationSetName);
    List<Annotation> tokens = Utils.inDocumentOrder(set.get("Token"));
    String path = doc.getSourceUrl().getPath();
    IndexedDocument indexed = new IndexedDocument(path.substring(path.lastIndexOf('/') + 1),
        tokens.size());
    for (String feature : config.features) {
      indexed.features.put(feature, new String[tokens.size()]);
    }
    String content = doc.getContent().toString();
    for (int i = 0; i < tokens.size(); i++) {
      Annotation token = tokens.get(i);
      int end = token.getEndNode().getOffset().intValue();
      indexed.tokens[i] = content.substring(token.getStartNode().getOffset().intValue(), end);
      int next = i + 1 < tokens.size() ? tokens.get(i + 1).getStartNode().getOffset().intValue()
          : end;
      indexed.spaces[i] = next > end ? content.substring(end, next) : "";
      for (String feature : config.features) {
        Object value = token.getFeatures().get(feature);
        indexed.features.get(feature)[i] = value == null ? null : value.toString();
      }
    }
    documents.add(indexed);
  }

  /** Writes the index, replacing any older index in the directory. */
  public void close() throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
        new FileOutputStream(new File(config.indexDirectory, INDEX_FILE_NAME))));
    try {
      out.writeObject(documents);
    } finally {
      out.close();
    }
  }
}
