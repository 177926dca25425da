package com.evraren.api;

/**
 * The SDK's user-facing texts, by id.
 */
public class SelvasString {

    public static String getString(int id) {
        switch (id) {
            case 1: return "Cancel";
            case 2: return "The purchase could not be completed.";
            case 10: return "The purchase was cancelled.";
            case 13: return "A network error occurred. Please try again.";
            case 15: return "Take a photo";
            case 16: return "Select from album";
            case 17: return "Remove profile picture";
            case 27: return "Continue with the Play Games account %s?";
            case 28: return "Sign in with a Play Games account?";
            case 35: return "Don't show again today";
            case 37: return "Change account";
            case 39: return "Load";
            case 40: return "Cancel";
            case 41: return "Google Play Games";
            default: return "";
        }
    }
}
