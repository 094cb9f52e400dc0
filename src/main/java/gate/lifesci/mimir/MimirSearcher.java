package gate.lifesci.mimir;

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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**Searches an index of geneId.pubmedId.xml documents (the medline and the rif index)*/
public class MimirSearcher {

    private QueryEngine queryEngine;

    /**entry i is the gene id of document i*/
    private List<String> geneIds = new ArrayList<String>();

    /**entry i is the pubmed id of document i*/
    private List<String> pubmedIds = new ArrayList<String>();

    public MimirSearcher(File indexDir) throws IndexException {
        queryEngine = new QueryEngine(indexDir);
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(indexDir, "docIdToDocTitleMap.obj")));
            for(String line = br.readLine(); line != null; line = br.readLine()){
                String[] vals = line.split("\\.");
                geneIds.add(vals[0]);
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
        for(int docId = 0; docId < geneIds.size(); docId++){
            if(geneIds.get(docId).equals(geneId) && Utils.shouldConsider(pubmedIds.get(docId), searchType, searchDate)){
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
            if(Utils.shouldConsider(pubmedIds.get(docId), searchType, searchDate)){
                toReturn.add(docId);
            }
        }
        executor.close();
        return toReturn;
    }
}
