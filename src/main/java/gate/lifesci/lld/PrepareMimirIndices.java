/*
 * Builds the metadata files and the mimir indices that the search side reads, all under the
 * mimir-indices directory of the data directory given as args[0]. First the pubmed date and title
 * files are written, then the rif, medline, snp, UMLS concept and terms indices are built. Each
 * index step pairs an IndexConfig from MimirUtils with a new MimirIndexer on that index's own
 * directory. Later steps use earlier outputs: the rif step reads the two metadata files, and the
 * snp step is given the rif and medline index directories, so the order of steps must be kept.
 */
package gate.lifesci.lld;

import gate.Gate;
import gate.lifesci.Constants;
import gate.lifesci.mimir.MimirIndexer;
import gate.lifesci.mimir.MimirUtils;
import gate.mimir.index.IndexConfig;

import java.io.File;

/**Prepares all the necessary mimir indices and caches that are required for viewing and gathering gwas data*/
public class PrepareMimirIndices {
    public static void main(String[] args) throws Exception{
        // GATE is initialised and the Tools and ANNIE plugins are registered before any indexer is
        // built. The Constants names used below are compile-time string constants, so reading them
        // does not run the Constants static initializer, which opens existing indices and the date
        // file.
        Gate.init();
        Gate.getCreoleRegister().registerDirectories(new File(Gate.getPluginsHome(), "Tools").toURI().toURL());
        Gate.getCreoleRegister().registerDirectories(new File(Gate.getPluginsHome(), "ANNIE").toURI().toURL());
        File gwasDir = new File(args[0]);
        File version37Dir = new File(gwasDir, "version37");
        File mimirIndicesDir = new File(gwasDir, "mimir-indices");
        // Creates the output root and any missing parents so the files and index directories below
        // can be written.
        mimirIndicesDir.mkdirs();

        File gene2pubmedFile = new File(version37Dir, "filteredGene2Pubmed.txt");

        File medlineFilesDir = new File(new File(gwasDir, "medline-files"), "all-medline-gz-files");
        //first prepare the pubmed2date and pubmed2title files
        File pubmedToDateFile = new File(mimirIndicesDir, Constants.PUBMED_TO_DATE_FILE_NAME);
        File pubmedToTitleFile = new File(mimirIndicesDir, Constants.PUBMED_TO_TITLE_FILE_NAME);
        // Writes the two metadata files that the rif step reads; Constants later loads the date
        // file from its mimir.index.dir.
        Utils.pubmed2metadata(medlineFilesDir, gene2pubmedFile, pubmedToDateFile, pubmedToTitleFile);

        //create rif indexes
        File rifIndexDir = new File(mimirIndicesDir, Constants.RIF_INDEX_DIR_NAME);
        File rifFile = new File(version37Dir, "generifs.txt");
        IndexConfig indexConfig = MimirUtils.getRifIndexConfig(rifIndexDir);
        MimirIndexer indexer = new MimirIndexer(rifIndexDir, indexConfig);
        File geneNamesFile = new File(version37Dir, "geneNames.txt");
        indexer.indexRifTexts(rifFile,pubmedToDateFile,pubmedToTitleFile, geneNamesFile);

        //create the medline index
        File medlineIndexDir = new File(mimirIndicesDir, Constants.MEDLINE_INDEX_DIR_NAME);
        indexConfig = MimirUtils.getMedlineIndexConfig(medlineIndexDir);
        indexer = new MimirIndexer(medlineIndexDir, indexConfig);
        indexer.indexMedlineAbstracts(medlineFilesDir,gene2pubmedFile, geneNamesFile);

        //create the snp index
        File snpIndexDir = new File(mimirIndicesDir,Constants.SNP_INDEX_DIR_NAME);
        File geneFile = new File(version37Dir, "Genes_chr_pos_ref37_1_GRCh37.csv");
        File snpFile = new File(version37Dir, "SNPs_chr_pos_ref37_1_GRCh37.csv");
        indexConfig = MimirUtils.getSnpIndexConfig(snpIndexDir);
        indexer = new MimirIndexer(snpIndexDir, indexConfig);
        // The snp step is given both index directories built above, so it can only run after them.
        File[] indexDirs = {medlineIndexDir, rifIndexDir};
        indexer.indexSnps(geneFile, snpFile, indexDirs);

        //create the umls index
        File umlsConceptsIndexDir = new File(mimirIndicesDir, Constants.UMLS_CONCEPTS_DIR_NAME);
        File medlineMetamapAnnotatedDir = new File(new File(gwasDir, "medline-files"), "processed-with-metamap");
        indexConfig = MimirUtils.getUmlsConceptsIndexConfig(umlsConceptsIndexDir);
        indexer = new MimirIndexer(umlsConceptsIndexDir, indexConfig);
        indexer.indexUmlsConcepts(medlineMetamapAnnotatedDir);

        //create the terms index
        File termsIndexDir = new File(mimirIndicesDir, Constants.TERMS_INDEX_DIR_NAME);
        File termLocatorDir = new File(gwasDir, "term-locator");
        File termsLocatorApplicationFile = new File(termLocatorDir, "application.xgapp");
        indexConfig = MimirUtils.getTermsIndexConfig(termsIndexDir);
        indexer = new MimirIndexer(termsIndexDir, indexConfig);
        indexer.indexTerms(medlineFilesDir,gene2pubmedFile,termsLocatorApplicationFile);

    }
}
