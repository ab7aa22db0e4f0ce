package ru.cylevel.cx.crossplatform.taxi.data;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

/**
 * A parking (district) of the after-logon data: its ID and name.
 */
public class Parking extends NamedItem {

    public Parking() {
    }

    @Override
    protected String getClassShortName() {
        return "Parking";
    }
}
