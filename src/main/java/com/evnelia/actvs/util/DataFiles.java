package com.evnelia.actvs.util;

import android.content.Context;

import java.io.File;

/**
 * Where the game keeps its files: a folder in the app's files, with the saved game in it.
 */
public class DataFiles {

    public static File getDataDirectory(Context context) {
        return new File(context.getFilesDir(), "data");
    }

    public static File getSaveFile(Context context) {
        return new File(getDataDirectory(context), "game.json");
    }
}
