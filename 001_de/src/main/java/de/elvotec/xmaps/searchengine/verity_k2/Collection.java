package de.elvotec.xmaps.searchengine.verity_k2;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.verity.AbstractVerityCollection;
import de.elvotec.xmaps.searchengine.verity.RDLSVerityException;
import de.elvotec.xmaps.searchengine.verity.VerityRegistry;

import java.io.File;

/**
 * Wrapper class for a single collection with high level access (import/export/search)
 * 
 * @version $Revision: 1.20 $ $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.20 $", name = "$Name: 11.0.0.329_201201102318 $")
public class Collection extends AbstractVerityCollection implements Verity_K2Constants {

  /**
   * Logger.
   */
  private static Logger fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

  /**
   * cis_registry index of this collection.
   */
  private int idx = -1;
  /**
   * Every call on this wrapper goes through this K2 collection, which the constructor creates.
   */
  private K2Collection collection = null;
  private String stylesetAlias = null;
  private String path_LSPov = null;

  /**
   * Create a new Collection wrapper.
   */
  public Collection() {
    // Set up here so that the insert, delete and create calls never meet a null collection.
    this.collection = new K2Collection();
  }

  /**
   * init of Collection.
   * 
   * @param idx cis_registry index
   * @param dbPath directory where collection will be
   * @param stylePath path where style is located
   * @throws de.elvotec.xmaps.searchengine.verity.RDLSVerityException RDLSVerity error
   */
  @Override
  public void init(final int idx, final String dbPath, final String stylePath) throws RDLSVerityException {
    // Must be set before the styleset alias and LS path are built, since both use it.
    this.idx = idx;
    // The alias is the last path element, e.g. "/data/coll1" gives "coll1".
    super.alias = new File(dbPath).getName();
    super.pathname = dbPath;

    VerityRegistry reg = VerityRegistry.getInstance();
    // Switch the registry to the data collections directory before the LS path is looked up.
    reg.useDataCollsDir();
    this.path_LSPov = SearchEngineServiceManager.getPath_LSPov(this.alias, idx);

    super.confStylePath = super.getNormalizedStylePath(stylePath);

    // define styleset alias for vgw
    int i = stylePath.lastIndexOf(File.separator);
    // Example: stylePath "/x/style/en" with idx 2 gives "rdlsss_en_i_2"; if there is no separator,
    // lastIndexOf returns -1 and the whole path is used.
    this.stylesetAlias = "rdlsss_" + stylePath.substring(i + 1) + "_i_" + idx;
    super.localePackage = SearchEngineServiceManager
        .language2LocalePackageName(LocaleHelper.getInstance().toString(super.getLocale()));
  }

  /**
   * cleanup of Collection.
   * 
   * @throws de.elvotec.xmaps.searchengine.verity.RDLSVerityException RDLSVerity error
   */
  @Override
  public void cleanup() throws RDLSVerityException {
    /* nothing to do at the moment */
  }

  /**
   * Administration - create a collection.
   * 
   * @throws de.elvotec.xmaps.searchengine.verity.RDLSVerityException RDLSVerity error
   */
  @Override
  public void createCollection() throws RDLSVerityException {
    try {
      String dateformat = super.getDateformatIn();
      // K2Collection adds the "_i_" + idx suffix to the alias, so the pathname passed here has no
      // suffix.
      this.collection.createCollection(this.idx, pathname, localePackage, dateformat, this.stylesetAlias);
      fulltextsearchLogger.debug("created collection: {}/{}/{}", new Object[] {pathname,
          localePackage, this.stylesetAlias });
    } catch (final RDLSVerityException vex) {
      fulltextsearchLogger.error("{}.createCollection {} failed.{}", new Object[] {
          this.getClass().getName(), super.alias, vex.toString() });
      // Logged here and rethrown so the caller still sees the failure.
      throw vex;
    }
  }

  /**
   * Bulk insert metadata into collection.
   * @param keys rdlsObjectKeys
   * @throws de.elvotec.xmaps.searchengine.verity.RDLSVerityException verity error
   */
  @Override
  public void insertMetadataBIF(final String[] keys) throws RDLSVerityException {
    // The date format is read before the try, so if reading it fails, nothing is logged here.
    String dateformat = super.getDateformatIn();
    try {
      // Action 1 means insert; only the first key is used further down.
      this.collection.insertMetadataBIF(1, this.idx, super.getAlias(), super.localePackage, dateformat,
          this.stylesetAlias, keys);
    } catch (final RDLSVerityException vex) {
      fulltextsearchLogger.error("{}.BulkInsert Metadata into {} failed.{}", new Object[] {
          this.getClass().getName(), super.alias, vex.toString() });
      throw vex;
    }
  }

  /**
   * Bulk insert into collection.
   * @param keys rdlsObjectKeys
   * @throws de.elvotec.xmaps.searchengine.verity.RDLSVerityException verity error
   */
  @Override
  public void insertBIF(final String[] keys) throws RDLSVerityException {
    // Action 1 means insert.
    String dateformat = super.getDateformatIn();
    try {
      this.collection.insertOrDeleteBIF(1, this.idx, super.getAlias(), super.localePackage, dateformat,
          this.stylesetAlias, keys);
    } catch (final RDLSVerityException vex) {
      fulltextsearchLogger.error("{}.BulkInsert into {} failed.{}",
          new Object[] {this.getClass().getName(), super.alias, vex.toString() });
      throw vex;
    }
  }

  /**
   * Bulk delete from collection.
   * @param keys rdlsObjectKeys
   * @throws de.elvotec.xmaps.searchengine.verity.RDLSVerityException verity error
   */
  @Override
  public void deleteBIF(final String[] keys) throws RDLSVerityException {
    try {
      // Action 0 means delete; a fixed "DMY" is passed, since no dates are parsed when deleting.
      this.collection.insertOrDeleteBIF(0, this.idx, super.getAlias(), super.localePackage, "DMY", this.stylesetAlias,
          keys);
    } catch (final RDLSVerityException vex) {
      fulltextsearchLogger.error("{}.BulkDelete from {} failed.{}",
          new Object[] {this.getClass().getName(), super.alias, vex.toString() });
      throw vex;
    }
  }

  /**
   * Get the cis_registry index of this collection.
   * 
   * @return cis_registry index
   */
  @Override
  public int getIdx() {
    return this.idx;
  }

  public String getStylesetAlias() {
    return this.stylesetAlias;
  }

  /**
   * Return the collection database path from the K2 point of view.
   * @param alias alias of collection
   * @param idxDB database index
   * @return the collection path.
   */
  @Override
  public String computeCollectionPath(final String alias, final int idxDB) {
    // The path is given from the K2 server's point of view, which may differ from the Liveserver
    // path returned by getPathname_LSPov.
    String k2CollPath = SearchEngineServiceManager.getDatabasePathK2Pov(alias, idxDB);
    return k2CollPath;
  }

  /**
   * Return the collection filesystem path in path of live server.
   * @return the collection path from filesystem POV of a Liveserver.
   */
  @Override
  public String getPathname_LSPov() {
    return this.path_LSPov;
  }

}
