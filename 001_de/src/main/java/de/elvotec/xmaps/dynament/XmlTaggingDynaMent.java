/*
 * Processes the <rde-dm:tagging> dynament by checking its mode and passing the work to a
 * DynamentTaggingProcessor. doProcess first sets a minimum leasing time of 0 on the request
 * protocol, then reads mode with assignTag as the default.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.liveserver.tagging.api.TaggingMode;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import org.w3c.dom.Element;

/**
 * XmlTaggingDynaMent is the implementation of the &lt;rde-dm:tagging&gt; tag.
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class XmlTaggingDynaMent extends XmlDynaMent
{
    /**
     * The private attributes assigned to this dynament.
     */
    public static final String[][] dmPrivateAttributes = {};

    /**
     * The name of the &lt;rde-dm:tagging&gt; dynament.
     */
    public static final String DM_TAGGING = "rde-dm:tagging";


    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.TAGGING;
    }


    /**
     * Creates a new tagging dynament.
     */
    public XmlTaggingDynaMent() {
        super();
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        Element result = null;

        context.forceDocumentRequestProtocol().putMinLeasingtime(0L, "Tagging-DynaMent");

        String mode = getProcessedAttribute(context,
                "mode", "assignTag");
        XmlDynamentHelper.noteComplexity(getType(), mode, 1);

        // EnumHelper maps the mode text to a TaggingMode, falling back to UNSPECIFIED, which is
        // reported as -313 with a null result; any other value goes to a new processor together
        // with this context and dynament.
        TaggingMode tagMode = EnumHelper.valueOf(TaggingMode.class, mode,
                TaggingMode.UNSPECIFIED);
        if (tagMode == TaggingMode.UNSPECIFIED) {
            XmlDynamentHelper.reportError(this, context,
                    -313,
                    "Error", "Unknown mode '" + mode + "'.");
        } else {
            DynamentTaggingProcessor tagProcessor = new DynamentTaggingProcessor();
            result = tagProcessor.process(tagMode, context, this);
        }

        return result;
    }
}
