package de.elvotec.xmaps.searchengine.verity_k2;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;
import de.elvotec.xmaps.searchengine.verity.AbstractSearchEngineServiceManagerVerity;
import de.elvotec.xmaps.searchengine.verity.RDLSVerityException;
import de.elvotec.xmaps.searchengine.verity.VerityRegistry;

/**
 * Class containing Verity K2 collection handling methods.
 * 
 * @version $Revision: 1.18 $ $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.18 $", name = "$Name: 11.0.0.329_201201102318 $")
public class K2Collection implements SearchEngineConstants, Verity_K2Constants {

  /**
   * RedLine - Logger.
   */
  private static Logger fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

  /**
   * Read once when the class loads, so a property change takes effect only after a restart.
   */
  private static boolean USE_MKVDK = "mkvdk".equals(
      SysProp.getProperty("reddot.searchengine.verity.K2Collection.indexmethod"));

  /**
   * Debugging is on whenever the property is set, whatever its value, even "false".
   */
  private static boolean DEBUG = SysProp.getProperty("reddot.searchengine.verity.K2Collection.debug") != null;

  /**
   * Print the loading state and the configured K2 index servers.
   */
  static {
    if (K2Collection.USE_MKVDK) {
      Console.out.println("- Loading  RedDot <K2Collection - using mkvdk>");
    } else {
      Console.out.println("- Loading  RedDot <K2Collection>");
    }

    // Show all index servers
    VerityRegistry registry = VerityRegistry.getInstance();
    int nrOfServers = registry.getNrOfVerityK2IndexServerInstances();
    int currentStartingIndex = registry.getVerityLocalCollectionIndex();
    // Server numbers are printed from 0, but the registry is read at that number plus the local
    // collection index.
    for (int i = 0; i < nrOfServers; i++) {
      Console.out.println("Verity K2 Index Server[" + i + "]:"
          + registry.getVerityK2IndexServerAddr(i + currentStartingIndex) + " ("
          + registry.getVerityK2IndexServerAlias(i + currentStartingIndex) + ")");
    }

    if (K2Collection.USE_MKVDK) {
      Console.out.println("- Loaded  RedDot <K2Collection - using mkvdk>");
    } else {
      Console.out.println("- Loaded  RedDot <K2Collection>");
    }
  }

  /**
   * Create an empty collection whose alias is the database alias of the path plus the index suffix.
   *
   * @param idx cis_registry index
   * @param pathname filesystem path of datascheme to create collection with
   * @param localePackage locale package
   * @param dateInputFormat date input format
   * @param stylesetAlias styleset alias
   * @throws de.elvotec.xmaps.searchengine.verity.RDLSVerityException RDLSVerity error
   */
  protected void createCollection(final int idx, final String pathname, final String localePackage,
      final String dateInputFormat, final String stylesetAlias) throws RDLSVerityException {

    VerityRegistry registry = VerityRegistry.getInstance();

    // Must match the suffix added in insertOrDeleteBIF and insertMetadataBIF, or the index jobs
    // will miss the collection.
    String suffix = "_i_" + idx;
    String collAlias = AbstractSearchEngineServiceManagerVerity.getDbAlias(pathname) + suffix;

    try {
      int localIdx = registry.getVerityLocalCollectionIndex();
      // The collection counts as local only when idx equals the registry's local collection index.
      K2Services.createCollection(collAlias, localePackage, dateInputFormat, pathname + suffix, stylesetAlias,
          (idx == localIdx), true);
    } catch (Exception e) {
      fulltextsearchLogger.error("creating collection {} failed with error:", e, new Object[] {collAlias });
      // The original cause is kept only as text in the message.
      throw new RDLSVerityException("creating failed with error=" + e);
    }
  }

  /**
   * Run a complete index job (insert or delete) for the first key on the index server of the given index.
   * 
   * @param action int
   * @param idx int
   * @param alias String
   * @param localePackage String
   * @param dateformat String
   * @param stylesetAlias String
   * @param keys
   * @throws RDLSVerityException RDLSVerity specific error
   */
  protected void insertOrDeleteBIF(final int action, final int idx, String alias, final String localePackage, final String dateformat, final String stylesetAlias, final String[] keys) throws RDLSVerityException {

    // Each idx has its own index server.
    String indexServer = VerityRegistry.getInstance().getVerityK2IndexServerAddr(idx);

    try {
      alias = alias + "_i_" + idx;
      // Only keys[0] is sent; an empty array throws ArrayIndexOutOfBoundsException, which is
      // caught and rethrown as RDLSVerityException.
      K2Services.doIndexJobComplete(indexServer, action, alias, localePackage, dateformat, keys[0]);
    } catch (Exception e) {
      fulltextsearchLogger.error("indexing to collection {} failed with error:{}", new Object[] {alias,
          e.toString() });
      throw new RDLSVerityException("indexing to collection " + alias + " failed with error:" + e);
    }
  }

  /**
   * Run a metadata index job for the first key on the index server of the given index.
   * 
   * @param action int
   * @param idx int
   * @param alias String
   * @param localePackage String
   * @param dateformat String
   * @param stylesetAlias String
   * @param keys
   * @throws RDLSVerityException RDLSVerity specific error
   */
  protected void insertMetadataBIF(final int action, final int idx, String alias, final String localePackage, final String dateformat, final String stylesetAlias, final String[] keys) throws RDLSVerityException {

    // Each idx has its own index server.
    String indexServer = VerityRegistry.getInstance().getVerityK2IndexServerAddr(idx);

    try {
      alias = alias + "_i_" + idx;
      // Only keys[0] is sent, as in insertOrDeleteBIF; the alias already carries the "_i_" suffix.
      K2Services.doIndexJobMetadata(indexServer, action, alias, localePackage, dateformat, keys[0]);
    } catch (Exception e) {
      fulltextsearchLogger.error("indexing to collection {} failed with error:{}", new Object[] {alias,
          e.toString() });
      throw new RDLSVerityException("indexing metadata to collection " + alias + " failed with error:" + e);
    }
  }
}
