/*
 * Scores SNPs against weighted keyword groups and records the results in a job directory. A
 * constructor fixes where the SNP list comes from: a shared index file, given ids, a given file,
 * or a SPARQL query. Then writeDetailsToDisk counts the list and serialises the service to
 * details.xml. runService scores every listed SNP on a background thread, adding each score to the
 * shared histogram and a row to snp-scores.csv, while getPercentageDone compares the histogram's
 * total count with totalSnps. load and loadAll rebuild services from their directories.
 */
package gate.lifesci.scoring.gwas;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import gate.Gate;
import gate.lifesci.Constants;
import gate.lifesci.scoring.SNPKnowledge;
import gate.lifesci.scoring.ScoreService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

public class SNPGeneRIFScoreService extends ScoreService {

  /**
   * Job directory holding details.xml, histogram.xml, snp-scores.csv and, for some constructors,
   * snpFile.txt.
   */
  private File dir = null;

  /**
   * One SNP per line; the number of lines is the denominator of progress.
   */
  private File snpFile = null;

  private boolean searchInRifs = false;

  /**
   * Maps each score to how many SNPs got it. It is transient, so it is not written to details.xml,
   * and load reads it from histogram.xml instead. It is guarded by its own lock because runService
   * writes it from another thread while getPercentageDone reads it.
   */
  public transient Map<Double, Long> histogram = new HashMap<Double, Long>();

  /**
   * Date mode and cut-off date, passed unchanged to SNP search and to the prior scorer.
   */
  private int allOrBeforeOrAfter;

  private long beforeOrAfterDate = Long.MIN_VALUE;

  private String email = null;

  /**
   * Line count of snpFile, set by writeDetailsToDisk; zero means there is nothing to score.
   */
  int totalSnps = 0;

  public SNPGeneRIFScoreService(String name, File dir, String[] keywords, boolean searchInRifs,
          int allOrBeforeOrAfter, long beforeOrAfterDate, String email)
          throws RepositoryException, QueryEvaluationException, MalformedQueryException, IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    // Uses the shared file of indexed SNPs instead of writing a list into dir.
    snpFile = new File(Constants.SNP_INDEX_DIR, Constants.INDEXED_SNPS_FILE_NAME);
    this.dir = dir;
    this.searchInRifs = searchInRifs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    this.email = email;
    writeDetailsToDisk();
  }

  public SNPGeneRIFScoreService(String name, File dir, String[] snpIds, String[] keywords,
          boolean searchInRifs, int allOrBeforeOrAfter, long beforeOrAfterDate) throws IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    snpFile = new File(dir, "snpFile.txt");
    BufferedWriter bw = new BufferedWriter(new FileWriter(snpFile));
    // Writes non-blank ids one per line as given, without trimming; blank ids are dropped so they
    // do not count toward totalSnps.
    for (String sid : snpIds) {
      if (sid.trim().length() != 0) {
        bw.write(sid);
        bw.newLine();
        bw.flush();
      }
    }
    bw.close();
    this.dir = dir;
    this.searchInRifs = searchInRifs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    writeDetailsToDisk();
  }

  /**
   * Must run after snpFile is set, since the count reads it; the whole object, with keywords and
   * options, goes to details.xml for load to read back.
   */
  private void writeDetailsToDisk() throws IOException {
    totalSnps = countTotalSnps();
    XStream xs = new XStream();
    PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "details.xml")));
    xs.toXML(this, out);
    out.flush();
    out.close();
  }

  public SNPGeneRIFScoreService(String name, File dir, File snpFile, String[] keywords,
          boolean searchInRifs, int allOrBeforeOrAfter, long beforeOrAfterDate, String email)
          throws IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    this.snpFile = snpFile;
    this.dir = dir;
    this.searchInRifs = searchInRifs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    this.email = email;
    writeDetailsToDisk();
  }

  public SNPGeneRIFScoreService(String name, File dir, String sparql, String[] keywords,
          boolean searchInRifs, int allOrBeforeOrAfter, long beforeOrAfterDate, String email)
          throws RepositoryException, QueryEvaluationException, MalformedQueryException, IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    this.dir = dir;
    this.searchInRifs = searchInRifs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    this.email = email;
    HTTPRepository myRepository = new HTTPRepository(Constants.SESAME_SERVER, Constants.REPOSITORY_ID);
    String username = System.getProperty("bk.endpoint.username");
    String password = System.getProperty("bk.endpoint.password");
    // Credentials are applied only when both system properties are set.
    if (username != null && password != null) {
      myRepository.setUsernameAndPassword(username, password);
    }
    RepositoryConnection connection = myRepository.getConnection();
    connection.setAutoCommit(false);
    TupleQueryResult result = connection.prepareTupleQuery(QueryLanguage.SPARQL, sparql).evaluate();
    String boundName = null;
    snpFile = new File(this.dir, "snpFile.txt");
    BufferedWriter bw = new BufferedWriter(new FileWriter(snpFile));
    try {
      while (result.hasNext()) {
        BindingSet bindings = result.next();
        // The variable name is taken from the first row, which must bind exactly one variable; an
        // error here still closes the result and repository in the finally block.
        if (boundName == null) {
          Set<String> names = bindings.getBindingNames();
          if (names.size() != 1) {
            throw new RuntimeException("wrong number of bound variables: " + names.size());
          } else {
            boundName = names.iterator().next();
          }
        }
        String snp = bindings.getValue(boundName).stringValue();
        // Keeps the text after the last slash, so ".../snp/rs123" becomes "rs123"; a value with no
        // slash is kept whole.
        snp = snp.substring(snp.lastIndexOf("/") + 1);
        bw.write(snp);
        bw.newLine();
        bw.flush();
      }
    } finally {
      result.close();
      connection.close();
      myRepository.shutDown();
    }
    bw.close();
    writeDetailsToDisk();
  }

  @Override
  public float getPercentageDone() {
    // An empty SNP file has nothing to score, so it is done; this also avoids dividing by zero.
    if (totalSnps == 0) {
      return 1;
    }
    // Sums all histogram counts; e.g. counts totalling 250 against 1000 lines give 0.25.
    int total = 0;
    if (histogram != null) {
      synchronized (histogram) {
        for (Long l : histogram.values()) {
          total += l;
        }
      }
    }
    return (float) total / totalSnps;
  }

  private int countTotalSnps() throws IOException {
    // Counts every line, blank ones included.
    BufferedReader br = new BufferedReader(new FileReader(snpFile));
    int total = 0;
    for (String line = br.readLine(); line != null; line = br.readLine()) {
      total++;
    }
    br.close();
    return total;
  }

  @Override
  public void runService() throws Exception {
    // Scoring runs on its own thread, so runService returns at once and callers follow it through
    // getPercentageDone. Any failure is printed and ends the run, leaving the rows written so far
    // in the CSV.
    Thread t = new Thread() {
      @Override
      public void run() {
        BufferedReader br = null;
        BufferedWriter snpScoreWriter = null;
        try {
          br = new BufferedReader(new FileReader(snpFile));
          snpScoreWriter =
                  new BufferedWriter(new FileWriter(new File(dir, "snp-scores.csv")));
          // FileWriter truncates any earlier snp-scores.csv before this header.
          snpScoreWriter.write("#snp,prior score,found genes(semicolon used as delimiter");
          snpScoreWriter.newLine();
          // One scorer and one SNPKnowledge are reused for every SNP; the scorer gets context as a
          // String array.
          KeywordPriorScoreForService s =
                  new KeywordPriorScoreForService((String[]) context, searchInRifs, allOrBeforeOrAfter,
                          beforeOrAfterDate);
          SNPKnowledge bk = new SNPKnowledge(searchInRifs);
          String snp = br.readLine();
          int counter = 0;
          for (; snp != null; snp = br.readLine()) {
            counter++;
            bk.search(snp, false, true, 0, -1, allOrBeforeOrAfter, beforeOrAfterDate);
            double score = s.score(bk);
            // Updated under the histogram lock so getPercentageDone never reads it mid-update.
            synchronized (histogram) {
              Long count = histogram.get(score);
              if (count == null) {
                histogram.put(s.getScore(), 1L);
              } else {
                histogram.put(s.getScore(), count + 1);
              }
            }
            // checkpoint the histogram every 100 SNPs
            if (counter % 100 == 0) {
              XStream xs = new XStream();
              PrintWriter out =
                      new PrintWriter(new FileWriter(new File(dir, "histogram.xml")));
              xs.toXML(histogram, out);
              out.flush();
              out.close();
            }
            StringBuffer foundGenes = new StringBuffer();
            // Genes are joined with a trailing semicolon, e.g. genes A and B give the row
            // "rs1,0.4,A;B;".
            for (String gene : bk.getFoundGenes()) {
              foundGenes.append(gene + ";");
            }
            snpScoreWriter.write(snp + "," + s.getScore() + "," + foundGenes.toString());
            snpScoreWriter.newLine();
            snpScoreWriter.flush();
          }
          // Final save so histogram.xml holds every score, not only those up to the last multiple
          // of 100; e.g. with 250 SNPs the last checkpoint was at 200.
          XStream xs = new XStream();
          PrintWriter out =
                  new PrintWriter(new FileWriter(new File(dir, "histogram.xml")));
          xs.toXML(histogram, out);
          out.flush();
          out.close();
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          try {
            if (br != null) {
              br.close();
            }
            if (snpScoreWriter != null) {
              snpScoreWriter.close();
            }
          } catch (IOException ioe) {
            ioe.printStackTrace();
          }
        }
      }
    };
    t.start();
  }

  /**
   * Returns null when dir is not a directory, has no details.xml, or cannot be read back.
   * Otherwise the data map is rebound to dir, and the histogram comes from the last checkpoint or
   * starts empty.
   */
  public static ScoreService load(File dir) {
    if (!dir.isDirectory()) {
      return null;
    }
    File df = new File(dir, "details.xml");
    File histogramFile = new File(dir, "histogram.xml");
    if (!df.exists()) {
      return null;
    }
    try {
      XStream xs = new XStream();
      SNPGeneRIFScoreService ks =
              (SNPGeneRIFScoreService) xs.fromXML(df);
      ks.data = new XmlMap(new FilePersistenceStrategy(dir));
      if (histogramFile.exists()) {
        System.out.println("Loading histogram...");
        ks.histogram = (Map<Double, Long>) xs.fromXML(histogramFile);
      } else {
        ks.histogram = new HashMap<Double, Long>();
      }
      return ks;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Keywords are stored as "word;group", and the part before the first semicolon is returned; e.g.
   * with "smoking;1" and "nicotine;2", group "1" gives {"smoking"}.
   */
  public String[] getKeywords(String group) {
    List<String> found = new ArrayList<String>();
    for (String s : (String[]) context) {
      if (s.endsWith(";" + group)) {
        found.add(s.split(";")[0]);
      }
    }
    return found.toArray(new String[0]);
  }

  /**
   * A missing root gives an empty list; subdirectories that load rejects are skipped.
   */
  public static List<ScoreService> loadAll(File root) {
    List<ScoreService> found = new ArrayList<ScoreService>();
    if (!root.exists()) {
      return found;
    }
    for (File f : root.listFiles()) {
      ScoreService ss = load(f);
      if (ss != null) {
        found.add(ss);
      }
    }
    return found;
  }

  public static void main(String[] args) throws Exception {
    // Starts GATE and registers its ANNIE plugin before building a demo service in
    // args[0]/Example1 with two keyword groups.
    Gate.init();
    Gate.getCreoleRegister().registerDirectories(
            new File(Gate.getPluginsHome(), "ANNIE").toURI().toURL());
    String directory = args[0];
    new File(directory, "Example1").mkdirs();
    SNPGeneRIFScoreService service =
            new SNPGeneRIFScoreService("Example1", new File(directory, "Example1"),
                    new String[] {"smoking;1", "nicotine;2"}, false, Constants.ALL_RESULTS, Long.MIN_VALUE,
                    "researcher@example.com");
    service.runService();
    float previous = 0;
    // Polls once a second, printing progress only when it changes, until the histogram total
    // reaches the line count.
    while (service.getPercentageDone() != 1) {
      float current = service.getPercentageDone();
      if (current != previous) {
        previous = current;
        System.out.println((current * 100) + "%");
      }
      Thread.sleep(1000);
    }
  }
}
