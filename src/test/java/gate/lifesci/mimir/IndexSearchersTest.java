/*
 * Checks the concept, terms and UMLS searchers against indexes built from the fixture, and reuses
 * those indexes when an earlier run left them in place. One test indexes two small concept files
 * of its own with MimirIndexer, then looks up concepts and keywords. The other tests query the
 * prebuilt terms and UMLS indexes for co-occurring terms and for keyword expansion.
 */
package gate.lifesci.mimir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gate.lifesci.Constants;
import gate.lifesci.GwasFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class IndexSearchersTest {

  @BeforeClass
  public static void indexes() throws Exception {
    // false keeps existing indexes, so the build runs only when the terms index title map is
    // missing.
    GwasFixture.indexed(false);
  }

  @Test
  public void indexesConceptFiles() throws Exception {
    File conceptDir = new File(GwasFixture.DIR, "concepts");
    GwasFixture.delete(conceptDir);
    // Each Token carries the ConceptId and string features that the concept index config records.
    GwasFixture.write(new File(conceptDir, "C0007.xml"),
        "<Data><Token ConceptId=\"C0007\" string=\"asthma\">asthma</Token></Data>");
    GwasFixture.write(new File(conceptDir, "C0008.xml"), "<Data><Token ConceptId=\"C0008\" "
        + "string=\"wheeze\">wheeze</Token> <Token ConceptId=\"C0008\" string=\"wheezing\">"
        + "wheezing</Token></Data>");
    File indexDir = new File(GwasFixture.DIR, "concept-index");
    new MimirIndexer(indexDir, MimirUtils.getUmlsConceptsIndexConfig(indexDir))
        .indexConceptFiles(conceptDir);
    List<String> titles =
        Files.readAllLines(new File(indexDir, Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME).toPath());
    titles.sort(null);
    assertEquals(Arrays.asList("C0007.xml", "C0008.xml"), titles);
    UmlsIndexSearcher searcher = new UmlsIndexSearcher(indexDir);
    // The capitalised Wheeze still finds C0008, so this lookup does not depend on case.
    assertEquals(Collections.singleton("C0008"), searcher.getConceptIds("Wheeze"));
    assertEquals(new HashSet<String>(Arrays.asList("wheeze", "wheezing")),
        searcher.getKeywords(Collections.singleton("C0008")));
  }

  @Test
  public void ranksCoOccurringTerms() throws Exception {
    // the abstracts of pubmed 1001 and 1002 hold ADA; eight of their terms tie at 3/13
    // built here: Constants found no terms index if PrepareMimirIndices ran in this JVM
    TermsIndexSearcher searcher = new TermsIndexSearcher(new File(GwasFixture.INDICES, "terms-index"));
    List<String> terms = searcher.getTerms("ADA", 10);
    // Only the first nine ranks are fixed; among the tied terms, position ten may be either in or
    // smoking.
    assertEquals(Arrays.asList("ada", "binds", "increases", "levels", "lung", "nicotine",
        "receptors", "tissue", "."), terms.subList(0, 9));
    assertTrue(Arrays.asList("in", "smoking").contains(terms.get(9)));
    // The second argument caps how many terms come back.
    assertEquals(3, searcher.getTerms("ADA", 3).size());
  }

  @Test
  public void expandsKeywordsThroughUmls() throws Exception {
    // smoking is concept C0002, also named cigarette smoking; C0003 (tobacco use) is narrower
    Set<String> keywords = new HashSet<String>(Collections.singleton("smoking"));
    new UmlsIndexSearcher(new File(GwasFixture.INDICES, "umls-concept-index"))
        .mergeUmlsResults(keywords);
    assertEquals(new HashSet<String>(Arrays.asList("smoking", "cigarette smoking", "tobacco use")),
        keywords);
  }
}
