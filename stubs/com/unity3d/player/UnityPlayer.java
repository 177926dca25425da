/*
 * Stand-in for the Unity engine's player, which is not rebuilt: UnitySendMessage records each
 * message that the Android side sends to the game and prints it.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Every message sent, in order: {game object, method, message}. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }
}
