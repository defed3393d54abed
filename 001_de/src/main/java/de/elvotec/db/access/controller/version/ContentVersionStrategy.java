/*
 * Turns a StandardContent into a stored Version and rebuilds a StandardContent from one.
 * createVersion first trims the archive for the content's URN, then, unless the archive depth is
 * 0, writes numbered parts: part 1 holds the whole content as UTF-8 XML and part 4 holds one blob
 * per localized data set, while types 2 and 3 write nothing. It also records changed part ids 0 to
 * 5, with a locale string for ids 2 and 4. recreateResource imports part 1 first, then fills
 * per-locale data from part 4, and finally moves the result to the non-archive database identity.
 */
package de.elvotec.db.access.controller.version;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.db.blob.Blob;
import de.elvotec.db.blob.ByteArrayBlobData;
import de.elvotec.db.blob.ContentBlobBlobData;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.idea.version.PartDiff;
import de.elvotec.dbaccess.idea.version.PartId;
import de.elvotec.dbaccess.idea.version.UniqueUrn;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.ContentChangeInfo;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlConvertableHelper;
import de.elvotec.xmaps.content.StandardContentURN;
import de.elvotec.xmaps.project.ProjectPropertyHelper;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(
        revision = "$Revision: 68914 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class ContentVersionStrategy implements VersionStrategy {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

    /**
     * Returns null when the resolved archive depth is 0, though the archive is still shrunk before
     * that check. The content's version number is set to changeSetId before any part is written.
     */
    @Override
    public Version createVersion(VersionController controller, Object resource, int changeSetId) {
        StandardContent content = (StandardContent)resource;
        URN uniqueUrn = this.createUrn(content);
        UniqueUrn dbUrn = BAO.UniqueUrn().newUniqueUrn(uniqueUrn.toString());
        int archiveDepth = this.shrinkArchive(controller, uniqueUrn, content);
        Version version = null;
        if (archiveDepth != 0) {
            content.setVersion(changeSetId);
            version = BAO.Version().newVersion(dbUrn);
            // Calls with types 2 and 3 add nothing; only types 1 and 4 produce parts.
            this.createPart(version, content, 1);
            this.createPart(version, content, 2);
            this.createPart(version, content, 3);
            this.createPart(version, content, 4);
            this.setChangedParts(version, content);
        }
        return version;
    }

    /**
     * Without change info the whole content is marked changed with id 0. Otherwise each flag adds
     * its own id: metadata 1, events 3, constraints 5, plus one id 2 entry per changed attribute
     * locale and one id 4 entry per changed content-data locale. For example, changed data in two
     * locales gives two id 4 entries carrying those locale strings.
     */
    private void setChangedParts(Version version, StandardContent content) {
        ContentChangeInfo contentChangeInfo = content.getArchiveContentChangeInfo();
        if (contentChangeInfo == null) {
            version.changedPartsAdd(BAO.PartId().newPartId(0, null));
        } else {
            if (contentChangeInfo.getChangedMetadata()) {
                version.changedPartsAdd(BAO.PartId().newPartId(1, null));
            }

            if (contentChangeInfo.getChangedConstraints()) {
                version.changedPartsAdd(BAO.PartId().newPartId(5, null));
            }

            if (contentChangeInfo.getChangedEvents()) {
                version.changedPartsAdd(BAO.PartId().newPartId(3, null));
            }

            if (!contentChangeInfo.changedAttributeLocalesIsEmpty()) {
                Iterator iter = contentChangeInfo.changedAttributeLocalesIterator();

                while(iter.hasNext()) {
                    Locale locale = (Locale)iter.next();
                    version.changedPartsAdd(BAO.PartId().newPartId(2, LocaleUtils.toString(locale)));
                }
            }

            if (!contentChangeInfo.changedContentDataLocalesIsEmpty()) {
                Iterator iter = contentChangeInfo.changedContentDataLocalesIterator();

                while(iter.hasNext()) {
                    Locale locale = (Locale)iter.next();
                    version.changedPartsAdd(BAO.PartId().newPartId(4, LocaleUtils.toString(locale)));
                }
            }
        }

    }

    /**
     * A depth of -2 is replaced by the project's configured depth for the content's database. A
     * positive depth is reduced by one before shrinking, to leave room for the version being
     * added: depth 5 passes 4 to the controller. Zero and other negatives are passed unchanged.
     * The unreduced depth is returned so createVersion can test it for 0.
     */
    private int shrinkArchive(VersionController controller, URN urn, StandardContent content) {
        int archiveDepth = content.getArchiveDepth();
        if (archiveDepth == -2) {
            ProjectPropertyHelper projectPropertyHelper = DSHelperProvider.get(ProjectPropertyHelper.class);
            archiveDepth = projectPropertyHelper.getArchiveDepth(content.getDbIdent());
        }

        int keptDepth = archiveDepth;
        if (keptDepth > 0) {
            --keptDepth;
        }

        controller.shrinkArchive(urn, keptDepth);
        return archiveDepth;
    }

    @Override
    public Object recreateResource(VersionController controller, Version version) {
        // The new object starts empty; everything it holds comes from the parts applied below.
        StandardContent content = BAO.StandardContent().newStandardContent();
        content.setDbIdent(version.getDbIdent());
        Iterator<PartDiff> iter = version.partDiffsIterator();

        PartDiff part;
        // Only the first part with id 1 is applied, and before all others, so the XML import has
        // filled the content before part 4 looks up its per-locale data.
        while(iter.hasNext()) {
            part = iter.next();
            if (part.getPartId() == 1) {
                this.recreatePart(content, part);
                break;
            }
        }

        iter = version.partDiffsIterator();

        // The remaining parts are applied in stored order; recreatePart acts only on id 4 here,
        // and any further id 1 part is skipped.
        while(iter.hasNext()) {
            part = iter.next();
            if (part.getPartId() != 1) {
                this.recreatePart(content, part);
            }
        }

        content.setVersion(version.getChangeSet().getId());
        // The content and its group are given the same non-archive identity derived from the
        // version's identity.
        DBIdent dbIdent = DBIdent.getNoArchive(content.getDbIdent());
        content.setDbIdent(dbIdent);
        ContentGroup group = content.getContentGroup();
        if (group != null) {
            group.setDbIdent(dbIdent);
        }

        // When the project does not enforce uniqueness, the path stored in the version may differ
        // from where the content currently lives; if the full paths differ, the current name and
        // group path from the URN service replace the restored ones.
        if (!ProjectPropertyUtils.getProjectUniquess(dbIdent)) {
            URNService urnService = Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
            StandardContentURN contentURN = (StandardContentURN)urnService.getURN(version.getUrn().getUrn());
            String reactivatedFullPath = BAO.StandardContent().getFullPath(content);
            String currentFullPath = contentURN.getFullPath();
            if (!currentFullPath.equals(reactivatedFullPath)) {
                content.setName(contentURN.getName());
                if (group != null) {
                    BAO.ContentGroup().setPath(group, contentURN.getGroupPath());
                }
            }
        }
        // Built after any renaming so the identity carries the final full path.
        final ContentIdentity contentIdentity = new ContentIdentity(content.getDbIdent(), BAO.StandardContent().getFullPath(content), ContentStatus.DRAFTPRIORITY);
        content.setObjectIdentity(contentIdentity);
        return content;
    }

    /**
     * Part 1 parses the blob as XML inside a transaction and imports it into the content; any
     * exception is printed and swallowed, leaving the content as far as it was filled. Part 4
     * copies one locale's blob into a new BLOB attached to that locale's data.
     */
    private void recreatePart(StandardContent content, PartDiff partDiff) {
        switch(partDiff.getPartId()) {
            case 1:
                try {
                    Blob blob = partDiff.getData();
                    DocumentBuilderFactory dbf = DOMHelper.getBuilderFactory().newInstance(false, true);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    TransactionHandler tha = null;
                    InputStream stream = null;

                    try {
                        tha = TransactionHandlerUtils.newTransactionHandler(blob.getDbIdent());
                        tha.beginIfFirst();
                        stream = blob.getBlobData().getStream(tha.getTransaction());
                        Document doc = db.parse(stream);
                        new DBXmlImEx().fromXml(content, doc.getDocumentElement());
                    } finally {
                        // The stream is closed before the transaction is cleaned up, because it
                        // was opened from that transaction.
                        IOUtils.closeQuietly(stream);
                        TransactionHandlerUtils.cleanup(tha);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(Console.out);
                }
                break;
            case 2:
            case 3:
            default:
                break;

            case 4:
                // The part extension holds the locale string that createPart stored with the part.
                Locale locale = LocaleUtils.toLocale(partDiff.getPartExtension());
                ContentData contentData = BAO.StandardContent().get(content, locale);
                BLOB contentBlob = BAO.BLOB().newBLOB();
                contentData.setBlob(contentBlob);
                TransactionHandler tha = null;
                InputStream is = null;
                ByteArrayOutputStream os = DSIOMonitorUtils.newByteArrayOutputStream();

                try {
                    Blob partBlob = partDiff.getData();
                    tha = TransactionHandlerUtils.newTransactionHandler(partBlob.getDbIdent());
                    tha.beginIfFirst();
                    is = partBlob.getBlobData().getStream(tha.getTransaction());
                    // On an IOException the bytes copied so far, possibly none, are still stored
                    // below.
                    IOUtils.copy(is, os);
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace(Console.out);
                } finally {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(os);
                    TransactionHandlerUtils.cleanup(tha);
                }

                BAO.BLOB().setData(contentBlob, os.toByteArray());
        }

    }

    /**
     * Type 1 falls through to the shared break after writing its XML part; types 2, 3 and any
     * other value write nothing.
     */
    private void createPart(Version version, StandardContent content, int partType) {
        switch(partType) {
            case 1:
                PartDiff part = BAO.PartDiff().newPartDiff(1, null);
                version.partDiffsAdd(part);
                // The attribute owners of a stored update may still name the content it was copied
                // from: written nested there, its data set and owners would not be read back.
                for (Iterator<FAttrOwner> owners = content.fattrIterator(); owners.hasNext();) {
                    owners.next().setContent(content);
                }
                Element element = XmlConvertableHelper.toXmlNode(content);
                String elementStrg = DOMHelper.toString(element);
                Blob blob = part.getData();
                // A fresh PartDiff may carry no blob, so one is created and attached before its
                // data is set.
                if (blob == null) {
                    blob = new Blob();
                    part.setData(blob);
                }

                try {
                    // If the encoding is rejected, the failure is logged and the blob is left
                    // without data.
                    blob.setBlobData(new ByteArrayBlobData(elementStrg.getBytes("utf8")));
                } catch (UnsupportedEncodingException e) {
                    logger.critical("ContentVersionStrategy.createPart", e);
                }
            case 2:
            case 3:
            default:
                break;
            case 4:
                ContentLocalizedValueSet lvs = content.getLocvalues();

                // The update clause adds each part to the version after the body has filled it,
                // giving one part per localized data set. Changed data is also marked here as id 4
                // with its locale, in addition to the entries setChangedParts adds.
                for(Iterator iter = lvs.locvaluesIterator(); iter.hasNext(); version.partDiffsAdd(part)) {
                    ContentData contentData = (ContentData)iter.next();
                    if (((DAOBase)contentData).isChanged()) {
                        PartId partId = BAO.PartId().newPartId(4, contentData.getLocaleString());
                        version.changedPartsAdd(partId);
                    }

                    part = BAO.PartDiff().newPartDiff(4, contentData.getLocaleString());
                    blob = part.getData();
                    if (blob == null) {
                        blob = new Blob();
                        part.setData(blob);
                    }

                    // The blob data is built from the content data object itself.
                    blob.setBlobData(new ContentBlobBlobData(contentData));
                }
        }

    }

    private URN createUrn(StandardContent content) {
        // Uses the same service lookup through the startup discovery singleton as
        // recreateResource.
        URNService urnService = Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
        return urnService.createURN(content);
    }


}
