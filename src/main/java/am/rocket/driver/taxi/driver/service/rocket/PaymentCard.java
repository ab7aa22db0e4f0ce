/*
 * Immutable holder for one payment card's data: the constructor sets every field once, and only
 * getters follow, with no setters or validation.
 */
package am.rocket.driver.taxi.driver.service.rocket;

public class PaymentCard {
    /**
     * ID and Holder are boxed Longs and may hold null, unlike the two primitive Fetched flags.
     */
    private Long ID;
    private String Number;
    private String BankNumber;
    private String Status;
    private String ClientName;
    private Long Holder;
    private PaymentCardType Type;
    private String Options;
    private boolean FetchedCanCheckIn;
    private boolean FetchedCanCheckOut;

    /**
     * Arguments are stored as given, so null strings or a null Type pass through to the getters
     * unchanged.
     */
    public PaymentCard(Long ID, String Number, String BankNumber, String Status, String ClientName, Long Holder, PaymentCardType Type, String Options, boolean FetchedCanCheckIn, boolean FetchedCanCheckOut) {
        this.ID = ID;
        this.Number = Number;
        this.BankNumber = BankNumber;
        this.Status = Status;
        this.ClientName = ClientName;
        this.Holder = Holder;
        this.Type = Type;
        this.Options = Options;
        this.FetchedCanCheckIn = FetchedCanCheckIn;
        this.FetchedCanCheckOut = FetchedCanCheckOut;
    }

    public Long getID() {
        return ID;
    }

    public String getNumber() {
        return Number;
    }

    public String getBankNumber() {
        return BankNumber;
    }

    public String getStatus() {
        return Status;
    }

    public String getClientName() {
        return ClientName;
    }

    public Long getHolder() {
        return Holder;
    }

    public PaymentCardType getType() {
        return Type;
    }

    public String getOptions() {
        return Options;
    }

    /**
     * Returns the flag exactly as it was passed at construction.
     */
    public boolean getFetchedCanCheckIn() {
        return FetchedCanCheckIn;
    }

    public boolean getFetchedCanCheckOut() {
        return FetchedCanCheckOut;
    }
}
