package org.cyberix.portal.core.poll;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PortalLanguage;
import org.jetbrains.annotations.Nullable;

/**
 * Опрос: its questions with a greeting, unique by name, scope and language. A poll not yet stored
 * has no id; updated is the time of the last save.
 */
@Value
@Builder
@AllArgsConstructor
public class Poll {
    @Nullable
    Integer id;
    String name;
    AccessScope scope;
    PortalLanguage language;
    List<Question> questions;
    @Nullable
    String greeting;
    @Nullable
    Instant updated;
}
