/*
 * Keeps per-user admin editing state (edit language, last used portal name and schedule id) as one
 * object stored in the HTTP session under a fixed attribute. forHttpSession returns the stored
 * object or creates it, checking once without a lock and again under a class-wide lock so
 * concurrent requests of one session do not each store a new instance. The fields are volatile so
 * a value set in one request thread is seen by others.
 */
package org.cyberix.portal.admin.bean;

import java.util.Objects;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Дополнительная сессия портала, привязанная к сессии пользователя
 */
public final class EpcSession {

    private static final String HTTP_SESSION_KEY = "epcSession";

    /**
     * Starts as "all"; the setter rejects null, so the getter never returns null.
     */
    private volatile String editLanguage = "all";

    private volatile String lastUsedPortalName;

    /**
     * Stays -1 until setScheduleId is called.
     */
    private volatile int scheduleId = -1;

    /**
     * Только фабричный метод
     *
     * @param httpSession http-сессия, которой привязана сессия портала
     * @return Сессия портала
     */
    @NotNull
    public static EpcSession forHttpSession(HttpSession httpSession) {
        EpcSession session = (EpcSession) httpSession.getAttribute(HTTP_SESSION_KEY);
        if (session != null) {
            return session;
        }
        synchronized (EpcSession.class) {
            session = (EpcSession) httpSession.getAttribute(HTTP_SESSION_KEY);
            if (session == null) {
                session = new EpcSession();
                httpSession.setAttribute(HTTP_SESSION_KEY, session);
            }
        }
        return session;
    }

    /**
     * Только фабричный метод
     */
    private EpcSession() {
    }

    @NotNull
    public String getEditLanguage() {
        return editLanguage;
    }

    public void setEditLanguage(@NotNull String editLanguage) {
        this.editLanguage = Objects.requireNonNull(editLanguage, "edit language not specified");
    }

    @Nullable
    public String getLastUsedPortalName() {
        return lastUsedPortalName;
    }

    public void setLastUsedPortalName(@Nullable String lastUsedPortalName) {
        this.lastUsedPortalName = lastUsedPortalName;
    }

    @NotNull
    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }
}
