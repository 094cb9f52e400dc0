package gate.lifesci.scoring;

import com.thoughtworks.xstream.persistence.PersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import java.util.Map;

/**
 * A named service that gathers knowledge into a map persisted in its own folder.
 */
public abstract class KnowledgeService {

  private String name;

  /**
   * Transient, so it is left out of details.xml; load() binds it again to the service's folder.
   */
  public transient Map data;

  /**
   * data is an XmlMap over the given strategy, so entries put in it are stored through that
   * strategy.
   */
  public KnowledgeService(String name, PersistenceStrategy strategy) {
    this.name = name;
    data = new XmlMap(strategy);
  }

  /** @return the part of the work done so far, 1 when all is done */
  public abstract float getPercentageDone();

  /**
   * Subclasses do their work here and report progress through getPercentageDone.
   */
  public abstract void runService() throws Exception;
}
