/*
 * Gives access to a ReflectionFragmentManager without passing a context, container or callback.
 */
package nl.galmefen.reflectionlib;

public interface IRefletionFragmentManagerActivity {

	public ReflectionFragmentManager getReflectionFragmentManager();

}
