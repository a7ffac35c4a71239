package org.cyberix.portal.management.database;

import org.intellij.lang.annotations.Language;

/**
 * Use me to mark code string literal as SQL string
 */
@Language("MySQL")
public @interface MySQL {
}
