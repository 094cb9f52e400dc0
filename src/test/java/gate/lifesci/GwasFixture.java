package gate.lifesci;

import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.ProcessingResource;
import gate.creole.SerialAnalyserController;
import gate.lifesci.lld.PrepareMimirIndices;
import gate.util.persistence.PersistenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * A tiny gwas dir: genes 100 (chr 1, 100000-110000) and 200 (chr 1, 500000-520000) have
 * literature, gene 300 (chr 2) has none; rs1 lies in 100, rs2 near it, rs3 far from all, rs4 in
 * 200, rs5 in 300. PubMed 1001 (2001 May 10) says smoking, 1002 (2005, no title) nicotine, both
 * about gene 100; 2001 (published 2003 Mar) says smoking, about gene 200.
 */
public class GwasFixture {

  /**
   * When basedir is unset, the path is relative to the working directory.
   */
  public static final File DIR = new File(System.getProperty("basedir", "."), "target/gwas");

  public static final File INDICES = new File(DIR, "mimir-indices");

  /** Sets the settings Constants reads, before its first use in this JVM. */
  public static void settings() {
    // Constants reads this once, so it must be set before anything touches Constants.
    System.setProperty("mimir.index.dir", INDICES.getPath());
  }

  /** Builds the gwas dir and all its indexes with PrepareMimirIndices, unless already built. */
  public static void indexed(boolean fresh) throws Exception {
    settings();
    // The terms index title map marks a finished build. Passing fresh rebuilds everything
    // regardless.
    if (fresh || !new File(INDICES, "terms-index/docIdToDocTitleMap.obj").exists()) {
      create(DIR);
      PrepareMimirIndices.main(new String[] {DIR.getPath()});
    }
  }

  public static void write(File file, String content) throws Exception {
    file.getParentFile().mkdirs();
    // Files whose name ends in ".gz" are gzipped. All content is written as UTF-8.
    Writer w = new OutputStreamWriter(file.getName().endsWith(".gz")
        ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file), "UTF-8");
    w.write(content);
    w.close();
  }

  /**
   * A null month, day or title leaves out that element. This is how citations without them are
   * produced.
   */
  public static String citation(String pmid, String dateTag, String year, String month, String day,
      String title, String abs) {
    return "<MedlineCitation Owner=\"NLM\">\n<PMID>" + pmid + "</PMID>\n<" + dateTag + ">\n<Year>"
        + year + "</Year>\n" + (month == null ? "" : "<Month>" + month + "</Month>\n")
        + (day == null ? "" : "<Day>" + day + "</Day>\n") + "</" + dateTag + ">\n"
        + (title == null ? "" : "<ArticleTitle>" + title + "</ArticleTitle>\n")
        + "<AbstractText>" + abs + "</AbstractText>\n</MedlineCitation>\n";
  }

  public static void delete(File dir) throws Exception {
    if (dir.exists()) {
      // Reverse path order deletes a folder's contents before the folder, since File.delete does
      // not remove a non-empty folder.
      Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }
  }

  public static void create(File dir) throws Exception {
    textFiles(dir);
    // Offsets are character positions with the end excluded: 0-17 is "Cigarette smoking", 22-29
    // "smoking", 66-77 "Head & neck".
    metamapDocument(new File(dir, "medline-files/processed-with-metamap/batch1/1001.xml.gz"),
        "Cigarette smoking and smoking cause lung cancer; tobacco use too. Head & neck.",
        new String[][] {{"0", "17", "C0002"}, {"22", "29", "C0002"}, {"36", "47", "C0001"},
            {"49", "60", "C0003"}, {"66", "77", "C0004"}});
    // the term locator: an application that adds Tokens, saved as GATE saves applications
    Gate.init();
    // Registering the ANNIE plugin makes the DefaultTokeniser creatable.
    Gate.getCreoleRegister().registerDirectories(
        new File(Gate.getPluginsHome(), "ANNIE").toURI().toURL());
    SerialAnalyserController app = (SerialAnalyserController) Factory.createResource(
        "gate.creole.SerialAnalyserController");
    app.add((ProcessingResource) Factory.createResource("gate.creole.tokeniser.DefaultTokeniser"));
    File xgapp = new File(dir, "term-locator/application.xgapp");
    xgapp.getParentFile().mkdirs();
    PersistenceManager.saveObjectToFile(app, xgapp, true, false);
    Factory.deleteResource(app);
  }

  /** The gene, SNP, gene2pubmed, GeneRIF, gene name and MEDLINE files. */
  public static void textFiles(File dir) throws Exception {
    // Anything already in dir is removed first.
    delete(dir);
    File v37 = new File(dir, "version37");
    // Columns are chr,start,end,gene. Gene 300 has no gene2pubmed line, so it has no literature.
    write(new File(v37, "Genes_chr_pos_ref37_1_GRCh37.csv"),
        "#chr,start,end,gene\n1,100000,110000,100\n1,500000,520000,200\n2,100000,105000,300\n");
    // rs2 at 140000 is 30000 past the end of gene 100. rs3 at 300000 is far from every gene.
    write(new File(v37, "SNPs_chr_pos_ref37_1_GRCh37.csv"),
        "#snp,chr,pos\nrs1,1,105000\nrs2,1,140000\nrs3,1,300000\nrs4,1,510000\nrs5,2,101000\n");
    write(new File(v37, "filteredGene2Pubmed.txt"), "#gene\tpubmed\n100\t1001\n100\t1002\n200\t2001\n");
    // Pubmed 7777 is not in the MEDLINE file, so it has no date.
    write(new File(v37, "generifs.txt"), "#gene\tpubmed\ttext\n100\t1001\tADA is raised by smoking.\n"
        + "200\t2001\tBRCA changes in nicotine users.\n200\t7777\tUndated nicotine text.\n");
    write(new File(v37, "geneNames.txt"), "100\tADA\n200\tBRCA\n");
    // 2001 is dated by PubDate instead of DateCreated, 1002 has only a year and no title, and 9999
    // belongs to no listed gene.
    write(new File(dir, "medline-files/all-medline-gz-files/medline1.xml.gz"), "<MedlineCitationSet>\n"
        + citation("1001", "DateCreated", "2001", "May", "10", "Smoking and ADA",
            "Smoking increases ADA levels in lung tissue.")
        + citation("1002", "DateCreated", "2005", null, null, null, "Nicotine binds ADA receptors.")
        + citation("2001", "PubDate", "2003", "Mar", null, "BRCA in cells",
            "Smoking alters BRCA expression in cells.")
        + citation("9999", "DateCreated", "2004", "06", "01", "Other", "Not about a listed gene.")
        + "</MedlineCitationSet>\n");
  }

  /** A GATE XML document with MetaMap annotations {start, end, concept id} in the default set. */
  static void metamapDocument(File file, String content, String[][] concepts) throws Exception {
    Gate.init();
    Document doc = Factory.newDocument(content);
    for (String[] c : concepts) {
      FeatureMap features = Factory.newFeatureMap();
      features.put("ConceptId", c[2]);
      // Annotations of type "MetaMap" in the default set, each carrying its concept id as the
      // ConceptId feature.
      doc.getAnnotations().add(Long.valueOf(c[0]), Long.valueOf(c[1]), "MetaMap", features);
    }
    write(file, doc.toXml());
    Factory.deleteResource(doc);
  }
}
