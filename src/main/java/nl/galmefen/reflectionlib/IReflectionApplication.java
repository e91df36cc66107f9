/*
 * Lets callers reach one ReflectionFragmentManager kept across activities. As App implements it,
 * the getter returns the retained manager rebound to the caller, and reset discards it so the next
 * call builds a new one.
 */
package nl.galmefen.reflectionlib;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import nl.galmefen.reflectionlib.fragments.ReflectionBaseFragment;

public interface IReflectionApplication {

	public ReflectionFragmentManager getReflectionFragmentManager(Activity context,FragmentManager fragmnetManager,int containerId, ReflectionBaseFragment.MainMenuButtonCallback mainMenuButtonCallback);

	public void resetReflectionManager();

}
