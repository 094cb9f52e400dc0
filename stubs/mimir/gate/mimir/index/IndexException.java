/* Stand-in for Mimir (not served by any registry): written from this project's calls only. */
package gate.mimir.index;

/** Failure to build, write or read an index. */
public class IndexException extends Exception {
  private static final long serialVersionUID = 1L;

  public IndexException(String message) {
    super(message);
  }

  public IndexException(Throwable cause) {
    super(cause);
  }
}
