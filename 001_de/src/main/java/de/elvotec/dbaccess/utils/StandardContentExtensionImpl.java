/*
 * Builds XML that describes content items: RDF metadata, search-result info elements, the embedded
 * content document or a blob description. It also highlights search matches in text and skips
 * matches that sit inside character entities. Other tasks are resolving localized data through a
 * locale fallback order, deriving identities, full paths and blob file keys, and caching parameter
 * handlers on each content object. Most content operations, including the recursive ones such as
 * getParameterHandler, getNoEx and getIdentity, are reached through BAO.StandardContent() rather
 * than by direct calls. Highlighting runs markSearchPattern, which relies on getCritcalMode,
 * isCritcalEntity and isWithinEntityDefinition. Apart from the parameter-handler factory the class
 * keeps no state, and the handler cache lives on each content object.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.clustercommunication.transfer.api.ClusterFileTransferService;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.xmaps.content.ContentComment;
import de.elvotec.dbaccess.xmaps.content.ContentCommentImpl;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.StandardContentExtension;
import de.elvotec.dbaccess.xmaps.content.StandardContentImpl;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.locale.LocalePolicyUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.tagging.api.TaggingService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.util.ContentDirectoryNamingValidator;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.content.ContentParameterHandlerBean;
import de.elvotec.xmaps.content.ContentParameterHandlerFactory;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.content.group.ContentGroupPropertiesHelper;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.project.SwapPathBean;

import java.io.File;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RevisionInfo( revision="$Revision: 67857 $", name="$Name: 16.0.0.687_201612052302 $" )
public class StandardContentExtensionImpl
    implements StandardContentExtension
{
  /**
   * Used for the trace output of inheritGroupAttributes and getNoEx.
   */
  private static final Logger contentLogger = LoggerFactory.getLogger( new LoggerId( "content" ) );
  /**
   * Used only by getEventContext.
   */
  private static final Logger eventLogger   = LoggerFactory.getLogger( new LoggerId( "event" ) );

  /**
   * Values a pattern can be classified as by getCritcalMode. A pattern gets exactly one of these,
   * or 0, never a combination. isCritcalEntity switches on the single value.
   */
  private static final int CRITICAL_AMP    = 1;
  private static final int CRITICAL_COLON  = 2;
  private static final int CRITICAL_HASH   = 4;
  private static final int CRITICAL_NUMBER = 8;

  public StandardContentExtensionImpl()
  {
  }


  public String getName( final String name )
  {
    return ContentDirectoryPathSeparator.getName( name );
  }

  public String getNameFromType( short type )
  {
    return ContentUtilities.getContentTypeName( type );
  }

  /**
   * Builds a detached RDF element whose single Description child has an "about" attribute holding
   * the guid. It then adds five children in a fixed order: creator, lasteditor, name, description
   * and defaultlocale. The creator and lasteditor elements also carry a formatted datetime
   * attribute. The RDF and Description elements are created without a namespace, while the
   * children are namespace-qualified. The caller must append the result.
   */
  public Element getMetaData( final StandardContent dao,
                              final Document document )
  {
    final Element meta = document.createElement( "RDF" );
    final Element desc = document.createElement( "Description" );
    meta.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                         "xmlns:rdf",
                         "http://www.w3.org/TR/REC-rdf-syntax/" );
    meta.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                         "xmlns:rde-rdf",
                         "http://www.elvotec.de/rde/ns/rdf" );

    meta.appendChild( desc );

    desc.setAttribute( "about", dao.getGuidString() );

    // A fresh formatter is created on every call. SHORT/SHORT date-time output follows the JVM
    // default locale, not the content's locale.
    final DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT,
                                                          DateFormat.SHORT );

    final Element cCrea =
      DOMHelper.createElementWithTextNodeNS( document,
                                             "http://www.w3.org/TR/REC-rdf-syntax/",
                                             "rde-rdf:creator",
                                             dao.getCreator() );
    final Element cEdit =
      DOMHelper.createElementWithTextNodeNS( document,
                                             "http://www.w3.org/TR/REC-rdf-syntax/",
                                             "rde-rdf:lasteditor",
                                             dao.getLastEditor() );

    // The creation date comes from the BAO layer. The last edit time below is read straight from
    // the object.
    final Date creationDate = BAO.StandardContent().getCreationDate( dao );

    cCrea
      .setAttributeNS( "http://www.w3.org/2000/xmlns/",
                       "rde-rdf:datetime",
                       df.format( creationDate ) );

    // getLastUpdateTime is treated as epoch milliseconds.
    final Date lastEditDate = new Date( dao.getLastUpdateTime() );
    cEdit
      .setAttributeNS( "http://www.w3.org/2000/xmlns/",
                       "rde-rdf:datetime",
                       df.format( lastEditDate ) );

    final Element cName =
      DOMHelper.createElementWithTextNodeNS( document,
                                             "http://www.w3.org/TR/REC-rdf-syntax/",
                                             "rde-rdf:name",
                                             BAO.StandardContent().getIdentity( dao ) );

    final Element cDesc =
      DOMHelper.createElementWithTextNodeNS( document,
                                             "http://www.w3.org/TR/REC-rdf-syntax/",
                                             "rde-rdf:description",
                                             dao.getDescription() );

    final Element cDefL =
      DOMHelper.createElementWithTextNodeNS( document,
                                             "http://www.w3.org/TR/REC-rdf-syntax/",
                                             "rde-rdf:defaultlocale",
                                             LocaleUtils.toString( BAO.StandardContent().getDefaultLocale( dao ) ) );

    desc.appendChild( cCrea );
    desc.appendChild( cEdit );
    desc.appendChild( cName );
    desc.appendChild( cDesc );
    desc.appendChild( cDefL );

    return meta;
  }


  /**
   * Qualified name of the element, in the rd namespace, that wraps each highlighted match in
   * markSearchPattern.
   */
  private static final String SEARCH_TEXT_ELEMENT = "rde-rd:ts";

  /**
   * Each key of includeModeMap switches on one section: content-identifier, content-info,
   * content-reference, tags, metainfo, context-tags and content-cached. An absent key skips its
   * section. A value of "notag" (any case) or an empty string puts the section's children directly
   * into the result element. Any other value creates a child element of that name. The type
   * argument (0 collection, 1 inclusion) picks the variant for the identifier, info and metainfo
   * sections.
   */
  public Element toXmlInfoElement( final StandardContent dao,
                                   final Document document,
                                   final ContentData data,
                                   final String aTagname,
                                   final List<String> highlightWords,
                                   final String constraintsResult,
                                   final Locale aLocale,
                                   final Map<String,String> contextTagsMap,
                                   final String contextMode,
                                   final Map<String,String> includeModeMap,
                                   final String metainfoString,
                                   final Map<String, String> metainfoMap,
                                   final String contentinclude_attribute, //constentinclude name
                                   final int type,
                                   final String rttPrefix,
                                   final DocumentRecord currentHit
                                   ,String tagStorageProject)
  {
    // Reassigned for every section, so each section appends only to its own wrapper or to the
    // result element.
    Element subResultElement = null;
    Element resultElement = DOMHelper.createElementNS( document, aTagname );
    // Begun before the try so the finally block can always end it, even when building throws.
    ResponseTimeTransaction rtt =
      ResponseTimer.beginTransaction( "StandardContentBao.toXmlInfoElement",
                                      rttPrefix,
                                      " Content Build Xml Item" );

    String subTagname;
    try
    {
      // content_identifier
      subTagname = includeModeMap.get( "content-identifier" );
      // The identifier section is written only for collections (type 0). For inclusions it is
      // ignored even when requested.
      if ( 0 == type && subTagname != null )
      {

//      <content name="test1" lang="de-DE"/>
//      <content name="test2" lang="de-DE"/>

        if ( subTagname.equalsIgnoreCase( "notag" ) || subTagname.length() == 0 )
        {
          subResultElement = resultElement;
        }
        else
        {
          subResultElement = DOMHelper.createElementNS( document, subTagname );
          resultElement.appendChild( subResultElement );
        }

        subResultElement.appendChild( DOMHelper
                                        .createElementWithTextNode( document,
                                                                    "name",
                                                                    BAO.StandardContent().getIdentity( dao ) ) );
      }

      // content_info
      subTagname = includeModeMap.get( "content-info" );
      // Locale and type are written for every type. The switch below then adds type-specific
      // fields. A type other than 0 or 1 gets nothing more.
      if ( subTagname != null )
      {
//      <content-info>
//      <url>...</url>
//      <mime>...</mime>
//      <locale>...</locale>
//      <project>...</project>
//      <name>...</name>
//      <guid>...</guid>
//      <group>...</group>
//      <description>...</description>
//      <released>...</released>
//      <last-updated>...</last-updated>
//      </content-info>

        if ( subTagname.equalsIgnoreCase( "notag" ) || subTagname.length() == 0 )
        {
          subResultElement = resultElement;
        }
        else
        {
          subResultElement = DOMHelper.createElementNS( document, subTagname );
          resultElement.appendChild( subResultElement );
        }

        subResultElement
          .appendChild( DOMHelper.createElementWithTextNode( document,
                                                             "locale",
                                                             LocaleUtils.toString( aLocale ) ) );
        subResultElement
          .appendChild( DOMHelper.createElementWithTextNode( document,
                                                             "type",
                                                             BAO.StandardContent().getTypeName( dao ) ) );
        // Stays null when the object has no DbIdent. The project element is then left out, not
        // written empty.
        String project = dao.getDbIdent() == null ? null : dao.getDbIdent()
          .getProjectId();

        switch ( type )
        {
          case 0: // constent_collection
            if ( project != null )
            {
              subResultElement.appendChild( DOMHelper
                                              .createElementWithTextNode( document,
                                                                          "project",
                                                                          project ) );
            }

            subResultElement.appendChild( DOMHelper
                                            .createElementWithTextNode( document,
                                                                        "name",
                                                                        dao.getName() ) );
            // Written as "true" or "false" from the final status.
            subResultElement
              .appendChild( DOMHelper.createElementWithTextNode( document,
                                                                 "released",
                                                                 BAO
                                                                   .StandardContent()
                                                                   .isFinal( dao )
                                                                   ? "true"
                                                                   : "false" ) );
            subResultElement
              .appendChild( DOMHelper.createElementWithTextNode( document,
                                                                 "guid",
                                                                 dao.getGuidString() ) );
            // A content item without a group gets an empty group element.
            subResultElement
              .appendChild( DOMHelper.createElementWithTextNode( document,
                                                                 "group",
                                                                 dao.getContentGroup() == null ? ""
                                                                                              : dao.getContentGroup()
                                                                                                .getPath() ) );
            subResultElement.appendChild( DOMHelper
                                            .createElementWithTextNode( document,
                                                                        "description",
                                                                        dao.getDescription() ) );
            // Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff in the
            // JVM time zone.
            subResultElement.appendChild( DOMHelper
                                            .createElementWithTextNode( document,
                                                                        "last-updated",
                                                                        new Timestamp( dao.getLastUpdateTime() ).toString() ) );
            break;

          case 1: // constent_inclusion
            // The URL is read from the locale's parameter handler under
            // "<contentinclude_attribute>.content-info.url". For example, an attribute "inc1"
            // looks up "inc1.content-info.url".
            subResultElement.appendChild( DOMHelper
                                            .createElementWithTextNode( document,
                                                                        "url",
                                                                        BAO


                                                                        .StandardContent()
                                                                        .getParameterHandler( dao,
                                                                                              aLocale )
                                                                        .getParameter( contentinclude_attribute
                                                                                       + ".content-info.url" ) ) );

            // Unlike the content-reference branch, data is not null-checked here, so type 1
            // expects non-null data whose value is a BLOB. A null blob only leaves out the mime
            // and content-length elements.
            BLOB blob = (BLOB) data.get();

            if ( blob != null ) subResultElement
              .appendChild( DOMHelper
                              .createElementWithTextNode( document,
                                                          "mime",
                                                          BAO.BLOB()
                                                            .getMimeType( blob ) ) );
            if ( blob != null )
              subResultElement
                .appendChild( DOMHelper
                                .createElementWithTextNode( document,
                                                            "content-length",
                                                            Integer.toString( BAO.BLOB().getSize( blob ) ) ) );
        }
      }

      // content_reference
//    <content number="1" name="test2" locale="de-DE" context="item" index="0.265336" mime=""/>

      subTagname = includeModeMap.get( "content-reference" );

      // Written for any type. Project, identity name and type come first, then a mime element
      // chosen by the object's own type code, not by the type argument.
      if ( subTagname != null )
      {
        subResultElement = null;
        if ( subTagname.equalsIgnoreCase( "notag" ) || subTagname.length() == 0 )
        {
          subResultElement = resultElement;
        }
        else
        {
          subResultElement = DOMHelper.createElementNS( document, subTagname );
          resultElement.appendChild( subResultElement );
        }

        String project = dao.getDbIdent() == null ? null : dao.getDbIdent()
          .getProjectId();

        if ( project != null )
        {
          subResultElement.appendChild( DOMHelper
                                          .createElementWithTextNode( document,
                                                                      "project",
                                                                      project ) );
        }

        subResultElement
          .appendChild( DOMHelper.createElementWithTextNode( document,
                                                             "name",
                                                             BAO.StandardContent().getIdentity( dao ) ) );

        subResultElement
          .appendChild( DOMHelper.createElementWithTextNode( document,
                                                             "type",
                                                             BAO.StandardContent().getTypeName( dao ) ) );

        // Mapping: codes 0 and 1 give text/xml, 4 gives text/plain, 7 gives text/html, and any
        // other code gives "unknown". Code 2 writes the blob's mime type and size, or nothing when
        // data or its blob is null.
        final short contentType = dao.getType();

        //------------------------
        // mime type attribute
        //------------------------
        switch ( contentType )
        {
          case 0:
            subResultElement
              .appendChild( DOMHelper.createElementWithTextNodeNS( document,
                                                                   "http://www.elvotec.de/2000/rde/rd",
                                                                   "rde-rd:mime",
                                                                   "text/xml" ) );
            break;

          case 1:
            subResultElement
              .appendChild( DOMHelper.createElementWithTextNodeNS( document,
                                                                   "http://www.elvotec.de/2000/rde/rd",
                                                                   "rde-rd:mime",
                                                                   "text/xml" ) );
            break;

          case 2:
            if ( data != null )
            {
              BLOB blob = (BLOB) data.get();

              if ( blob != null )
              {
                subResultElement
                  .appendChild( DOMHelper
                                  .createElementWithTextNodeNS( document,
                                                                "http://www.elvotec.de/2000/rde/rd",
                                                                "rde-rd:mime",
                                                                BAO
                                                                  .BLOB()
                                                                  .getMimeType( blob ) ) );
                // size attribute
                subResultElement
                  .appendChild( DOMHelper
                                  .createElementWithTextNodeNS( document,
                                                                "http://www.elvotec.de/2000/rde/rd",
                                                                "rde-rd:size",
                                                                String
                                                                  .valueOf( BAO
                                                                              .BLOB()
                                                                              .getSize( blob ) ) ) );
              }
            }
            break;

          case 4:
            subResultElement
              .appendChild( DOMHelper.createElementWithTextNodeNS( document,
                                                                   "http://www.elvotec.de/2000/rde/rd",
                                                                   "rde-rd:mime",
                                                                   "text/plain" ) );
            break;
          case 7:
            subResultElement
              .appendChild( DOMHelper.createElementWithTextNodeNS( document,
                                                                   "http://www.elvotec.de/2000/rde/rd",
                                                                   "rde-rd:mime",
                                                                   "text/html" ) );
            break;

          default:
            subResultElement
              .appendChild( DOMHelper.createElementWithTextNodeNS( document,
                                                                   "http://www.elvotec.de/2000/rde/rd",
                                                                   "rde-rd:mime",
                                                                   "unknown" ) );
            break;
        }
      }

      //--- toplevel tag names handling ---------------------------------------------------

      String tagsElementTagName = includeModeMap.get( "tags" );
      // Tags are written only when a search hit is supplied. Without one the section is skipped
      // even if requested.
      if ( currentHit != null && tagsElementTagName != null )
      {
        if ( tagsElementTagName.equalsIgnoreCase( "notag" ) ||
             tagsElementTagName.length() == 0 )
        {
          subResultElement = resultElement;
        }
        else
        {
          subResultElement =
            DOMHelper.createElementNS( document, tagsElementTagName );
          resultElement.appendChild( subResultElement );
        }

        Map attribs = currentHit.getAttributes();

        // Only the first array entry is used. It holds tag ids joined by '#', so "12#34" leads to
        // two lookups in tagStorageProject. A token that is not a number makes Long.parseLong
        // throw out of this method. Ids with no stored tag are skipped silently.
        String[] tagIds = (String[]) attribs.get( "CIS_TAGINFO" );

        if ( ! BasicStringTool.isStringArrayEmpty( tagIds ))
        {
          TaggingService taggingService = TaggingServiceFactory.getTaggingService();
          StringTokenizer st = new StringTokenizer( tagIds[0], "#" );
          while ( st.hasMoreTokens() )
          {
            final String tagId = st.nextToken();

            if ( ! BasicStringTool.isEmptyString( tagId ))
            {
              final Tag tag = taggingService.readTagById( Long.parseLong( tagId ), tagStorageProject );
              // print tag name in info file
              if ( tag != null )
              {
                Element tagNameElem =
                  DOMHelper.createElementWithTextNode (document, "tag-name", tag.getName() );
                subResultElement.appendChild ( tagNameElem );
              }
            }
          }
        }
      }
      //--- content_inclusion specific handling ---------------------------------------------------

      if(type==1)
      {
        //--- metainfo ------

        subTagname = includeModeMap.get( "metainfo" );
        // Here metainfoMap must be non-null, because it is read for the "rdeallmetainfo" flag and
        // possibly for the names.
        if ( subTagname != null )
        {
          subResultElement = null;
          if ( subTagname.equalsIgnoreCase( "notag" ) || subTagname.length() == 0 )
          {
            subResultElement = resultElement;
          }
          else
          {
            subResultElement = DOMHelper.createElementNS( document, subTagname );
            resultElement.appendChild( subResultElement );
          }

          // subTagname is reused to hold the flag. When it is empty or absent, the names come from
          // metainfoMap's keys. Otherwise they are all children stored under
          // "<contentinclude_attribute>.rdeMetainfo".
          subTagname = metainfoMap.get( "rdeallmetainfo" );

          // The handler must be a ContentParameterHandlerBean, since getChildren is only available
          // there. Any other handler type fails with ClassCastException.
          ContentParameterHandlerBean contentParameterHandler = (ContentParameterHandlerBean) BAO.StandardContent().getParameterHandler( dao, aLocale );


          Iterator<String> names;
          if (BasicStringTool.isEmptyString( subTagname ))
            names =  metainfoMap.keySet().iterator();
          else
          {
            List<String> headerFields = contentParameterHandler.getChildren( contentinclude_attribute + ".rdeMetainfo" );
            names = headerFields.iterator();
          }

          // Each name is lowercased before lookup. With attribute "inc" and name "Author", the
          // value comes from "inc.rdeMetainfo.author" and the element name from
          // "inc.rdeMetainfo.author.name". When no stored name exists, an empty element named by
          // the lowercased name is added instead.
          while (names.hasNext())
          {
            String name = StringUtils.toLowerCase( names.next() );
            String value = contentParameterHandler.getParameter( contentinclude_attribute + ".rdeMetainfo." + name );
            String nameOrig = contentParameterHandler.getParameter( contentinclude_attribute + ".rdeMetainfo." + name + ".name" );

            if (nameOrig == null)
              subResultElement.appendChild( DOMHelper.createElementNS( document, name ) );
            else
              subResultElement.appendChild( DOMHelper.createElementWithTextNode( document, nameOrig, value ) );
          }
        }
      }

      //--- content specific handling ---------------------------------------------------

      if ( data instanceof TextData )
      {
        TextData textData = (TextData) data;
        // Set before prepareContext and computeSearchTextString below are called on this text
        // data.
        textData.setAddedRedundancyMode( 0 );

        //---context handling---
        if ( "mixed".equals( contextMode ) || "xml".equals( contextMode ) || "cdata".equals( contextMode ) )
        {
          String context =
            BAO.TextData().prepareContext( textData, highlightWords, null, rttPrefix );
          if ( context != null && context.length() > 0 )
          {

            String highlightWord = null;
            // Only the first highlight word is passed on, lowercased. An empty or null list means
            // no highlighting.
            if ( highlightWords != null && highlightWords.size() > 0 )
            {
              highlightWord = highlightWords.get( 0 );
              if ( highlightWord != null )
              {
                highlightWord = StringUtils.toLowerCase( highlightWord );
              }
            }
            resultElement.appendChild( BAO.StandardContent()
                                         .createContextElement( dao,
                                                                document, contextMode, context, highlightWord ) );
          }
        }

        //---context tags---

        subTagname = includeModeMap.get( "context-tags" );

        if ( subTagname != null )
        {
          subResultElement = null;
          if ( subTagname.equalsIgnoreCase( "notag" ) || subTagname.length() == 0 )
          {
            subResultElement = resultElement;
          }
          else
          {
            subResultElement = DOMHelper.createElementNS( document, subTagname );
            resultElement.appendChild( subResultElement );
          }

          // With a null or empty map the wrapper element is still created but stays empty.
          // Extraction runs once over all requested tags (mode 4) before any value is read. Tags
          // whose display mode is "none" are then skipped.
          if ( contextTagsMap != null && contextTagsMap.isEmpty() == false )
          {
            BAO.TextData().computeSearchTextString( textData, 4, null, contextTagsMap.keySet().iterator() );
            for ( Map.Entry<String, String> oMapEntry : contextTagsMap.entrySet() )
            {
              String tagToDisplay = oMapEntry.getKey();
              String displayMode = oMapEntry.getValue();
              if ( "none".equals( displayMode ) )
              {
                continue; // do nothing
              }
              String tagValue = BAO.TextData().getExtractedTagValue( textData, tagToDisplay );
              StringTool.appendInfoElementChild( subResultElement, tagToDisplay, tagValue, displayMode, false );
            }
          }
        }
      }

      //---content---

      if ( !"not-matched".equals( constraintsResult ) )
      {
        // The content is embedded only when the constraints did not report "not-matched" (null
        // counts as matched) and contextTagsMap is non-null.
        subTagname = includeModeMap.get( "content-cached" );
        if ( subTagname != null )
        {
          if ( contextTagsMap != null )
          {
            subResultElement = null;
            if ( subTagname.equalsIgnoreCase( "notag" ) || subTagname.length() == 0 )
            {
              subResultElement = resultElement;
            }
            else
            {
              subResultElement = DOMHelper.createElementNS( document, subTagname );
              resultElement.appendChild( subResultElement );
            }
            appendContentAsXmlToElementNode( dao, subResultElement, aLocale );
          }
        }
      }
    }
    finally
    {
      ResponseTimer.endTransaction( rtt );
    }

    return resultElement;
  }

  /**
   * Picks how to embed the content by its type code. Codes 0, 1 and 7 import the localized XML
   * document. Code 2 describes the blob. Any other code appends the RDF metadata from getMetaData.
   * Locale lookup uses LocalePolicy.ANY as the fallback policy. The passed element is returned
   * with the new children appended.
   */
  public Element appendContentAsXmlToElementNode( final StandardContent dao,
                                                  final Element contentElement,
                                                  final Locale locale )
  {
    int CISContentType = dao.getType();
    Document document =
      NullHandlerDocumentWrapper.decorateNullHandler( contentElement.getOwnerDocument() );

    switch ( CISContentType )
    {
      // document based content types: import the content document
      case 0:
      case 1:
      case 7:
        ContentData cntData = BAO
          .StandardContent()
          .getNoEx( dao, locale, LocalePolicy.ANY );

        Document doc = null;
        if ( cntData != null )
        {
          // For these types the localized value is expected to be a DOM Document.
          doc = (Document) cntData.get();
        }

        if ( doc != null )
        {
          // A node owned by another Document cannot be appended directly in DOM, so a deep copy is
          // imported into the target document first. Entity references are resolved only after the
          // copy is attached, and against the source document's definitions.
          Element element = (Element) document
            .importNode( doc.getDocumentElement(), true );
          DOMHelper.removeRdeNamespaces( element );

          contentElement.appendChild( element );

          DOMHelper.resolveEntityReferences( contentElement, doc );
        }
        break;

      // blob content: describe the blob
      case 2:
        ContentData data = BAO
          .StandardContent()
          .getNoEx( dao, locale, LocalePolicy.ANY );
        // getNoEx returns null when no localized data exists, in which case no blob is described.
        BLOB blob = data == null ? null : (BLOB) data.get();
        if ( blob != null )
        {
          Element blobNode =
            document.createElementNS( "http://www.elvotec.de/2000/rde/rd",
                                      "rde-rd:blob" );
          // Here the object must have a DbIdent, because its project id is written without a null
          // check.
          blobNode.setAttributeNS( "http://www.elvotec.de/2000/rde/rd",
                                   "rde-rd:project",
                                   dao.getDbIdent().getProjectId() );
          blobNode.setAttributeNS( "http://www.elvotec.de/2000/rde/rd",
                                   "rde-rd:content",
                                   BAO
                                     .StandardContent()
                                     .getIdentity( dao ) );

          // mime
          blobNode
            .appendChild( DOMHelper
                            .createElementWithTextNodeNS( document,
                                                          "http://www.elvotec.de/2000/rde/rd",
                                                          "rde-rd:mime",
                                                          BAO.BLOB()
                                                            .getMimeType( blob ) ) );

          // size
          blobNode.appendChild( DOMHelper
                                  .createElementWithTextNodeNS( document,
                                                                "http://www.elvotec.de/2000/rde/rd",
                                                                "rde-rd:size",
                                                                String
                                                                  .valueOf( BAO
                                                                              .BLOB()
                                                                              .getSize( blob ) ) ) );

          // append blob node
          contentElement.appendChild( blobNode );
        }
        break;

      default:
        // The wrapped document is passed in, so metadata nodes are created through the same
        // wrapper as the other branches.
        contentElement.appendChild( getMetaData( dao, document ) );
        break;
    }
    return contentElement;
  }

  /**
   * Appends aString to parent as a series of nodes: plain text around each match of aPattern, and
   * a SEARCH_TEXT_ELEMENT around each match. Nodes are CDATA sections when aContextMode is "cdata"
   * and text nodes for any other value. Only aString is lowercased for the search, so aPattern
   * must already be lowercase to match case-insensitively. Slices are cut from the original
   * string, which keeps its case. patternLength sets the slice width and should equal the
   * pattern's length.
   */
  public void markSearchPattern( final StandardContent dao,
                                 final Element parent,
                                 final String aContextMode,
                                 final String aString,
                                 final String aPattern,
                                 final int patternLength )
  {
    final int contextMode_CDATA = 0;
    final int contextMode_XML = 1;
    final int contextMode = "cdata".equals( aContextMode )
      ? contextMode_CDATA
      : contextMode_XML;

    Document document =
      NullHandlerDocumentWrapper.decorateNullHandler( parent.getOwnerDocument() );

    int pos = -1;
    int lastPos;
    int criticalMode;

    final String aLowerCaseString = StringUtils.toLowerCase( aString );

    // With no pattern or a non-positive length, pos stays -1 and the whole string becomes one
    // node.
    if ( aPattern != null && patternLength > 0 )
    {
      pos = aLowerCaseString.indexOf( aPattern );
    }

    // Example: "Foo bar foo" with "foo", length 3, gives an element for "Foo", the text " bar ",
    // an element for "foo", and a trailing empty node for substring(11).
    if ( pos > - 1 )
    {
      // Computed once per call from the pattern. The same mode then applies to every match.
      criticalMode = getCritcalMode( aPattern );

      lastPos = 0;
      while ( pos != - 1 )
      {
        // A skipped match does not advance lastPos, so its text stays part of the next plain node.
        if ( criticalMode == 0
             || !isCritcalEntity( criticalMode, aString, pos ) )
        {
          // Besides critical entities, matches inside any entity
          // definition (e.g. "&Stade") are not highlighted either
          if ( ! isWithinEntityDefinition( aString, pos, 0 ) )
          {
            if ( pos > lastPos )
            {
              // get pre-pattern node
              final Node notHlNode =
                contextMode == contextMode_CDATA ? document
                  .createCDATASection( aString.substring( lastPos, pos ) )
                  : document.createTextNode( aString.substring( lastPos, pos ) );

              // append pre-pattern node
              parent.appendChild( notHlNode );
            }

            // get hl node
            final Node hlNode =
              contextMode == contextMode_CDATA ? document
                .createCDATASection( aString.substring( pos, pos + patternLength ) )
                : document.createTextNode( aString.substring( pos, pos + patternLength ) );

            // append search pattern node
            final Element markupNode =
              DOMHelper.createElementWithChildNS( document,
                                                  "http://www.elvotec.de/2000/rde/rd",
                                                  SEARCH_TEXT_ELEMENT,
                                                  hlNode );
            parent.appendChild( markupNode );

            lastPos = pos + patternLength;
          }
        }

        // The search continues after the whole match, skipped or not, so matches never overlap.
        // "aaa" with "aa" yields only the match at 0.
        pos = aLowerCaseString.indexOf( aPattern, pos + patternLength );
      }

      // get post-pattern node
      final Node lastNode =
        contextMode == contextMode_CDATA ? document
          .createCDATASection( aString.substring( lastPos ) ) : document
          .createTextNode( aString.substring( lastPos ) );

      // append post-pattern node
      parent.appendChild( lastNode );
    }
    else
    {
      // get one-n-only node
      final Node oneNOnlyNode =
        contextMode == contextMode_CDATA ? document.createCDATASection( aString )
          : document.createTextNode( aString );

      // append one-n-only node
      parent.appendChild( oneNOnlyNode );
    }
  }

  /**
   * Tells whether the match at pos sits inside an entity such as "&amp;" or "&#38;", based on
   * which special character the pattern holds. Any mode not listed returns false.
   */
  private static boolean isCritcalEntity( final int criticalMode,
                                          final String aString,
                                          int pos )
  {
    boolean result = false;
    switch( criticalMode )
    {
      // The match itself contains '&', so the indexOf finds that '&' at or after pos. A ';'
      // reached before any whitespace or the string end means an entity. For example, "&am" in
      // "&amp; x" reaches ';' at index 4 and gives true.
      case CRITICAL_AMP:
        if ( true )
        {
          final int len = aString.length();
          int index;
          char c;

          index = aString.indexOf ( '&', pos );
          for( int loop=index; loop < len; ++loop )
          {
            c= aString.charAt( loop );
            if ( Character.isWhitespace( c ) )
            {
              result = false;
              break;
            }
            else if( c == ';' )
            {
              result = true;
              break;
            }
          }
        }
        break;

      // Starts at the first ';' at or after pos, which lies within the match, and walks backward.
      // The result is true when '&' is found before whitespace. The walk can go back past pos
      // toward the start of the string.
      case CRITICAL_COLON:
        if ( true )
        {
          int index;
          char c;

          index = aString.indexOf ( ';', pos );
          for( int loop=index; loop >= 0; -- loop )
          {
            c= aString.charAt( loop );
            if ( Character.isWhitespace( c ) )
            {
              result = false;
              break;
            }
            else if( c == '&' )
            {
              result = true;
              break;
            }
          }
        }
        break;

      // True only when the character right before the match is '&'. A match at position 0 gives
      // false.
      case CRITICAL_HASH:
        if ( pos > 0 )
        {
          final char c = aString.charAt( pos - 1 );
          result = c == '&';
          break;
        }
        break;

      case CRITICAL_NUMBER:
        if ( true )
        {
          // Walks back over the run of digits that ends at the match. The match is inside a
          // numeric entity when that run is preceded by "&#". In "&#38;", pattern "38" at pos 2
          // walks to '#' at 1 and finds '&' at 0, so the result is true.
          int loop = pos;
          do
          {
            final char ch = aString.charAt( loop );
            if ( !Character.isDigit( ch ) )
            {
              if ( ch == '#' && loop != 0 )
              {
                final char c = aString.charAt( loop - 1 );
                result = c == '&';
              }
              break;
            }
          }
          while ( -- loop >= 0 );
        }
        break;

      default:
        break;
    }
    return result;
  }

  /**
   * Widens outward from pos one step at a time on both sides, for at most maxLength-1 steps; 0
   * means 20, so 19 steps. It returns true once an '&' has been seen on the left and a ';' on the
   * right. Reaching a space character or a string boundary on either side ends the whole search.
   * Character.isSpaceChar does not count tabs or newlines as spaces, unlike the isWhitespace
   * checks in isCritcalEntity.
   */
  private static boolean isWithinEntityDefinition( final String aString,
                                                   final int pos,
                                                   int maxLength )
  {
    boolean result = false;
    if ( maxLength == 0 )
    {
      maxLength = 20;
    }

    int index = 0;
    boolean leftResult = false;
    boolean rightResult = false;

    char c;
    int currentPos;

    while ( ++index < maxLength )
    {
      if ( !leftResult )
      {
        currentPos = pos - index;
        // The left scan stops at index 1 and never examines index 0.
        if ( currentPos <= 0 )
        {
          break;
        }
        c = aString.charAt( currentPos );
        // Example: in "x &Stade; y", "tad" at pos 4 finds '&' at step 2 on the left and ';' at
        // step 4 on the right, giving true.
        if ( Character.isSpaceChar( c ) )
        {
          break;
        }
        else if ( c == '&' )
        {
          leftResult = true;
          if ( rightResult )
          {
            result = true;
            break;
          }
        }
      }
      if ( !rightResult )
      {
        currentPos = pos + index;
        if ( currentPos >= aString.length() )
        {
          break;
        }
        c = aString.charAt( currentPos );
        if ( Character.isSpaceChar( c ) )
        {
          break;
        }
        else if ( aString.charAt( currentPos ) == ';' )
        {
          rightResult = true;
          if ( leftResult )
          {
            result = true;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Precedence is '&' anywhere, then ';' anywhere, then a leading '#', then a leading digit;
   * anything else gives 0. For example, "a&b" gives CRITICAL_AMP, "#x" gives CRITICAL_HASH, "12"
   * gives CRITICAL_NUMBER, and "x#" gives 0. charAt(0) requires a non-empty pattern.
   */
  private static int getCritcalMode( final String pattern )
  {
    int result = 0;
    if ( pattern.indexOf ( '&' ) != -1 )
    {
      result = CRITICAL_AMP;
    }
    else if ( pattern.indexOf ( ';' ) != -1 )
    {
      result = CRITICAL_COLON;
    }
    else
    {
      final char c = pattern.charAt ( 0 );
      if ( c == '#' )
      {
        result = CRITICAL_HASH;
      }
      else if ( Character.isDigit( c ) )
      {
        result = CRITICAL_NUMBER;
      }
    }
    return result;
  }


  public void inheritGroupAttributes( final StandardContent dao,
                                      final ContentGroup aGroup,
                                      final DBIdent dbIdent,
                                      final TransactionHandler parentHandler )
  {
    contentLogger.trace( "StandardContent inheritGroupAttributes group={} content={}",
                         aGroup == null ? "none" : BAO.ContentGroup().getIdentity( aGroup ),
                         BAO.PersistentObject().getReadableBestId( dao ) );

    // A null group logs the trace above and changes nothing.
    if ( aGroup != null )
    {
      // 'ContentGroup' gets the initial properties of the
      // 'ContentGroupPropertiesHelper' by calling
      // 'initializeFromContentGroup'. Then we call
      // 'updateContentFromContentGroupPropertiesHelper' to get
      // 'ContentGroup' properties but do not override ones set by creator
      // (i.e. splittable attributes).
      final ContentGroupPropertiesHelper attr = new ContentGroupPropertiesHelper();
      attr.initializeFromContentGroup( aGroup );
      attr.updateContentFromContentGroupPropertiesHelper( dao, dbIdent, parentHandler );
    }
  }

  /**
   * Returns null when the object has no localized values. The requested locale is tried first.
   * Only if it has no data is the fallback order built from the given policy, or from
   * getLocalePolicy when the policy is null, and from the project. The first locale with data
   * wins. locale tracks the last locale tried, for the trace message.
   */
  public ContentData getNoEx( final StandardContent dao,
                              final Locale locale_,
                              final LocalePolicy localePolicy_ )
  {
    if ( dao.getLocvalues() == null )
    {
      return null;
    }

    final ContentLocalizedValueSet localizedValueSet = dao.getLocvalues();

    ContentData result = BAO.ContentLocalizedValueSet().get( localizedValueSet,
                                                             locale_ );

    Locale locale = locale_;
    if ( result == null )
    {
      final LocalePolicy localePolicy = localePolicy_ == null
        ? BAO.StandardContent().getLocalePolicy( dao,
                                                 null,
                                                 dao.getContentGroup() )
        : localePolicy_;
      // Falling back needs a DbIdent, because the project id is read here.
      final Project project =
        ProjectPropertyUtils.getProject( dao.getDbIdent().getProjectId() );
      final List<Locale> localesOrder = LocalePolicyUtils
        .getEffectiveLocaleOrder( locale, project, localePolicy );
      // try the effective locales in order until one has data
      final Iterator<Locale> iter = localesOrder.iterator();
      while ( result == null && iter.hasNext() )
      {
        locale = iter.next();
        result = BAO.ContentLocalizedValueSet().get( localizedValueSet, locale );
      }
    }

    // Guarded by isTraceEnabled, so the identity lookup and argument array are built only when
    // tracing is on.
    if ( result == null && contentLogger.isTraceEnabled() )
    {
      contentLogger.trace( "StandardContent no data for name={} locale={} final={}", new Object[] { BAO.StandardContent().getIdentity( dao ), locale, Boolean.valueOf( dao.getFinalStatus() ) } );
    }
    return result;
  }

  /**
   * Reads the system property "reddot.xmaps.locale.default.<lowercased type name>". For example, a
   * type name "Blob" reads "reddot.xmaps.locale.default.blob". A value such as "any" is uppercased
   * to "ANY" and mapped to the enum constant, with LocalePolicy.DEFAULT given to
   * EnumHelper.valueOf as the default.
   */
  public LocalePolicy getLocalePolicy(final StandardContent dao, String projectName,final ContentGroup group)
  {
    final String key = "reddot.xmaps.locale.default." + StringUtils.toLowerCase( BAO.StandardContent()
      .getTypeName( dao ) );
    String mode = SysProp.getProperty( key );
    if ( mode != null )
    {
      mode = StringUtils.toUpperCase( mode );
    }

    final LocalePolicy localePolicy = EnumHelper.valueOf( LocalePolicy.class,
                                                          mode,
                                                          LocalePolicy.DEFAULT );
    return localePolicy;
  }

  /**
   * The same content object is put into the new event context under both the Content key and the
   * EventObj key.
   */
  public EventContext getEventContext( final StandardContent dao )
  {
    eventLogger.trace( "getEventContext object={} class={}",
                       BAO.StandardContent().getIdentity( dao ),
                       dao.getClass().getName() );
    final EventContext eventCtx = EventContextFactory.newInstance();
    eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.Content", dao );
    eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventObj", dao );
    return eventCtx;
  }

  /**
   * A null script is stored as null. In a project with unique names only the name part is kept.
   * Otherwise a single leading slash is removed, so "/a/b" becomes "a/b". The locale is stored in
   * every case.
   */
  public void
      setProcessedScript(final StandardContent dao, String processedScript, final Locale locale)
  {
    if(processedScript!=null)
    {
      if (ProjectPropertyUtils.getProjectUniquess(dao.getDbIdent()))
        processedScript = ContentDirectoryPathSeparator.getName( processedScript );
      else if(processedScript.startsWith( "/" ))
        // we need to remove leading slash
        processedScript = processedScript.substring( 1 );
    }
    dao.setProcessedScript( processedScript );
    dao.setScriptLocale( locale );
  }

  /**
   * In a project with unique names the identity is the bare name. Otherwise it is the group path
   * joined with the name, with "" used as the parent path for content without a group.
   */
  public String getIdentity(final StandardContent content)
  {
    String identity;

    if (ProjectPropertyUtils.getProjectUniquess(content.getDbIdent()))
    {
      identity =  content.getName();
    }
    else
    {
      final ContentGroup parent = content.getContentGroup();
      final ContentDirectoryPathSeparator cdps =
        new ContentDirectoryPathSeparator( parent == null ? "" : parent.getPath(),
                                           content.getName() );
      identity = cdps.getFullPath();
    }

    return identity;
  }

  /**
   * Return identity (content full path) of the content located in the
   * specified full path, according to projectUniqueness setting
   */
  public String getIdentity(final DBIdent dbIdent, final String fullpath)
  {
    // The path is parsed once, and the project setting picks the name part or the full path.
    final ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator(fullpath);

    String identity;

    if (ProjectPropertyUtils.getProjectUniquess(dbIdent))
    {
      identity =  cdps.getName();
    }
    else
    {
      identity = cdps.getFullPath();
    }

    return identity;
  }

  /**
   * Constructs the full path from group path (parent directory) and name
   */
  public String getFullPath( final StandardContent content )
  {
    final ContentGroup parent = content.getContentGroup();
    final ContentDirectoryPathSeparator cdps =
      new ContentDirectoryPathSeparator( parent == null ? "" : parent.getPath(),
                                         content.getName() );
    return cdps.getFullPath();
  }

  /**
   * Checks validity of the specified value and throws <code>IllegalArgumentException</code> if not valid.
   * @return result of the <code>value.trim()</code> if the name is valid or <code>null</code> if input is <code>null</code>
   */
  public String validateName( final StandardContentImpl impl,
                              String value )
  {
    if ( value != null )
    {
      // Trimming happens before validation, so " a " is checked, and returned, as "a".
      value = value.trim();
      if ( ! ContentDirectoryNamingValidator.isValidName( value ) )
      {
        throw new IllegalArgumentException( "invalid content name '" + value + "'" );
      }
    }
    return value;
  }

  /**
   * The key is the external file path built from the swap type's base path, project, final status,
   * data locale and full path. When that file does not exist locally, the cluster file transfer
   * service is asked to search for it. The key is returned whether or not that search succeeds. A
   * null key is returned as it is, without a search.
   */
  public String getBlobFileKey( final StandardContent dao,
                                final ContentData contentData )
  {
    final SwapPathBean swapPathBean = ProjectPropertyUtils.getSwapPathBean( dao.getSwapType());
    final String basePath = swapPathBean.getPath();
    final String fileKey = ContentDirectoryPathSeparator.getExternalPath( basePath,
                                                                          dao.getDbIdent().getProjectId(),
                                                                          dao.getFinalStatus(),
                                                                          BAO.ContentData().getLocale( contentData),
                                                                          getFullPath( dao ) );
    if(fileKey!=null)
    {
      final ClusterFileTransferService clusterFileTransferService = Startup.getDiscoverSingleton().get(ClusterFileTransferService.class);
      // file does not exist locally, search it via the cluster file transfer service
      if(!new File(fileKey).exists())
      {
        clusterFileTransferService.searchSwappedFile( dao.getDbIdent().getProjectId(),
                                                                          dao.getSwapType(),
                                                                          dao.getFinalStatus(),
                                                                          BAO.ContentData().getLocale( contentData),
                                                                          getFullPath( dao ));
      }
    }
    return fileKey;
  }


  /**
   * Looked up once per instance, when the instance is constructed.
   */
  private final ContentParameterHandlerFactory contentParameterHandlerFactory =
    
     DSHelperProvider.get ( ContentParameterHandlerFactory.class);

  /**
   * Handlers are cached per content object in a map keyed by the requested locale, which may be
   * null. A null locale builds the handler with the default locale but caches it under the null
   * key, so later null requests reuse that entry. The map is created lazily on the first call.
   */
  public ParameterHandler getParameterHandler( final StandardContent dao,
                                               final Locale locale )
  {
    ParameterHandler result = null;
    final Locale key = locale;
    if ( dao.getParameterHandlers() == null )
    {
      dao.setParameterHandlers( new HashMap<>() );
    }
    else
    {
      result = (ParameterHandler) dao.getParameterHandlers().get( key );
    }

    if ( result == null )
    {
      Locale newLocale = locale;
      if ( locale == null )
      {
        newLocale = LocaleUtils.getDefaultLocale();
      }
      result =
        contentParameterHandlerFactory.newInstance( dao,
                                                    newLocale,
                                                    dao.getDbIdent()
                                                      .getProjectId(),
                                                    false );
      // Stored under the original key rather than newLocale, so the null-key and default-locale
      // requests are cached as separate entries.
      dao.getParameterHandlers().put( key, result );
    }
    return result;
  }


  public void createFAttr( final StandardContent content,
                           final boolean force )
  {
    // Passes null as the second argument.
    StandardContentUtils.createFAttr( content, null, force );
  }

  public List<Locale> getEffectiveLocaleOrder( final Locale locale,
                                               final Locale[] locales,
                                               final LocalePolicy localePolicy )
  {
    // Passes null as the third argument; the policy and locale list are forwarded unchanged.
    return LocalePolicyUtils.getEffectiveLocaleOrder( locale,
                                                      locales,
                                                      null,
                                                      localePolicy );
  }

  public ContentComment createContentComment( final StandardContent content )
  {
    return new ContentCommentImpl(content.getVersionComment());
  }

  public ContentComment createContentComment( final String versionComment )
  {
    return new ContentCommentImpl( versionComment );
  }

  /**
   * Splits the path into a name and a parent path. The content takes that name, and its group is
   * set to the hierarchy returned for the parent path, replacing any previous group.
   */
  public void forceContentPath( final StandardContent content, final String contentPath )
  {
    final ContentDirectoryPathSeparator pathSeparator = new ContentDirectoryPathSeparator( contentPath );
    content.setName( pathSeparator.getName() );
    final ContentGroup group = BAO.ContentGroup().newContentGroupHierarchy( pathSeparator.getParentPath() );
    content.setContentGroup( group );
  }


}
