/*
 * Prefetches one content rendered through one stylesheet and stores the finished page in the
 * rendered-site cache under a page key. execute reads the content and its locale data, checks its
 * schedule and read constraints, and runs the text through a dynament connector service. It then
 * renders the resulting XML with an XSL engine, tokenizes placeholders in the output and binds the
 * result. A single DocumentRequestProtocol is filled along the way: the constraint check, the
 * dynament result and the XSL cache entry each merge into it, and its minimum leasing time can
 * shorten the cached entry's lifetime. The shown checks report failure as PrefetchException.
 */
package de.elvotec.xmaps.rendering;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.connector.ConnectorFactory;
import de.elvotec.idea.apiutil.common.connector.DynamentConnectorService;
import de.elvotec.idea.apiutil.common.connector.DynamentResultImpl;
import de.elvotec.idea.apiutil.common.connector.XmlDynamentRequestImpl;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.VariantCache;
import de.elvotec.idea.bb.client.TooManySessionsException;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.HtmlParser;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.liveserver.placeholder.PlaceholderTokenizer;
import de.elvotec.liveserver.placeholder.PlaceholderTokens;
import de.elvotec.mlsupport.xslEngines.XslEngine;
import de.elvotec.mlsupport.xslEngines.XslEngineCacheEntry;
import de.elvotec.mlsupport.xslEngines.XslEntryKey;
import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerFactoryInternal;
import de.elvotec.xmaps.apiutil.common.content.CoaControllerHelper;
import de.elvotec.xmaps.cache.RenderedSiteCache;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.content.HtmlSectionSplitCallBack;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;

import java.util.Locale;

/**
 * Prefetch der aktuellen RenewalCache-Inhalte.
 *
 */
@RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PrefetchRenewalCacheBuilder {

   /**
    * Keeps the arguments of the failed call so toString can name which prefetch failed; for
    * example, message "no CoaContentData found" with project p, stylesheet s, xml x and locale de
    * prints "no CoaContentData found: p/s/x/de".
    */
   public static class PrefetchException extends Exception {

      private static final long serialVersionUID = 1L;

      private final String message;
      private final String project;
      private final String stylesheet;
      private final String xml;
      private final Locale locale;

      public PrefetchException(String message, String project, String stylesheet, String xml, Locale locale) {
         super(message);

         this.message = message;
         this.project = project;
         this.stylesheet = stylesheet;
         this.xml = xml;
         this.locale = locale;
      }

      @Override
      public String toString() {
         // Replaces Throwable's default format; checks raised in checkConstraints pass an empty
         // stylesheet, giving "p//x/de", and any null part prints as "null".
         return message + ": " + project + "/" + stylesheet + "/" + xml + "/" + locale;
      }
   }

   /**
    * requestParameter must not be null, since it is iterated and queried several times. The steps
    * run in a fixed order because each later step reads what earlier ones produced: the protocol,
    * the dynament XML and the engine.
    */
   public void execute(Session session, String project, String stylesheet, String xml, Locale locale,
         ParameterHandler requestParameter) throws AccessNotGrantedException, TooManySessionsException, PrefetchException {
      // The transaction is closed in the finally block, so the timing also ends when a check
      // throws.
      ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("Prefetch.execute");
      try {

         // A null result means the content could not be read, and the prefetch stops before any
         // rendering.
         CoaContent coaContent = CoaContentControllerFactoryInternal.getCoaContentController().readCoaContent(session, project, xml, 1);
         if (coaContent == null) {
            throw new PrefetchException("unknwon content", project, stylesheet, xml, locale);
         }
   
         // Without text for the requested locale there is nothing to render, so this also aborts.
         CoaContentData coaContentData = coaContent.getCoaContentData(locale, "none", false);
         if (coaContentData == null) {
            throw new PrefetchException("no CoaContentData found", project, stylesheet, xml, locale);
         }

         // Constraints
         DocumentRequestProtocol drp = DocumentRequestProtocolFactory.newInstance(null);
         // Runs before any rendering, so content outside its schedule or rejected by its
         // constraints is never rendered or cached; it also seeds drp with the constraint
         // protocol.
         checkConstraints(drp, session, coaContent, locale, requestParameter);
         
         // Dyn
         String document = coaContentData.getText();
         // Only content of type 7 has its text wrapped by split before it goes to the dynament
         // service.
         if (coaContent.getContentType() == 7) {
            document = split(document);
         }

         DynamentConnectorService service = (DynamentConnectorService)ConnectorFactory.createService(session, 3, "renewal");
         XmlDynamentRequestImpl dynamentRequest = new XmlDynamentRequestImpl(session, document);
         IoletRequest ioletRequest = new IoletRequestImpl();
         // Copies every request parameter with all of its values, so the dynament processing sees
         // the same parameters as the XSL step.
         for (String name : requestParameter) {
            ioletRequest.setParameter(name, requestParameter.getParameterValues(name));
         }
         dynamentRequest.setIoletRequest(ioletRequest);

         DynamentResultImpl dynamentResult = (DynamentResultImpl)service.execute(dynamentRequest);
         // The dynament result's protocol is merged so its dependencies and leasing limits count
         // for the cached page.
         drp.mergeDocumentRequestProtocol(dynamentResult.getDocumentRequestProtocol());

         // XSL
         XslEntryKey xslEntryKey = new XslEntryKey(false, project, stylesheet, "", LocaleUtils.toString(locale));
         // A temporary weblet session and a request built from requestParameter give the XSL
         // lookup and the content data resolver the request context they take.
         WebletSession webletSession = WebletRequestUtils.buildTempSession();
         DSWebletRequest request = WebletRequestUtils.buildDummyRequest(webletSession, ThreadId.DUMMY, requestParameter, project);
         DynamentProcessingBean dynamentProcessingBean = new DynamentProcessingBean(
               new WrappedParameterHandler(requestParameter),
               new MapParameterHandler(),
               new ParameterHandlerContextKeyStack());
         XslEngineCacheEntry xslCacheEntry =
            RenderingUtils.getXslEngineCacheEntry(xslEntryKey, webletSession, request, null /*pools */,
                  dynamentProcessingBean, project, stylesheet);

         // ContentDataResolver
         XslEngine engine =
            xslCacheEntry.getXslEngine(
               RenderingUtils.buildContentDataResolver(project, webletSession, request, dynamentProcessingBean, drp));
         // Merged after the engine is obtained, so the cache entry's protocol is part of drp both
         // for setXslParameters and for the cached page.
         drp.mergeDocumentRequestProtocol(xslCacheEntry.getDocumentRequestProtocol());

         // engine "anschubsen" indem alles gesetzt wird was dort normalerweise passiert
         RenderingUtils.setXslParameters(engine, drp, xslCacheEntry.getDocumentRequestProtocol(), webletSession,
               request /*IoletRequest */, null, true);

         String cdataMode = requestParameter.getParameter("rdeResponseCdataMode");
         String responseBody = engine.render(dynamentResult.getXmlDocument(), cdataMode);

         // The default constructor sets a leasing time of 600000 ms, which the steps below may
         // replace.
         RenderedSite renderedSite = new RenderedSite();
         renderedSite.setSessionId(session.getId());
         renderedSite.setValue(responseBody);
         renderedSite.getDocumentRequestProtocol().mergeDocumentRequestProtocol(drp);

         // create key needed for retrieving the content from the RenderedSiteCache
         StringBuilder pageKey = new StringBuilder();
         // The locale is appended via Locale.toString, so de_DE adds "/?locale=de_DE"; the same
         // locale must be used to find the entry again.
         RenderingUtils.buildPageKey(pageKey, "xchg", project, stylesheet, xml, null);
         pageKey.append("/?locale=").append(locale);
         // Caching time is multiplied by 1000 into milliseconds: 300 becomes 300000, while -1 or
         // below keeps 600000.
         if (coaContent.getCachingTime() > -1) {
            renderedSite.setLeasingTime(coaContent.getCachingTime() * 1000L);
         }
         // The minimum leasing time in drp only replaces the value set above when it is shorter.
         long minLeasingTime = drp.getMinLeasingtime();
         // With leasing 300000 and a protocol minimum of 60000, the entry ends up with 60000; a
         // minimum of 900000 leaves 300000.
         if (minLeasingTime < renderedSite.getLeasingTime()) {
            renderedSite.setLeasingTime(minLeasingTime);
         }

         // Tokens are stored on the site, and getSize adds their count to the cache size.
         PlaceholderTokenizer tokenizer = new PlaceholderTokenizer(renderedSite.getSessionId());
         tokenizer.init(renderedSite.getValue());
         PlaceholderTokens tokens = tokenizer.tokenize();

         renderedSite.setTokens(tokens);
         
         VariantCache cache = (VariantCache)Startup.getDiscoverSingleton().get(RenderedSiteCache.class);
         // Unbind and rebind run under the cache monitor, so other code holding that monitor never
         // sees the key missing between the two calls.
         synchronized (cache.getMonitor()) {
            cache.unbind(pageKey.toString());
            cache.bindVariant(pageKey.toString(), renderedSite);
         }
         
      } finally {
         ResponseTimer.endTransaction(rtt);
      }
      
   }
   
   
   /**
    * Parses the HTML through HtmlSectionSplitCallBack and wraps the collected content in an
    * rde-html root element that declares the rde namespaces.
    */
   private String split(String str) {
      String result = "";
      ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("Prefetch.split");
      try {
         HtmlSectionSplitCallBack callback = new HtmlSectionSplitCallBack();
         HtmlParser htmlParser = new HtmlParser();

         htmlParser.parse(str, callback);
         result =
            callback.getContent().append("</rde-html>").insert(0, "<rde-html " + DOMHelper.getRdeNamespacesString() + " >").internString();
      } finally {
         ResponseTimer.endTransaction(rtt);
      }

      return result;
   }

   
   /**
    * Rejects the content first by schedule, then by constraint result. The stylesheet in these
    * exceptions is empty because only the content is checked.
    */
   private void checkConstraints(
         DocumentRequestProtocol drp, Session session, CoaContent coaContent,
         Locale locale, ParameterHandler requestParameter) throws PrefetchException {
      
      StandardContent realContent = CoaControllerHelper.getRealContent(coaContent);
      if (!BAO.StandardContent().isScheduled(realContent)) {
         throw new PrefetchException("schedule outdated", coaContent.getProjectId(), "", coaContent.getName(), locale);
      }

      ConstraintsEvaluationContextImpl context =
         new ConstraintsEvaluationContextImpl(session.getSessionUserData().getUser(), realContent);

      BasicInlineFunctionParserDatas datas =
         new BasicInlineFunctionParserDatas(session, realContent, coaContent.getProjectId(), locale, LocalePolicy.NONE, requestParameter);
      String objectName = coaContent.getProjectId() + "/" + coaContent.getName();
      // The result starts at -1 with the object name; after grantsRead only a value above zero
      // rejects, so -1 and 0 both pass.
      context.setResult(-1, objectName);
      InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(datas);
      context.setInlineFunctionParser(inlineFunctionParser);
      // The parser and the context are wired both ways: the context holds the parser, and the
      // parser calls back into the context.
      inlineFunctionParser.setInlineFunctionCallback(context);

      // The outcome is read from the context's result, not from a return value.
      BAO.StandardContent().grantsRead(realContent, context);

      if (context.getResult() > 0) {
         throw new PrefetchException("The content request is not valid (constraint)",
               coaContent.getProjectId(), "", coaContent.getName(), locale);
      }

      // Constraint evaluation may leave no protocol, so it is merged only when one exists.
      if (context.getDocumentRequestProtocol() != null) {
         drp.mergeDocumentRequestProtocol(context.getDocumentRequestProtocol());
      }
   }

}
