package am.imsdk.util;

import am.base.lib.app.env.AppEnv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;

/**
 * Keyed lists of observers. A post on the UI thread is delivered at once; a post from any other
 * thread is handed to the main handler and delivered there. Each delivery calls
 * update(null, data) on every observer of the key, in the order they were added.
 */
public final class EventBus
{
	private final HashMap<String, ArrayList<Observer>> mObservers = new HashMap<String, ArrayList<Observer>>();

	private static volatile EventBus sSingleton = null;

	private EventBus()
	{
	}

	public static EventBus getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (EventBus.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new EventBus();
				}
			}
		}

		return sSingleton;
	}

	/**
	 * The same observer is added to a key only once.
	 */
	public void addObserver(String key, Observer observer)
	{
		synchronized (mObservers)
		{
			ArrayList<Observer> list = mObservers.get(key);

			if (list == null)
			{
				list = new ArrayList<Observer>();
				mObservers.put(key, list);
			}

			if (!list.contains(observer))
				list.add(observer);
		}
	}

	/**
	 * Removes the observer from every key.
	 */
	public void removeObserver(Observer observer)
	{
		synchronized (mObservers)
		{
			for (Iterator<ArrayList<Observer>> iterator = mObservers.values().iterator(); iterator.hasNext();)
			{
				iterator.next().remove(observer);
			}
		}
	}

	/**
	 * Removes every observer of the key.
	 */
	public void removeObservers(String key)
	{
		synchronized (mObservers)
		{
			mObservers.remove(key);
		}
	}

	public void post(String key)
	{
		post(key, null);
	}

	public void post(final String key, final Object data)
	{
		if (!AppEnv.isUIThread())
		{
			AppEnv.getMainHandler().post(new Runnable() {
				@Override
				public void run()
				{
					deliver(key, data);
				}
			});
			return;
		}

		deliver(key, data);
	}

	/**
	 * Works on a copy of the list, so an observer may add or remove observers while it is called.
	 */
	private void deliver(String key, Object data)
	{
		ArrayList<Observer> snapshot;

		synchronized (mObservers)
		{
			ArrayList<Observer> list = mObservers.get(key);

			if (list == null)
				return;

			snapshot = new ArrayList<Observer>(list);
		}

		for (Observer observer : snapshot)
		{
			observer.update(null, data);
		}
	}
}
