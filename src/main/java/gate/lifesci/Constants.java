package gate.lifesci;

import gate.Gate;
import gate.lifesci.mimir.MimirSearcher;
import gate.lifesci.mimir.SnpIndexSearcher;
import gate.lifesci.mimir.TermsIndexSearcher;
import gate.lifesci.mimir.UmlsIndexSearcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**Some constants*/
public class Constants {

    /**Url to the sesame server*/
    public static final String SESAME_SERVER;

    /**Id of the sesame repository (bk) */
    public static final String REPOSITORY_ID;

    /**random indexing service url*/
    public static final String RANDOM_INDEXING_SERVICE_URL;

    /**name of the annotation feature that identifies the title of the pubmed with some id*/
    public static final String PUBMED_ARTICLE_TITLE_FEATURE_NAME = "pubmed-title";

    /**name of the annotation feature that identifies os just name of the gene*/
    public static final String GENE_NAME_FEATURE_NAME = "gene-name";

    /**location of the index on disk*/
    public static final String MIMIR_INDEX_DIR;
    public static final String MEDLINE_INDEX_DIR;
    public static final String MEDLINE_INDEX_DIR_NAME = "medline-index";
    public static final String TERMS_INDEX_DIR;
    public static final String TERMS_INDEX_DIR_NAME = "terms-index";
    public static final String RIF_INDEX_DIR;
    public static final String RIF_INDEX_DIR_NAME = "rif-index";
    public static final String SNP_INDEX_DIR;
    public static final String UMLS_CONCEPTS_INDEX_DIR;
    public static final String SNP_INDEX_DIR_NAME = "snp-index";
    public static final String UMLS_CONCEPTS_DIR_NAME= "umls-concept-index";


    /**name of the file that contains pubmed id to date of publication mapping*/
    public static final String PUBMED_TO_DATE_FILE_NAME = "pubmed2Date.txt";

    /**name of the file that contains pubmed id to title of publication mapping*/
    public static final String PUBMED_TO_TITLE_FILE_NAME = "pubmed2Title.txt";

    /**mapping between pubmedid to its date if its known*/
    public static Map<String,Long> pubmedToDate = null;

    /**metamap annotation type*/
    public static final String UMLS_CONCEPT_ANNOTATION_TYPE = "MetaMap";

    /**metamap concept id feature name*/
    public static final String UMLS_CONCEPT_ID_FEATURE_NAME = "ConceptId";

    /**predicate between a snp and its location in base pairs*/
    public static final String HAS_LOCATION_PREDICATE = "http://linkedlifedata.com/resource/hapmap/hasLocation";

    /**predicate between snp and the gene it belongs to*/
    public static final String SNP_BELONGS_TO_GENE_PREDICATE = "http://linkedlifedata.com/resource/hapmap/belongsToGene";

    /**namespace of the genes */
    public static final String GENE_NS = "http://linkedlifedata.com/resource/entrezgene/id/";

    /**namespace of the snps*/
    public static final String SNP_NS = "http://linkedlifedata.com/resource/hapmap/snp/";

    /**namespace of the pubmed articles*/
    public static final String PUBMED_NS = "http://linkedlifedata.com/resource/pubmed/id/";

    /**windows size for snp neighbour*/
    public static final int NEIGHBOUR_WINDOW = 50000;

    /**snp neighbour range predicate*/
    public static final String NEIGHBOUR_IN_PREDICATE;

    /**flag that indicates all results should be returned*/
    public static final int ALL_RESULTS = 1;

    /**flag that indicats results before given date should only be returned*/
    public static final int BEFORE_DATE_RESULTS = 2;

    /**flag that indicats results after given date should only be returned*/
    public static final int AFTER_DATE_RESULTS = 3;

    /**doc id to doc title map*/
    public static final String DOCID_TO_DOCTITLE_MAP_FILE_NAME = "docIdToDocTitleMap.obj";

    /**file containing the indexed snp ids*/
    public static final String INDEXED_SNPS_FILE_NAME = "indexedSnps.txt";


    /**mimir searcher*/
    public static MimirSearcher medlineSearcher = null;

    /**rif searcher*/
    public static MimirSearcher rifSearcher = null;

    /**snp searcher*/
    public static SnpIndexSearcher snpIndexSearcher = null;

    /**umls concept searcher*/
    public static UmlsIndexSearcher umlsIndexSearcher = null;

    public static TermsIndexSearcher termsIndexSearcher = null;

    /**initilize the constants*/
    static{
        // The static block runs once, on first use of this class, so every setting below is read
        // from system properties at that moment; setting a property later has no effect.
        SESAME_SERVER = System.getProperty("bk.endpoint", null);
        System.out.println("SESAME_SERVER:"+SESAME_SERVER);
        REPOSITORY_ID = System.getProperty("repository.id", "owlim");
        System.out.println("REPOSITORY_ID:"+REPOSITORY_ID);
        // The index directory has a default, so the null check further down never fires for the
        // derived directory paths built from it.
        MIMIR_INDEX_DIR = System.getProperty("mimir.index.dir", "/home/gwasuser/work/gwas-data/mimir-indices");
        System.out.println("MEDLINE_INDEX_DIR:"+MIMIR_INDEX_DIR);
        // Each index directory is the base directory joined with its fixed name, e.g. base "/data"
        // gives "/data/medline-index".
        MEDLINE_INDEX_DIR = MIMIR_INDEX_DIR + "/" + MEDLINE_INDEX_DIR_NAME;
        System.out.println("MEDLINE_INDEX_DIR:"+MEDLINE_INDEX_DIR);
        RIF_INDEX_DIR = MIMIR_INDEX_DIR + "/" + RIF_INDEX_DIR_NAME;
        System.out.println("RIF_INDEX_DIR:"+RIF_INDEX_DIR);
        SNP_INDEX_DIR = MIMIR_INDEX_DIR + "/" + SNP_INDEX_DIR_NAME;
        System.out.println("SNP_INDEX_DIR:"+SNP_INDEX_DIR);
        UMLS_CONCEPTS_INDEX_DIR = MIMIR_INDEX_DIR + "/" + UMLS_CONCEPTS_DIR_NAME;
        System.out.println("UMLS_CONCEPTS_INDEX_DIR:"+UMLS_CONCEPTS_INDEX_DIR);
        TERMS_INDEX_DIR = MIMIR_INDEX_DIR + "/" + TERMS_INDEX_DIR_NAME;
        System.out.println("TERMS_INDEX_DIR:"+TERMS_INDEX_DIR);
        String pubmed2dateFile = MIMIR_INDEX_DIR + "/" + PUBMED_TO_DATE_FILE_NAME;
        System.out.println("pubmed2date.file:"+pubmed2dateFile);

        // These paths are always built by concatenation, so none of them can be null here; the
        // check only guards against future changes to how they are set.
        if(MEDLINE_INDEX_DIR == null || RIF_INDEX_DIR == null || SNP_INDEX_DIR == null
                || UMLS_CONCEPTS_INDEX_DIR == null || TERMS_INDEX_DIR == null){
            throw new RuntimeException("One of the INDEX_DIR parameters is not set");
        }

        // The window size is appended to the predicate, so a window of 50000 gives a predicate
        // ending in "neighbourIn50000"; changing NEIGHBOUR_WINDOW changes the predicate URI.
        NEIGHBOUR_IN_PREDICATE = "http://linkedlifedata.com/resource/hapmap/neighbourIn" + Constants.NEIGHBOUR_WINDOW;
        System.out.println("NEIGHBOUR_IN_PREDICATE:"+NEIGHBOUR_IN_PREDICATE);

        RANDOM_INDEXING_SERVICE_URL = System.getProperty("ri.endpoint", null);

        try{
            // GATE must be initialised and the Tools and ANNIE plugins registered before any
            // searcher is built.
            Gate.init();
            Gate.getCreoleRegister().registerDirectories(new File(Gate.getPluginsHome(), "Tools").toURI().toURL());
            Gate.getCreoleRegister().registerDirectories(new File(Gate.getPluginsHome(), "ANNIE").toURI().toURL());
            File medlineIndexDir = new File(MEDLINE_INDEX_DIR);
            // A missing index directory is not an error: its searcher stays null, so callers must
            // check for null before use.
            if(medlineIndexDir.exists()){
                medlineSearcher = new MimirSearcher(medlineIndexDir);
            }

            File rifIndexDir = new File(RIF_INDEX_DIR);
            if(rifIndexDir.exists()){
                rifSearcher = new MimirSearcher(rifIndexDir);
            }

            File snpIndexDir = new File(SNP_INDEX_DIR);
            if(snpIndexDir.exists()){
                snpIndexSearcher = new SnpIndexSearcher(snpIndexDir);
            }

            File umlsConceptsIndexDir = new File(UMLS_CONCEPTS_INDEX_DIR);
            if(umlsConceptsIndexDir.exists()){
                umlsIndexSearcher = new UmlsIndexSearcher(umlsConceptsIndexDir);
            }

            File termsIndexDir = new File(TERMS_INDEX_DIR);
            if(termsIndexDir.exists()){
                termsIndexSearcher = new TermsIndexSearcher(termsIndexDir);
            }

            //init pubmedToDate map
            pubmedToDate = new HashMap<String, Long>();
            // Unlike the indexes, the pubmed to date file is required; if it is missing or
            // unreadable, class initialisation fails.
            BufferedReader br = new BufferedReader(new FileReader(pubmed2dateFile));
            String line = br.readLine();
            while(line != null){
                String[] vals = line.split("\t");
                // Each line must be "id<TAB>date"; a line without a tab or with a non-numeric date
                // aborts initialisation. A repeated id keeps the last date read.
                pubmedToDate.put(vals[0],Long.parseLong(vals[1]));
                line = br.readLine();
            }
            br.close();
        }catch(Exception ie){
            // Any failure is rethrown unchecked, so the first use of Constants fails with an
            // initialisation error.
            throw new RuntimeException(ie);
        }
    }
}
