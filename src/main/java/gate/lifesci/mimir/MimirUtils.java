package gate.lifesci.mimir;

import gate.mimir.index.IndexConfig;

import java.io.File;

/**The index configurations of the indexes built by PrepareMimirIndices*/
public class MimirUtils {

    /**annotation set that holds the markups of the indexed xml files*/
    private static final String ORIGINAL_MARKUPS = "Original markups";

    /**Tokens of the default set, as added by the tokeniser, POS tagger and morpher*/
    public static IndexConfig getMedlineIndexConfig(File indexDir){
        // null picks the default annotation set. The string, category and root features of its
        // Tokens are indexed.
        return new IndexConfig(indexDir, null, "string", "category", "root");
    }

    public static IndexConfig getRifIndexConfig(File indexDir){
        // Same features as the medline index, so MimirSearcher can search either one by "string".
        return new IndexConfig(indexDir, null, "string", "category", "root");
    }

    /**the &lt;Token string="rs1"&gt; markups of the per gene snp files*/
    public static IndexConfig getSnpIndexConfig(File indexDir){
        // Only the string feature is indexed, which is what SnpIndexSearcher queries.
        return new IndexConfig(indexDir, ORIGINAL_MARKUPS, "string");
    }

    /**the &lt;Token ConceptId="C1" string="..."&gt; markups of the concept files*/
    public static IndexConfig getUmlsConceptsIndexConfig(File indexDir){
        return new IndexConfig(indexDir, ORIGINAL_MARKUPS, "string", "ConceptId");
    }

    /**Tokens of the default set, as added by the term locator application*/
    public static IndexConfig getTermsIndexConfig(File indexDir){
        // Only the string feature, unlike the medline and rif configs.
        return new IndexConfig(indexDir, null, "string");
    }
}
