/*
 * Picks the message best matching an ordered list of preferred locales using Locale.lookup, and
 * returns null when none matches.
 */
package de.bellero.filero.datasource.impl;

import java.util.Locale;

public class FileroI10nUtils {

    public static String getTranslation(java.util.Map<java.util.Locale, String> messages, java.util.Locale... preferredLocales) {

        // locale without country code finds also message with country
        java.util.List<java.util.Locale> allLoc = new java.util.ArrayList<>(messages.keySet());

        // Adds to the caller's map, hence the copied key list: each country entry such as de_CH is
        // also filed under bare de unless present.
        for (java.util.Locale locale : allLoc) {
            if (!locale.getCountry().isEmpty()) {
                messages.putIfAbsent(new java.util.Locale(locale.getLanguage()), messages.get(locale));
            }
        }

        // Order is kept, so earlier locales rank first.
        java.util.List<Locale.LanguageRange> ranges = java.util.stream.Stream.of(preferredLocales).map(java.util.Locale::toLanguageTag)
                .map(java.util.Locale.LanguageRange::new).collect(java.util.stream.Collectors.toList());

        java.util.Locale lookup = java.util.Locale.lookup(ranges, messages
                .keySet());

        String caption = null;
        // No match yields null, not a default message.
        if (lookup != null) {
            caption = messages.get(lookup);
        }
        return caption;
    }
}
