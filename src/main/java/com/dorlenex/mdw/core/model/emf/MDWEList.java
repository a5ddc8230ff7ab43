package com.dorlenex.mdw.core.model.emf;

import java.util.List;

import org.eclipse.emf.common.util.DelegatingEList;

/**
 * An EList over another list.
 */
public class MDWEList<E> extends DelegatingEList<E> {

	private static final long serialVersionUID = 1L;

	private final List<E> delegate;

	public MDWEList(List<E> delegate) {
		this.delegate = delegate;
	}

	@Override
	protected List<E> delegateList() {
		// A live view with no copy: changes made through this list change the delegate.
		return delegate;
	}

	/**
	 * @return the first element, or null when the list is empty
	 */
	public E first() {
		// Also null when the first element itself is null.
		return isEmpty() ? null : get(0);
	}
}
