package org.cyberix.portal.object;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A RADIUS attribute as Mercury keeps it: name, operator (such as ":=" or "==", may be null) and value.
 */
@Data
@AllArgsConstructor
public class MercuryAttribute implements Serializable {
    private String name;
    private String oper;
    private String value;
}
