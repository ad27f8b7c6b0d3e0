/*
 * Runs Autenticador against an in-memory directory that the tests start once per class. The
 * directory's StartTLS socket factory counts each upgraded connection, and its access log is kept
 * as plain message strings. Before each test, the previous test's connections must finish closing,
 * the LDIF is reloaded and both records are reset. verificarConexiones then checks that every
 * connection the test opened was closed and switched to TLS. The tests cover searches, password
 * changes, main and each error message.
 */
package ve.org.bcv.seguridad.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

/**
 * Pruebas de Autenticador contra el directorio en memoria cargado desde stubs/.
 */
public class AutenticadorTest {

	/**
	 * DN that autenticador() binds with before looking up the user; a wrong password for it gives
	 * the navigation-account error.
	 */
	private static final String NAVEGACION = "cn=cuentaNavegacion,ou=cuentas,o=ejemplo";
	private static final String DN_USUARIO = "cn=usuario1,o=ejemplo";

	private static InMemoryDirectoryServer servidor;
	/**
	 * Takes the form "localhost:port" and serves both the constructor and the ldap.host property;
	 * the port is assigned when listening starts, because the listener asks for port 0.
	 */
	private static String host;
	// Registro de accesos del servidor: conexiones abiertas, cerradas y operaciones
	private static final List<String> accesos = Collections.synchronizedList(new ArrayList<>());
	// Conexiones que el servidor paso a TLS al recibir StartTLS
	private static final AtomicLong conexionesTLS = new AtomicLong();

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		// El certificado del directorio de reemplazo sirve al servidor y es de confianza para el cliente
		System.setProperty("javax.net.ssl.trustStore", "stubs/directorio.p12");
		// These JVM-wide settings let the client's default TLS setup trust the directory's own
		// certificate, so they must be set before any client connects.
		System.setProperty("javax.net.ssl.trustStorePassword", "directorio");
		SSLSocketFactory tls = new SSLUtil(new KeyStoreKeyManager("stubs/directorio.p12",
				"directorio".toCharArray(), "PKCS12", null), null).createSSLSocketFactory();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=ejemplo");
		// This is a plain LDAP listener on every address; the factory passed here is the one the
		// server uses when a client sends StartTLS.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", null, 0,
				new SSLSocketFactory() {
					// StartTLS layers TLS over the socket that is already connected, so only this
					// overload counts; the others delegate unchanged.
					public Socket createSocket(Socket s, String h, int p, boolean c) throws IOException {
						conexionesTLS.incrementAndGet();
						return tls.createSocket(s, h, p, c);
					}

					public Socket createSocket(String h, int p) throws IOException {
						return tls.createSocket(h, p);
					}

					public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException {
						return tls.createSocket(h, p, l, lp);
					}

					public Socket createSocket(InetAddress h, int p) throws IOException {
						return tls.createSocket(h, p);
					}

					public Socket createSocket(InetAddress h, int p, InetAddress l, int lp)
							throws IOException {
						return tls.createSocket(h, p, l, lp);
					}

					public String[] getDefaultCipherSuites() {
						return tls.getDefaultCipherSuites();
					}

					public String[] getSupportedCipherSuites() {
						return tls.getSupportedCipherSuites();
					}
				}));
		// Each access-log message is kept so that contar can count the operations by name.
		config.setAccessLogHandler(new Handler() {
			public void publish(LogRecord registro) {
				accesos.add(registro.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		servidor = new InMemoryDirectoryServer(config);
		servidor.startListening();
		// getListenPort is only known after startListening, which is why host is built last.
		host = "localhost:" + servidor.getListenPort();
	}

	@AfterClass
	public static void detenerServidor() {
		// Passing true also closes any connections that are still open.
		servidor.shutDown(true);
	}

	// Cada prueba parte de los datos originales, aunque otra haya cambiado una clave,
	// y cuenta solo sus conexiones: las de la prueba anterior ya se cerraron
	@Before
	public void cargarDatos() throws Exception {
		// Clearing the records while the previous test's connections are still closing would let
		// their late DISCONNECT entries unbalance this test's counts.
		esperarDesconexiones();
		// Passing true drops the existing entries first, which restores any password an earlier
		// test changed.
		servidor.importFromLDIF(true, "stubs/directorio.ldif");
		accesos.clear();
		conexionesTLS.set(0);
	}

	private long contar(String operacion) {
		synchronized (accesos) {
			// Matching "] CONNECT " cannot hit a "] DISCONNECT " entry, because "DIS" follows the
			// bracket there. The lock is needed since streaming a synchronized list is not itself
			// synchronized.
			return accesos.stream().filter(a -> a.contains("] " + operacion + " ")).count();
		}
	}

	private void esperarDesconexiones() throws InterruptedException {
		// This waits at most 40 × 50 ms = 2 s and does not fail on timeout; the assertions in
		// verificarConexiones catch any leftovers.
		for (int i = 0; i < 40 && contar("DISCONNECT") < contar("CONNECT"); i++) {
			Thread.sleep(50);
		}
	}

	// Cada conexion abierta inicio TLS antes de enviar claves y fue cerrada
	private void verificarConexiones() throws InterruptedException {
		esperarDesconexiones();
		// Without this check, a test that never connected would pass both equalities with 0 = 0.
		assertTrue(contar("CONNECT") > 0);
		assertEquals(contar("CONNECT"), contar("DISCONNECT"));
		assertEquals(contar("CONNECT"), conexionesTLS.get());
	}

	private Autenticador autenticador() {
		return new Autenticador(host, NAVEGACION, "CLAVE_NAVEGACION");
	}

	/**
	 * Returns the message of whatever exception a search under base "o=ejemplo" throws.
	 */
	private String error(Autenticador aut, String usuario, String clave, String[] atributos) {
		return assertThrows(Exception.class,
				() -> aut.busquedad(usuario, clave, "o=ejemplo", atributos)).getMessage();
	}

	@Test
	public void busquedadDevuelveDnYAtributosSolicitados() throws Exception {
		Collection resultado = autenticador().busquedad("usuario1", "CLAVE_ACTUAL",
				"o=ejemplo", new String[] { "sn", "mail" });

		assertEquals(1, resultado.size());
		Atributo atributo = (Atributo) resultado.iterator().next();
		assertEquals(DN_USUARIO, atributo.getDn());
		Map<String, Collection> valores = new HashMap<>();
		// Mapping name to values, and then checking size 2, shows that only the requested
		// attributes came back.
		for (Object valor : atributo.getAtributo()) {
			valores.put(((Valor) valor).getAtributo(), ((Valor) valor).getValor());
		}
		assertEquals("[Perez]", String.valueOf(valores.get("sn")));
		assertEquals("[usuario1@ejemplo.org]", String.valueOf(valores.get("mail")));
		assertEquals(2, valores.size());
		verificarConexiones();
	}

	@Test
	public void cambiarPasswordReemplazaLaClave() throws Exception {
		Autenticador aut = autenticador();
		assertTrue(aut.cambiarPassword("usuario1", "CLAVE_ACTUAL", "CLAVE_NUEVA", null));
		verificarConexiones();
		// Un segundo cambio con la misma instancia busca y valida al nuevo usuario
		assertEquals("Cliente No existe con el siguiente CN: (cn=nadie)", assertThrows(Exception.class,
				() -> aut.cambiarPassword("nadie", "CLAVE_NUEVA", "OTRA", null)).getMessage());

		// The search succeeding proves the new password works; the next assertion shows the old
		// one is now rejected.
		autenticador().busquedad("usuario1", "CLAVE_NUEVA", "o=ejemplo", new String[0]);
		assertEquals("Clave invalida para el siguiente DN: " + DN_USUARIO,
				error(autenticador(), "usuario1", "CLAVE_ACTUAL", new String[0]));
	}

	@Test
	public void mainCambiaLaClaveDeUsuario1() throws Exception {
		PrintStream salida = System.out;
		ByteArrayOutputStream impreso = new ByteArrayOutputStream();
		// The property is cleared and stdout restored in finally, so other tests see neither
		// change even if main throws.
		System.setProperty("ldap.host", host);
		System.setOut(new PrintStream(impreso, true));
		try {
			Autenticador.main(new String[0]);
		} finally {
			System.setOut(salida);
			System.clearProperty("ldap.host");
		}
		// The captured output must be exactly "true", with no line ending.
		assertEquals("true", impreso.toString());
	}

	@Test
	public void erroresDelUsuario() throws Exception {
		String[] ninguno = {};
		assertEquals("Clave invalida para el siguiente DN: " + DN_USUARIO,
				error(autenticador(), "usuario1", "OTRA", ninguno));
		assertEquals("Cliente No existe con el siguiente CN: (cn=nadie)",
				error(autenticador(), "nadie", "CLAVE_ACTUAL", ninguno));
		// El asterisco se escapa en el filtro y no coincide con usuario1
		assertEquals("Cliente No existe con el siguiente CN: (cn=usuario\\2a)",
				assertThrows(Exception.class, () -> autenticador().busquedad("usuario*",
						"CLAVE_ACTUAL", null, ninguno)).getMessage());
		// The message lists only the missing attribute; sn exists for usuario1, so it is absent
		// from the message.
		assertEquals("Su cuenta no posee el(los) siguiente(s) atributo(s) para ser autenticado: "
				+ "telephoneNumber", error(autenticador(), "usuario1", "CLAVE_ACTUAL",
						new String[] { "sn", "telephoneNumber" }));
		verificarConexiones();
	}

	@Test
	public void erroresDeLaCuentaDeNavegacionYLaConexion() {
		String[] ninguno = {};
		assertTrue(error(new Autenticador(host, NAVEGACION, "OTRA"), "usuario1", "CLAVE_ACTUAL",
				ninguno).startsWith("La cuenta de Navegacion no pudo ser validada"));
		// Nothing is expected to listen on port 1, so the connection itself fails before any bind.
		assertTrue(error(new Autenticador("localhost:1", NAVEGACION, "CLAVE_NAVEGACION"),
				"usuario1", "CLAVE_ACTUAL", ninguno).startsWith("Error de conexion"));
	}
}
