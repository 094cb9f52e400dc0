/*
 * Holds background knowledge for a fixed list of SNPs. The list is collected once from given ids
 * or a SPARQL query, deduplicated in first-seen order, and saved with the options in details.xml.
 * runService builds one SNPGeneRIFKnowledge per id and stores it under that id in the file-backed
 * data map, skipping ids already present, so a stopped run resumes where it ended.
 * getPercentageDone compares stored entries with ids, and load rebuilds every saved service under
 * a root directory.
 */
package gate.lifesci.scoring.gwas;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import gate.lifesci.Constants;
import gate.lifesci.scoring.KnowledgeService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

public class SNPGeneRIFService extends KnowledgeService {

  /**
   * Distinct SNP ids in first-seen order; the empty array also serves as the type argument to
   * toArray.
   */
  private String ids[] = new String[0];

  private boolean searchInRifs = false;

  public SNPGeneRIFService(String name, File dir, boolean searchInRifs)
          throws RepositoryException, QueryEvaluationException, MalformedQueryException, IOException {
    // The default query selects every subject that has a belongsToGene link.
    this(
            name,
            dir,
            "PREFIX xsd:   <http://www.w3.org/2001/XMLSchema#>\n\nSELECT ?s WHERE { ?s <http://linkedlifedata.com/resource/hapmap/belongsToGene> ?g }",
            searchInRifs);
  }

  public SNPGeneRIFService(String name, File dir, String[] snpIds, boolean searchInRifs)
          throws IOException {
    super(name, new FilePersistenceStrategy(dir));
    // Drops duplicates and keeps the first occurrence; e.g. {"rs1","rs2","rs1"} becomes
    // {"rs1","rs2"}.
    ids = new LinkedHashSet<String>(Arrays.asList(snpIds)).toArray(ids);
    this.searchInRifs = searchInRifs;
    XStream xs = new XStream();
    PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "details.xml")));
    xs.toXML(this, out);
    out.flush();
    out.close();
  }

  public SNPGeneRIFService(String name, File dir, String sparql, boolean searchInRifs)
          throws RepositoryException, QueryEvaluationException, MalformedQueryException, IOException {
    super(name, new FilePersistenceStrategy(dir));
    this.searchInRifs = searchInRifs;
    Repository myRepository = new HTTPRepository(Constants.SESAME_SERVER, Constants.REPOSITORY_ID);
    myRepository.initialize();
    RepositoryConnection connection = myRepository.getConnection();
    connection.setAutoCommit(false);
    TupleQueryResult result = connection.prepareTupleQuery(QueryLanguage.SPARQL, sparql).evaluate();
    String boundName = null;
    // A set, since a SNP of several genes comes in several rows.
    Set<String> snpIds = new LinkedHashSet<String>();
    try {
      while (result.hasNext()) {
        BindingSet bindings = result.next();
        // The first row fixes the variable name and must bind exactly one; a failure still closes
        // the result, connection and repository.
        if (boundName == null) {
          Set<String> names = bindings.getBindingNames();
          if (names.size() != 1) {
            throw new RuntimeException("wrong number of bound variables: " + names.size());
          } else {
            boundName = names.iterator().next();
          }
        }
        String snp = bindings.getValue(boundName).stringValue();
        // Keeps the text after the last slash, e.g. a value ending in "/snp/rs123" gives "rs123".
        snp = snp.substring(snp.lastIndexOf("/") + 1);
        snpIds.add(snp);
      }
    } finally {
      result.close();
      connection.close();
      myRepository.shutDown();
    }
    ids = snpIds.toArray(ids);
    XStream xs = new XStream();
    PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "details.xml")));
    xs.toXML(this, out);
    out.flush();
    out.close();
  }

  @Override
  public float getPercentageDone() {
    // With no ids all is done; else reports zero until the first SNP is stored.
    if (ids.length == 0) {
      return 1;
    }
    if (data.size() == 0) {
      return 0;
    }
    // e.g. 3 of 12 ids stored gives 0.25.
    return (float) data.size() / ids.length;
  }

  @Override
  public void runService() throws Exception {
    for (String snp : ids) {
      // Ids already stored, from this run or from an earlier one persisted in dir, are not fetched
      // again.
      if (data.containsKey(snp)) {
        continue;
      }
      // Each SNPGeneRIFKnowledge calls retrieveData in its constructor, so a slow lookup blocks
      // this loop.
      data.put(snp, new SNPGeneRIFKnowledge(snp, searchInRifs));
    }
  }

  /**
   * Each subdirectory with a readable details.xml yields one service, with its data map rebound to
   * that subdirectory; a bad file is printed and skipped.
   */
  public static List<KnowledgeService> load(File root) {
    List<KnowledgeService> found = new ArrayList<KnowledgeService>();
    File[] files = root.listFiles();
    // A missing or unreadable root holds no saved service.
    if (files == null) {
      return found;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        File df = new File(f, "details.xml");
        if (df.exists()) {
          try {
            XStream xs = new XStream();
            SNPGeneRIFService ks = (SNPGeneRIFService) xs.fromXML(df);
            ks.data = new XmlMap(new FilePersistenceStrategy(f));
            found.add(ks);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    return found;
  }

  public static void main(String[] args) throws Exception {
    // Takes the first saved service under a fixed directory, prints how many SNPs it has stored,
    // and resumes it on a worker thread; a failure there exits with status 1.
    List<KnowledgeService> found = SNPGeneRIFService.load(new File(
            "c:/documents and settings/user/gwasrc.d"));
    System.out.println(found.iterator().next().data.size());
    SNPGeneRIFService service = (SNPGeneRIFService) found.iterator().next();
    Thread t = new Thread() {
      @Override
      public void run() {
        try {
          service.runService();
        } catch (Exception e) {
          e.printStackTrace();
          System.exit(1);
        }
      }
    };
    t.start();
    float previous = 0;
    // Polls once a second, printing progress when it changes, until every id is stored.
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
