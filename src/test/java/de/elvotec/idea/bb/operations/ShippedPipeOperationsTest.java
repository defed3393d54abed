/*
 * Starts the program once and removes reddot.idea.operations from the registry. It then stops and
 * starts again, so the second start must put the shipped operations back. A rule of two steps then
 * runs through OperationCallPipe with a context that has a session and an inline function parser.
 */
package de.elvotec.idea.bb.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

import org.junit.jupiter.api.Test;

/**
 * A formatting rule of the started program runs the operations that the program ships as registry
 * data (WEB-INF/conf/registry/pipe-operations): the start adds reddot.idea.operations to a registry
 * without operations.
 */
class ShippedPipeOperationsTest {

	@Test
	void formattingRuleRunsTheShippedOperations() throws Exception {
		// a registry without operations, as at the first start
		RunningProgram program = RunningProgram.start("pipeoperations-test");
		// Closing the block commits the removal because commitOnCleanup was called; finally stops
		// the program even if the modification fails.
		try (RegistryModificationBlock block = Startup.getDiscoverSingleton().get(RegistryService.class).beginModification()) {
			block.getParameterHandler().removeAttribute("reddot.idea.operations");
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
		// The second start uses the same name, and the rule below can only run if this start has
		// added the operations back.
		program = RunningProgram.start("pipeoperations-test");
		try {
			Attribute rule = BAO.Attribute().newAttribute("trimlower");
			// op1 runs before op2: "  Sample Corp " is trimmed to "Sample Corp", then lowered to
			// "sample corp".
			BAO.Attribute().setAttrValue(rule, "operations.op1.pipeop-name", "TrimString");
			BAO.Attribute().setAttrValue(rule, "operations.op2.pipeop-name", "LowerCase");
			IoletSession session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
			// Unlike the plain operation test, this context carries a session and an inline
			// function parser over an empty parameter map.
			PipeOperationContext context = new PipeOperationContext(session, PipeOperationContext.CALLER_USER_IMPORT,
					InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, new MapParameterHandler())));

			assertEquals("sample corp", new OperationCallPipe(rule).execute("  Sample Corp ", context).getValue());
			// Looking up by name in the operation list yields a FormatDate instance.
			assertEquals(FormatDate.class, OperationCallPipe.getOperationList(null).get("FormatDate").getClass());
		} finally {
			program.stop();
		}
	}
}
