/*
 * Pins InternalClock to a fixed date and clears the ZonesManager singleton's zones and current
 * zone before each test. Time moves only through advance, so elapsed minutes are exact. Builders
 * make counters, condition trees, markups and zone cost tables. cityTariff gives the same fare
 * rules in V1, V2 and V3 shapes, and throughOrder sends a tariff through accepted-order bytes
 * before it is used. Tests drive an ITaximeter from TaximetrFactory by changing time, speed,
 * distance, area and zone, and compare getCost with fares worked out in the comments. ZonesManager
 * is shared across tests, so those that set zones rely on setUp clearing them.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.taxi.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxConditionV2.TaxConditionTypes;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.crossplatform.utils.InternalClock;

/**
 * J10: fares of tariffs V1, V2 and V3 through TaximetrFactory, and the rules they rest on.
 */
public class TaximeterTest {

	private Date _now;

	@Before
	public void setUp() {
		// Fixed start time; tearDown clears the pinned time again.
		_now = new Date(1767261600000L);
		InternalClock.setNow(_now);
		// Zones and the current zone left by an earlier test would otherwise change the fare.
		ZonesManager.getInstance().setNewZoneInfo(null);
		ZonesManager.getInstance().CurrentZoneID.set(null);
	}

	@After
	public void tearDown() {
		InternalClock.setNow(null);
	}

	private void advance(int seconds) {
		// Multiplying by 1000L keeps the product a long, so a large seconds value cannot overflow
		// int.
		_now = new Date(_now.getTime() + seconds * 1000L);
		InternalClock.setNow(_now);
	}

	private static byte[] write(BinarySerializable item) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriter writer = new DataWriter();
		writer.setStream(stream);
		DataWriterLevel level = writer.get();
		item.write(level);
		level.release();
		return stream.toByteArray();
	}

	private static DataReaderLevel reader(byte[] data) throws IOException {
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(data));
		return reader.get();
	}

	/**
	 * The tariff as the server sends it in an accepted order, read back by the order class of its
	 * version.
	 */
	private static ITaxTariff throughOrder(int version, TaxTariffV1 tariff) throws IOException {
		// The bytes always come from the v1_0 order class, with ID 7; only the class that reads
		// them depends on the version.
		byte[] data = write(new ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo(7, tariff));
		if (version == 1) {
			ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo order = new ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo();
			order.read(reader(data));
			return order.getTaxTariff_1_0();
		}
		AcceptedOrderInfo order = new AcceptedOrderInfo(true, version);
		order.read(reader(data));
		return order.getTaxTariff();
	}

	private static ZoneCostTable zoneTable(final long[] ids, final double[][] costs) throws IOException {
		// Layout: the ids array, the row count, then each row as an array. costs[i][j] is the cost
		// from ids[i] to ids[j], e.g. { { 0, 70 }, { 40, 0 } } makes 10 to 20 cost 70.
		return new ZoneCostTable(reader(write(l -> {
			ArraySerializer.write(ids, l);
			l.putInt(costs.length);
			for (double[] row : costs)
				ArraySerializer.write(row, l);
			return true;
		})));
	}

	private static TaxCounterV1 counter(int version, boolean isTime, double cost, double min) {
		// Version 1 gives V1, version 2 gives V2, and any other gives V3.
		TaxCounterV1 c = version == 1 ? new TaxCounterV1() : version == 2 ? new TaxCounterV2() : new TaxCounterV3();
		c.Name = isTime ? "Время" : "Км";
		c.IsTime = isTime;
		c.Cost = cost;
		c.Min = min;
		return c;
	}

	private static TaxConditionV2 child(TaxConditionV2 parent, int type, long id, ITaxCounter... counters) {
		// A V3 parent gets a V3 child. The child is appended to the parent's Children by growing
		// the array by one, and is returned so the caller can set more fields.
		TaxConditionV2 c = parent instanceof TaxConditionV3 ? new TaxConditionV3((TaxConditionV3) parent) : new TaxConditionV2(parent);
		c.ConditionType = type;
		c.ID = id;
		c.Name = "Условие " + id;
		c.Counters = counters;
		c.Children = new ITaxCondition[0];
		ITaxCondition[] children = parent.Children == null ? new ITaxCondition[0] : parent.Children;
		parent.Children = Arrays.copyOf(children, children.length + 1);
		parent.Children[children.length] = c;
		return c;
	}

	private static Markup markup(int type, double value, boolean inBaseCost) {
		Markup m = new Markup();
		m.Type = type;
		m.Value = value;
		m.UseInBaseCost = inBaseCost;
		return m;
	}

	/**
	 * Area 1 "Город": 20 a km after the first 2 km, 5 a minute; waiting 10 a minute after 5 free
	 * minutes; minimum 100; rounded up to tens. From V2 on, zone 10 to zone 20 costs 70.
	 */
	private static TaxTariffV1 cityTariff(int version) throws IOException {
		// Same rules in each shape; any version above 2 gets a V3 tariff.
		TaxTariffV1 t = version == 1 ? new TaxTariffV1() : version == 2 ? new TaxTariffV2(true) : new TaxTariffV3();
		t.Name = "Город";
		t.MinSum = 100;
		t.WaitMin = 5;
		t.WaitInterval = 1;
		t.WaitCost = 10;
		t.WaitMethod = WaitingCounter.CM_XMinusMinOrMax;
		t.RoundMethod = TaxRounder.TRT_Up;
		t.PrecisionType = 1;
		TaxCounterV1 km = counter(version, false, 20, 2);
		TaxCounterV1 minutes = counter(version, true, 5, 0);
		if (version == 1) {
			// The V1 tree is built by hand: a root with the single area condition 1 holding both
			// counters.
			TaxConditionV1 root = new TaxConditionV1();
			TaxConditionV1 city = new TaxConditionV1(root);
			city.ID = 1;
			city.Name = "Город";
			city.IsArea = true;
			city.Counters = new TaxCounterV1[] { km, minutes };
			city.Children = new TaxConditionV1[0];
			root.Children = new TaxConditionV1[] { city };
			t.RootCondition = root;
		} else {
			// V2 and V3 share the tree builder and also get the zone cost table; V1 has none,
			// which is why its final fare lacks the 70.
			TaxConditionV2 root = version == 2 ? new TaxConditionV2() : new TaxConditionV3();
			child(root, TaxConditionTypes.Area, 1, (ITaxCounter) km, (ITaxCounter) minutes);
			t.RootCondition = root;
			((TaxTariffV2) t).ZonesCostInfo = zoneTable(new long[] { 10, 20 }, new double[][] { { 0, 70 }, { 40, 0 } });
		}
		return t;
	}

	@Test
	public void fareOfEachTariffVersion() throws IOException {
		for (int version = 1; version <= 3; version++) {
			// JUnit calls setUp once per test, so each version resets the clock and zones itself.
			setUp();
			// The trip starts in zone 10.
			ZonesManager.getInstance().CurrentZoneID.set(10L);
			ITaximeter taximeter = TaximetrFactory.CreateTaximetr(version, throughOrder(version, cityTariff(version)));
			// Both markups count in the base cost.
			taximeter.SetMarkups(new Markup[] { markup(Markup.Types.Percent, 10, true), markup(Markup.Types.Sum, 50, true) });
			taximeter.setCurrArea(1);
			// Waiting starts 8 minutes before the trip does.
			taximeter.waitingStart();
			advance(8 * 60);
			taximeter.start();
			// waiting (8 - 5) * 10 = 30, + 10 % + 50 = 83: the minimum
			assertEquals("V" + version, 100, taximeter.getCost(), 0);

			taximeter.setCurrSpeed(40);
			taximeter.setCurrDistance(3.0);
			advance(6 * 60);
			// Mid-trip the taximeter is written and recreated from the bytes, and the trip goes on
			// in the copy, so its state must survive serialization.
			taximeter = TaximetrFactory.CreateTaximetr(version, true, reader(write(taximeter)));
			// Entering zone 20 adds the 10 to 20 cost for V2 and V3.
			ZonesManager.getInstance().CurrentZoneID.set(20L);
			taximeter.setCurrDistance(7.0);
			advance(4 * 60);
			taximeter.stop();
			// 30 + (7 - 2) * 20 + 10 * 5 (+ 70 by zones) = 180 (250); + 10 % + 50 = 248 (325); up to tens
			assertEquals("V" + version, version == 1 ? 250 : 330, taximeter.getCost(), 0);
		}
	}

	@Test
	public void counterRangesJoinedByAndOrAndCountedInSteps() {
		// V2 and V3 counters must give the same sums in every case.
		for (TaxCounterV2 c : new TaxCounterV2[] { new TaxCounterV2(), new TaxCounterV3() }) {
			String name = c.getClass().getSimpleName();
			c.Cost = 10;
			c.Min = 10;
			c.DistMin = 5;
			c.CondDistance = 3;
			// After each Reset the same counter is reused with another CondDistance, and each
			// block checks one case.
			c.SetCurrentStepValue(3, 2, 3);
			assertEquals(name, 0, c.getSum(), 0);
			c.SetCurrentStepValue(4, 6, 4);
			c.SetCurrentStepValue(7, 8, 7);
			// OR: counted from 4, where the distance range was entered
			assertEquals(name, 30, c.getSum(), 0);

			c.Reset();
			c.CondDistance = 2;
			c.SetCurrentStepValue(12, 2, 12);
			assertEquals(name, 0, c.getSum(), 0);
			c.SetCurrentStepValue(12, 6, 12);
			assertEquals(name, 20, c.getSum(), 0);

			c.Reset();
			c.CondDistance = 0;
			c.Min = 2;
			c.Interval = 2;
			c.RoundType = TaxRounder.TRT_Up;
			// 7.3 less the minimum 2 leaves 5.3. That is 3 intervals of 2 rounded up, or 2 rounded
			// down, hence 30 and 20 at 10 each.
			c.SetCurrentStepValue(7.3, 0, 0);
			assertEquals(name, 30, c.getSum(), 1e-9);
			c.RoundType = TaxRounder.TRT_Down;
			// Recomputes with the new rounding without a new step.
			c.updateSum(0, 0);
			assertEquals(name, 20, c.getSum(), 1e-9);
		}
	}

	@Test
	public void exclusiveChildHoldsWhileItMatches() {
		TaxConditionV2 root = new TaxConditionV2();
		TaxConditionV2 outOfTown = child(root, TaxConditionTypes.Area, 2);
		// While the exclusive area condition matches, its speed sibling stays off.
		outOfTown.IsExclusive = true;
		TaxConditionV2 idle = child(root, TaxConditionTypes.Speed, 3);
		idle.SpeedMax = 5;

		// The calls differ only in the first argument, the area, which is matched against the area
		// condition's ID 2.
		root.CheckCondition(2, null, 3, false);
		assertTrue(outOfTown.isActivated);
		assertFalse(idle.isActivated);

		root.CheckCondition(1, null, 3, false);
		assertFalse(outOfTown.isActivated);
		assertTrue(idle.isActivated);

		root.CheckCondition(2, null, 3, false);
		assertTrue(outOfTown.isActivated);
		assertFalse(idle.isActivated);
	}

	@Test
	public void speedConditionWaitsItsDelay() {
		TaxTariffV2 t = new TaxTariffV2(true);
		TaxConditionV2 root = new TaxConditionV2();
		TaxConditionV2 moving = child(root, TaxConditionTypes.Speed, 1, (ITaxCounter) counter(2, false, 20, 0));
		moving.SpeedMin = 6;
		TaxConditionV2 idle = child(root, TaxConditionTypes.Speed, 2, (ITaxCounter) counter(2, true, 10, 0));
		idle.SpeedMax = 5;
		// The idle counter starts only after standing 60 s below speed 5.
		idle.ActivateAfter = 60;
		t.RootCondition = root;

		ITaximeter taximeter = TaximetrFactory.CreateTaximetr(2, t);
		taximeter.setCurrSpeed(40);
		taximeter.start();
		taximeter.setCurrDistance(2.0);
		taximeter.setCurrSpeed(3);
		advance(30);
		// 2 km at 20 is 40; after 30 s of standing nothing is added yet.
		assertEquals(40, taximeter.getCost(), 0);
		advance(30);
		// At exactly the 60 s delay still nothing is counted.
		assertEquals(40, taximeter.getCost(), 0);
		advance(120);
		// After 180 s of standing, the 120 s past the delay count 2 minutes at 10: 40 + 20 = 60.
		assertEquals(60, taximeter.getCost(), 0);

		taximeter.setCurrSpeed(40);
		taximeter.setCurrDistance(3.0);
		advance(60);
		// One more km at 20 gives 80; the minute driven at speed 40 is not charged as standing.
		assertEquals(80, taximeter.getCost(), 0);
	}

	@Test
	public void recalculateCountsTheMinutesAlreadyStood() {
		TaxConditionV1 root1 = new TaxConditionV1();
		TaxConditionV1 idle1 = new TaxConditionV1(root1);
		idle1.SpeedMax = 5;
		idle1.ActivateAfter = 60;
		idle1.Counters = new TaxCounterV1[] { counter(1, true, 10, 0) };
		// The hand-built V1 tree needs an empty Children array on the leaf.
		idle1.Children = new TaxConditionV1[0];
		root1.Children = new TaxConditionV1[] { idle1 };
		TaxConditionV2 root2 = new TaxConditionV2();
		TaxConditionV2 idle2 = child(root2, TaxConditionTypes.Speed, 1, (ITaxCounter) counter(2, true, 10, 0));
		idle2.SpeedMax = 5;
		idle2.ActivateAfter = 60;

		for (ITaxCondition root : new ITaxCondition[] { root1, root2 }) {
			root.Recalculate(5, 0f, 0, null, 3);
			// 5 minutes stood, past the 60 s delay, at 10 a minute
			assertEquals(root.getClass().getSimpleName(), 50, root.GetCost(0, 3), 1e-9);
		}
	}

	@Test
	public void roundingOfAFareAlreadyOnItsStep() {
		// A value already on its rounding step comes back unchanged, whether rounded down or up.
		assertEquals(0.29, TaxRounder.GetRoundValue(0.29, TaxRounder.TRT_Down, 5), 1e-9);
		assertEquals(0.07, TaxRounder.GetRoundValue(0.07, TaxRounder.TRT_Up, 5), 1e-9);
		assertEquals(0.7, TaxRounder.GetRoundValue(0.7, TaxRounder.TRT_Down, 4), 1e-9);
	}

	@Test
	public void goingStartedAgainMeasuresFromTheNewStart() throws IOException {
		TaximeterV3 taximeter = (TaximeterV3) TaximetrFactory.CreateTaximetr(3, cityTariff(3));
		taximeter.setCurrDistance(1.0);
		// First leg from 1 to 3 km over 2 minutes; the second starts at 5 km.
		taximeter.goingStart();
		taximeter.setCurrDistance(3.0);
		advance(2 * 60);
		taximeter.goingStop();
		taximeter.setCurrDistance(5.0);
		taximeter.goingStart();
		taximeter.setCurrDistance(6.0);
		advance(60);
		// Only the second leg counts: 6 - 5 = 1 km and 1 minute, not totals across both legs.
		assertEquals(1, taximeter.GetGoingKm(), 1e-9);
		assertEquals(1, taximeter.GetGoingTimeMinuts());
	}

	private static ZoneInfo zone(long id, double lon) {
		// A unit square from lon to lon + 1; zones 10, 20 and 30 sit side by side at lon 0, 1 and
		// 2.
		ZoneInfo zone = new ZoneInfo();
		zone.ID = id;
		zone.Lat = new double[] { 0, 0, 1, 1 };
		zone.Lon = new double[] { lon, lon + 1, lon + 1, lon };
		return zone;
	}

	@Test
	public void zoneChangesPriceTheTripAndSwitchZoneConditions() throws IOException {
		Hashtable<Long, ZoneInfo> zones = new Hashtable<Long, ZoneInfo>();
		for (int i = 0; i < 3; i++)
			zones.put(10L * (i + 1), zone(10 * (i + 1), i));
		ZonesManager manager = ZonesManager.getInstance();
		manager.setNewZoneInfo(zones);

		TaxTariffV2 t = new TaxTariffV2(true);
		TaxConditionV2 root = new TaxConditionV2();
		// A zone condition on zone 20 charging 10 a km; the 3 km from 1 to 4 fall inside it.
		child(root, TaxConditionTypes.Zone, 5, (ITaxCounter) counter(2, false, 10, 0)).IDZone = 20;
		t.RootCondition = root;
		t.ZonesCostInfo = zoneTable(new long[] { 10, 20, 30 }, new double[][] { { 0, 50, 80 }, { 0, 0, 60 }, { 0, 0, 0 } });

		manager.setCurrentPosition(0.5, 0.5);
		ITaximeter taximeter = TaximetrFactory.CreateTaximetr(2, t);
		taximeter.start();
		taximeter.setCurrDistance(1.0);
		// The second coordinate moves across the zones: 0.5, 1.5 and 2.5 lie in zones 10, 20 and
		// 30.
		manager.setCurrentPosition(0.5, 1.5);
		taximeter.setCurrDistance(4.0);
		manager.setCurrentPosition(0.5, 2.5);
		taximeter.setCurrDistance(6.0);
		taximeter.stop();
		// 10 -> 20 -> 30 by pairs, and 3 km in zone 20
		assertEquals(50 + 60 + 30, taximeter.getCost(), 0);
		t.OnlyFirstAndLast = true;
		// Set after stop, the flag still changes getCost: only the first-to-last pair, 10 to 30 at
		// 80, is charged.
		assertEquals(80 + 30, taximeter.getCost(), 0);
	}

	@Test
	public void discountAndMarkupsOutsideTheBaseCostLeaveIt() {
		TaxTariffV2 t = new TaxTariffV2(true);
		TaxConditionV2 root = new TaxConditionV2();
		child(root, TaxConditionTypes.Area, 1, (ITaxCounter) counter(2, false, 10, 0));
		t.RootCondition = root;

		ITaximeter taximeter = TaximetrFactory.CreateTaximetr(2, t);
		// The percent markup counts in the base cost, while the sum markup does not.
		taximeter.SetMarkups(new Markup[] { markup(Markup.Types.Percent, 10, true), markup(Markup.Types.Sum, 50, false) });
		taximeter.SetDiscount(new TaxDiscount(20, 30));
		taximeter.setCurrArea(1);
		taximeter.start();
		taximeter.setCurrDistance(10.0);
		taximeter.stop();
		// 100 + 10 + 50 = 160, less 20 % but no more than 30
		assertEquals(130, taximeter.getCost(), 0);
		// The base cost leaves out the sum markup and the discount: 100 + 10 % = 110.
		assertEquals(110, taximeter.getBaseCost(), 0);
	}

	@Test
	public void multiplierOfTheConditionTheTripEndsInKeptInTheCacheAndResetAfterIt() throws IOException {
		TaxTariffV3 t = new TaxTariffV3();
		TaxConditionV3 root = new TaxConditionV3();
		TaxConditionV3 area = (TaxConditionV3) child(root, TaxConditionTypes.Area, 2, (ITaxCounter) counter(3, false, 10, 0), (ITaxCounter) counter(3, true, 5, 0));
		// Both the distance and the time sums of area 2 are doubled.
		area.DistanceMultiplier = 2;
		area.TimeMultiplier = 2;
		t.RootCondition = root;

		ITaximeter taximeter = TaximetrFactory.CreateTaximetr(3, throughOrder(3, t));
		taximeter.setCurrArea(2);
		taximeter.start();
		taximeter.setCurrDistance(5.0);
		advance(10 * 60);
		taximeter.stop();
		// (5 km at 10 + 10 minutes at 5) * 2
		assertEquals(200, taximeter.getCost(), 0);
		taximeter = TaximetrFactory.CreateTaximetr(3, true, reader(write(taximeter)));
		// The copy recreated from the bytes reports the same 200 as the stopped original.
		assertEquals(200, taximeter.getCost(), 0);

		taximeter.reset();
		taximeter.start();
		taximeter.setCurrDistance(3.0);
		taximeter.stop();
		// After reset the new trip is priced afresh: 3 km at 10, doubled, gives 60, not the
		// earlier 200.
		assertEquals(60, taximeter.getCost(), 0);
	}
}
