/*
 * Keys into the static shared-object map held by App.
 */
package nl.galmefen.KNMG.utils;

public enum AppKeys {
	JACKSON_FACTORY,
	OBJECT_MAPPER
}
