package am.rocket.driver.common.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import am.rocket.driver.common.data.GetDataRequestParamsEx;
import am.rocket.driver.common.data.ParameterValuesParcelable;

import android.os.IInterface;
import android.os.ParcelUuid;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/** Calls go through Stub.Proxy (no local interface), so arguments and results cross parcels. */
@RunWith(RobolectricTestRunner.class)
public class CxServiceBinderTest {
	private final Object[] _got = new Object[3];

	@Test
	public void serviceCallsRoundTrip() throws Exception {
		CxService proxy = CxService.Stub.asInterface(new CxService.Stub() {
			public IInterface queryLocalInterface(String d) { return null; }
			public void cancelConnecting() {}
			public void connect(String a1, String a2, String l, String p, CxServiceLogonCallback c) {}
			public void disconnect() {}
			public void attachUI(CxServiceClient c) {}
			public void detachUI() {}
			public String getRemoteAddress() { return null; }
			public CxServiceState getState() { return CxServiceState.Offline; }
			public byte[] getData(String id) { return null; }
			public CxServiceTask[] load(GetDataRequestParamsEx[] p) {
				return new CxServiceTask[] { CxServiceTask.createDone(UUID.randomUUID(), p[0].getProxyType()) };
			}
			public void closeData(String id) {}
			public void startCall(ParcelUuid t, String a, ParameterValuesParcelable v) {}
			public ParameterValuesParcelable serviceCall(String m, ParameterValuesParcelable v) {
				return new ParameterValuesParcelable(new ParamValue(m, v.getValues().get(0).getValue()));
			}
		});
		ParameterValuesParcelable in = new ParameterValuesParcelable(new ParamValue("x", 5));
		assertEquals(new ParameterValuesParcelable(new ParamValue("ping", 5)), proxy.serviceCall("ping", in));
		assertEquals(CxServiceState.Offline, proxy.getState());
		CxServiceTask[] tasks = proxy.load(new GetDataRequestParamsEx[] { new GetDataRequestParamsEx("Orders", "v", "i", false, in) });
		assertEquals("Orders", tasks[0].getResultResourceID());
	}

	@Test
	public void clientCallbackRoundTrip() throws Exception {
		CxServiceClient proxy = CxServiceClient.Stub.asInterface(new CxServiceClient.Stub() {
			public IInterface queryLocalInterface(String d) { return null; }
			public void refreshUI(boolean w, boolean l) {}
			public void dataChanged(String id) {}
			public void notify(String i, String m) {}
			public void processCallResult(CxServiceTask t, ParameterValuesParcelable v, byte[] raw) {
				_got[0] = t; _got[1] = v; _got[2] = raw;
			}
			public void processLoadDataResponse(CxServiceTask t) {}
		});
		UUID id = UUID.randomUUID();
		ParameterValuesParcelable v = new ParameterValuesParcelable(new ParamValue("s", "ок"));
		proxy.processCallResult(CxServiceTask.createFail(id, true, "err"), v, new byte[] { 1, 2 });
		CxServiceTask t = (CxServiceTask) _got[0];
		assertEquals(id, t.getID());
		assertEquals("err", t.getErrorMessage());
		assertEquals(v, _got[1]);
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) _got[2]);
	}
}
