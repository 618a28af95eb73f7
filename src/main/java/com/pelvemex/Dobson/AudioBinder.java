/*
 * A Binder that only carries a weak reference to its service; clients read serviceRef and must
 * check the result for null.
 */
package com.pelvemex.Dobson;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the audio and cache services hand to their clients. It holds the service weakly, so
 * serviceRef.get() may return null once the service is gone.
 */
public class AudioBinder<S> extends Binder
{

	final WeakReference<S> serviceRef;

	public AudioBinder(S service)
	{
		serviceRef = new WeakReference<S>(service);
	}
}
