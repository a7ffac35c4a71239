/*
 * Lists the poll links bound to one portal, looked up by portal id.
 */
package org.cyberix.portal.database.dao;

import java.util.List;

import org.cyberix.portal.core.PollLink;
import org.jetbrains.annotations.NotNull;

/**
 * Привязки опросов к порталу.
 */
public interface PollLinksDao {

    @NotNull
    List<PollLink> getAll(int portalId);
}
