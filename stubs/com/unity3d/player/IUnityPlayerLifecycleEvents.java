package com.unity3d.player;

/**
 * Stand-in for the Unity engine's player lifecycle listener (com.unity3d.player, from the Unity
 * Android export), which no Maven registry serves. It carries only the two callbacks the game's
 * Unity hosts implement.
 */
public interface IUnityPlayerLifecycleEvents {

    /**
     * The player has unloaded the game; the host keeps running.
     */
    void onUnityPlayerUnloaded();

    /**
     * The game has quit.
     */
    void onUnityPlayerQuitted();
}
