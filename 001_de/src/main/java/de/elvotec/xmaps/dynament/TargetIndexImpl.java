/*
 * Holds one target index definition: its name, flags, class id, index id, an optional constraint,
 * and its field and index definitions. fromParameterHandler (and fromAttribute) loads it from a
 * parameter tree with "variants" and "index" children, and toAttribute writes it back as numbered
 * "item-N" children. fromOldAttribute instead builds it from the STRING1-4/INTEGER1-4 layout.
 * Before validate runs on a group of indexes, the caller computes shared state with
 * getUsedClassIds and getUsedIndexIds, and passes the same map and BitSet to each validate call so
 * the class ids, index ids and field ids it assigns do not collide. contentMatchesConstraint then
 * tests a content against the parsed constraint, and TargetIndexKeyComparator ranks indexes by how
 * well they cover a set of attribute names.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttributeBao;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.user.AttributeHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlTransient
@RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetIndexImpl implements TargetIndex {

  /**
   * Candidate class ids used when validate is handed this list and finds the index's own class id
   * is not in it; validate scans the list in this order, so earlier ids win ties.
   */
  public static final List<Integer> ALLOWED_CLASS_IDS =
      Arrays.asList(
          new Integer[] {
            6,
            38,
            7,
            9,
            25,
            39,
            19,
            22,
            43
          });

  /**
   * A second class-id group; getUsedClassIds and validate work on whichever list the caller
   * passes.
   */
  public static final List<Integer> ALLOWED_CLASS_IDS_OF_TAGASSIGNMENT_STATISTICS =
      Arrays.asList(
          new Integer[] {
            54,
            66,
            55,
            26,
            23,
            58,
            53,
            27
          });

  /**
   * Child name taken from the handler, returned by getItemId.
   */
  private String attrName;
  private String name;
  private String description;
  private boolean prepare;
  private boolean useInAutoSelect;
  private int indexId;
  private int targetDaoClassId;
  /**
   * Keyed by attributeName(fieldInfo), so an alias replaces the attribute path as key;
   * attributesOrder holds the same FieldInfo objects sorted by seq order and is what toAttribute
   * writes.
   */
  private Map<String, FieldInfo> attributes;
  private List<FieldInfo> attributesOrder;
  private String constraintString;
  /**
   * Parsed form of constraintString; null when the string is empty or failed to parse, in which
   * case contentMatchesConstraint accepts every content.
   */
  private Expression constraint;
  /**
   * indexes keeps read order and is what validate and indexesIterator see; indexesOrder holds the
   * same objects sorted by seq order for writing.
   */
  private List<IndexInfo> indexes;
  private List<IndexInfo> indexesOrder;

  /**
   * This constructor does not set attributesOrder or indexesOrder; the no-arg constructor and
   * fromParameterHandler fill them.
   */
  public TargetIndexImpl(String name, int indexId, int targetDaoClassId, Map<String, FieldInfo> attributes) {
    super();
    this.name = name;
    this.targetDaoClassId = targetDaoClassId;
    this.attributes = attributes;
    this.indexId = indexId;
    this.useInAutoSelect = true;
    this.indexes = new LinkedList<IndexInfo>();
    this.constraintString = "";
  }

  public TargetIndexImpl() {
    // -2 is the value this class uses for an id that has not been given, matching the parse
    // default in fromParameterHandler and prepareCopy.
    this(null, -2, -2, new HashMap<String, FieldInfo>());
    this.attributesOrder = new LinkedList<FieldInfo>();
    this.indexesOrder = new LinkedList<IndexInfo>();
  }

  @Override
  public boolean prepare() {
    return prepare;
  }

  @Override
  public boolean useInAutoSelect() {
    return useInAutoSelect;
  }

  @RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
  public static class TargetIndexKeyComparator implements Comparator<TargetIndex> {

    private Set<String> referencedAttributes;

    public TargetIndexKeyComparator(Set<String> referencedAttributes) {
      this.referencedAttributes = referencedAttributes;
    }

    @Override
    public int compare(TargetIndex iIndex1, TargetIndex iIndex2) {
      // Both arguments must be TargetIndexImpl, since the comparison reads their attribute maps
      // directly.
      TargetIndexImpl index1 = (TargetIndexImpl) iIndex1;
      TargetIndexImpl index2 = (TargetIndexImpl) iIndex2;
      // Prefer the target which has more of the referenced attributes set,
      // scoring by number of matching attributes
      Set<String> tmpReference = new HashSet<String>(referencedAttributes);
      tmpReference.retainAll(index1.attributes.keySet());
      int index1Match = tmpReference.size();
      tmpReference = new HashSet<String>(referencedAttributes);
      tmpReference.retainAll(index2.attributes.keySet());
      int index2Match = tmpReference.size();
      int result = index2Match - index1Match;
      if (0 == result) {
        // the target which has fewer unreferenced fields left wins
        tmpReference = new HashSet<String>(index1.attributes.keySet());
        tmpReference.removeAll(referencedAttributes);
        int index1Left = tmpReference.size();
        tmpReference = new HashSet<String>(index2.attributes.keySet());
        tmpReference.removeAll(referencedAttributes);
        int index2Left = tmpReference.size();

        result = index1Left - index2Left;
      }
      return result;
    }
  };

  @Override
  public int getFieldId(String contentAttributeName) {
    // The name must be in the map's key form (alias-based when an alias exists); unknown names
    // yield -1.
    FieldInfo fieldInfo = attributes.get(contentAttributeName);
    int result = null == fieldInfo ? -1 : fieldInfo.getFieldId();
    return result;
  }

  @Override
  public FieldInfo getFieldInfo(String attrPath) {
    return attributes.get(attrPath);
  }

  public void prepareCopy() {
    prepareCopy(true);
  }

  @Override
  public void prepareCopy(boolean rename) {
    if (rename) {
      this.name = "Copy of " + this.name;
    }
    this.indexId = -2;
    this.targetDaoClassId = -2;
  }

  @Override
  @XmlElement(name = "index-id")
  public int getIndexId() {
    return indexId;
  }

  @Override
  public int getTargetDaoClassId() {
    return targetDaoClassId;
  }

  @Override
  public IteratorWrapper<IndexInfo> indexesIterator() {
    // Iterates in read order, not seq order.
    return new IteratorWrapper<IndexInfo>(indexes.iterator());
  }

  @Override
  public IteratorWrapper<FieldInfo> attributesIterator() {
    return new IteratorWrapper<FieldInfo>(attributes.values().iterator());
  }

  public Iterator<Map.Entry<String, FieldInfo>> attributesEntryIterator() {
    return attributes.entrySet().iterator();
  }

  @Override
  public int attributesSize() {
    return attributes.size();
  }

  @Override
  public Collection<String> getAttributeNames() {
    return attributes.keySet();
  }

  public String getConstraintString() {
    return this.constraintString;
  }

  public List<IndexInfo> getIndexesOrder() {
    return indexesOrder;
  }

  @Override
  public Expression getConstraintExpression() {
    return constraint;
  }

  public void fromParameterHandler(ParameterHandler handler) {
    attrName = handler.getName();

    // A missing target_name becomes an empty string, and surrounding whitespace is trimmed.
    name = StringUtils.defaultIfEmpty(handler.getParameter("target_name"), "").trim();
    description = handler.getParameter("target_description");

    // prepare is stored inverted: it is true unless no-target-index tests positive, and
    // toAttribute writes the inverse back. useInAutoSelect is likewise true unless autoselect
    // tests negative.
    prepare = !BasicStringTool.isPositive(handler.getParameter("no-target-index"));
    targetDaoClassId = BasicStringTool.toInt(handler.getParameter("targetDaoClassId"), -2);
    indexId = BasicStringTool.toInt(handler.getParameter("indexId"), -2);

    useInAutoSelect = !BasicStringTool.isNegative(handler.getParameter("autoselect"));
    constraintString = handler.getParameter("constraint");
    constraint = null;
    if (!BasicStringTool.isEmptyString(constraintString)) {
      ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
      constraintsEvaluationContext.getInlineFunctionParser().setDatas(new BasicInlineFunctionParserDatas());
      // Parsing goes through a shared expression cache, and success is judged only by the
      // context's error message after the fetch.
      final ConstraintExpressionCache cache = Startup.getDiscoverSingleton().get(ConstraintExpressionCache.class);
      final Expression expr = cache.fetch(constraintString, constraintsEvaluationContext);
      // A constraint that fails to parse is dropped silently. The field stays null,
      // and constraintString still holds the raw text.
      if (constraintsEvaluationContext.getErrorMessage() == null) {
        constraint = expr;
      }
    }

    // Both collections are rebuilt, so a second call does not mix in fields or indexes from an
    // earlier load.
    attributes.clear();
    attributesOrder = new ArrayList<FieldInfo>();
    for (String child : handler.getChildren("variants")) {
      SubTreeParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, "variants." + child);
      childHandler.setName(child);

      FieldInfo fieldInfo = new FieldInfo();
      fieldInfo.fromParameterHandler(childHandler);
      attributesOrder.add(fieldInfo);

      // Two variants with the same key leave only the last one in the map, while both stay in
      // attributesOrder.
      attributes.put(attributeName(fieldInfo), fieldInfo);
    }
    Collections.sort(attributesOrder, new FieldOrderComparator());

    indexes.clear();
    indexesOrder = new ArrayList<IndexInfo>();
    for (String child : handler.getChildren("index")) {
      SubTreeParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, "index." + child);
      childHandler.setName(child);

      IndexInfo indexInfo = new IndexInfo();
      indexInfo.fromParameterHandler(childHandler);
      indexesOrder.add(indexInfo);
      indexes.add(indexInfo);
    }
    Collections.sort(indexesOrder, new IndexOrderComparator());
  }

  public void fromAttribute(Attribute attr) {
    // Reads the attribute's user-source values through the same parsing path.
    fromParameterHandler(new AttributeParameterHandler(attr, AttributeConstants.Source.USER));
  }

  private String attributeName(FieldInfo fieldInfo) {
    // Example: alias "title" gives the key "rde-structure.title"; with an empty alias the
    // attribute path itself is the key.
    String result = fieldInfo.getAttributePath();

    if (!BasicStringTool.isEmptyString(fieldInfo.getAlias())) {
      result = "rde-structure." + fieldInfo.getAlias();
    }

    return result;
  }

  @RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class FieldOrderComparator implements Comparator<FieldInfo> {

    @Override
    public int compare(FieldInfo o1, FieldInfo o2) {
      // Ascending seq order, so the saved item order is restored after loading.
      return o1.getSeq_order() - o2.getSeq_order();
    }
  }

  @RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class IndexOrderComparator implements Comparator<IndexInfo> {

    @Override
    public int compare(IndexInfo o1, IndexInfo o2) {
      return o1.getSeq_order() - o2.getSeq_order();
    }
  }

  @Override
  public void toAttribute(Attribute attr) {
    // Writes this instance's current state through the explicit-values overload.
    toAttribute(attr, name, description, prepare, targetDaoClassId, indexId, useInAutoSelect, constraintString, attributesOrder, indexesOrder);
  }

  public void toAttribute(Attribute attr,
                          String currentName,
                          String currentDescription,
                          boolean currentPrepare,
                          int currentTargetDaoClassId,
                          int currentIndexId,
                          boolean currentUseInAutoSelect,
                          String currentConstraintString,
                          List<FieldInfo> currentAttributesOrder,
                          List<IndexInfo> currentIndexesOrder) {
    // Null name and description are written as empty strings. The constraint is written unchanged.
    AttributeHelper.setAttrValue(attr, "target_name", currentName == null ? "" : currentName);
    AttributeHelper.setAttrValue(attr, "target_description", currentDescription == null ? "" : currentDescription);
    AttributeHelper.setAttrValue(attr, "no-target-index", currentPrepare ? "false" : "true");

    AttributeHelper.setAttrValue(attr, "targetDaoClassId", Integer.toString(currentTargetDaoClassId));
    AttributeHelper.setAttrValue(attr, "indexId", Integer.toString(currentIndexId));

    AttributeHelper.setAttrValue(attr, "autoselect", Boolean.toString(currentUseInAutoSelect));
    AttributeHelper.setAttrValue(attr, "constraint", currentConstraintString);

    // Clearing the children first removes stale item-N entries left over when an earlier, longer
    // list was saved.
    Attribute targetsAttr = AttributeHelper.setAttrValue(attr, "variants", "");
    targetsAttr.childsClear();
    int itemId = 0;
    for (FieldInfo fieldInfo : currentAttributesOrder) {
      // Renumbers seq order to the list position on the passed FieldInfo objects, so a later read
      // and sort reproduces this order.
      fieldInfo.setSeq_order(itemId);
      Attribute child = AttributeHelper.setAttrValue(targetsAttr, "item-" + itemId, "");
      fieldInfo.toAttribute(child);
      itemId++;
    }

    Attribute indexesAttr = AttributeHelper.setAttrValue(attr, "index", "");
    indexesAttr.childsClear();
    itemId = 0;
    for (IndexInfo indexInfo : currentIndexesOrder) {
      indexInfo.setSeq_order(itemId);
      Attribute child = AttributeHelper.setAttrValue(indexesAttr, "item-" + itemId, "");
      indexInfo.toAttribute(child);
      itemId++;
    }
  }

  /**
   * Counts how many indexes use each allowed class id; ids outside the list are ignored. Example:
   * class ids 6, 6 and 38 with the default list give {6=2, 38=1}.
   */
  public static Map<Integer, Integer> getUsedClassIds(Collection<TargetIndex> targetIndexList, List<Integer> allowedClassIds) {
    Map<Integer, Integer> result = new HashMap<Integer, Integer>();
    for (TargetIndex index : targetIndexList) {
      Integer targetDaoClassIdInt = index.getTargetDaoClassId();
      if (allowedClassIds.contains(targetDaoClassIdInt)) {
        Integer useCounterInt = result.get(targetDaoClassIdInt);
        int useCounter = useCounterInt == null ? 0 : useCounterInt.intValue();
        result.put(targetDaoClassIdInt, useCounter + 1);
      }
    }
    return result;
  }

  @Override
  public Message validate(CisResourceBundle rsrc,
                          Map<Integer, Integer> usedClassIds,
                          List<Integer> allowedClassIds,
                          BitSet usedIndexIds) {
    Message result = null;
    // validate targetDaoClassId - we need it to exist and be member of same
    // index group
    if (!allowedClassIds.contains(this.targetDaoClassId)) {
      int minUseCounter = Integer.MAX_VALUE;
      Integer targetDaoClassIdWithMinUseCounter = 43;
      for (int i = 0; i < allowedClassIds.size(); i++) {
        Integer targetDaoClassIdInt = allowedClassIds.get(i);
        Integer useCounterInt = usedClassIds.get(targetDaoClassIdInt);
        if (useCounterInt == null) {
          minUseCounter = 0;
          targetDaoClassIdWithMinUseCounter = targetDaoClassIdInt;
          break;
        }
        // check if the number of uses is lower than minimal
        if (useCounterInt < minUseCounter) {
          minUseCounter = useCounterInt;
          targetDaoClassIdWithMinUseCounter = targetDaoClassIdInt;
        }
      }
      this.targetDaoClassId = targetDaoClassIdWithMinUseCounter;
      usedClassIds.put(targetDaoClassId, minUseCounter + 1);
    }
    if (attributes.size() > 14) {
      result = new Message(2, 0, "XPP0003E", rsrc.get("msgPrjErrMaxTargetAttributes"));
    }
    for (IndexInfo index : indexes) {
      // Index ids of zero or below get the lowest free id from 1 upward, marked at once so the
      // next index in this or a later call gets a different one.
      if (index.getId() <= 0) {
        index.setId(usedIndexIds.nextClearBit(1));
        usedIndexIds.set(index.getId());
      }
    }

    // Field ids are checked against two ranges: strings 3-16 and other types 17-30. An id outside
    // its type's range is reset to -2, so the next loop reassigns it. Example: a string field with
    // id 20 is reset.
    BitSet usedFieldIds = new BitSet();
    for (FieldInfo fieldInfo : attributes.values()) {
      // Field ids below 3 are not kept and get newly assigned below.
      if (fieldInfo.getFieldId() >= 3) {
        boolean valid = true;
        valid = fieldInfo.getFieldId() <= 30;
        // type-0 (String): NUM_STRINGS = 14
        valid &= (fieldInfo.getType() != 0 || fieldInfo.getFieldId() < 17);
        // other types (Int): NUM_INTS = 14
        valid &= (fieldInfo.getType() == 0 || fieldInfo.getFieldId() >= 17);
        if (valid) {
          usedFieldIds.set(fieldInfo.getFieldId());
        } else {
          fieldInfo.setFieldId(-2);
        }
      }
    }

    // Gives every field with an id below 3, including those just reset, the lowest free id of its
    // type's range. Example: with 3, 4 and 17 taken, a new string field gets 5 and a new int field
    // gets 18.
    Iterator<FieldInfo> iter = attributes.values().iterator();
    while (iter.hasNext()) {
      FieldInfo fieldInfo = iter.next();
      if (fieldInfo.getFieldId() < 3) {
        if (fieldInfo.getType() == 0) {
          int newFieldId = usedFieldIds.nextClearBit(3);
          fieldInfo.setFieldId(newFieldId);
          usedFieldIds.set(newFieldId);
        } else {
          int newFieldId = usedFieldIds.nextClearBit(17);
          fieldInfo.setFieldId(newFieldId);
          usedFieldIds.set(newFieldId);
        }
      }
    }

    return result;
  }

  @Override
  public void setIndexId(int indexId) {
    this.indexId = indexId;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public List<FieldInfo> getAttributesOrder() {
    return attributesOrder;
  }

  @Override
  public boolean getPrepare() {
    return prepare;
  }

  @Override
  public String getItemId() {
    return attrName;
  }

  @Override
  public String getAlias() {
    return name;
  }

  public void fromOldAttribute(Attribute targetAttr) {
    // Fixed names and ids are used here. The prepare test is the reverse of the one in
    // fromParameterHandler, and field ids are left for validate to assign. The fields are added to
    // attributesOrder, which must already exist, as the no-arg constructor ensures.
    attrName = "default";
    name = "default";
    description = "Converted target index";
    prepare = BasicStringTool.isNegative(AttributeHelper.getAttrValue(targetAttr, "no-target-index"));
    indexId = -1;
    targetDaoClassId = 43;
    for (int val = 1; val <= 4; val++) {
      FieldInfo fi = new FieldInfo();
      fi.setAttributePath(AttributeHelper.getAttrValue(targetAttr, "STRING" + val));
      // Empty or missing STRINGn slots are skipped, so fewer than four string fields may result;
      // the INTEGERn loop below does the same.
      if (fi.getAttributePath() != null && 0 < fi.getAttributePath().length()) {
        fi.setMultivalue(false);
        fi.setType(0);
        attributes.put(fi.getAttributePath(), fi);
        attributesOrder.add(fi);
      }
    }
    for (int val = 1; val <= 4; val++) {
      FieldInfo fi = new FieldInfo();
      fi.setAttributePath(AttributeHelper.getAttrValue(targetAttr, "INTEGER" + val));
      if (fi.getAttributePath() != null && 0 < fi.getAttributePath().length()) {
        fi.setMultivalue(false);
        fi.setType(1);
        attributes.put(fi.getAttributePath(), fi);
        attributesOrder.add(fi);
      }
    }
  }


  @Override
  public boolean contentMatchesConstraint(StandardContent content, String languageTag) {
    boolean result = true;
    if (constraint != null) {
      ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl(null, content);
      context.getInlineFunctionParser().setDatas(new InlineFunctionDatasImpl(content, languageTag, LocalePolicy.NONE));
      result = constraint.evaluate(context);
    }
    return result;
  }


  /**
   * Supplies attribute values from one content to constraint evaluation; every other
   * inline-function hook is a no-op.
   */
  private static class InlineFunctionDatasImpl implements InlineFunctionDatas {

    private StandardContent content;
    private Attribute rdeFields;
    private String languageTag;
    private LocalePolicy localePolicy;

    public InlineFunctionDatasImpl(StandardContent content, String languageTag, LocalePolicy localePolicy) {
      this.content = content;
      this.languageTag = languageTag;
      this.localePolicy = localePolicy;
    }

    @Override
    public Collection<Object> getAdditionalParameters() {
      return Collections.emptySet();
    }

    public boolean replaceSources(NameBean nameBean) {
      return true;
    }

    @Override
    public boolean executeInlineFunctions(NameBean nameBean) {
      return true;
    }

    public Attribute rdeFields() {
      // Built once per instance and reused: a fresh "rde-fields" attribute filled with the
      // content's object fields, of which the parent is kept.
      if (rdeFields == null) {
        Attribute rdeFieldsAttr = BAO.Attribute().newAttribute("rde-fields", "");
        ObjectFieldAttributeBao.addObjectFieldAttribute(rdeFieldsAttr, CoaContent.class, new CoaContentImpl(content, null));
        rdeFields = rdeFieldsAttr.getParent();
      }
      return rdeFields;
    }

    @Override
    public String getAttributeValue(NameBean nameBean, String dflt) {
      String result = dflt;
      // Only content-source names are resolved. Names starting with "rde-fields" read from
      // rdeFields(), others read from the content with no locale fallback policy; any other source
      // returns dflt.
      if (nameBean.getSource() == AttributeConstants.Source.CONTENT) {
        if (nameBean.getRawAttributeName().startsWith("rde-fields")) {
          result = BAO.Attribute().getAttrValue(rdeFields(), nameBean.getAttributeName());
        } else {
          result = BAO.StandardContent().getAttributeValue(content, nameBean.getAttributeName(), languageTag, localePolicy);
        }
      }
      return result;
    }

    @Override
    public String[] getAttributeValues(NameBean nameBean, String dflt) {
      // A non-null default becomes a one-element array, while null stays null.
      String[] result = dflt == null ? null : new String[]{dflt};
      if (nameBean.getSource() == AttributeConstants.Source.CONTENT) {
        if (nameBean.getAttributeName().startsWith("rde-fields")) {
          result = BAO.Attribute().getAttrValues(rdeFields(), nameBean.getAttributeName());
        } else {
          result = BAO.StandardContent().getAttributeValues(content, nameBean.getAttributeName(), languageTag, localePolicy);
        }
      }
      return result;
    }

    @Override
    public ParameterHandler getParameterHandler(NameBean nameBean) {
      // Any call to this method fails.
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }



  /**
   * Collects every positive index id across all given indexes, as the usedIndexIds input for
   * validate; ids of zero or below are not set.
   */
  public static BitSet getUsedIndexIds(Iterable<TargetIndex> targetIndexes) {
    BitSet result = new BitSet();

    for (TargetIndex ti : targetIndexes) {
      for (IndexInfo ind : ti.indexesIterator()) {
        if (ind.getId() > 0) {
          result.set(ind.getId());
        }
      }
    }
    return result;
  }

}
