/*
 * Adapts the abstract tagging processor to an import run: process stores the element, project id,
 * content name and default locale in fields, then runs the inherited processing, which can read
 * them back through the overridden getters and getTargetProjectContent. Most error callbacks add
 * the text to the import context's report, prefixed with the content name in angle brackets, and
 * set the error flag. addMergeError reports without setting the flag, and the already-exists info
 * is dropped. Because per-call state lives in fields, concurrent process calls on one instance
 * would overwrite each other's values.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.liveserver.tagging.TagParameter;
import de.elvotec.liveserver.tagging.TagParameterValue;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.api.TaggingMode;
import de.elvotec.liveserver.tagging.impl.AbstractTaggingProcessor;
import de.elvotec.liveserver.tagging.impl.BasicTagTarget;
import de.elvotec.liveserver.tagging.impl.TagInfo;
import de.elvotec.liveserver.tagging.impl.TagTargetFilterData;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * import Tagging Processor
 * quite small implementation of abstract TaggingProcessor
 */
@RevisionInfo(
    revision = "$Revision: 62798 $",
    name = "$Name: 16.0.0.687_201612052302 $")
public class ImportTaggingProcessor extends AbstractTaggingProcessor {

  private final Session session;
  private final ImportProcessingContext importContext;
  /**
   * Set on each process call and kept until the next one; the getters below return these values.
   */
  private Element element;
  private String projectId;
  private String contentName;
  private Locale defaultLocale;

  public ImportTaggingProcessor(Session session, ImportProcessingContext importContext) {
    this.session = session;
    this.importContext = importContext;
  }

  /**
   * processes Tags
   */
  public Element process(TaggingMode mode, Element element, String projectId, String contentName, Locale defaultLocale) {
    this.element = element;
    this.contentName = contentName;
    this.projectId = projectId;
    this.defaultLocale = defaultLocale;
    // The fields must be assigned before this call because the overridden getters return them
    // during processing; the context argument passed on is null.
    return super.process(mode, null);
  }

  @Override
  protected String getCurrentProjectId(XmlDynaMentProcessingContext context) {
    return projectId;
  }

  @Override
  public Element getElement() {
    return element;
  }

  @Override
  public Locale getDefaultTargetLocale() {
    return defaultLocale;
  }

  @Override
  public ProjectContentDivider getTargetProjectContent(String targetProject, String targetContent) {
    // An empty target project or content falls back to the current call's project id or content
    // name. For example, an empty targetContent with contentName "news" resolves to "news" in the
    // same project.
    if (BasicStringTool.isEmptyString(targetProject)) {
      targetProject = projectId;
    }
    if (BasicStringTool.isEmptyString(targetContent)) {
      targetContent = contentName;
    }
    return super.getTargetProjectContent(targetProject, targetContent);
  }

  @Override
  public String processValue(String value) {
    // Values pass through unchanged.
    return value;
  }

  @Override
  public void addMissingParameterError(String text) {
    // Report lines take the form "<content>: text", so content "a" with text "x" gives "<a>: x";
    // the error flag is then read by later getHasErrors checks.
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  @Override
  public void addProjectNotFoundError(String text) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  @Override
  public void addTargetNotFoundError(String text) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  @Override
  public void addTaggingConfigurationServiceNotFoundError(String text) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  @Override
  public void addTaggingConfigurationNotFoundError(String text) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  @Override
  public void addWrongParameterError(String text) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  /**
   * An existing assignment is ignored: nothing is reported and the error flag stays as it is.
   */
  @Override
  public void addTagAssignmentAlreadyExistsInfo(String text) {
  }

  @Override
  public void addTagDefinitionNotExistsError(String text) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  @Override
  public void addTaggingDefinitionExistsError(String text) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  @Override
  public void addTaggingNameEqualsRubricError(String text) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  @Override
  public Session getSession() {
    return session;
  }

  @Override
  public Document getDocument() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public ParameterHandler getRequestParameterHandler() {
    return new MapParameterHandler();
  }

  @Override
  public void addMergeError(String text) {
    // Unlike the other reports, this one leaves the error flag unchanged, so it does not block
    // steps guarded by getHasErrors.
    importContext.addToReport("<" + contentName + ">: "  + text);
  }

  /**
   * For unassigning with a delete mode, collects the targets and their tags to remove
   * (optionally restricted to the given tag types); otherwise delegates to the default handling.
   */
  @Override
  protected void handleAssignTagMode(XmlDynaMentProcessingContext context) {
    // Stays empty unless the mode is UNASSIGNTAGS with a delete-all or delete-types assign mode;
    // an empty list leads to the default handling at the end.
    List<BasicTagTarget> targets = new ArrayList<BasicTagTarget>();
    // An empty set means no type filter, so all assigned tags of each target are collected.
    Set<TaggingConstants.TagType> deleteTypes = new HashSet<TaggingConstants.TagType>();
    if (TaggingMode.UNASSIGNTAGS.equals(getMode())) {
      String assignMode = processStringValue(TagParameter.IMPORT_ASSIGN_TAG_MODE);
      if (TagParameterValue.DELETE_ALL.getParamValue().equals(assignMode)) {
        ParameterHandler reqParams = getRequestParameterHandler();
        TagTargetFilterData filterData = new TagTargetFilterData();
        // Delete-all asks the service for targets using an empty filter.
        targets = taggingService.getTargets(session, taggingConfiguration, null,
            reqParams, filterData, 0, 0).getData();
      } else if (TagParameterValue.DELETE_TYPES.getParamValue().equals(assignMode)) {
        ParameterHandler reqParams = getRequestParameterHandler();
        TagTargetFilterData filterData = new TagTargetFilterData();
        List<Element> filterTargets = checkTargets();
        String deleteTypesString = processStringValue(TagParameter.DELETE_TYPES);
        // The list is split on ';' or ','. Entries are trimmed, and only "community" and
        // "editorial" are recognized. For example, "community; foo" yields only COMMUNITY. If no
        // entry matches, the set stays empty and every tag type is collected.
        for (String deleteType : deleteTypesString.split("\\;|\\,")) {
          if (deleteType.trim().equals("community")) {
            deleteTypes.add(TaggingConstants.TagType.COMMUNITY);
          } else if (deleteType.trim().equals("editorial")) {
            deleteTypes.add(TaggingConstants.TagType.EDITORIAL);
          }
        }
        for (Element el : filterTargets) {
          // Elements that yield no target are skipped. The same filterData is reused, with
          // setTarget replacing the previous target on each pass, and the targets found are
          // appended.
          BasicTagTarget filterTarget = createTagTargetNoError(el);
          if (filterTarget != null) {
            filterData.setTarget(filterTarget);
            targets.addAll(taggingService.getTargets(session, taggingConfiguration, null,
                reqParams, filterData, 0, 0).getData());
          }
        }
      }
    }
    if (!targets.isEmpty()) {
      // Initialized here with the flag true. If errors were flagged by this call or by an earlier
      // report, nothing is unassigned.
      initTaggingService(getCurrentProjectId(context), true);
      if (!getHasErrors()) {
        Map<BasicTagTarget, List<String>> tags = new HashMap<BasicTagTarget, List<String>>();
        TagTargetFilterData filterData = new TagTargetFilterData();
        for (BasicTagTarget target : targets) {
          List<TagInfo> tagInfos = taggingService.getAssignedTags(session, taggingConfiguration, target, getRequestParameterHandler(), filterData);
          List<String> tagNames = new ArrayList<String>();
          for (TagInfo tagInfo : tagInfos) {
            Tag tag = tagInfo.getTag();
            // The tag's stored type is used as an index into the enum constants, so a type of 1
            // maps to the second TagType; a value outside the range throws.
            TaggingConstants.TagType type = TaggingConstants.TagType.values()[tag.getType()];
            // With types requested, tags of other types are kept. For example, when only COMMUNITY
            // is requested, an EDITORIAL tag is skipped.
            if (!deleteTypes.isEmpty() && !deleteTypes.contains(type)) {
              continue;
            }
            tagNames.add(tag.getName());
          }
          // Each target gets an entry, even when its list of names is empty.
          tags.put(target, tagNames);
        }
        // The collected target-to-names map goes to the overload that takes explicit tags,
        // together with the current mode.
        super.handleAssignTagMode(tags, getMode(), null);
      }
    } else {
      // For any other mode, or when no targets were found, the inherited handling runs with the
      // context.
      super.handleAssignTagMode(context);
    }
  }

  @Override
  public void addLicenceError(String text) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  /**
   * for import always false
   */
  @Override
  public boolean checkTargetExistence() {
    return false;
  }

  @Override
  protected TaggingConstants.TagType getDefaultTagType() {
    return TaggingConstants.TagType.EDITORIAL;
  }

  @Override
  public void addError(String text, int code) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }

  @Override
  public void addError(String text, int code, String level) {
    importContext.addToReport("<" + contentName + ">: "  + text);
    setHasErrors(true);
  }
}
