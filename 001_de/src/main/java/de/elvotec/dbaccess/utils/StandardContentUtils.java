/*
 * Rebuilds the per-language index target rows of a content from the project's target indexes, and
 * also offers helpers for leasing time, writing binary data into a content and scaling an image.
 * For each language owner of the content, createFAttrTarget deletes the existing rows of every
 * target index. If the content matches that index's constraint, it asks getValues4TargetIndex for
 * one value or value array per index field and turns each row yielded by ExplodedIndexIterator
 * into a target attached to that language's owner. Field values fall back to declaration defaults
 * obtained through an attribute-write event, then pass through an optional inline function, and
 * are typed as strings or longs. Aliases of indexes whose values differ from the deleted ones are
 * gathered and reported to the caches once, after all languages are done.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.searchservice.base.DeliveryServerAgent;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.fattr.FAttrTarget;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttributeBao;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.ExplodedIndexIterator;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.DeclarationHelper;
import de.elvotec.idea.bb.declaration.DeclarationStore;
import de.elvotec.idea.bb.declaration.DeclarationStoreService;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.user.RedundantAttributesHelper;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.TargetIndex;
import de.elvotec.xmaps.dynament.TargetIndexUtils;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StandardContentUtils {
    /**
     * Used only by getDeclaration, to record a failed declaration lookup at info level.
     */
    private final static Logger logLogger = LoggerFactory.getLogger(new LoggerId("log"));

    /**
     * With force true, rows are rebuilt even for content whose final status is false; a null
     * indexes map makes the project's indexes load on demand.
     */
    public static void createFAttr(StandardContent content, Map<String, TargetIndex> indexes, boolean force) {
        createFAttrTarget(content, indexes, force);
    }

    private static void createFAttrTarget(StandardContent content, Map<String, TargetIndex> indexes,
            boolean force) {
        // By default only final content gets index rows, so a non-final content returns here
        // without deleting anything.
        if (!force && !content.getFinalStatus()) {
            return;
        }
        String projectId = content.getDbIdent().getProjectId();
        // Callers may pass a preloaded map so that indexing many contents does not reload it each
        // time.
        if (indexes == null) {
            indexes = TargetIndexUtils.loadTargetIndexes(projectId);
        }
        // FIXME: optimize: cache for project
        final Set<String> changedIndexes = new HashSet<String>(5);
        final Iterator<FAttrOwner> ltIter = content.fattrIterator();
        while (ltIter.hasNext()) {
            final FAttrOwner fo = ltIter.next();
            final String languageTag = fo.getLanguageTag();
            // Owners with an empty language tag or no attribute values produce no rows and keep
            // whatever rows they already had.
            if (languageTag.length() == 0) {
                continue;
            } // if
            if (fo.attributeValuesIsEmpty()) {
                continue; // TODO: better check for empty languageTags and ignore them
            } // if
            // One rde-fields attribute per language, shared by all indexes of that language;
            // getValues4TargetIndex fills it on the first rde-fields path, so the object fields
            // are built at most once per language.
            final Attribute rdeFields = BAO.Attribute().newAttribute("rde-fields");
            // extension attributes and attribute expressions
            for (final TargetIndex index : indexes.values()) {
                // first delete all entries for this content/languageTag/targetIndex
                Object[] oldValues = RedundantAttributesHelper.getInstance().deleteAttribute(fo, index);
                // Deletion above runs before this check, so a content that no longer matches an
                // index loses its old rows; the deleted values are kept for the comparison below.
                if (index.contentMatchesConstraint(content, languageTag)) {
                    Object[] indexValues = getValues4TargetIndex(content, index, languageTag, rdeFields);
                    if (valuesChanged(oldValues, indexValues)) {
                        changedIndexes.add(index.getAlias());
                    }
                    // Each element it yields is cast to Object[] below and read with one entry per
                    // index field, in the same order as attributesIterator.
                    ExplodedIndexIterator iterator = new ExplodedIndexIterator(indexValues);
                    // loop indexValues and create target
                    while (iterator.hasNext()) {
                        // Every row gets the index's DAO class id, index id and alias, so one
                        // content language can own several rows per index.
                        FAttrTarget fattrTarget =
                                BAO.FAttrTarget().newFAttrTarget(index.getTargetDaoClassId(), index.getIndexId());
                        BAO.FAttrTarget().setAlias(fattrTarget, index.getAlias());
                        Object[] values = (Object[]) iterator.next();
                        // valuesIndex follows attributesIterator in step with the order in which
                        // getValues4TargetIndex filled its result.
                        int valuesIndex = 0;
                        Iterator<FieldInfo> iter = index.attributesIterator();
                        while (iter.hasNext()) {
                            FieldInfo fieldInfo = iter.next();
                            // Type 0 stores a String; any other type is cast to Long, which
                            // matches the Long or Long[] entries getValues4TargetIndex produces
                            // for non-string fields.
                            if (fieldInfo.getType() == 0) {
                                BAO.FAttrTarget().setValue(fattrTarget, fieldInfo.getFieldId(),
                                        (String) values[valuesIndex]);
                            }
                            else {
                                BAO.FAttrTarget().setValue(fattrTarget, fieldInfo.getFieldId(),
                                        ((Long) values[valuesIndex]).longValue());
                            }
                            valuesIndex++;
                        }
                        // Looked up per row for the content and language, then the row is added to
                        // it.
                        FAttrOwner fattrOwner = BAO.StandardContent().forceFAttr(content, languageTag);
                        // TODO: active instances as cache need check in Ownable and
                        // PropertyAttrOwnable
                        fattrOwner.targetAdd(fattrTarget);
                    } // while iterator.hasNext()
                }
            }
        }
        // Runs once after all languages and indexes have been processed.
        TargetIndexUtils.notifyCaches(projectId, changedIndexes);
    }

    /**
     * Returns one entry per index field in attribute order: String for a scalar string field,
     * String[] for a multivalue string field, Long for a scalar numeric or date field, Long[] for
     * a multivalue one. Example: fields title (string) and ids (integer, multivalue) with values
     * "A" and ["3","7"] give {"A", {3L, 7L}}.
     */
    public static Object[] getValues4TargetIndex(StandardContent content, TargetIndex index,
            String languageTag, Attribute rdeFields) {
        Object[] result = new Object[index.attributesSize()];

        int valuesIndex = 0;
        // The locale from the language tag is used both by the inline function and by date
        // parsing.
        Locale locale = LocaleHelper.getInstance().toLocale(languageTag);
        // iter over target index attributes
        Iterator<FieldInfo> iter = index.attributesIterator();
        while (iter.hasNext()) { // for all fields
            FieldInfo fieldInfo = iter.next();
            String[] attrValues;
            // eval value
            String attributePath = fieldInfo.getAttributePath();
            // Such paths are read from the content object's fields rather than from stored
            // attributes; the substring drops the prefix and its dot, so "rde-fields.name" becomes
            // "name" (10 + 1 = 11 characters removed).
            if (attributePath.startsWith("rde-fields.")) {
                // Filled only on first use, by wrapping the content in a CoaContentImpl, and then
                // reused for every later field and index of the same language.
                if (rdeFields.childsIsEmpty()) {
                    ObjectFieldAttributeBao.addObjectFieldAttribute(rdeFields, CoaContent.class,
                            new CoaContentImpl(content, null));
                }
                attrValues = BAO.Attribute().getAttrValues(rdeFields,
                        attributePath.substring("rde-fields".length() + 1));
            }
            else {
                attrValues = BAO.StandardContent().getAttributeValues(content, attributePath, languageTag,
                        LocalePolicy.NONE);
            }
            // If and only if we have no system value and we got an
            // empty value from above, we try to get a default
            // value.
            if (attrValues == null || attrValues.length == 0) {
                // A default is attempted only when a declaration exists for the path; without one,
                // or when the fired event yields no values, the field gets a single empty string
                // so it still contributes one value.
                final BaseDeclaration decl =
                        getDeclaration(content.getDbIdent().getProjectId(), attributePath);
                if (decl != null) {
                    final String[] defaultValues =
                            fireDeclaration(content.getDbIdent().getProjectId(), attributePath, attrValues);
                    if (defaultValues == null || defaultValues.length == 0) {
                        attrValues = new String[] { "" };
                    }
                    else {
                        attrValues = defaultValues;
                    }
                }
                else {
                    attrValues = new String[] { "" };
                }

            }
            // handle inline function
            if (!StringUtils.isEmptyString(fieldInfo.getInlineFunction())) {
                // Applied after defaults, so the function also sees the empty-string fallback.
                attrValues = applyInlineFunction(content, locale, LocalePolicy.NONE, attrValues,
                        fieldInfo.getInlineFunction());
            }
            // insert value in correct order and with correct type
            if (fieldInfo.getType() == 0) { // string type
                // Multivalue string fields keep the whole array as one entry.
                if (fieldInfo.isMultivalue()) { // multivalue
                    result[valuesIndex] = attrValues;
                }
                else {
                    // Only a missing value or a null first value becomes "0"; the empty-string
                    // fallback stays "".
                    result[valuesIndex] = (attrValues == null || attrValues.length == 0
                            || attrValues[0] == null) ? "0" : attrValues[0]; // is not null!!!
                }
            }
            else { // TargetDAO.FIELD_INTEGER or FIELD_DATE
                if (fieldInfo.isMultivalue()) { // multivalue
                    // Every value of the array is converted, keeping its position.
                    Long[] attrIntValues = new Long[attrValues.length];
                    for (int j = 0; j < attrValues.length; j++) {
                        // Type 3 is a date, parsed with the locale into milliseconds; other
                        // non-string types are read as long with 0 passed as the fallback.
                        if (fieldInfo.getType() == 3) {
                            String dateString = attrValues[j];
                            long millis = DeliveryServerAgent.guessLong(dateString, locale);
                            attrIntValues[j] = millis;
                        }
                        else {
                            attrIntValues[j] = StringUtils.toLong(attrValues[j], 0);
                        }
                    }
                    result[valuesIndex] = attrIntValues;
                }
                else {
                    // A scalar date field parses only the first value.
                    if (fieldInfo.getType() == 3) {
                        String dateString = attrValues[0];
                        long millis = DeliveryServerAgent.guessLong(dateString, locale);
                        result[valuesIndex] = millis;
                    }
                    else {
                        // Null or empty values become "0" before conversion, so they yield 0.
                        result[valuesIndex] = StringUtils.toLong((attrValues == null || attrValues.length == 0
                                || attrValues[0] == null) ? "0" : attrValues[0], 0);
                    }
                }
            }
            valuesIndex++;
        }
        return result;
    }

    /**
     * Arrays.equals compares elements with equals, so String and Long entries compare by value
     * while array entries of multivalue fields compare by identity.
     */
    public static boolean valuesChanged(Object[] src, Object[] dest) {
        boolean result = !Arrays.equals(src, dest);
        return result;
    }

    /**
     * Puts the values under the context parameter "value" and evaluates an expression that appends
     * the inline function to that parameter, returning whatever the parser yields.
     */
    private static String[] applyInlineFunction(StandardContent content, Locale locale,
            LocalePolicy localePolicy, String[] value, String inlineFunction) {
        final Map<String, String[]> parameters = new HashMap<String, String[]>();
        parameters.put("value", value);
        InlineFunctionParser inlineParser =
                InlineFunctionUtils.createInlineFunctionParser(new ContextData(new BasicInlineFunctionParserDatas(
                        null, content, locale, localePolicy, null), new MapParameterHandler(parameters)));
        final String result[] = inlineParser.handleInlineExpression("[#context:value#]." + inlineFunction);
        return result;
    }

    /**
     * Builds a content attribute declaration object carrying the current values and fires
     * OnAttributeWriteEvent with the project id in its context; the object's new values, possibly
     * set by event handlers, are returned as the default.
     */
    private static String[] fireDeclaration(final String projectId, final String attributePath,
            final String[] attrValues) {
        final AttributeDeclObj declObj =
                DeclarationHelper.getInstance().createAttributeDeclObj(AttributeConstants.Source.CONTENT,
                        attributePath, attrValues, null, null);
        final EventContext eventCtx = declObj.getEventContext();
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", projectId);
        FireEventUtils.fireEvent(null, "de.elvotec.idea.bb.event.OnAttributeWriteEvent", eventCtx);
        return declObj.getNewValues();
    }

    /**
     * Returns null when the service or the declaration is unavailable; any Throwable is logged and
     * swallowed, so the caller falls back to an empty value.
     */
    private static BaseDeclaration getDeclaration(final String projectId, final String attributePath) {
        BaseDeclaration declaration = null;
        try {
            final DeclarationStoreService declarationStoreService =
                    Startup.getDiscoverSingleton().get(
                            DeclarationStoreService.class);
            final DeclarationStore declarationStore = declarationStoreService.getDeclarationStore();
            declaration =
                    declarationStore.getAttributeDeclaration(projectId, AttributeConstants.Source.CONTENT,
                            attributePath);
        }
        catch (Throwable t) {
            logLogger.info("", t);
        }
        return declaration;

    }

    /**
     * Get the leasing time of the specified content. This methods returns eventually the leasing time of
     * the project where the content is stored in.
     * 
     * @param projectId the project id
     * @param dao the dao
     * 
     * @return the leasing time
     */
    public static long getLeasingTime(final String projectId, final StandardContent dao) {
        // -1 marks a content without its own leasing time, in which case the project's default
        // caching time is used.
        long result = dao.getLeasingTime();
        if (result == -1) {
            result = ProjectPropertyUtils.getDefaultCachingTime(projectId);
        }
        return result;
    }

    /**
     * Writes the given byte array to the specified content. If the content does not exist, it is created.
     * 
     * @param requestor the current requestor
     * @param project the project
     * @param group the group where the content is stored in
     * @param name the name of the content
     * @param locale the locale
     * @param contentType the MIME type
     * @param byteArray the binary data
     * 
     * @throws NonUniqueException in case of a non-unique content
     * @throws LockNotGrantedException in case of an unobtainable lock
     * @throws NoSuchObjectException in case of an invalid object
     */
    public static void writeByteArrayToContent(Requestor requestor, Project project, String group, String name,
            Locale locale, String contentType, byte[] byteArray) throws NonUniqueException,
            LockNotGrantedException, NoSuchObjectException {
        // The BLOB and its content data are built first so the same data object serves both the
        // update and the create path.
        final BLOB blob = BAO.BLOB().newBLOB("byte[]", contentType);
        final ContentData cntData = BAO.BlobContentData().newBlobContentData(blob);
        BAO.ContentData().setLocale(cntData, locale);
        BAO.ContentData().setMimeType(cntData, contentType);
        BAO.BLOB().setData(blob, byteArray);
        final ContentDirectoryPathSeparator contentDirectoryPathSeparator = new ContentDirectoryPathSeparator(
                group, name);
        final DBIdent dbIdent = DBIdent.getProject(project.getName());
        final ContentController controller = ControllerFactory.getContentController(dbIdent);
        // Only the final version is read; when there is none, a new content is created at the same
        // full path.
        StandardContent readContent =
                controller.readContent(requestor, contentDirectoryPathSeparator.getFullPath(),
                        ContentStatus.FINALONLY);
        boolean doUpdate = true;
        if (readContent == null) {
            doUpdate = false;
            readContent =
                    controller.createContent(requestor, contentDirectoryPathSeparator.getFullPath(),
                            (short) 2);
        }
        // The data is added before either branch so both the update and the insert persist it.
        BAO.StandardContent().add(readContent, cntData);
        if (doUpdate) {
            controller.updateContent(requestor, readContent);
        }
        else {
            // A newly created content is marked final before being inserted; an existing one is
            // updated as read.
            readContent.setFinalStatus(true);
            controller.insertContent(requestor, readContent, true, true);
        }
    }

    /**
     * Width and height are divided by factor with integer division, so 800x600 with factor 3
     * becomes 266x200; a factor of 0 throws ArithmeticException.
     */
    public static byte[] scaleImage(byte[] byteArray, String extension, int factor) throws IOException {
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(byteArray));
        try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            final Image scaledImage =
                    image.getScaledInstance(image.getWidth() / factor, image.getHeight() / factor,
                            Image.SCALE_DEFAULT);
            // JPEG cannot store alpha, so jpg and jpeg get an RGB buffer while other formats get
            // ARGB to keep transparency.
            final BufferedImage bufferedImage =
                    new BufferedImage(scaledImage.getWidth(null), scaledImage.getHeight(null),
                            "jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension)
                                    ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            final Graphics2D graphics2d = bufferedImage.createGraphics();
            // Copies the scaled image into a BufferedImage of a chosen type, which ImageIO can
            // encode.
            graphics2d.drawImage(scaledImage, null, null);
            // ImageIO.write returns false when no writer exists for the extension, in which case
            // the stream stays empty and an empty array is returned.
            ImageIO.write(bufferedImage, extension, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }
    }
}
