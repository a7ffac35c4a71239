/*
 * Declares which payment gateway a portal uses and the settings of each gateway. GATEWAY defaults
 * to UNSELECTED rather than null, so getOrDefault always gives a constant. Enums are stored as
 * their lower-case constant name and read ignoring case; an unknown stored name raises
 * IllegalArgumentException. The Sberbank environment has no default, and the Rostelecom status
 * timeout is an integer of seconds, 60 unless set.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.core.property.values.SberbankEnvironment;

/**
 * Метаданные платёжного шлюза портала.
 */
public final class PaymentGatewayProperties implements ModuleDefinition {

    /** Выбранный шлюз.*/
    public static final Property<PaymentGateway> GATEWAY = new Property<>("gateway",
            Codecs.ofEnum(PaymentGateway.class), PaymentGateway.UNSELECTED);

    /** Логин магазина в Сбербанке.*/
    public static final Property<String> SBERBANK_USERNAME = new Property<>("sberbank.username", Codecs.STRING, null);

    /** Пароль магазина в Сбербанке.*/
    public static final Property<String> SBERBANK_PASSWORD = new Property<>("sberbank.password", Codecs.STRING, null);

    /** Окружение Сбербанка.*/
    public static final Property<SberbankEnvironment> SBERBANK_ENVIRONMENT = new Property<>("sberbank.environment",
            Codecs.ofEnum(SberbankEnvironment.class), null);

    /** Тип услуги Ростелекома.*/
    public static final Property<String> ROSTELECOM_SVC_TYPE_ID = new Property<>("rostelecom.svc.type.id", Codecs.STRING, null);

    /** Номер услуги Ростелекома.*/
    public static final Property<String> ROSTELECOM_SVC_NUM = new Property<>("rostelecom.svc.num", Codecs.STRING, null);

    /** Таймаут ожидания статуса платежа Ростелекома, с.*/
    public static final Property<Integer> ROSTELECOM_GET_STATUS_TIMEOUT = new Property<>("rostelecom.status.timeout",
            Codecs.INTEGER, 60);

    /**
     * Private, so the class holds constants only.
     */
    private PaymentGatewayProperties() {
        // Throwing also blocks reflective construction.
        throw new UnsupportedOperationException();
    }
}
