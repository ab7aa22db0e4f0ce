package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

/**
 * Protocol 1.1 adds no parameters to those of 1.0.
 */
public class TerminalParams extends
		ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams {
}
