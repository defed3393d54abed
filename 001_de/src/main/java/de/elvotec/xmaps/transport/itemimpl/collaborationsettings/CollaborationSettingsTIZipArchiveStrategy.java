package de.elvotec.xmaps.transport.itemimpl.collaborationsettings;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.itemimpl.registryentry.RegistryEntryTIZipArchiveStrategy;

/**
 * ZIP strategy that re-uses the registry entry export/import parts.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollaborationSettingsTIZipArchiveStrategy extends RegistryEntryTIZipArchiveStrategy {

}
