/*
 * Single callback, invoked with no arguments, that asks for the settings screen to open.
 */
package nl.galmefen.reflectionlib;

public interface ISettingsCallback {

	public void onOpenSettings();
}
