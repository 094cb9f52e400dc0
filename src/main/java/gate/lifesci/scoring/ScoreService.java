package gate.lifesci.scoring;

import com.thoughtworks.xstream.persistence.PersistenceStrategy;

/**
 * A knowledge service that scores items against a context, such as the keywords to look for.
 */
public abstract class ScoreService extends KnowledgeService {

  protected Object context;

  /**
   * context is kept as given, for subclasses to read when they score.
   */
  public ScoreService(String name, Object context, PersistenceStrategy strategy) {
    super(name, strategy);
    this.context = context;
  }
}
