package gate.lifesci;

public class Utils {

    /**
     * return true if the search should consider an underying document dated docDate 
     * for search before searchDate (searchType == BEFORE_DATE_RESULTS) or after search
     * search date (searchType == AFTER_DATE_RESULTS)
     * @param pubmedId id of the underlying document
     * @param searchType one of ALL_RESULTS, BEFORE_DATE_RESULTS or AFTER_DATE_RESULTS
     * @param searchDate date to compare the document date against
     * @return true if the document should be considered
     */
    public static boolean shouldConsider(String pubmedId, int searchType, long searchDate){
        // ALL_RESULTS skips the date lookup, so pubmedToDate is not touched in that case.
        if(searchType == Constants.ALL_RESULTS){
            return true;
        }else{
            Long docDate = Constants.pubmedToDate.get(pubmedId);
            // Documents with no known date are always kept, whatever the search type.
            if(docDate == null) return true;
            if(searchType == Constants.BEFORE_DATE_RESULTS){
                // Both bounds are inclusive, so a document dated exactly on searchDate passes both
                // before and after searches. Any type other than ALL_RESULTS or
                // BEFORE_DATE_RESULTS is treated as an after search.
                return docDate <= searchDate;
            }else{
                return docDate >= searchDate;
            }
        }
    }
}
