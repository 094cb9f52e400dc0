/*
 * Builds and runs the SPARQL lookups for one SNP: the second query follows the SNP's
 * neighbourIn50000 links to genes via belongsToGene, then goes from each gene to PubMed records
 * and to either the abstract text or, when searchInRif is set, the GeneRIF text. The constructor
 * fills the inherited queries, labels, boundVariables and metadata before it calls retrieveData,
 * so that call must stay last.
 */
package gate.lifesci.scoring.gwas;

import gate.lifesci.scoring.SPARQLBackgroundKnowledge;

import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.repository.RepositoryException;

public class SNPGeneRIFKnowledge extends SPARQLBackgroundKnowledge {

  private String snp = null;

  public String getSNP() {
    return snp;
  }

  public SNPGeneRIFKnowledge(String snp, boolean searchInRif) throws RepositoryException,
          QueryEvaluationException, MalformedQueryException {
    this.searchInRif = searchInRif;
    this.snp = snp;
    // Default tail of the second query: gene to PubMed record to abstract text, binding ?a.
    String lastPredicate =
            "?g <http://linkedlifedata.com/resource/entrezgene/pubmed> ?p .\n"
                    + "?p <http://linkedlifedata.com/resource/pubmed/abstractText> ?a .";
    if (searchInRif) {
      // The RIF tail reaches ?p and ?a through a RifAnnotation node, so the same three variables
      // are bound in either mode.
      lastPredicate =
              "?g <http://linkedlifedata.com/resource/entrezgene/RifAnnotation> ?ra.\n"
                      + "?ra <http://linkedlifedata.com/resource/entrezgene/pubmed> ?p.\n"
                      + "?ra <http://linkedlifedata.com/resource/entrezgene/geneRif> ?gr.\n"
                      + "?gr <http://linkedlifedata.com/resource/entrezgene/geneRifText> ?a";
    }
    queries =
            new String[] {
                "PREFIX xsd:   <http://www.w3.org/2001/XMLSchema#>\n\n"
                        + "SELECT DISTINCT * WHERE {\n"
                        + "<http://linkedlifedata.com/resource/hapmap/snp/${snp}> <http://linkedlifedata.com/resource/hapmap/hasLocation> ?p .\n"
                        + " }",
                "PREFIX entrezgene: <http://linkedlifedata.com/resource/entrezgene/>\n\n"
                        + "PREFIX pubmed: <http://linkedlifedata.com/resource/pubmed/>\n\n"
                        + "SELECT DISTINCT ?g ?p ?a WHERE {\n"
                        + "<http://linkedlifedata.com/resource/hapmap/snp/"
                        + snp
                        + "> <http://linkedlifedata.com/resource/hapmap/neighbourIn50000> ?s.\n"
                        + "?s <http://linkedlifedata.com/resource/hapmap/belongsToGene> ?g. "
                        + lastPredicate + "}" };
    metadata.put("snp", snp);
    // Labels pair by position with boundVariables g, p and a.
    labels = new String[] {"Gene ID", "Pubmed ID", (searchInRif ? "Rif Text" : "Medline Abstract")};
    boundVariables = new String[] {"g", "p", "a"};
    retrieveData();
  }
}
