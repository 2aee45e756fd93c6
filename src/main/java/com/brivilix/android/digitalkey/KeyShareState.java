package com.brivilix.android.digitalkey;

/**
 * State holder of the share-key screen; the screen keeps its form in its views.
 */
public class KeyShareState {
}
