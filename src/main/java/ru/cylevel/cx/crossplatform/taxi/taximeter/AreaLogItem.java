package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.util.Date;

/**
 * One change of the taximeter area during a trip. FromArea is null when there was no area
 * before.
 */
public class AreaLogItem {

	public final String FromArea;
	public final String ToArea;
	public final Date Time;

	public AreaLogItem(String fromArea, String toArea, Date time) {
		FromArea = fromArea;
		ToArea = toArea;
		Time = time;
	}

	@Override
	public String toString() {
		return (FromArea == null ? "" : FromArea + " -> ") + ToArea;
	}
}
