// Stand-in for the Egret runtime's player interface, which no registry serves: only what MainActivity uses.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

	/** A native function that the game's JS calls by the name it was registered under. */
	interface INativeInterface {
		void callback(String message);
	}
}
