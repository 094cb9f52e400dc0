package gate.lifesci.mimir;

import gate.lifesci.Constants;
import gate.lifesci.Utils;
import gate.mimir.index.IndexException;
import gate.mimir.search.QueryEngine;
import gate.mimir.search.query.QueryExecutor;
import gate.mimir.search.query.TermQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**Searches an index of geneId.pubmedId.xml documents (the medline and the rif index)*/
public class MimirSearcher {

    private QueryEngine queryEngine;

    /**the ids of the documents about each gene*/
    private Map<String, List<Integer>> geneDocuments = new HashMap<String, List<Integer>>();

    /**entry i is the pubmed id of document i*/
    private List<String> pubmedIds = new ArrayList<String>();

    /**
     * Reads the title map. Line n of the map is document n, so the map's line order must match the
     * index's document ids.
     */
    public MimirSearcher(File indexDir) throws IndexException {
        queryEngine = new QueryEngine(indexDir);
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(indexDir, Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME)));
            for(String line = br.readLine(); line != null; line = br.readLine()){
                String[] vals = line.split("\\.");
                List<Integer> docIds = geneDocuments.get(vals[0]);
                if(docIds == null){
                    docIds = new ArrayList<Integer>();
                    geneDocuments.put(vals[0], docIds);
                }
                // The id is taken before the pubmed id is added, so it equals that pubmed id's
                // position and the two structures stay in step.
                docIds.add(pubmedIds.size());
                pubmedIds.add(vals[1]);
            }
            br.close();
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }

    /**
     * @return ids of the documents about the gene that the date rule accepts
     */
    public Set<Integer> getDocuments(String geneId, int searchType, long searchDate){
        Set<Integer> toReturn = new HashSet<Integer>();
        List<Integer> docIds = geneDocuments.get(geneId);
        // A gene with no documents gets an empty set, never null.
        if(docIds == null){
            return toReturn;
        }
        for(Integer docId : docIds){
            // The date rule is applied to the pubmed id of the document, not to the gene.
            if(Utils.shouldConsider(pubmedIds.get(docId), searchType, searchDate)){
                toReturn.add(docId);
            }
        }
        return toReturn;
    }

    /**
     * @return ids of the documents holding the keyword that the date rule accepts
     */
    public Set<Integer> getDocumentsWithKeyword(String keyword, int searchType, long searchDate) throws IOException {
        Set<Integer> toReturn = new HashSet<Integer>();
        QueryExecutor executor = new TermQuery("string", keyword).getQueryExecutor(queryEngine);
        for(int docId = executor.nextDocument(-1); docId != -1; docId = executor.nextDocument(-1)){
            // Document ids from the index are positions in pubmedIds, so every indexed document
            // needs a line in the title map.
            if(Utils.shouldConsider(pubmedIds.get(docId), searchType, searchDate)){
                toReturn.add(docId);
            }
        }
        executor.close();
        return toReturn;
    }
}
