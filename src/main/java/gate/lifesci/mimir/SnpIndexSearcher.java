package gate.lifesci.mimir;

import gate.lifesci.Constants;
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

/**Finds the genes whose snp index document holds a snp*/
public class SnpIndexSearcher {

    private QueryEngine queryEngine;

    /**entry i is the gene id of document i*/
    private List<String> geneIds = new ArrayList<String>();

    /**
     * Line n of the title map is document n, so geneIds.get(docId) gives the gene of an index hit.
     */
    public SnpIndexSearcher(File indexDir) throws IndexException {
        queryEngine = new QueryEngine(indexDir);
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(indexDir, Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME)));
            // Each title has the form geneId.xml, so the gene id is the text before the first '.'.
            for(String line = br.readLine(); line != null; line = br.readLine()){
                geneIds.add(line.substring(0, line.indexOf('.')));
            }
            br.close();
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }

    /**
     * @param snpId id of the snp, e.g. rs1234
     * @return ids of the genes the snp lies in or near
     */
    public Set<String> getGenes(String snpId) throws IOException {
        // A set, so a gene is returned once. A snp that is in no document gives an empty set.
        Set<String> toReturn = new HashSet<String>();
        QueryExecutor executor = new TermQuery("string", snpId).getQueryExecutor(queryEngine);
        for(int docId = executor.nextDocument(-1); docId != -1; docId = executor.nextDocument(-1)){
            // Each document holds one gene's snps, so a hit names a gene the snp is listed under.
            toReturn.add(geneIds.get(docId));
        }
        executor.close();
        return toReturn;
    }
}
