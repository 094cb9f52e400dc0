/*
 * Drives SNPGeneRIFScoreService through a full run via main, through runs limited by a date rule,
 * and through the constructors that take SNPs from an array, a file or a SPARQL query, then loads
 * the saved services back. Each service writes into its own folder, and output is read only after
 * the run's last file appears. With one smoking group and one nicotine group, the expected scores
 * equal the share of groups found in the documents about a SNP's genes.
 */
package gate.lifesci.scoring.gwas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gate.lifesci.Constants;
import gate.lifesci.GwasFixture;
import gate.lifesci.Utils;
import gate.lifesci.scoring.ScoreService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SNPGeneRIFScoreServiceTest {

  /**
   * Two groups of one keyword each, in the word;group form, so each expected score is 0, 0.5 or 1.
   */
  static final String[] KEYWORDS = {"smoking;1", "nicotine;2"};

  static File root = new File(GwasFixture.DIR, "score-services");

  static File api = new File(GwasFixture.DIR, "api-services");

  @BeforeClass
  public static void indexes() throws Exception {
    GwasFixture.indexed(false);
    GwasFixture.delete(root);
    GwasFixture.delete(api);
  }

  static File dir(String name) {
    // Names starting with api go under a separate root, so loadAll later sees only those three
    // services.
    File dir = new File(name.startsWith("api") ? api : root, name);
    dir.mkdirs();
    return dir;
  }

  /** Waits for the scoring thread's last write, then returns the score lines. */
  static List<String> scores(File dir) throws Exception {
    // Polls up to 600 times at 100 ms, about a minute, then waits a further half second before
    // reading.
    for (int i = 0; i < 600 && !new File(dir, "histogram.xml").exists(); i++) {
      Thread.sleep(100);
    }
    Thread.sleep(500);
    List<String> lines = Files.readAllLines(new File(dir, "snp-scores.csv").toPath());
    // Drops the csv header line.
    return lines.subList(1, lines.size());
  }

  @Test
  public void scoresEveryIndexedSnp() throws Exception {
    SNPGeneRIFScoreService.main(new String[] {root.getPath()});
    File dir = new File(root, "Example1");
    // rs1 and rs2 both map to gene 100, whose abstracts 1001 and 1002 name smoking and nicotine,
    // giving 2/2; rs4's gene 200 has only 2001, on smoking, giving 1/2.
    assertEquals(Arrays.asList("rs1,1.0,100;", "rs2,1.0,100;", "rs4,0.5,200;"), scores(dir));
    SNPGeneRIFScoreService loaded = (SNPGeneRIFScoreService) SNPGeneRIFScoreService.load(dir);
    Map<Double, Long> histogram = new HashMap<Double, Long>();
    histogram.put(1.0, 2L);
    histogram.put(0.5, 1L);
    // The histogram maps each score to the number of SNPs that got it.
    assertEquals(histogram, loaded.histogram);
    assertEquals(1, loaded.getPercentageDone(), 0);
  }

  @Test
  public void dateRule() throws Exception {
    // 1001 is dated 20010510, 1002 20050101, 2001 20030301; 5555 has no date
    assertEquals(Long.valueOf(20010510), Constants.pubmedToDate.get("1001"));
    // ALL_RESULTS ignores the date, and both the before rule and the after rule accept a document
    // dated exactly on the search date.
    assertTrue(Utils.shouldConsider("1002", Constants.ALL_RESULTS, 20010101));
    assertTrue(Utils.shouldConsider("1001", Constants.BEFORE_DATE_RESULTS, 20010510));
    assertFalse(Utils.shouldConsider("1001", Constants.BEFORE_DATE_RESULTS, 20010509));
    assertTrue(Utils.shouldConsider("1001", Constants.AFTER_DATE_RESULTS, 20010510));
    assertFalse(Utils.shouldConsider("1001", Constants.AFTER_DATE_RESULTS, 20010511));
    // A pubmed id with no date passes both rules, even against extreme search dates.
    assertTrue(Utils.shouldConsider("5555", Constants.BEFORE_DATE_RESULTS, 19000101));
    assertTrue(Utils.shouldConsider("5555", Constants.AFTER_DATE_RESULTS, 29000101));
    // scored under the rule, rs1 keeps only 1001, which names smoking but not nicotine
    File dir = dir("before2003");
    new SNPGeneRIFScoreService("before2003", dir, new String[] {"rs1"}, KEYWORDS, false,
        Constants.BEFORE_DATE_RESULTS, 20030101).runService();
    assertEquals(Arrays.asList("rs1,0.5,100;"), scores(dir));
    dir = dir("after2003");
    // Searching GeneRIFs after 20030101 drops rs1's only GeneRIF 1001, dated 20010510, so rs1
    // scores 0; rs4's GeneRIF 2001, dated 20030301, passes and matches one group.
    new SNPGeneRIFScoreService("after2003", dir, new String[] {"rs1", "rs4"}, KEYWORDS, true,
        Constants.AFTER_DATE_RESULTS, 20030101).runService();
    assertEquals(Arrays.asList("rs1,0.0,100;", "rs4,0.5,200;"), scores(dir));
  }

  @Test
  public void serviceApi() throws Exception {
    File ids = dir("api-ids");
    // The blank entry yields no output line, and rs3 keeps its place after rs4.
    SNPGeneRIFScoreService service = new SNPGeneRIFScoreService("ids", ids,
        new String[] {"rs4", " ", "rs3"}, KEYWORDS, false, Constants.ALL_RESULTS, 0);
    // getKeywords returns the words of one group, and an empty array for an unknown group.
    assertArrayEquals(new String[] {"smoking"}, service.getKeywords("1"));
    assertArrayEquals(new String[0], service.getKeywords("3"));
    service.runService();
    // a SNP near no indexed gene has no genes and scores 0
    assertEquals(Arrays.asList("rs4,0.5,200;", "rs3,0.0,"), scores(ids));
    // nothing to score is done
    assertEquals(1, new SNPGeneRIFScoreService("empty", dir("empty"), new String[0], KEYWORDS,
        false, Constants.ALL_RESULTS, 0).getPercentageDone(), 0);

    File snpFile = new File(GwasFixture.DIR, "snps.txt");
    GwasFixture.write(snpFile, "rs2\n");
    // Built but never run, so it loads back with 0 done.
    new SNPGeneRIFScoreService("file", dir("api-file"), snpFile, KEYWORDS, false,
        Constants.ALL_RESULTS, 0, null);
    // the SNP values of the query are URIs in the SNP namespace
    new SNPGeneRIFScoreService("sparql", dir("api-sparql"), "SELECT ?s WHERE { ?s <"
        + Constants.SNP_BELONGS_TO_GENE_PREDICATE + "> ?g }", KEYWORDS, false,
        Constants.ALL_RESULTS, 0, null);
    // The SNP URIs the query returns are saved as bare ids, one per line, in snpFile.txt of the
    // service's folder.
    List<String> queried = Files.readAllLines(new File(api, "api-sparql/snpFile.txt").toPath());
    queried.sort(null);
    assertEquals(Arrays.asList("rs1", "rs2", "rs4"), queried);

    List<Float> done = new ArrayList<Float>();
    for (ScoreService loaded : SNPGeneRIFScoreService.loadAll(api)) {
      done.add(loaded.getPercentageDone());
    }
    done.sort(null);
    assertEquals(Arrays.asList(0f, 0f, 1f), done);
    // load gives null for a folder that holds no saved service.
    assertNull(SNPGeneRIFScoreService.load(new File(api, "missing")));
  }
}
