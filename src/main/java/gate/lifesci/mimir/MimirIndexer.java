/*
 * Builds Mímir indexes from several biomedical text sources: MEDLINE abstracts linked to genes,
 * the same abstracts annotated by a saved term-finding application, gene-centred SNP lists, gene
 * RIF texts, ready-made concept files and MetaMap UMLS annotations. Each indexing method turns its
 * input into one small XML file per unit, loads it as a GATE Document, runs any needed analysis,
 * passes it to the shared Indexer, then deletes the file and the resource. At the end each method
 * closes the Indexer, opens a QueryEngine on indexDir and writes one document title per line to a
 * map file. indexSnps reads those map files back from other index folders to choose its genes.
 */
package gate.lifesci.mimir;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Corpus;
import gate.CorpusController;
import gate.Document;
import gate.Factory;
import gate.Gate;
import gate.creole.POSTagger;
import gate.creole.ResourceInstantiationException;
import gate.creole.morph.Morph;
import gate.creole.splitter.SentenceSplitter;
import gate.creole.tokeniser.DefaultTokeniser;
import gate.lifesci.Constants;
import gate.lifesci.lld.PrepareDataForLLD.Snp;
import gate.mimir.index.IndexConfig;
import gate.mimir.index.IndexException;
import gate.mimir.index.Indexer;
import gate.mimir.search.QueryEngine;
import gate.util.GateException;
import gate.util.persistence.PersistenceManager;

import info.aduna.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

/**
 * This class is used to index various text resources like medline abstracts,
 * rif texts, gene conceptual files etc.
 *
 */
public class MimirIndexer{
  /**
   * Shared Mímir indexer fed by every indexing method; each of those methods closes it at the end,
   * and nothing in this class reopens it.
   */
  private Indexer indexer = null;
  /**
   * These four processing resources are created once in the constructor and pointed at each new
   * document with setDocument before execute, instead of being re-created per document.
   */
  private DefaultTokeniser tokeniser = null;
  private SentenceSplitter ss = null;
  private POSTagger posTagger = null;
  private Morph morpher = null;
  /**
   * Output folder of the index; the title map file and the indexed-SNP list are written here, and
   * QueryEngine opens it after the indexer is closed.
   */
  private File indexDir;
  /**
   * The system temporary directory; per-document XML files are written here just long enough to be
   * loaded as GATE documents.
   */
  private File tmpFolder;
  /**
   * Number of distinct keyword strings at which a UMLS concept is flushed into its own indexed
   * document in indexUmlsConcepts.
   */
  private static final int MAX_ENTRIES_PER_FILE = 200;


  /**
   * Gate.getGateHome() is dereferenced at once, so GATE must already be initialised with a home
   * directory before this constructor runs.
   */
  public MimirIndexer(File indexDir, IndexConfig indexConfig) throws IndexException {
    String gateHome = Gate.getGateHome().toString();
    tmpFolder = new File(System.getProperty("java.io.tmpdir"));
    try {
      // The Tools and ANNIE plugin folders under GATE home are registered first, because the
      // tokeniser, splitter, POS tagger and morphological analyser are created by class name from
      // those plugins.
      Gate.getCreoleRegister().registerDirectories(new File(new File(gateHome,"plugins"),"Tools").toURI().toURL());
      Gate.getCreoleRegister().registerDirectories(new File(new File(gateHome,"plugins"),"ANNIE").toURI().toURL());
      tokeniser = (DefaultTokeniser) Factory.createResource("gate.creole.tokeniser.DefaultTokeniser");
      ss = (SentenceSplitter)Factory.createResource("gate.creole.splitter.SentenceSplitter");
      posTagger = (POSTagger)Factory.createResource("gate.creole.POSTagger");
      morpher = (Morph)Factory.createResource("gate.creole.morph.Morph");
      // The index folder is removed, if File.delete can do so, before the Indexer is built from
      // indexConfig; the folder is also kept so the title map can be written into it later.
      indexDir.delete();
      indexer = new Indexer(indexConfig);
      this.indexDir = indexDir;
    } catch (MalformedURLException e) {
      throw new IndexException(e);
    } catch (GateException e) {
      throw new IndexException(e);
    } catch (IndexException e) {
      throw new IndexException(e);
    }
  }

  /**
   * Indexes the medline abstracts.
   * @param medlineDir - the folder containing the medline abstracts from the pubmed
   * @param gene2pubmedFile - the gene to pubmed mapping file
   * @param geneNamesFile - the gene names file
   */
  public void indexMedlineAbstracts(File medlineDir, File gene2pubmedFile, File geneNamesFile) throws Exception {
    // Only files whose path ends in ".gz" are read as MEDLINE archives; any other file in the
    // folder is ignored.
    File[] files = medlineDir.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.getAbsolutePath().endsWith(".gz");
      }
    });

    //load the info from gene2pubmed
    Map<String, Set<String>> pmIdsToGeneIds = new HashMap<String, Set<String>>();
    // Builds a map from PubMed id to the set of gene ids linked to it. Lines starting with "#" are
    // skipped, and a repeated gene-PubMed pair collapses in the set.
    BufferedReader br = new BufferedReader(new FileReader(gene2pubmedFile));
    String line = br.readLine();
    String vals[] = null;
    while(line != null){
      if(line.startsWith("#")){
        line = br.readLine(); continue;
      }
      // Columns are split on runs of tabs; column 0 holds the gene id and column 1 the PubMed id,
      // so a line with fewer than two columns throws.
      vals = line.split("[\t]+");
      String pmid = vals[1];
      String geneid = vals[0];
      Set<String> geneIds = pmIdsToGeneIds.get(pmid);
      if(geneIds == null){
        geneIds = new HashSet<String>();
        pmIdsToGeneIds.put(pmid, geneIds);
      }
      geneIds.add(geneid);
      line = br.readLine();
    }
    br.close();

    //load the gene name info
    Map<String, String> geneNames = new HashMap<String, String>();
    // Maps a gene id in column 0 to a gene name in column 1; when an id appears again, its later
    // name replaces the earlier one.
    br = new BufferedReader(new FileReader(geneNamesFile));
    line = br.readLine();
    while(line != null){
      if(line.startsWith("#")){
        line = br.readLine(); continue;
      }
      vals = line.split("[\t]+");
      String geneId = vals[0];
      String geneName = vals[1];
      geneNames.put(geneId, geneName);
      line = br.readLine();
    }
    br.close();

    GZIPInputStream gzIn;
    BufferedReader bufIn;
    int fileCounter = 0;
    // Each archive is streamed line by line; the order of archives is the order listFiles returns.
    for(int i=0;i<files.length;i++){
      System.out.println("#Processing the zip archive :" + i + "/" + files.length);
      File f = files[i];
      gzIn = new GZIPInputStream(new FileInputStream(f));
      bufIn = new BufferedReader(new InputStreamReader(gzIn,"UTF-8"));
      try{
        String abs="",pmid="",title="";
        line = bufIn.readLine();
        // Only the first PMID element inside a citation is taken as its id; later PMID lines are
        // ignored until the citation closes and the flag is reset.
        boolean firstPmid = true;
        while(line != null){
          if(line.startsWith("<AbstractText>") ){
            // The tags are cut off by length, so the whole element must sit on one line; for
            // example "<AbstractText>Foo bar</AbstractText>" gives "Foo bar".
            abs = line.substring("<AbstractText>".length(), line.length()-"</AbstractText>".length()).trim();
          }else if(line.startsWith("<ArticleTitle>")){
            title = line.substring("<ArticleTitle>".length(),line.length()-"</ArticleTitle>".length()).trim();
          }else if(firstPmid && line.startsWith("<PMID>")){
            firstPmid = false;
            pmid = line.substring("<PMID>".length(), line.length()-"</PMID>".length()).trim();
          }else if(line.startsWith("</MedlineCitation>")){
            if(pmIdsToGeneIds.containsKey(pmid) && abs.trim().length() != 0){
              //index
              for(String geneId : pmIdsToGeneIds.get(pmid)){
                // One document is made per gene linked to the abstract. For example, PubMed id 123
                // linked to genes 7 and 9 gives 7.123.xml and 9.123.xml and raises fileCounter by
                // two.
                fileCounter++;
                //create a file
                File fileToIndex = new File(tmpFolder, geneId+"."+pmid+".xml");
                // The abstract is written as escaped text inside a MedlineAbstract element whose
                // attributes carry the gene and PubMed ids, and the file is closed before GATE
                // loads it from its URL.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToIndex), "UTF-8"));
                bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                bw.newLine();
                bw.write("<MedlineAbstract geneId=\"" + geneId + "\" pubMedId=\"" + pmid + "\">");
                bw.write(XMLUtil.escapeText(abs));
                bw.newLine();
                bw.write("</MedlineAbstract>");
                bw.flush();
                bw.close();
                URL url = fileToIndex.toURI().toURL();
                Document doc = Factory.newDocument(url, "UTF-8");
                System.out.println("Indexing document " + fileCounter + "=>" + url);

                //morphological analysis etc
                tokeniser.setDocument(doc);
                // Tokeniser, sentence splitter, POS tagger and morphological analyser run in this
                // order, because each later step reads annotations added by the earlier ones.
                tokeniser.execute();
                ss.setDocument(doc);
                ss.execute();
                posTagger.setDocument(doc);
                posTagger.execute();
                morpher.setDocument(doc);
                morpher.execute();
                if(title != null){
                  doc.getFeatures().put(Constants.PUBMED_ARTICLE_TITLE_FEATURE_NAME,title);
                }
                // The title and gene name become document features before indexing, so they are
                // stored with the indexed document.
                String geneName = geneNames.get(geneId);
                if(geneName != null){
                  doc.getFeatures().put(Constants.GENE_NAME_FEATURE_NAME,geneName);
                }
                // After indexing, the temporary file is deleted and the Document resource is
                // released so that memory does not grow across archives.
                indexer.indexDocument(doc);
                fileToIndex.delete();
                Factory.deleteResource(doc);
              }
            }
            // All per-citation values are cleared so that a citation missing an element does not
            // inherit the previous one's data.
            abs = "";pmid = "";title = "";firstPmid = true;
          }
          line = bufIn.readLine();
        }
      }finally{
        bufIn.close();
        gzIn.close();
      }
    }

    try {
      // The index must be closed before QueryEngine can open indexDir. A failure to close is
      // thrown on, so no title map is built from an unfinished index.
      indexer.close();
    } catch (Exception e) {
      throw e;
    }

    //create the doc id to doc title map file
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(indexDir,Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME)));
    // Asks QueryEngine for the titles of document ids 0 to fileCounter-1 and writes one per line,
    // in id order; indexSnps later reads this file back.
    QueryEngine queryEngine = new QueryEngine(indexDir);
    for(int i=0;i<fileCounter;i++){
      String title = queryEngine.getDocumentTitle(i);
      bw.write(title);bw.newLine();bw.flush();
    }
    queryEngine.close();
    bw.close();
  }

  /**
   * Index terms by annotating the medline abstracts with a terms annotator.
   * @param medlineDir - the folder containing the medline abstracts from the pubmed
   * @param gene2pubmedFile - the gene to pubmed mapping file
   * @param termLocatorApplicationFile - the terms locating application class file.
   */
  public void indexTerms(File medlineDir, File gene2pubmedFile, File termLocatorApplicationFile)
      throws Exception{
    // Loads a saved GATE corpus application from file; it is the only analysis applied to
    // documents in this method.
    CorpusController application =
      (CorpusController)PersistenceManager.loadObjectFromFile(termLocatorApplicationFile);
    // A single corpus is reused so that each run of the application sees exactly one document.
    Corpus corpus = Factory.newCorpus("termsCorpus");

    // Same ".gz" filter and gene2pubmed loading as indexMedlineAbstracts; the result decides which
    // abstracts are annotated and indexed.
    File[] files = medlineDir.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.getAbsolutePath().endsWith(".gz");
      }
    });

    //load the info from gene2pubmed
    Map<String, Set<String>> pmIdsToGeneIds = new HashMap<String, Set<String>>();
    BufferedReader br = new BufferedReader(new FileReader(gene2pubmedFile));
    String line = br.readLine();
    String vals[] = null;
    while(line != null){
      if(line.startsWith("#")){
        line = br.readLine(); continue;
      }
      vals = line.split("[\t]+");
      String pmid = vals[1];
      String geneid = vals[0];
      Set<String> geneIds = pmIdsToGeneIds.get(pmid);
      if(geneIds == null){
        geneIds = new HashSet<String>();
        pmIdsToGeneIds.put(pmid, geneIds);
      }
      geneIds.add(geneid);
      line = br.readLine();
    }
    br.close();

    GZIPInputStream gzIn;
    BufferedReader bufIn;
    int fileCounter = 0;
    for(int i=0;i<files.length;i++){
      System.out.println("#Processing the zip archive :" + i + "/" + files.length);
      File f = files[i];

      gzIn = new GZIPInputStream(new FileInputStream(f));
      bufIn = new BufferedReader(new InputStreamReader(gzIn,"UTF-8"));
      try{
        // Only abstract and PMID are tracked here; titles and gene names are not attached to
        // documents in this method.
        String abs="",pmid="";
        line = bufIn.readLine();
        boolean firstPmid = true;
        while(line != null){
          if(line.startsWith("<AbstractText>") ){
            abs = line.substring("<AbstractText>".length(), line.length()-"</AbstractText>".length()).trim();
          }else if(firstPmid && line.startsWith("<PMID>")){
            firstPmid = false;
            pmid = line.substring("<PMID>".length(), line.length()-"</PMID>".length()).trim();
          }else if(line.startsWith("</MedlineCitation>")){
            if(pmIdsToGeneIds.containsKey(pmid) && abs.trim().length() != 0){
              //index
              for(String geneId : pmIdsToGeneIds.get(pmid)){
                // As in indexMedlineAbstracts, one temporary geneId.pmid.xml document is made per
                // linked gene.
                fileCounter++;
                //create a file
                File fileToIndex = new File(tmpFolder, geneId+"."+pmid+".xml");
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToIndex), "UTF-8"));
                bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                bw.newLine();
                bw.write("<MedlineAbstract geneId=\"" + geneId + "\" pubMedId=\"" + pmid + "\">");
                bw.write(XMLUtil.escapeText(abs));
                bw.newLine();
                bw.write("</MedlineAbstract>");
                bw.flush();
                bw.close();
                URL url = fileToIndex.toURI().toURL();
                Document doc = Factory.newDocument(url,"UTF-8");
                System.out.println("Indexing document " + fileCounter + "=>" + url);
                //Annotate terms
                corpus.add(doc);
                // The corpus is set again on every pass, and the application executes over the one
                // document just added.
                application.setCorpus(corpus);
                application.execute();
                indexer.indexDocument(doc);
                // Clearing the corpus before the next document keeps the application from
                // processing an earlier document a second time.
                corpus.clear();
                fileToIndex.delete();
                Factory.deleteResource(doc);
              }
            }
            abs = "";pmid = "";firstPmid = true;
          }
          line = bufIn.readLine();
        }
      }finally{
        bufIn.close();
        gzIn.close();
      }
    }

    // Closing the indexer comes first; the finally block then releases the corpus and the
    // application whether or not the close succeeds.
    try {
      indexer.close();
    } catch (Exception e) {
      throw e;
    } finally{
      if(corpus != null){
        Factory.deleteResource(corpus);
      }
      if(application != null){
        Factory.deleteResource(application);
      }
    }

    //create the doc id to doc title map file
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(indexDir,Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME)));
    // Writes one title per line for document ids 0 to fileCounter-1, as in indexMedlineAbstracts.
    QueryEngine queryEngine = new QueryEngine(indexDir);
    for(int i=0;i<fileCounter;i++){
      String title = queryEngine.getDocumentTitle(i);
      bw.write(title);bw.newLine();bw.flush();
    }
    queryEngine.close();
    bw.close();
  }

  /**
   * This loads the SNP data along with the SNP locations and indexes, per gene,
   * the SNPs lying within or near the gene.
   * @param geneFile - the original gene file
   * @param snpFile - the file which contains lines with format<snp_id><chromosoneName>
   * <posistionWithinTheChromosone>
   * @param indexDirs - the array of index folders which already exist and the
   * IDs of genes indexed by each index folder has to be found to index
   * only those genes for which there is a mapping from GeneID to PubMedID
   */
  public void indexSnps(File geneFile, File snpFile, File[] indexDirs) throws Exception{

    // Collects the gene ids already present in other indexes by reading each of their title map
    // files.
    Set<String> indexedGeneIds = new HashSet<String>();

    for(File dir : indexDirs){
      File geneInfoFile = new File(dir,Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME);
      BufferedReader br = new BufferedReader(new FileReader(geneInfoFile));
      String line = br.readLine();
      while(line != null){
        if(line.startsWith("#")){line = br.readLine();continue;}
        // Each title is expected to contain a '.', and the text before the first one is taken as a
        // gene id; a line with no '.' makes substring throw.
        indexedGeneIds.add(line.substring(0,line.indexOf('.')));
        line = br.readLine();
      }
      br.close();
    }

    // Receives the id of every SNP written into a gene document, one per line.
    BufferedWriter snpWriter = new BufferedWriter(new FileWriter(new File(indexDir, Constants.INDEXED_SNPS_FILE_NAME)));
    // Chromosome name mapped to that chromosome's genes, kept sorted.
    Map<String, SortedSet<Gene>> chr2geneMap = new HashMap<String, SortedSet<Gene>>();

    System.out.println("# Reading geneFile");
    BufferedReader br = new BufferedReader(new FileReader(geneFile));
    String line = br.readLine();

    while(line != null){
      line = line.trim();
      if(line.startsWith("#")){line = br.readLine();continue;}
      // Gene lines are comma-separated as chromosome, start, end, gene id; the start and end must
      // parse as ints.
      String[] words = line.split(",");
      String chr = words[0];
      int gs = Integer.parseInt(words[1]);
      int ge = Integer.parseInt(words[2]);
      String gid = words[3];
      // Genes not found in any given index's title map are dropped.
      if(indexedGeneIds.contains(gid)){
        Gene g = new Gene(gid, gs, ge, chr);
        SortedSet<Gene> genes = chr2geneMap.get(g.getChr());
        if(genes == null){
          // Orders genes by start, then by end. Because a TreeSet treats a comparison of 0 as
          // equal, a second gene with the same start and end on the same chromosome is not added.
          genes = new TreeSet<Gene>(new Comparator<Gene>(){
            public int compare(Gene g1, Gene g2){
              if(g1.getStart()-g2.getStart() == 0){
                return g1.getEnd()-g2.getEnd();
              }
              return g1.getStart()-g2.getStart();
            }
          });
          chr2geneMap.put(g.getChr(),genes);
        }
        genes.add(g);
      }
      line = br.readLine();
    }
    br.close();

    // Counts the gene documents indexed, which later bounds the title map loop.
    int fcounter = 0;
    // The SNP file is read again for each chromosome, keeping only that chromosome's SNPs in
    // memory at one time.
    for(String chr : chr2geneMap.keySet()){
      System.out.println("#Collecting snp data");
      List<Snp> snps = new ArrayList<Snp>();
      BufferedReader bufIn = new BufferedReader(new FileReader(snpFile));
      line = bufIn.readLine();
      while(line != null){
        if(line.startsWith("#")){line = bufIn.readLine();continue;}
        String[] fields = line.split(",");
        // Lines without exactly three comma-separated fields (id, chromosome, position) are
        // skipped.
        if(fields.length != 3){line = bufIn.readLine();continue;}
        String sid = fields[0];
        String chr1 = fields[1];
        int position = Integer.parseInt(fields[2]);
        if(!chr.equals(chr1)){line = bufIn.readLine();continue;}
        Snp s = new Snp(sid, position, chr);
        snps.add(s);
        line = bufIn.readLine();
      }
      bufIn.close();
      System.out.println("sorting snps");
      // Sorting by position lets the scan below start at a saved index and stop early.
      Collections.sort(snps,new Comparator<Snp>() {
        public int compare(Snp a, Snp b) {
          return a.position - b.position;
        }
      });
      System.out.println("Indexing snps for the chromoson:" + chr + " #no of snps:" + snps.size());
      SortedSet<Gene> genes = chr2geneMap.get(chr);
      int geneCounter = 0;
      int geneSize = genes.size();
      // Index in the sorted SNPs where scanning starts for the next gene. Genes come in start
      // order, so later genes begin no earlier than the first SNP matched by this one.
      int snpPosition = 0;
      for(Gene g : genes){
        geneCounter++;
        // Prints progress every 100 genes with integer division; for example, gene 300 of 1200
        // prints 25%.
        if(geneCounter%100 == 0){
          System.out.println("\t progress:" + geneCounter*100/geneSize + "%");
        }
        StringBuffer fileContent = new StringBuffer();
        boolean atleastOne = false;
        // Only the first SNP matched for this gene moves snpPosition, so the next gene starts its
        // scan there.
        boolean updateSnpPosition = true;
        boolean terminate = false;
        // snps are sorted by position, so scanning starts at the first snp used for the previous gene
        for(int m=snpPosition;m < snps.size() && !terminate;m++){
          Snp s = snps.get(m);
          boolean shouldAdd = false;
          // A SNP inside the gene's start and end, inclusive, is always added.
          if(s.position >= g.getStart() && s.position <= g.getEnd()){
            shouldAdd = true;
            if(updateSnpPosition){
              updateSnpPosition = false;
              snpPosition = m;
            }
          }
          // A SNP before the gene is added if the gap is at most NEIGHBOUR_WINDOW. For example,
          // with start 1000, a SNP at 950 has gap 50 and is added when 50 <= NEIGHBOUR_WINDOW.
          if(!shouldAdd && s.position < g.getStart()){
            int diff = g.getStart() - s.position;
            if(diff <= Constants.NEIGHBOUR_WINDOW){
              shouldAdd = true;
              if(updateSnpPosition){
                updateSnpPosition = false;
                snpPosition = m;
              }
            }
          }
          // A SNP past the gene end by more than the window stops the scan, because every later
          // SNP lies even further away.
          if(!shouldAdd && s.position > g.getEnd()){
            int diff = s.position - g.getEnd();
            if(diff <= Constants.NEIGHBOUR_WINDOW){
              shouldAdd = true;
              if(updateSnpPosition){
                updateSnpPosition = false;
                snpPosition = m;
              }
            }else{
              terminate = true;
            }
          }
          // Each added SNP is logged and written as a Token element; a SNP near two genes is
          // written once for each gene.
          if(shouldAdd){
            atleastOne = true;
            snpWriter.write(s.id);
            snpWriter.newLine();
            snpWriter.flush();
            fileContent.append("<Token string=\"" + s.id + "\">" + s.id + "</Token>"+" ");
          }
        }
        // Genes with no SNP inside or near them produce no document.
        if(atleastOne){
          fcounter++;
          //create a file
          File fileToIndex = new File(tmpFolder, g.getId() + ".xml");
          // Writes a Gene element carrying the gene id, whose content is the SNP Token elements
          // separated by spaces.
          BufferedWriter bw = new BufferedWriter(new FileWriter(fileToIndex));
          bw.write("<?xml version=\"1.0\"?>");bw.newLine();
          bw.write("<Gene geneId=\"" + g.getId() + "\">");bw.newLine();
          bw.write(fileContent.toString());bw.newLine();
          bw.write("</Gene>");bw.close();
          System.out.println("#Indexing " + fcounter + " =>" + fileToIndex.getAbsolutePath());
          URL url = fileToIndex.toURI().toURL();
          Document doc = Factory.newDocument(url, "UTF-8");
          indexer.indexDocument(doc);
          fileToIndex.delete();
          Factory.deleteResource(doc);
        }
      }
    }
    System.out.println("#Indexing is over - closing index");
    // The SNP list writer and the indexer are both closed before the title map is built from the
    // finished index.
    try {
      snpWriter.close();
      indexer.close();
    } catch (Exception e) {
      throw e;
    }

    //create the doc id to doc title map file
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(indexDir,Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME)));
    // A failure while reading titles is printed and not rethrown; the map file is still closed.
    try{
      QueryEngine queryEngine = new QueryEngine(indexDir);
      for(int i=0;i<fcounter;i++){
        String title = queryEngine.getDocumentTitle(i);
        bw.write(title);bw.newLine();bw.flush();
      }
      queryEngine.close();
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      bw.close();
    }
  }

  /**
   * This method indexes rif texts.
   * @param file - rif text file
   * @param pubmed2dateFile
   * @param pubmed2titleFile
   * @param geneNamesFile
   */
  public void indexRifTexts(File file, File pubmed2dateFile, File pubmed2titleFile, File geneNamesFile) throws Exception{
    //we need to merge this info with the pubmed dates and the titles
    BufferedReader br = new BufferedReader(new FileReader(pubmed2dateFile));
    // Only column 0 of the date file is used, as the set of PubMed ids whose RIF lines are kept.
    Set<String> pubmeds = new HashSet<String>();
    String line = br.readLine();
    while(line != null){
      pubmeds.add(line.split("\t")[0]);
      line = br.readLine();
    }
    br.close();

    // Maps a PubMed id in column 0 to a title in column 1; a line without a tab throws.
    br = new BufferedReader(new FileReader(pubmed2titleFile));
    Map<String, String> pubmedTitles = new HashMap<String, String>();
    line = br.readLine();
    while(line != null){
      String[] vals = line.split("\t");
      pubmedTitles.put(vals[0], vals[1]);
      line = br.readLine();
    }
    br.close();

    // Maps a gene id to a gene name; a later line for the same id overwrites the earlier one.
    br = new BufferedReader(new FileReader(geneNamesFile));
    Map<String, String> geneNames = new HashMap<String, String>();
    line = br.readLine();
    while(line != null){
      String[] vals = line.split("\t");
      geneNames.put(vals[0], vals[1]);
      line = br.readLine();
    }
    br.close();

    // The RIF file is read as UTF-8, with one record per line.
    br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    line = br.readLine();
    // XML declaration placed at the start of every generated RIF document.
    String start = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    int counter = 0;
    while(line != null){
      if(line.startsWith("#")){line = br.readLine(); continue;}
      // Tab-separated fields are gene id, PubMed id and RIF text, in that order.
      String[] words = line.split("\t");
      // RIF lines whose PubMed id is missing from the date file are skipped and not counted.
      if(!pubmeds.contains(words[1])){
        line = br.readLine();continue;
      }
      // Only the RIF text is escaped; the gene and PubMed ids go straight into the attributes.
      String content = start+"<RifText geneId=\"" + words[0] + "\" pubMedId=\"" + words[1] + "\">\n"
          + XMLUtil.escapeText(words[2]) + "\n"+"</RifText>";
      String geneName = geneNames.get(words[0]);
      String pubmedTitle = pubmedTitles.get(words[1]);
      // Named geneId.pmid.xml in the temporary folder, the same naming scheme as the abstract
      // documents.
      File outFile = new File(tmpFolder, words[0]+"."+words[1]+".xml");
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));
      bw.write(content);
      bw.close();

      URL url = outFile.toURI().toURL();
      Document doc = Factory.newDocument(url, "UTF-8");
      // The counter is incremented before printing, so it equals the number of documents indexed
      // so far and later bounds the title map loop.
      System.out.println("Indexing document " + ++counter + "=>" + url);

      //morphological analysis etc
      tokeniser.setDocument(doc);
      // The same four-step analysis as for abstracts, with each step relying on the annotations of
      // the one before.
      tokeniser.execute();
      ss.setDocument(doc);
      ss.execute();
      posTagger.setDocument(doc);
      posTagger.execute();
      morpher.setDocument(doc);
      morpher.execute();
      if(pubmedTitle != null){
        doc.getFeatures().put(Constants.PUBMED_ARTICLE_TITLE_FEATURE_NAME,pubmedTitle);
      }
      if(geneName != null){
        doc.getFeatures().put(Constants.GENE_NAME_FEATURE_NAME,geneName);
      }
      indexer.indexDocument(doc);
      outFile.delete();
      Factory.deleteResource(doc);

      line = br.readLine();
    }
    br.close();

    // Closes the indexer before QueryEngine reads titles for ids 0 to counter-1.
    try {
      indexer.close();
    } catch (Exception e) {
      throw e;
    }

    //create the doc id to doc title map file
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(indexDir,Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME)));
    QueryEngine queryEngine = new QueryEngine(indexDir);
    for(int i=0;i<counter;i++){
      String title = queryEngine.getDocumentTitle(i);
      bw.write(title);bw.newLine();bw.flush();
    }
    queryEngine.close();
    bw.close();
  }

  /**
   * This class represents the data associated with a UMlS concept.
   *
   */
  class Concept{
    String classId;
    /**
     * Held in a set, so a surface string seen many times counts once toward MAX_ENTRIES_PER_FILE.
     */
    Set<String> keywords = new HashSet<String>();
    int size;
  }

  /**
   * This method indexes gene conceptual files.
   * @param dir - the directory which contains the gene conceptual files
   */
  public void indexConceptFiles(File dir) throws Exception{
    // One title per file is expected later, so the counter rises for every entry passed to the
    // indexer.
    int fcounter = 0;
    // No filter is applied, so every entry in the folder is loaded with newDocument as UTF-8 and
    // indexed as it is.
    for(File aFile : dir.listFiles()){
      fcounter++;
      System.out.println("Indexing " + aFile.getAbsolutePath());
      URL url = aFile.toURI().toURL();
      Document doc = Factory.newDocument(url,"UTF-8");
      indexer.indexDocument(doc);
      Factory.deleteResource(doc);
    }
    try {
      indexer.close();
    } catch (Exception e) {
      throw e;
    }

    //create the doc id to doc title map file
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(indexDir,Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME)));
    // As in indexSnps, title-reading errors are printed, not rethrown, and the map file is always
    // closed.
    try{
      QueryEngine queryEngine = new QueryEngine(indexDir);
      for(int i=0;i<fcounter;i++){
        String title = queryEngine.getDocumentTitle(i);
        bw.write(title);bw.newLine();bw.flush();
      }
      queryEngine.close();
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      bw.close();
    }
  }

  /**
   * This method indexes gene conceptual files which contain Uml concepts.
   * @param metamapAnnotatedFilesDir - dir which contains the files annotated by the metamap
   */
  public void indexUmlsConcepts(File metamapAnnotatedFilesDir) throws Exception{
    // Concepts still collecting keywords, keyed by concept id; flushed concepts are removed from
    // the map.
    Map<String, Concept> conceptId2ConceptInstMap = new HashMap<String, Concept>();
    int fcounter = 0;
    // Only subfolders of the given folder are walked, and every file in each subfolder is treated
    // as gzip.
    for(File dir : metamapAnnotatedFilesDir.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    })){
      for(File aFile : dir.listFiles()){
        GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(aFile));
        BufferedReader br = new BufferedReader(new InputStreamReader(gzIn,"UTF-8"));
        String line = br.readLine();
        // The gunzipped lines are copied into a temporary .xml file so that GATE can load it from
        // a URL.
        File tempFile = File.createTempFile(aFile.getName(), ".xml");
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
        while(line != null){
          bw.write(line);bw.newLine();
          line = br.readLine();
        }
        bw.close();
        br.close();
        Document aDoc = Factory.newDocument(tempFile.toURI().toURL(), "UTF-8");

        System.out.println("Collecting data from :" + tempFile.getAbsolutePath());
        // Only annotations of the UMLS concept type are used; the rest of the MetaMap markup is
        // ignored.
        AnnotationSet metamapAnnots = aDoc.getAnnotations().get(Constants.UMLS_CONCEPT_ANNOTATION_TYPE);
        for(Annotation annot : metamapAnnots){
          String conceptId = (String)annot.getFeatures().get(Constants.UMLS_CONCEPT_ID_FEATURE_NAME);
          // The keyword is the document text covered by the annotation, between its start and end
          // offsets.
          String text = aDoc.getContent().getContent(annot.getStartNode().getOffset(), annot.getEndNode().getOffset()).toString();
          Concept concept = conceptId2ConceptInstMap.get(conceptId);
          if(concept == null){
            concept = new Concept();
            conceptId2ConceptInstMap.put(conceptId, concept);
          }
          concept.keywords.add(text);
          System.out.println("Concept:" + conceptId + "=>" + text + "=>" + concept.keywords.size());
          // When a concept reaches 200 distinct strings, it is indexed and removed, so later
          // matches start a fresh Concept. For example, 450 strings give documents of 200, 200
          // and, at the end, 50.
          if(concept.keywords.size() >= MAX_ENTRIES_PER_FILE){
            //create a file and index
            fcounter++;
            System.out.println("Indexing file for :" + conceptId);
            indexConceptFile(conceptId, concept);
            // Removing the entry keeps the flushed keywords out of the final pass.
            conceptId2ConceptInstMap.remove(conceptId);
          }
        }
        // The annotated document and its temporary copy are freed before the next file is read.
        Factory.deleteResource(aDoc);
        tempFile.delete();
      }
    }
    //index rest of them
    for(String conceptId : conceptId2ConceptInstMap.keySet()){
      // Every concept that never reached the threshold is indexed here with its remaining
      // keywords, each adding one document to fcounter.
      Concept concept = conceptId2ConceptInstMap.get(conceptId);
      fcounter++;
      indexConceptFile(conceptId, concept);
    }

    // Drops the map contents before the indexer is closed.
    conceptId2ConceptInstMap.clear();

    System.out.println("#Indexing is over - closing index");

    try {
      indexer.close();
    } catch (Exception e) {
      throw e;
    }

    //create the doc id to doc title map file
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(indexDir,Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME)));
    // Writes titles for ids 0 to fcounter-1; errors are printed, not rethrown.
    try{
      QueryEngine queryEngine = new QueryEngine(indexDir);
      for(int i=0;i<fcounter;i++){
        String title = queryEngine.getDocumentTitle(i);
        bw.write(title);bw.newLine();bw.flush();
      }
      queryEngine.close();
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      bw.close();
    }
  }

  /**
   * This writes one Data document containing a Token element for each keyword and indexes it. The
   * file is created in the working directory and deleted after indexing. Keyword text is escaped;
   * the concept id is not.
   */
  private void indexConceptFile(String conceptId, Concept concept)
      throws IOException, ResourceInstantiationException {
    StringBuffer buff=new StringBuffer();
    File fileToIndex = new File(conceptId+".xml");
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToIndex), "UTF-8"));
    bw.write("<?xml version=\"1.0\"?>");bw.newLine();
    bw.write("<Data>");bw.newLine();
    // Tokens follow the HashSet iteration order, so their order in the document is not fixed; the
    // keyword goes escaped into both the string attribute and the element text.
    for(String k : concept.keywords){
      buff.append("<Token ConceptId=\""+conceptId+"\" string=\""+ XMLUtil.escapeDoubleQuotedAttValue(k) + "\">" + XMLUtil.escapeText(k) + "</Token> ");
    }
    bw.write(buff.toString());bw.newLine();
    bw.write("</Data>");bw.close();
    System.out.println("#Indexing =>" + fileToIndex.getAbsolutePath());
    URL url = fileToIndex.toURI().toURL();
    Document doc = Factory.newDocument(url, "UTF-8");
    // The Document resource is released and the file removed only after indexDocument returns.
    indexer.indexDocument(doc);
    Factory.deleteResource(doc);
    fileToIndex.delete();
  }
}
