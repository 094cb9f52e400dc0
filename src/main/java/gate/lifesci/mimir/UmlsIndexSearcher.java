/*
 * Widens a set of keywords through a concept hierarchy. The constructor opens a Mimir query engine
 * and keeps, for each non-blank line of the map file, the text before its first '.' as a concept
 * id. mergeUmlsResults runs a fixed sequence of steps. getConceptIds turns the keywords into
 * concept ids by matching index documents, and getSubConcepts asks a SPARQL repository over HTTP
 * for narrower concepts. getKeywords then reads the hit texts of ConceptId queries for those
 * concepts, and the results are added back into the caller's set. shutdown closes the shared
 * engine.
 */
package gate.lifesci.mimir;

import gate.lifesci.Constants;
import gate.mimir.index.IndexException;
import gate.mimir.search.QueryEngine;
import gate.mimir.search.query.Binding;
import gate.mimir.search.query.OrQuery;
import gate.mimir.search.query.QueryExecutor;
import gate.mimir.search.query.QueryNode;
import gate.mimir.search.query.TermQuery;
import gate.mimir.search.query.parser.ParseException;
import gate.mimir.search.query.parser.QueryParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

public class UmlsIndexSearcher {
    
    private QueryEngine queryEngine;
    
    /**
     * Concept ids in file order; getConceptIds uses a matched document id as an index into this
     * list, so line order must follow document numbering.
     */
    private List<String> conceptIds = new ArrayList<String>();
    
    public UmlsIndexSearcher(File indexDir) 
    throws IndexException {
        queryEngine = new QueryEngine(indexDir);
        BufferedReader br = null;
	      try { br = new BufferedReader(new FileReader(new File(indexDir, Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME))); 
	      String line = br.readLine();
	      int counter = 0;
	      while(line != null) {
	    	  if(line.trim().length() == 0) {
	    		  line = br.readLine();
	    		  continue;
	    	  }
			  // Only the text before the first '.' is kept, so a line "abc.def" yields "abc";
			  // blank lines take no slot in the list.
			  conceptIds.add(line.substring(0, line.indexOf('.')));
	    	  line = br.readLine();
	    	  counter++;
	      }
      	  System.out.println("Entries added:" + counter);
      } catch (FileNotFoundException e) { 
          // The engine is already open, so it is closed before the error is rethrown.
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
                  throw new IndexException(e);
              }
          }
      }
    }
    
    public void mergeUmlsResults(Set<String> keywords) {
    	try {
			// The caller's set is both input and output: the keywords found here are added to it
			// at the end.
			Set<String> conceptIds = getConceptIds(keywords);
			System.out.println("==========================");
			System.out.println("Keywords for Umls Index query:" + keywords);
			System.out.println("Found Concepts:" + conceptIds);
			HTTPRepository myRepository = new HTTPRepository(Constants.SESAME_SERVER, Constants.REPOSITORY_ID);
				
			// authenticate against a secured endpoint when credentials are given
			String username = System.getProperty("bk.endpoint.username");
			String password = System.getProperty("bk.endpoint.password");
			
			if((username != null) && (password != null)){
				myRepository.setUsernameAndPassword(username, password);
			}
			
			RepositoryConnection connection = myRepository.getConnection();

			connection.setAutoCommit(false);
			Set<String> allConcepts = new HashSet<String>();
			try {
				for(String concept : conceptIds) {
					// A concept already collected as a subconcept of an earlier one is skipped, so
					// its hierarchy is not queried again.
					if(allConcepts.contains(concept)) {
						continue;
					}
					allConcepts.addAll(getSubConcepts(concept, new HashSet<String>(), connection));
				}
			} finally {
				// Connection and repository are released even when a query throws.
				connection.close();
				myRepository.shutDown();
			}
			Set<String> newKeywords = new HashSet<String>(); 
			
			// getKeywords is only called when there is at least one concept, so no query is built
			// from an empty set.
			if(! allConcepts.isEmpty()) {
			   newKeywords.addAll(getKeywords(allConcepts));
			}
			System.out.println("Concepts for Umls Index query:" + allConcepts);
			System.out.println("Found Keywords:" + newKeywords);
	    	keywords.addAll(newKeywords);
	    	System.out.println("==========================");
		} catch (IOException e) {
			// Each checked failure is rethrown wrapped in a RuntimeException.
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		} catch (QueryEvaluationException e) {
			throw new RuntimeException(e);
		} catch (MalformedQueryException e) {
			throw new RuntimeException(e);
		} catch (IndexException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Returns the concept plus each concept reached by skos:narrowerTransitive whose umls relation
     * comes from one of the listed datasources; it sends the repository one query per call and
     * also records the concept in recursedConcepts.
     */
    public Set<String> getSubConcepts(String concept, Set<String> recursedConcepts, RepositoryConnection connection) 
    throws QueryEvaluationException, RepositoryException, MalformedQueryException {
    	Set<String> toReturn = new HashSet<String>();
    	toReturn.add(concept);
    	recursedConcepts.add(concept);
    	StringBuilder query = new StringBuilder(); 
		query.append("PREFIX skos: <http://www.w3.org/2004/02/skos/core#>\n");
		query.append("select distinct ?subconcept where {\n");
		// The concept id is placed directly inside the resource IRI, so it must be a bare id.
		query.append("<http://linkedlifedata.com/resource/umls/id/")
			.append(concept).append("> skos:narrowerTransitive ?subconcept.\n");
		query.append("?subconcept <http://linkedlifedata.com/resource/umls/relation> ?sv.\n");
		query.append("?sv <http://linkedlifedata.com/resource/umls/relationDatasource> ?sd .\n");
		query.append("filter((?sd = 'SNOMEDCT_2009_07_31' || ?sd = 'FMA2_0'")
    		.append(" || ?sd = 'ICD10AE_1998' || ?sd = 'ICD10_1998' ||")
    		.append(" ?sd = 'ICPC2ICD10ENG_200412' || ?sd = 'MTHICPC2ICD107B_0412'")
    		.append(" || ?sd = 'MTHICPC2ICD10AE_0412' || ?sd = 'NCI2009_04D'))\n");
    	query.append("}");
    	TupleQueryResult result = connection.prepareTupleQuery(QueryLanguage.SPARQL, query.toString()).evaluate();
    	System.out.println("Found subconcepts :");
    	while(result.hasNext()) {
    		BindingSet bset = result.next();
    		String conceptId = bset.getValue("subconcept").stringValue();
    		// Keeps only the last path segment of the subconcept IRI, turning ".../umls/id/X" into
    		// "X".
    		conceptId = conceptId.substring(conceptId.lastIndexOf("/")+1);
    		System.out.println(conceptId);
    		toReturn.add(conceptId);
    	}
    	result.close();
    	return toReturn;
    }

    public void shutdown() {
        if(queryEngine != null) {
            queryEngine.close();
            queryEngine = null;
        }
    }
    
    /**
     * Builds one TermQuery on "string" per keyword, ORs them together when there are several, and
     * maps each matching document to its concept id through conceptIds.
     */
    public Set<String> getConceptIds(Set<String> keywords) 
    throws IOException, ParseException { 
    	List<QueryNode> queryNodes = new ArrayList<QueryNode>();
    	for(String k : keywords) {
    		queryNodes.add(new TermQuery("string",k));
    	}
    	QueryNode topQueryNode = null;
    	// A single keyword is queried directly, and queryNodes.get(0) needs the set to hold at
    	// least one keyword.
    	if(queryNodes.size() > 1) {
    		topQueryNode = new OrQuery(queryNodes.toArray(new QueryNode[0]));
    	} else {
    		topQueryNode = queryNodes.get(0); 
    	}
    	System.out.println("Mimir query for UmlsIndex:" + topQueryNode);
        QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);

        Set<String> toReturn = new HashSet<String>();
        
        int resultDocId = executor.nextDocument(-1);

        while (resultDocId != -1) {
            toReturn.add(conceptIds.get(resultDocId));
            resultDocId = executor.nextDocument(-1);
        }
        executor.close();
        return toReturn;
    }
    
    public Set<String> getConceptIds(String keyword) 
    throws IOException, ParseException { 
    	Set<String> keywords = new HashSet<String>();
    	keywords.add(keyword);
    	return getConceptIds(keywords);
    }

    public Set<String> getKeywords(Set<String> conceptIds) 
    throws IOException, ParseException, IndexException {
    	// Two ids give "ConceptId:a OR ConceptId:b", which QueryParser turns into the query node.
    	String query = "";
    	for(String k : conceptIds) {
    		if(query.length() > 0) {
    			query += " OR ";
    		}
    		query += "ConceptId:" + k;
    	}
    	System.out.println("Mimir Query:" + query);
    	QueryNode topQueryNode = QueryParser.parse(query);
        QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);

        Set<String> toReturn = new HashSet<String>();
        
        int resultDocId = executor.nextDocument(-1);

        while (resultDocId != -1) {
        	// Each hit in the current document is read before moving on, and its text is
        	// lower-cased so that keywords differing only in case become one entry.
        	Binding binding =  executor.nextHit();
        	while(binding != null) {
        		toReturn.add(getText(binding).toLowerCase());
        		binding =  executor.nextHit();
        	}
            resultDocId = executor.nextDocument(-1);
        }
        executor.close();
        return toReturn;
    }
    /**
     * getHitText gives tokens in row 0 and the spacing after each token in row 1; tokens
     * ["heart","attack"] with spaces [" ",""] join and trim to "heart attack".
     */
    private String getText(Binding hit) throws IndexException { 
        String[][] tokensAndSpaces = queryEngine.getHitText(hit);
        StringBuffer buff = new StringBuffer();
        for(int i = 0; i < tokensAndSpaces[0].length; i++) { 
            buff.append(tokensAndSpaces[0][i]).append(tokensAndSpaces[1][i]);
        }
        return buff.toString().trim();
    }
}
