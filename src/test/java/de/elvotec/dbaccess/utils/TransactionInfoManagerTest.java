package de.elvotec.dbaccess.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.TransactionInfoManager;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The open database transactions of the started program are tracked by the transaction info
 * manager (which the worker checks for lost transactions) from begin until they end.
 */
class TransactionInfoManagerTest {
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("transactioninfo-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void openTransactionIsTrackedUntilItEnds() {
		TransactionInfoManager manager = (TransactionInfoManager) Startup.getDiscoverSingleton().get(SingletonEnum.TRANSACTIONINFOMANAGER);
		// Counts are compared with the size before, since the running program may already have its
		// own transactions tracked.
		int before = manager.getTransactionLogSize();
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// beginIfFirst is where the transaction starts being tracked.
			assertEquals(before + 1, manager.getTransactionLogSize());
			tha.commitOnCleanup();
		}
		// Closing the handler after the commit ends the tracking.
		assertEquals(before, manager.getTransactionLogSize());
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// closed without commit: rolled back, and no longer tracked either
		}
		assertEquals(before, manager.getTransactionLogSize());
	}
}
