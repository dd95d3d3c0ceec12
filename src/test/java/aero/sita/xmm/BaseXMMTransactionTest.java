/*
 * Checks two handler rules through small stub subclasses. checkTransaction must accept only the
 * transactions named in @DependentTransactions when a class declares any annotation, and must only
 * warn when it declares none. A transaction's expiry must count only between startTransaction and
 * endTransaction.
 */
package aero.sita.xmm;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aero.sita.xmm.annotations.DependentTransactions;
import aero.sita.xmm.annotations.Transaction;
import aero.sita.xmm.exceptions.XMMRuntimeException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The dependency and timeout checks that handlers run before they call the host.
 */
public class BaseXMMTransactionTest {

	/**
	 * Minimal concrete handler; the subclasses below differ from it only in their annotations.
	 */
	static class Plain extends XMMCombinedTransaction {
		@Override
		public String getInterfaceDefinition() {
			return getClass().getSimpleName();
		}

		@Override
		public String combined(String session, Document doc, String request, String parametersIn, long debug) {
			return null;
		}
	}

	@DependentTransactions({ @Transaction(name = "Listed", version = "1.0.0") })
	static class WithDependencies extends Plain {
	}

	/**
	 * It names itself but lists no dependents, and that alone is enough for other names to be
	 * refused.
	 */
	@Transaction(name = "Self", version = "1.0.0")
	static class Annotated extends Plain {
	}

	@Test
	void onlyListedTransactionsMayBeCalled() {
		WithDependencies handler = new WithDependencies();
		assertDoesNotThrow(() -> handler.checkTransaction("Listed"));
		// "_exception" and null pass even though neither is listed.
		assertDoesNotThrow(() -> handler.checkTransaction("_exception"));
		assertDoesNotThrow(() -> handler.checkTransaction(null));
		// the check comes before the host is called
		assertThrows(XMMRuntimeException.class, () -> handler.Execute("", "Other", "<R/>", new StringBuffer(), "", new StringBuffer()));
		assertThrows(XMMRuntimeException.class, () -> new Annotated().checkTransaction("Other"));
		// a class that declares nothing only gets a warning
		assertDoesNotThrow(() -> new Plain().checkTransaction("Other"));
	}

	@Test
	void aTransactionExpiresOnlyWhileItRuns() {
		Plain handler = new Plain();
		// A negative timeout puts the deadline in the past as soon as the transaction starts.
		handler.setTransactionTimeout(-1000);
		assertFalse(handler.hasTransactionExpired());
		handler.startTransaction();
		assertTrue(handler.hasTransactionExpired());
		// A message built for the handler reports the handler's expiry.
		assertTrue(new XMMMessage("", handler).hasTransactionExpired());
		handler.endTransaction();
		assertFalse(handler.hasTransactionExpired());
	}
}
