/*
 * Rebuilds the whole fixture gwas dir with PrepareMimirIndices, then checks each side file and
 * index title map that the build writes. It also queries the UMLS concept index once, and reruns
 * the builder on a second dir to see where that run's output lands.
 */
package gate.lifesci.lld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gate.lifesci.GwasFixture;
import gate.lifesci.mimir.UmlsIndexSearcher;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PrepareMimirIndicesTest {

  /**
   * Reads a file under the fixture indices dir and sorts its lines in natural order, because the
   * builder's write order is not part of the check.
   */
  static List<String> lines(String path) throws Exception {
    List<String> lines = Files.readAllLines(new File(GwasFixture.INDICES, path).toPath());
    lines.sort(null);
    return lines;
  }

  @Test
  public void buildsEveryIndex() throws Exception {
    // true forces a full rebuild even when an earlier test left a terms index in place.
    GwasFixture.indexed(true);
    // months run 01-12 and a missing month or day is 01
    assertEquals(Arrays.asList("1001\t20010510", "1002\t20050101", "2001\t20030301"),
        lines("pubmed2Date.txt"));
    assertEquals(Arrays.asList("1001\tSmoking and ADA", "2001\tBRCA in cells"),
        lines("pubmed2Title.txt"));
    // the undated GeneRIF of pubmed 7777 is left out
    assertEquals(Arrays.asList("100.1001.xml", "200.2001.xml"),
        lines("rif-index/docIdToDocTitleMap.obj"));
    List<String> abstracts = Arrays.asList("100.1001.xml", "100.1002.xml", "200.2001.xml");
    assertEquals(abstracts, lines("medline-index/docIdToDocTitleMap.obj"));
    assertEquals(abstracts, lines("terms-index/docIdToDocTitleMap.obj"));
    // The snp index holds one document per gene with literature; gene 300 has none, so neither it
    // nor rs5 appears, and rs3 lies near no gene.
    assertEquals(Arrays.asList("100.xml", "200.xml"), lines("snp-index/docIdToDocTitleMap.obj"));
    assertEquals(Arrays.asList("rs1", "rs2", "rs4"), lines("snp-index/indexedSnps.txt"));
    assertEquals(Arrays.asList("C0001.xml", "C0002.xml", "C0003.xml", "C0004.xml"),
        lines("umls-concept-index/docIdToDocTitleMap.obj"));
    // a keyword holding '&' is indexed
    assertEquals(Collections.singleton("C0004"), new UmlsIndexSearcher(
        new File(GwasFixture.INDICES, "umls-concept-index")).getConceptIds("head & neck"));
    // every index goes under the gwas dir given, whatever mimir.index.dir says
    File other = new File(GwasFixture.DIR, "other");
    GwasFixture.create(other);
    PrepareMimirIndices.main(new String[] {other.getPath()});
    assertTrue(new File(other, "mimir-indices/umls-concept-index/docIdToDocTitleMap.obj").exists());
  }
}
