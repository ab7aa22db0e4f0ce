/*
 * Kinds of card a PaymentCard reports through getType, including a BALANCE kind.
 */
package am.rocket.driver.taxi.driver.service.rocket;

public enum PaymentCardType {
    MASTER, VISA, VISA_ELECTRON, AMERICAN_EXPRESS, MAESTRO, ARCA, BALANCE
}
