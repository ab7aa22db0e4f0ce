/*
 * Builds the per-logon session content on top of ServiceContent. While reading the logon reply, it
 * restores the zone and parking tables from cache files when the server omits them, and saves them
 * when the server sends them with a CRC. Its overrides supply the orders, car and properties
 * modules, the terminal parameters and a fixed CP version of 2. The observable properties it
 * exposes include IsReadyForAutoAssignment, and each non-null change to that one refreshes the UI.
 */
package am.rocket.driver.taxi.driver.service.v1_2;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.service.CachedDataUtils;
import am.rocket.driver.common.service.CxInvalidPostLogonRequestResult;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.ServiceModule;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.common.utils.PropertyWithEventSynchronized;
import am.rocket.driver.taxi.driver.service.common.CarModuleBase;
import am.rocket.driver.taxi.driver.service.common.OrdersModuleBase;
import am.rocket.driver.taxi.driver.service.common.PublicPropertiesModule;
import am.rocket.driver.taxi.driver.service.common.ServiceContent;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZoneInfo;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZonesManager;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

public class ServiceContent_1_2 extends ServiceContent<AfterLogonInfo, TerminalParams> implements BinarySerializable, BinaryDeserializable {
    /**
     * Ignores null values; any other new value of IsReadyForAutoAssignment triggers refreshUI.
     */
    private final PropertyChangedEventListener<Boolean> _listenerIsReadyForAutoAssigment = new PropertyChangedEventListener<Boolean>() {

        @Override
        public void onPropertyChanged(Boolean sender, Boolean newValue) {
            if (newValue == null)
                return;

            refreshUI();
        }
    };

    /**
     * Observable session values that other code can register listeners on, as the constructor does
     * for IsReadyForAutoAssignment.
     */
    public final PropertyWithEventSynchronized<Long> DefaultGroupID = new PropertyWithEventSynchronized<>("DefaultGroupID");
    public final PropertyWithEventSynchronized<Integer> DefaultParkNumber = new PropertyWithEventSynchronized<>("DefaultParkNumber");
    public final PropertyWithEventSynchronized<Integer> DefaultOrderCount = new PropertyWithEventSynchronized<>("DefaultOrderCount");
    public final PropertyWithEventSynchronized<Integer> CarsCount = new PropertyWithEventSynchronized<>("CarsCount");
    public final PropertyWithEventSynchronized<Integer> OrderCount = new PropertyWithEventSynchronized<>("OrderCount");
    public final PropertyWithEventSynchronized<Boolean> IsReadyForAutoAssignment = new PropertyWithEventSynchronized<>("IsReadyForAutoAssignment");

    public ServiceContent_1_2(int driverVersion, String gpsPrefix, String terminalName, String pointName, String title, String password, long idDriver, int cpVersion, DataReaderLevel reader, CxMainService owner) throws CxInvalidPostLogonRequestResult {
        super(driverVersion, gpsPrefix, terminalName, pointName, title, password, idDriver, cpVersion, reader, owner);

        IsReadyForAutoAssignment.register(_listenerIsReadyForAutoAssigment);

        // setCanRepeatRequest is static on RequestHelper, so this setting reaches beyond this
        // object.
        RequestHelper.setCanRepeatRequest(true);

        // Only logs: a null Parkings list is reported as a warning, but logon still goes on.
        CxLog.w(getAfterLogonInfo().Parkings == null ? "WARNING!!! Parkings is null" : "Parkings count: " + getAfterLogonInfo().Parkings.length);
    }

    /**
     * RunTimes wins when present and ArrivalTimes is the fallback; the result is null if both are
     * null.
     */
    protected NamedItem[] getRunOrArrivalTimes(AfterLogonInfo afterLogonInfo) {
        return afterLogonInfo.RunTimes == null ? afterLogonInfo.ArrivalTimes : afterLogonInfo.RunTimes;
    }

    @Override
    protected OrdersModuleBase createOrdersModule(CxMainService owner, ServiceContent<AfterLogonInfo, TerminalParams> oldContent, boolean withOrders, AfterLogonInfo afterLogonInfo) {
        // oldContent is dereferenced only when withOrders is true, so it may be null otherwise,
        // and the new module then gets null instead of the old orders.
        return new OrdersModule_1_2<>(this, withOrders ? oldContent.getModuleOrders() : null, owner, getRunOrArrivalTimes(afterLogonInfo));
    }

    @Override
    protected void onCreateModules(ServiceModule[] modules) {
        // The cast below relies on createOrdersModule having returned an OrdersModule_1_2, and
        // load runs only after the base has created all modules.
        super.onCreateModules(modules);
        // The orders module loads its data once the session's connection exists.
        ((OrdersModule_1_2<?>) getModuleOrders()).load();
    }

    @Override
    protected CarModuleBase createCarModule(CxMainService owner, NamedDefaultItem[] cars, PropertyWithEventSynchronized<Long> idRoadsideOrderTaxTariff) {
        return new CarModule_1_2<>(this, cars, owner, idRoadsideOrderTaxTariff, "Taxi.Car_1_2");
    }

    @Override
    protected PublicPropertiesModule<AfterLogonInfo, TerminalParams> createPropertiesModule(AfterLogonInfo afterLogonInfo, TerminalParams params) {
        // Both ArrivalTimes and RunTimes go to the properties module as they are, while the orders
        // module gets only the one chosen by getRunOrArrivalTimes.
        return new PublicPropertiesModule_1_2(this, afterLogonInfo.ArrivalTimes, afterLogonInfo.RunTimes, afterLogonInfo.Dispatchers, afterLogonInfo.Services);
    }

    @Override
    protected void afterReadParameters() {
        // Replaces the zone table in the ZonesManager singleton with this logon's zones, which
        // after readAfterLogonInfo may have come from the ZONES.dat cache.
        ZonesManager.getInstance().setNewZoneInfo(getAfterLogonInfo().getZonesAsHashTable());
    }

    @Override
    protected AfterLogonInfo readAfterLogonInfo(int version, DataReaderLevel reader) throws IOException {
        // For each table: when the server omits it, it is restored from its cache file; when it
        // arrives with a CRC, it is written over the cache. A table sent without a CRC is used but
        // not cached.
        AfterLogonInfo afterLogonInfo = new AfterLogonInfo(version, reader);

        if (afterLogonInfo.ZonesInfoList == null) {
            afterLogonInfo.ZonesInfoList = CachedDataUtils.readFromFile(_owner, "ZONES.dat", new BinaryRWHelper.ReadAction<ZoneInfo[]>() {
                @Override
                public ZoneInfo[] read(DataReaderLevel reader) throws IOException {
                    // Reads past the CRC that the write branch stores first; its value is
                    // discarded.
                    reader.readNInt();

                    return AfterLogonInfo.readZonesInfo(reader);
                }
            });
        } else if (afterLogonInfo.ZonesInfoCRC != null) {
            // The record is the CRC followed by the array, the layout the read branch above skips
            // and parses.
            CachedDataUtils.writeToFile(_owner, "ZONES.dat", new BinaryRWHelper.WriteAction() {
                @Override
                public void write(DataWriterLevel writer) throws IOException {
                    writer.putInt(afterLogonInfo.ZonesInfoCRC);
                    ArraySerializer.write(afterLogonInfo.ZonesInfoList, writer);
                }
            });
        }

        if (afterLogonInfo.Parkings == null) {
            afterLogonInfo.Parkings = CachedDataUtils.readFromFile(_owner, "PARKINGS.dat", new BinaryRWHelper.ReadAction<Parking[]>() {
                @Override
                public Parking[] read(DataReaderLevel reader) throws IOException {
                    reader.readNInt();

                    // A null count gives null, so Parkings stays null after this fallback.
                    Integer count = reader.readNInt();
                    if (count == null)
                        return null;

                    Parking[] parkings = new Parking[count];

                    for (int i = 0; i < count; i++) {
                        Parking parking = new Parking();
                        // Each Parking reads its own fields, so the loop consumes exactly count
                        // records in order.
                        parking.read(reader);

                        parkings[i] = parking;
                    }

                    return parkings;
                }
            });
        } else if (afterLogonInfo.ParkingsCRC != null) {
            // As with zones, the CRC goes first and ArraySerializer writes the parkings; the read
            // branch above has to parse that same layout.
            CachedDataUtils.writeToFile(_owner, "PARKINGS.dat", new BinaryRWHelper.WriteAction() {
                @Override
                public void write(DataWriterLevel writer) throws IOException {
                    writer.putInt(afterLogonInfo.ParkingsCRC);
                    ArraySerializer.write(afterLogonInfo.Parkings, writer);
                }
            });
        }

        return afterLogonInfo;
    }

    @Override
    protected TerminalParams getTerminalParams() {
        return getAfterLogonInfo().getTerminalParams();
    }

    @Override
    protected void setParamsFeaturesIndex() {
        // Copies FeaturesIndex from the terminal parameters into the object returned by
        // getSettings.
        getSettings().setFeaturesIndex(getTerminalParams().FeaturesIndex);
    }

    @Override
    protected int getCPVersion() {
        // Fixed at 2 for this content, whatever cpVersion was passed to the constructor.
        return 2;
    }
}
