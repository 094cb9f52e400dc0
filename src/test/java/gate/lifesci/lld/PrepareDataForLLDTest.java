/*
 * Runs PrepareDataForLLD on a fixture gwas dir whose medline and rif title maps list only genes
 * 100 and 200. It then checks the N-Triples file written under version37: each SNP lying in or
 * near one of those genes gets a belongsToGene triple and then a hasLocation literal, and rs5,
 * lying in the unlisted gene 300, gets none.
 */
package gate.lifesci.lld;

import static org.junit.Assert.assertEquals;

import gate.lifesci.GwasFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PrepareDataForLLDTest {

  /**
   * Builds one expected triple line from the SNP subject URI and a predicate URI in the same
   * namespace, followed by the object exactly as passed, with its terminator included.
   */
  static String snp(String id, String predicate, String object) {
    return "<http://linkedlifedata.com/resource/hapmap/snp/" + id
        + "> <http://linkedlifedata.com/resource/hapmap/" + predicate + "> " + object;
  }

  @Test
  public void writesSnpStatementsForIndexedGenes() throws Exception {
    File dir = new File(GwasFixture.DIR, "lld");
    GwasFixture.textFiles(dir);
    // genes 100 and 200 are indexed, 300 is not
    GwasFixture.write(new File(dir, "mimir-indices/medline-index/docIdToDocTitleMap.obj"),
        "100.1001.xml\n100.1002.xml\n");
    GwasFixture.write(new File(dir, "mimir-indices/rif-index/docIdToDocTitleMap.obj"),
        "200.2001.xml\n");
    PrepareDataForLLD.main(new String[] {dir.getPath()});
    String gene = "<http://linkedlifedata.com/resource/entrezgene/id/";
    // rs1 lies in gene 100, rs2 30000 past its end, rs4 in gene 200; rs3 is far from both
    assertEquals(Arrays.asList(snp("rs1", "belongsToGene", gene + "100>."),
        snp("rs1", "hasLocation", "\"105000\" ."), snp("rs2", "belongsToGene", gene + "100>."),
        snp("rs2", "hasLocation", "\"140000\" ."), snp("rs4", "belongsToGene", gene + "200>."),
        snp("rs4", "hasLocation", "\"510000\" .")),
        Files.readAllLines(new File(dir, "version37/snp-statements-for-lld.nt").toPath()));
  }
}
