/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.search.query.parser;

/** A query text that the parser does not understand. */
public class ParseException extends Exception {
  private static final long serialVersionUID = 1L;

  public ParseException(String message) {
    super(message);
  }
}
