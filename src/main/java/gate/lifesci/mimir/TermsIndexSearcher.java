/*
 * Ranks the terms that occur alongside a given term in a Mimir index by tf-idf. The constructor
 * opens a query engine and counts the non-blank lines of the document-id-to-title map file as the
 * total number of documents. getTerms finds the documents that match the term and pools their
 * lower-cased tokens into one frequency map. It then scores each pooled term by its share of the
 * pool times total documents over that term's document count, and keeps the topN best. Every query
 * shares one engine, which shutdown closes.
 */
package gate.lifesci.mimir;

import gate.lifesci.Constants;
import gate.mimir.index.IndexException;
import gate.mimir.search.QueryEngine;
import gate.mimir.search.query.QueryExecutor;
import gate.mimir.search.query.QueryNode;
import gate.mimir.search.query.TermQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class TermsIndexSearcher {
	
    
    /**
     * Opened in the constructor and used by every query and token lookup; shutdown closes it and
     * sets it to null.
     */
    private CustomQueryEngine queryEngine;
    
    /**
     * Count of non-blank lines in the map file, used as the numerator of idf.
     */
    int totalDocuments;
    
    public TermsIndexSearcher(File indexDir) 
    throws IndexException {
        queryEngine = new CustomQueryEngine(indexDir);
        BufferedReader br = null;
	      try { br = new BufferedReader(new FileReader(new File(indexDir, Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME))); 
	      String line = br.readLine();
	      int counter = 0;
	      // Blank or whitespace-only lines are read past without being counted, so three titles
	      // followed by an empty line give 3.
	      while(line != null) {
	    	  if(line.trim().length() == 0) {
	    		  line = br.readLine();
	    		  continue;
	    	  }
	    	  line = br.readLine();
	    	  counter++;
	      }
	      totalDocuments = counter;
	      System.out.println("Total documents found:" + totalDocuments);
	      }
      catch (FileNotFoundException e) { 
          // The engine was opened before the file was read, so it is closed here before the
          // failure is rethrown as IndexException.
          queryEngine.close();
          throw new IndexException(e); 
      } catch (IOException e) { 
          queryEngine.close();
          throw new IndexException(e); 
      } finally { 
          if(br != null) { 
              try {
                  br.close();
              } catch (IOException e) {
                  // A failure while closing the reader also surfaces as IndexException, and it
                  // replaces any exception already leaving the try block.
                  throw new IndexException(e);
              }
          }
      }
    }
    
    private int getNumberOfDocumentsIndexed() {
    	return totalDocuments;
    }

    /**
     * Gathers the id of each document that matches a TermQuery on "string", calling nextDocument
     * until it returns -1 and then closing the executor.
     */
    private List<Integer> docsWithTerm(String term) throws IOException {
    	QueryNode topQueryNode = new TermQuery("string",term); 
    	System.out.println("Mimir query for UmlsIndex:" + topQueryNode);
        QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);

        List<Integer> toReturn = new ArrayList<Integer>();
        
        int resultDocId = executor.nextDocument(-1);

        while (resultDocId != -1) {
            toReturn.add(resultDocId);
            resultDocId = executor.nextDocument(-1);
        }
        executor.close();
        return toReturn;    	
    }
    
    /**
     * Walks the matches the same way as docsWithTerm but only counts them, giving the document
     * frequency that divides idf.
     */
    private int getNoOfDocsWithTerm(String term) throws IOException {
    	QueryNode topQueryNode = new TermQuery("string",term); 
    	System.out.println("Mimir query for UmlsIndex:" + topQueryNode);
        QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);

        int resultDocId = executor.nextDocument(-1);

        int counter = 0;
        while (resultDocId != -1) {
            ++counter;
            resultDocId = executor.nextDocument(-1);
        }
        executor.close();
        return counter;    
    	
    }
    
    /**
     * @param documentIds a list of document ids in which to count the terms
     * @return each lower-cased token mapped to its number of occurrences
     */
    private Map<String,Integer> getTermsWithFreqs(List<Integer> documentIds) 
    throws IOException, IndexException {
        Map<String,Integer> toReturn = new HashMap<String,Integer>();
        for(Integer docId : documentIds) {
            // Tokens from all the given documents go into one map, so a token seen twice in one
            // document and once in another maps to 3, and "Heart" and "heart" share a count.
            String[] tokens = queryEngine.getTokens(docId);
            for(String text : tokens) {
                Integer freq = toReturn.get(text.toLowerCase());
                if(freq == null) {
                    toReturn.put(text.toLowerCase(), 1);
                } else {
                	toReturn.put(text.toLowerCase(), freq + 1);
                }
            }
        }
        return toReturn;
    }
    
    public List<String> getTerms(String term, int topN) 
    throws IOException, IndexException {
    	List<String> toReturn = new ArrayList<String>();
    	List<Integer> docIdsWithTheTerm = docsWithTerm(term);
    	System.out.println("Documents with term:" + term);
    	System.out.println("-------");
    	for(Integer docId : docIdsWithTheTerm) {
    		System.out.println(docId);
    	}
    	System.out.println("-------");
    	Map<String,Integer> allTermsWithFreqs = getTermsWithFreqs(docIdsWithTheTerm);
    	// Total token count across the pooled documents, the denominator of tf.
    	int noOfTermsInTheBigDocument = 0;
    	for(String aTerm : allTermsWithFreqs.keySet()) {
    		noOfTermsInTheBigDocument += allTermsWithFreqs.get(aTerm);
    	}
    	// get terms sorted by their scores
    	SortedSet<Score> scores = new TreeSet<Score>(
    			new Comparator<Score>() {
    				// Orders scores highest first, and equal scores by term, so that terms with
    				// the same tfidf are all kept.
    				public int compare(Score o1, Score o2) {
    					if(o1.score < o2.score) {return 1;}
    					if(o1.score > o2.score) {return -1;}
    					return o1.term.compareTo(o2.term);
    				}
    			}
    	);
    	// Worked example: a term seen 3 times among 60 pooled tokens has tf 0.05, and with 100
    	// indexed documents, 4 of them containing it, idf is 25 and tfidf is 1.25.
    	for(String aTerm : allTermsWithFreqs.keySet()) {
    		int noOfTimesATermAppearsInTheBigDocument = allTermsWithFreqs.get(aTerm);
    		double tf = (double)noOfTimesATermAppearsInTheBigDocument / noOfTermsInTheBigDocument;
    		int noOfDocsForTerm = getNoOfDocsWithTerm(aTerm);
    		System.out.println("no of docs indexed:" + getNumberOfDocumentsIndexed());
    		double idf = (double)getNumberOfDocumentsIndexed() / noOfDocsForTerm;
    		double tfidf = tf * idf;
    		System.out.println("idf:" + idf + "\ttfidf:" + tfidf);
    		// The set holds at most topN entries: once it is full, a new term replaces the current
    		// lowest only if it scores strictly higher, so a tie with the lowest is dropped.
    		if(scores.size() >= topN) {
    			Score s = scores.last();
    			if(s.score < tfidf) {
    				scores.remove(s);
    			} else {
    				continue;
    			}
    		} 
    		Score s = new Score();
    		s.term = aTerm;
    		s.score = tfidf;
			scores.add(s);
    	}
    	// Iteration follows the comparator, so terms come back from highest to lowest tfidf.
    	for(Score s : scores) {
    		toReturn.add(s.term);
    	}
    	return toReturn;
    }

    /**
     * A second call does nothing because the engine reference has been cleared.
     */
    public void shutdown() {
        if(queryEngine != null) {
            queryEngine.close();
            queryEngine = null;
        }
    }
    
    class Score {
    	String term;
    	double score;
    }
    
    class CustomQueryEngine extends QueryEngine {
    	public CustomQueryEngine(File indexDir) throws IndexException {
    		super(indexDir);
    	}
    	
    	/**
    	 * Reads the stored document with the given id through the inherited getDocument and
    	 * returns its tokens.
    	 */
    	public String[] getTokens(int documentID) throws IndexException {
    		return super.getDocument(documentID).getTokens();
    	}
    }
}
