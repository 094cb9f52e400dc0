package gate.lifesci.scoring.gwas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.thoughtworks.xstream.XStream;

import gate.lifesci.Constants;
import gate.lifesci.GwasFixture;
import gate.lifesci.scoring.KnowledgeService;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class SNPGeneRIFServiceTest {

  @Test
  public void storesKnowledgePerSnpAndResumes() throws Exception {
    // Constants, read at the first query, needs just the pubmed2Date file here
    File root = new File(GwasFixture.DIR, "gwasrc.d");
    // Clears stores left by earlier runs, so load(root) below finds only the service made here.
    GwasFixture.delete(root);
    GwasFixture.write(new File(root, "pubmed2Date.txt"), "");
    System.setProperty("mimir.index.dir", root.getPath());
    File dir = new File(root, "service1");
    dir.mkdirs();
    SNPGeneRIFService service =
        new SNPGeneRIFService("service1", dir, new String[] {"rs1", "rs4"}, false);
    // rs4 was stored by an earlier run that stopped
    service.data.put("rs4", "stored before");
    service.runService();
    assertEquals("stored before", service.data.get("rs4"));
    // rs1's neighbour rs2 belongs to gene 100, whose abstract is pubmed 1001
    String rs1 = new XStream().toXML(service.data.get("rs1"));
    assertTrue(rs1, rs1.contains("<string>105000</string>"));
    assertTrue(rs1, rs1.contains("<string>http://linkedlifedata.com/resource/entrezgene/id/100"
        + "</string>\n      <string>http://linkedlifedata.com/resource/pubmed/id/1001</string>\n"
        + "      <string>Smoking increases ADA levels in lung tissue.</string>"));

    // Only service1 exists under root at this point, hence exactly one loaded service, which must
    // read as fully done.
    List<KnowledgeService> loaded = SNPGeneRIFService.load(root);
    assertEquals(1, loaded.size());
    assertEquals(1, loaded.get(0).getPercentageDone(), 0);

    // built from the endpoint's SNPs, in the GeneRIF texts
    File queried = new File(root, "service2");
    queried.mkdirs();
    service = new SNPGeneRIFService("service2", queried, true);
    service.runService();
    assertEquals(new HashSet<String>(Arrays.asList("rs1", "rs2", "rs4")), service.data.keySet());
    rs1 = new XStream().toXML(service.data.get("rs1"));
    assertTrue(rs1, rs1.contains("<string>ADA is raised by smoking.</string>"));

    // all is done when a SNP comes in several rows of the query, or when there are no ids
    File rows = new File(root, "service3");
    rows.mkdirs();
    // Joining each SNP with all of its triples gives one row per triple, so a SNP with three
    // triples comes back three times.
    service = new SNPGeneRIFService("service3", rows, "SELECT ?s WHERE { ?s <"
        + Constants.SNP_BELONGS_TO_GENE_PREDICATE + "> ?g . ?s ?p ?o }", false);
    service.runService();
    assertEquals(1, service.getPercentageDone(), 0);
    // With no ids the share must be 1 and not 0/0, which would be NaN and fail this assertion.
    assertEquals(1, new SNPGeneRIFService("none", rows, new String[0], false).getPercentageDone(), 0);
  }
}
