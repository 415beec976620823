/*
 * Base for fluent fragment builders: each arg call puts a value into one Bundle and returns the
 * concrete builder type, and each subclass decides in build how that Bundle reaches its fragment.
 */
package com.privetix.happycam.infrastructure.builder;

import android.os.Bundle;

/**
 * Fragment构造器：累积参数，build时交给新建的Fragment
 */
public abstract class FragmentBuilder<I extends FragmentBuilder<I, F>, F> extends Builder {
	protected Bundle args = new Bundle();

	@SuppressWarnings("unchecked")
	public I arg(String key, int value) {
		args.putInt(key, value);
		// The cast holds only while a subclass names itself as I, as in X extends
		// FragmentBuilder<X, SomeFragment>; putting the same key twice keeps the later value.
		return (I) this;
	}

	@SuppressWarnings("unchecked")
	public I arg(String key, String value) {
		args.putString(key, value);
		return (I) this;
	}

	@SuppressWarnings("unchecked")
	public I arg(String key, String[] value) {
		args.putStringArray(key, value);
		return (I) this;
	}

	public abstract F build();
}
