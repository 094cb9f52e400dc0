package gate.lifesci.scoring;

import gate.lifesci.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

/**
 * Background knowledge read from the SPARQL endpoint by a chain of queries.
 */
public abstract class SPARQLBackgroundKnowledge {

  protected boolean searchInRif;

  /**
   * Run in order; each ${name} in a query is replaced by the metadata value of that name.
   */
  protected String[] queries;

  /**
   * Values for the queries; the bindings of every query but the last are added here.
   */
  protected Map<String, String> metadata = new HashMap<String, String>();

  /** Labels of the bound variables, by position */
  protected String[] labels;

  /** Variables of the last query that make up a row */
  protected String[] boundVariables;

  /** One row of boundVariables values for each result of the last query */
  protected List<String[]> rows = new ArrayList<String[]>();

  protected void retrieveData() throws RepositoryException, QueryEvaluationException,
          MalformedQueryException {
    HTTPRepository repository = new HTTPRepository(Constants.SESAME_SERVER, Constants.REPOSITORY_ID);
    String username = System.getProperty("bk.endpoint.username");
    String password = System.getProperty("bk.endpoint.password");
    // Credentials are set only when both properties are present.
    if (username != null && password != null) {
      repository.setUsernameAndPassword(username, password);
    }
    RepositoryConnection connection = repository.getConnection();
    try {
      for (int i = 0; i < queries.length; i++) {
        String query = queries[i];
        // Only names already in metadata are replaced. Other ${name} markers stay in the query
        // text.
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
          query = query.replace("${" + entry.getKey() + "}", entry.getValue());
        }
        TupleQueryResult result =
                connection.prepareTupleQuery(QueryLanguage.SPARQL, query).evaluate();
        while (result.hasNext()) {
          BindingSet bindings = result.next();
          // Each binding of an earlier query overwrites the metadata value of that name. When
          // there are several results, the last one's value is the one kept.
          if (i < queries.length - 1) {
            for (Binding binding : bindings) {
              metadata.put(binding.getName(), binding.getValue().stringValue());
            }
          } else {
            // Row values follow the order of boundVariables, which labels describes by position.
            String[] row = new String[boundVariables.length];
            for (int j = 0; j < row.length; j++) {
              Value value = bindings.getValue(boundVariables[j]);
              // A variable left unbound in a result gives null in that slot, not an exception.
              row[j] = value == null ? null : value.stringValue();
            }
            rows.add(row);
          }
        }
        result.close();
      }
    } finally {
      connection.close();
      repository.shutDown();
    }
  }
}
