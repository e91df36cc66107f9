/*
 * Application subclass that holds process-wide shared objects and builds some singletons only when
 * first needed. A static map keyed by AppKeys holds a Jackson MappingJsonFactory and an
 * ObjectMapper. onCreate creates each one only when it is absent, and any caller can read or
 * replace entries through getValue and setValue. One ReflectionFragmentManager is created and
 * started on the first request. After that it is only rebound to the caller's activity and
 * fragment manager, until resetReflectionManager drops it. The analytics tracker is likewise built
 * once, from the tracker XML resource.
 */
package nl.galmefen.KNMG.utils;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import nl.galmefen.KNMG.R;
import nl.galmefen.reflectionlib.IGoogleAnalyticsApp;
import nl.galmefen.reflectionlib.IReflectionApplication;
import nl.galmefen.reflectionlib.ReflectionFragmentManager;
import nl.galmefen.reflectionlib.fragments.ReflectionBaseFragment;

import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class App extends Application implements IReflectionApplication, IGoogleAnalyticsApp {
	
	/**
	 * The map is static, so its entries outlive any single App instance. The null checks in
	 * onCreate keep existing entries instead of replacing them.
	 */
	private static Map<AppKeys, Object> dataHolder = new HashMap<AppKeys, Object>();
	private ReflectionFragmentManager mReflectionFragmentManager;
	private Tracker mAnalyticsTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		if(dataHolder.get(AppKeys.JACKSON_FACTORY) == null){
			dataHolder.put(AppKeys.JACKSON_FACTORY, new MappingJsonFactory());			
		}
		if(dataHolder.get(AppKeys.OBJECT_MAPPER) == null){
			dataHolder.put(AppKeys.OBJECT_MAPPER, new ObjectMapper());			
		}
	}

	public Object getValue(AppKeys key) {
		return dataHolder.get(key);
	}

	public void setValue(AppKeys key, Object value) {
		dataHolder.put(key, value);
	}

	@Override
	public ReflectionFragmentManager getReflectionFragmentManager(Activity context,FragmentManager fragmnetManager,int containerId,ReflectionBaseFragment.MainMenuButtonCallback mainMenuButtonCallback){
		// Later calls ignore the containerId and callback passed in. Only the context and fragment
		// manager are swapped in, so the retained manager works against the calling activity.
		if(mReflectionFragmentManager==null){
			mReflectionFragmentManager = new ReflectionFragmentManager(context,fragmnetManager,containerId,mainMenuButtonCallback);
			mReflectionFragmentManager.start();
		}else{
			mReflectionFragmentManager.setContext(context);
			mReflectionFragmentManager.setFragmentManager(fragmnetManager);
		}
		return mReflectionFragmentManager;
	}
	
	@Override
	public void resetReflectionManager() {
		// The next getReflectionFragmentManager call then builds and starts a fresh manager with
		// the arguments it is given.
		mReflectionFragmentManager = null;
	}

	@Override
	public Tracker getAnalyticsTracker() {
		if(mAnalyticsTracker==null){
			mAnalyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		}
		return mAnalyticsTracker;
	}
}
