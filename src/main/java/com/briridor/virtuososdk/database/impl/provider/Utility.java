package com.briridor.virtuososdk.database.impl.provider;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for values kept in the provider.
 */
public final class Utility {

    private Utility() {}

    /**
     * Splits a comma separated value. Empty entries are kept, so "a,,c" gives [a, "", c].
     * @param csv the comma separated value
     * @return the entries, an empty list for a null or empty value
     */
    public static List<String> csvToList(String csv) {
        if (TextUtils.isEmpty(csv)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(csv.split(",", -1)));
    }
}
