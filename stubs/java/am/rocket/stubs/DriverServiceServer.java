package am.rocket.stubs;

import am.rocket.reactive.driver.DriverServiceGrpc;
import am.rocket.reactive.driver.LatLonRequest;
import am.rocket.reactive.driver.LatLonResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Stands in for the reactive tracking server of the Rocket service: the gRPC DriverService
 * (src/main/proto/driver.proto) to which RocketServiceContent streams GPS fixes, at the
 * settings' reactiveHost and reactivePort. It listens on loopback with TLS, under a certificate
 * for localhost and 127.0.0.1 that the build makes for the run with the JDK's keytool and that
 * the JVM trusts: its key comes from the javax.net.ssl.trustStore file (see the pom). It knows the
 * drivers of the taxi server's data file (stubs/data/taxi-server.json), checks the token of each fix
 * (<IDDriver>_<BCrypt of login + password>) and keeps the fixes it accepts; a wrong token ends
 * the stream with UNAUTHENTICATED. It counts the streams begun and those still open.
 */
public class DriverServiceServer extends DriverServiceGrpc.DriverServiceImplBase {

	private static final char[] PASSWORD = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();

	// driver id -> login + password
	private final Map<Long, String> _secrets = new HashMap<>();

	private final List<LatLonRequest> _positions = new ArrayList<>();

	private int _refused;

	// the streams begun, and those of them not ended yet
	private int _streams;

	private int _open;

	private final Server _server;

	public DriverServiceServer(int port, File dataFile) throws IOException, GeneralSecurityException {
		for (JsonNode driver : new ObjectMapper().readTree(dataFile).get("drivers"))
			_secrets.put(driver.get("id").asLong(), driver.get("login").asText() + driver.get("password").asText());

		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore(), PASSWORD);
		_server = OkHttpServerBuilder.forPort(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
				TlsServerCredentials.newBuilder().keyManager(keys.getKeyManagers()).build())
				.addService(this).build().start();
	}

	/**
	 * The key and certificate of the run: the JVM's trust store, which the build makes with keytool.
	 */
	private static KeyStore keyStore() throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType"));
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	public int port() {
		return _server.getPort();
	}

	public synchronized List<LatLonRequest> positions() {
		return new ArrayList<>(_positions);
	}

	public synchronized int refused() {
		return _refused;
	}

	public synchronized int streams() {
		return _streams;
	}

	public synchronized int open() {
		return _open;
	}

	private synchronized void count(int open) {
		if (open > 0)
			_streams++;
		_open += open;
	}

	public void stop() {
		_server.shutdownNow();
	}

	private synchronized boolean accept(LatLonRequest request) {
		String token = request.getToken();
		int split = token.indexOf('_');
		try {
			String secret = _secrets.get(Long.parseLong(token.substring(0, split)));
			if (secret != null && BCrypt.checkpw(secret, token.substring(split + 1))) {
				_positions.add(request);
				return true;
			}
		} catch (RuntimeException e) {
			// not a number, not a BCrypt hash: refused below
		}
		_refused++;
		return false;
	}

	@Override
	public StreamObserver<LatLonRequest> setPosition(StreamObserver<LatLonResponse> responses) {
		count(1);
		return new StreamObserver<LatLonRequest>() {

			private boolean _ended;

			private void end() {
				if (!_ended)
					count(-1);
				_ended = true;
			}

			@Override
			public void onNext(LatLonRequest request) {
				if (_ended)
					return;
				if (accept(request)) {
					responses.onNext(LatLonResponse.getDefaultInstance());
				} else {
					end();
					responses.onError(Status.UNAUTHENTICATED.withDescription("wrong token").asRuntimeException());
				}
			}

			@Override
			public void onError(Throwable t) {
				end();
			}

			@Override
			public void onCompleted() {
				if (!_ended)
					responses.onCompleted();
				end();
			}
		};
	}
}
