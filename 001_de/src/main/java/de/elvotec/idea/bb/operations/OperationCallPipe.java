/*
 * Holds a named, ordered chain of pipe operation calls read from a configuration attribute, and
 * runs a value through them so that each operation receives the previous one's output. The
 * constructor builds the call list once. execute looks up each call's operation by 'pipeop-name'
 * in the registry from the DBDataStore, moves the shared PipeOperationContext through its states
 * and stops early when a message level requires it. Static helpers fetch a pipe by rule name
 * through an iolet request and run it on a string.
 */
package de.elvotec.idea.bb.operations;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeComparator;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class OperationCallPipe
implements Serializable
{
	private static final long serialVersionUID = 129898747353956689L;

	private static final Logger dynament_processingLogger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);
	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
	private static final Logger attribute_rulesLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTE_RULES);

	private List<PipeOperationCall> opCallList = null;
	private String language = null;
	private String name = null;
	/**
	 * When set, each operation call is reported to the context trace together with its summary,
	 * input and result.
	 */
	private boolean traceEnabled = false;

	public OperationCallPipe(Attribute operations)
	{
		setByAttribute(operations);
	}

	public String getName()
	{
		return(name);
	}

	public String getLanguage()
	{
		return(language);
	}

	public PipeOperation.Result execute( Object inValue, PipeOperationContext context)
	{
		// The starting Result wraps the unchanged input, so if no operation runs, the input itself
		// is returned.
		PipeOperation.Result result = new PipeOperation.Result(inValue);
		context.setPipeName(this.getName());
		String message;
		ResponseTimeTransaction rtt = ResponseTimer.beginTransaction( "OperationCallPipe.execute");
		Map<String, PipeOperation> opList = getOperationList( context.getSession());
		if (opList != null)
		{
			// States used here are 1 while running, 4 when a message canceled the chain, and 3
			// when the chain ran to its end.
			context.setLanguage( getLanguage(), null);
			context.setState(1);
			boolean canceled = false;
			Iterator<PipeOperationCall> itor = opCallList.iterator();
			while (!canceled && itor.hasNext())
			{
				PipeOperationCall opCall = itor.next();
				opCall.setInlineFunctionParser(context.getInlineFunctionParser());
				String opName = opCall.getAsString("pipeop-name");
				PipeOperation operation = opList.get(opName);
				if (operation != null)
				{
					// Chaining happens here: the previous Result's value, valid or not, becomes
					// the next operation's input.
					result = callOperation( operation, opCall, result.getValue(), context);
					PipeOperationMessage msg = context.getLastOperationCallMessage();
					if (msg != null)
					{
						int level = msg.getLevel();
						// levels below 3 may cancel the pipe, level 1 always does
						if (level < 3)
						{							
							canceled = level == 1
								|| context.isCancelOnErrorEnabled(opCall);
						}
						context.addMsgLevel(level);
					}
					// An invalid step does not stop the chain; it only marks the pipe result
					// invalid, and that flag is copied onto the final Result after the loop.
					if (!result.isValid())
					{
						context.setPipeResultValid(false);
					}
				}
				else
				{
					// An unknown operation name is logged and traced, then skipped, and the value
					// carries on unchanged to the next call.
					attribute_rulesLogger.error("OperationCallPipe Instance of the operation class '{}' not found.", new Object[]{opName});
					message = "Unknown operation '" + opName + "'";
					context.traceMessage( message);
				}
			}
			if (!context.isPipeResultValid())
			{
				result.setValid(false);
			}
			if (canceled)
			{
				context.setState(4);
			}
			else
			{
				context.setState(3);
			}
		}
		else
		{
			attribute_rulesLogger.error("OperationCallPipe List of operations could not be found.", new Object[0]);
		}
		ResponseTimer.endTransaction(rtt);
		return(result);
	}

	private PipeOperation.Result callOperation( PipeOperation operation,
												PipeOperationCall opCall,
												Object inValue,
												PipeOperationContext context)
	{
		// Registering the call first is what lets the operation's execute read its parameters
		// through context.getOperationCall().
		context.setNewOperationCall(operation, opCall);
		PipeOperation.Result result = operation.execute(inValue, context);
		if (traceEnabled)
		{
			String summary = operation.getSummary(context);
			context.traceOperation( operation.getName(), summary, inValue, result);
		}
		return(result);		
	}
	
	private void setByAttribute(Attribute cfgAttr)
	{
		if (cfgAttr != null)
		{
			name = cfgAttr.getName();
			Attribute attr;
			// Each setting is optional: a missing 'language' leaves the language null, and a
			// missing 'trace' leaves tracing off. The trace value is read as a flag by
			// BasicStringTool.isPositive.
			attr = BAO.Attribute().getAttributeByNameNoEx(cfgAttr, "language");
			if (attr != null)
			{
				language = BAO.Attribute().get(attr);
			}
			attr = BAO.Attribute().getAttributeByNameNoEx(cfgAttr, "trace");
			if (attr != null)
			{
				traceEnabled = BasicStringTool.isPositive(BAO.Attribute().get(attr));
			}
			if (opCallList == null)
			{
				opCallList = new LinkedList<PipeOperationCall>();
			}
			attr = BAO.Attribute().getAttributeByNameNoEx(cfgAttr, "operations");
			if (attr != null)
			{
				Iterator<Attribute> opItor = BAO.Attribute().getChildIterator(attr);
				if (opItor != null)
				{
					// Children are put into comparator order (data source 3) before conversion,
					// and that order becomes the execution order.
					for (Attribute opAttr : sort(opItor, 3))
					{
						PipeOperationCall opCall = PipeOperation.createNewOperationCall(opAttr);
						opCallList.add( opCall);
					}
				}
			}
		}
	}

	/**
	 * Collects the attributes into a TreeSet with the given comparator. This sorts them, and it
	 * also drops any attribute that the comparator ranks equal to one already added, keeping the
	 * first.
	 */
	private Iterable<Attribute> sort( Iterator<Attribute> iter, int dataSource)
	{
		Collection<Attribute> sortList = new TreeSet<Attribute>( new AttributeComparator(dataSource));
		while( iter.hasNext())
		{
			sortList.add( iter.next());
		}
		return( sortList);
	}

	/**
	 * The registry comes from the DBDataStore found through the startup discovery singleton, and
	 * PipeOperations is returned directly as the map from operation name to operation.
	 */
	public static Map<String, PipeOperation> getOperationList( Session session)
	{
		DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
		PipeOperations list = dataStore.get(PipeOperations.class);
		return(list);
	}
	
	public void setTraceEnabled(boolean enabled)
	{
		traceEnabled = enabled;
	}

	public boolean isTraceEnabled()
	{
		return(traceEnabled);
	}

	@Override
	public String toString()
	{
		// For name 'rule1' and language 'de' this gives 'rule1 (lang:de)'; a null language appears
		// as 'lang:null'.
		StringBuilder str = new StringBuilder();
		str.append(getName());
		str.append(" (lang:");
		str.append(getLanguage());
		str.append(")");
		return(str.toString());
	}

    /**
     * Sends a FindAttributeRule request to the rules iolet and adds PROJECT_ID only when a project
     * is given. Any exception, including a response value of another type failing the cast, is
     * logged and yields null.
     */
    public static OperationCallPipe findRuleByName( Session session, String ruleName, String prjId)
	{
		OperationCallPipe pipe = null;
		try
		{
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, "FindAttributeRule", ruleName);
			if (prjId != null)
			{
				request.setParameter( "PROJECT_ID", prjId);
			}
			IoletResponse response = session.handleRequest(request);
			pipe = (OperationCallPipe)response.getValue();
		}
		catch (Exception ex)
		{
			logLogger.info( "", ex);
			dynament_processingLogger.error("OperationCallPipe: rule={}: {}", new Object[]{ruleName, ex.toString()});
		}
		return(pipe);
	}

	/**
	 * Same as findRuleByName but with the GetAttributeRule command; failures likewise log and
	 * return null.
	 */
	public static OperationCallPipe getRuleByName( Session session, String ruleName, String prjId)
	{
		OperationCallPipe pipe = null;
		try
		{
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, "GetAttributeRule", ruleName);
			if (prjId != null)
			{
				request.setParameter( "PROJECT_ID", prjId);
			}
			IoletResponse response = session.handleRequest(request);
			pipe = (OperationCallPipe)response.getValue();
		}
		catch (Exception ex)
		{
			logLogger.info( "", ex);
			dynament_processingLogger.error("OperationCallPipe: rule={}: {}", new Object[]{ruleName, ex.toString()});
		}
		return(pipe);
	}

	public static String executeRuleByName( WebletSession session, String rule, String value, String projectName, InlineFunctionParser parser, Logger logger, Level level)
	{
		OperationCallPipe pipe;
		String result = value;
		String message = null;
		// Messages are only built when the given level is active, but they are then written at
		// info level.
		boolean doLog = logger.isLevelActive(level);
		pipe = OperationCallPipe.findRuleByName(session, rule, projectName);
		if (pipe != null)
		{
			PipeOperation.Result pipeResult;
			PipeOperationContext pipeContext = new PipeOperationContext(session, PipeOperationContext.CALLER_ATTRIBUTE_DYNAMENT, parser);
	
			pipeResult = pipe.execute(value, pipeContext);
			
			if (!pipeContext.hasBeenCanceled())
			{
				if (pipeResult.isValid())
				{
					// Only a valid run that was not canceled replaces the input, and the final
					// value is turned into text by the context's operation.
					result = pipeContext.getOperation().convertValueToString(pipeResult.getValue(), pipeContext);
				}
				else
				{
					if (doLog)
					{
						message = pipeResult.getInvalidValueMessage();
					}
				}
			}
			else
			{
				if (doLog)
				{
					message = "Executing rule '" + rule + "' failed.";
				}
			}
		}
		else
		{
			if (doLog)
			{
				message = "rule '" + rule + "' not found.";
			}
		}
		if (message != null)
		{
			logger.info("executeRedirectRule:{}: {} {}", new Object[]{projectName, rule, message});
		}
		// On a missing rule, a canceled run or an invalid result, the original value is returned.
		return(result);
	}

}
