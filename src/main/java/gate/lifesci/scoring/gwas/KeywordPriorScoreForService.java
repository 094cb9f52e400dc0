package gate.lifesci.scoring.gwas;

import gate.lifesci.Constants;
import gate.lifesci.mimir.MimirSearcher;
import gate.lifesci.scoring.SNPKnowledge;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Prior score of a SNP: the part of the keyword groups that have a keyword in the documents about
 * the SNP's genes.
 */
public class KeywordPriorScoreForService {

  /** for each keyword group, the documents that hold one of its keywords */
  private Map<String, Set<Integer>> groupDocuments = new HashMap<String, Set<Integer>>();

  private double score = 0;

  /**
   * @param keywords keywords of the form "word;group"
   */
  public KeywordPriorScoreForService(String[] keywords, boolean searchInRifs, int searchType,
          long searchDate) throws IOException {
    MimirSearcher searcher = searchInRifs ? Constants.rifSearcher : Constants.medlineSearcher;
    for (String keyword : keywords) {
      // vals[0] is the keyword and vals[1] its group. Keywords of the same group pool their
      // documents into one set.
      String[] vals = keyword.split(";");
      Set<Integer> documents = groupDocuments.get(vals[1]);
      if (documents == null) {
        documents = new HashSet<Integer>();
        groupDocuments.put(vals[1], documents);
      }
      documents.addAll(searcher.getDocumentsWithKeyword(vals[0], searchType, searchDate));
    }
  }

  /**
   * The score is the number of groups with at least one of bk's documents, divided by all groups.
   * For example, 1 of 2 groups gives 0.5.
   */
  public double score(SNPKnowledge bk) {
    int found = 0;
    for (Set<Integer> documents : groupDocuments.values()) {
      for (Integer docId : bk.getDocuments()) {
        if (documents.contains(docId)) {
          found++;
          // A group counts once, however many of bk's documents hold its keywords.
          break;
        }
      }
    }
    // With no keyword groups the score is 0 rather than a division by zero. The result is also
    // kept for getScore.
    score = groupDocuments.isEmpty() ? 0 : (double) found / groupDocuments.size();
    return score;
  }

  public double getScore() {
    return score;
  }
}
