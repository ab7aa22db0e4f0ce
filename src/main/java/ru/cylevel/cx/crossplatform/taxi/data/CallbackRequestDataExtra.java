package ru.cylevel.cx.crossplatform.taxi.data;

import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;

/**
 * The taxi session's callback request (ServiceContent.create).
 */
public class CallbackRequestDataExtra extends CallbackRequestData {
}
