/*
 * Holds the data for an autofill event: the entry field, the source product, the rules and an
 * untyped execution context. All four are set once in the constructor and only read back through
 * getters.
 */
package com.ixvara.mementofx.events;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.db.models.EntryField;

public class AutoFillEvent
{
	private EntryField field;
	private SourceProduct product;
	private AutofillRules rules;
	/**
	 * Held as a plain Object, so readers must cast it to the type the event's creator supplied.
	 */
	private Object executionContext;

	public AutoFillEvent(EntryField field, SourceProduct product, AutofillRules rules, Object executionContext)
	{
		this.field = field;
		this.product = product;
		this.rules = rules;
		this.executionContext = executionContext;
	}

	public SourceProduct getProduct() {
		return product;
	}

	public AutofillRules getRules() {
		return rules;
	}

	public EntryField getField() {
		return field;
	}

	public Object getExecutionContext() {
		return executionContext;
	}
}
