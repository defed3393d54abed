package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Interface classes that provides informations about verity collections.
 */
@RevisionInfo(revision = "$Revision: 1.4 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public interface IVerityCollectionInfo
{
    /**
     * Get the alias name of the collection
     *
     * @return
     */
    public String getAlias();

    /**
     * Get the collection path
     *
     * @return
     */
    public String getPath();
}
