/*
 * Tests two lld Utils helpers. The first builds a gene-to-name file from a gene2pubmed list, with
 * names looked up at the endpoint. The second splits gzipped MEDLINE citations into one XML file
 * per gene and abstract pair, spread over numbered folders.
 */
package gate.lifesci.lld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gate.lifesci.GwasFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilsTest {

  static final File DIR = new File(GwasFixture.DIR, "lld-utils");

  @Test
  public void collectsGeneNamesFromTheEndpoint() throws Exception {
    File gene2pubmed = new File(DIR, "gene2pubmed.txt");
    // Gene 100 appears twice, yet the expected output has exactly one line per gene.
    GwasFixture.write(gene2pubmed, "#gene\tpubmed\n100\t1001\n200\t2001\n100\t1002\n");
    File names = new File(DIR, "geneNames.txt");
    Utils.main(new String[] {gene2pubmed.getPath(), names.getPath()});
    // gene 200 has no official name at the endpoint
    List<String> lines = Files.readAllLines(names.toPath());
    // Sorted because the line order of the names file is not checked.
    lines.sort(null);
    assertEquals(Arrays.asList("100\tADA", "200\tUnknown"), lines);
  }

  @Test
  public void writesOneFilePerGeneAndAbstract() throws Exception {
    GwasFixture.delete(DIR);
    // Makes 1200 pairs in all: two for gene 100, plus 1198 genes that all cite pubmed 3000.
    StringBuilder gene2pubmed = new StringBuilder("100\t1001\n100\t1002\n");
    for (int gene = 1; gene <= 1198; gene++) {
      gene2pubmed.append(gene).append("\t3000\n");
    }
    GwasFixture.write(new File(DIR, "gene2pubmed.txt"), gene2pubmed.toString());
    GwasFixture.write(new File(DIR, "medline/m1.xml.gz"),
        GwasFixture.citation("1001", "DateCreated", "2001", "May", "10", "Smoking and ADA", "A.")
        + GwasFixture.citation("1002", "DateCreated", "2005", null, null, null, "B.")
        + GwasFixture.citation("3000", "DateCreated", "2006", null, null, "Many genes", "C."));
    File out = new File(DIR, "out");
    // out is the root of the numbered folders; each file is named gene.pubmed.xml.
    Utils.medlineAbstractsToFiles(new File(DIR, "medline"), new File(DIR, "gene2pubmed.txt"), out);
    String first = new String(Files.readAllBytes(new File(out, "0/100.1001.xml").toPath()), "UTF-8");
    assertTrue(first, first.contains("pubMedId=\"1001\"><Title>Smoking and ADA</Title>A."));
    // a citation without a title does not take the previous one's
    String second = new String(Files.readAllBytes(new File(out, "0/100.1002.xml").toPath()), "UTF-8");
    assertTrue(second, second.contains("<Title></Title>B."));
    // the 1200th file opens a new folder
    assertEquals(1199, new File(out, "0").list().length);
    assertEquals(1, new File(out, "1200").list().length);
  }
}
