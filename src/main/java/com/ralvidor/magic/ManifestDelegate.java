/*
 * Callback through which objects reread their settings after Manifest changes.
 */
package com.ralvidor.magic;

public interface ManifestDelegate
{
	void updateValuesFromManifest(Manifest manifest);
}
