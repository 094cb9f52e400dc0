package gate.lifesci.scoring;

import gate.lifesci.Constants;
import gate.lifesci.mimir.MimirSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The genes a SNP lies in or near, found in the snp index, and the documents about them.
 */
public class SNPKnowledge {

  private boolean searchInRifs;

  private List<String> foundGenes = new ArrayList<String>();

  /** ids of the documents about the found genes, in the rif or the medline index */
  private Set<Integer> documents = new HashSet<Integer>();

  public SNPKnowledge(boolean searchInRifs) {
    this.searchInRifs = searchInRifs;
  }

  /**
   * @param append keep what the previous searches found
   * @param withDocuments also collect the documents about the genes
   * @param start index of the first of the sorted genes to keep
   * @param maxGenes number of genes to keep, -1 for all
   */
  public void search(String snpId, boolean append, boolean withDocuments, int start, int maxGenes,
          int searchType, long searchDate) throws IOException {
    // Without append, both the gene list and the document set start empty.
    if (!append) {
      foundGenes.clear();
      documents.clear();
    }
    // The TreeSet drops duplicates and sorts the ids as strings, so "100" comes before "20".
    // Paging by start and maxGenes depends on this fixed order.
    List<String> genes = new ArrayList<String>(new TreeSet<String>(
            Constants.snpIndexSearcher.getGenes(snpId)));
    // With 5 genes, start 2 and maxGenes 2, end is 4. When start is at or past the number of
    // genes, nothing is added.
    int end = maxGenes == -1 ? genes.size() : Math.min(genes.size(), start + maxGenes);
    // All documents come from one index, chosen when the object is built.
    MimirSearcher searcher = searchInRifs ? Constants.rifSearcher : Constants.medlineSearcher;
    for (int i = start; i < end; i++) {
      foundGenes.add(genes.get(i));
      if (withDocuments) {
        documents.addAll(searcher.getDocuments(genes.get(i), searchType, searchDate));
      }
    }
  }

  public List<String> getFoundGenes() {
    return foundGenes;
  }

  public Set<Integer> getDocuments() {
    return documents;
  }
}
