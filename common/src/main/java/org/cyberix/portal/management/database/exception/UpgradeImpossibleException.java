/*
 * SQLException subtype for a schema upgrade that cannot proceed; each constructor passes its
 * reason and cause straight to SQLException.
 */
package org.cyberix.portal.management.database.exception;

import java.sql.SQLException;

@SuppressWarnings("UnusedDeclaration")
public class UpgradeImpossibleException extends SQLException {
    public UpgradeImpossibleException(String reason) {
        super(reason);
    }

    public UpgradeImpossibleException() {
        super();
    }

    public UpgradeImpossibleException(Throwable cause) {
        super(cause);
    }

    public UpgradeImpossibleException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
