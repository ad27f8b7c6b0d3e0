package ve.org.bcv.seguridad.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Pruebas de Autenticador contra el directorio en memoria cargado desde stubs/.
 */
public class AutenticadorTest {

	private static final String NAVEGACION = "cn=cuentaNavegacion,ou=cuentas,o=ejemplo";
	private static final String DN_USUARIO = "cn=usuario1,o=ejemplo";

	private static InMemoryDirectoryServer servidor;
	private static String host;

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=ejemplo");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		servidor = new InMemoryDirectoryServer(config);
		servidor.startListening();
		host = "localhost:" + servidor.getListenPort();
	}

	@AfterClass
	public static void detenerServidor() {
		servidor.shutDown(true);
	}

	// Cada prueba parte de los datos originales, aunque otra haya cambiado una clave
	@Before
	public void cargarDatos() throws Exception {
		servidor.importFromLDIF(true, "stubs/directorio.ldif");
	}

	private Autenticador autenticador() {
		return new Autenticador(host, NAVEGACION, "CLAVE_NAVEGACION");
	}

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
		for (Object valor : atributo.getAtributo()) {
			valores.put(((Valor) valor).getAtributo(), ((Valor) valor).getValor());
		}
		assertEquals("[Perez]", String.valueOf(valores.get("sn")));
		assertEquals("[usuario1@ejemplo.org]", String.valueOf(valores.get("mail")));
		assertEquals(2, valores.size());
	}

	@Test
	public void cambiarPasswordReemplazaLaClave() throws Exception {
		assertTrue(autenticador().cambiarPassword("usuario1", "CLAVE_ACTUAL", "CLAVE_NUEVA", null));

		autenticador().busquedad("usuario1", "CLAVE_NUEVA", "o=ejemplo", new String[0]);
		assertEquals("Clave invalida para el siguiente DN: " + DN_USUARIO,
				error(autenticador(), "usuario1", "CLAVE_ACTUAL", new String[0]));
	}

	@Test
	public void mainCambiaLaClaveDeUsuario1() throws Exception {
		PrintStream salida = System.out;
		ByteArrayOutputStream impreso = new ByteArrayOutputStream();
		System.setProperty("ldap.host", host);
		System.setOut(new PrintStream(impreso, true));
		try {
			Autenticador.main(new String[0]);
		} finally {
			System.setOut(salida);
			System.clearProperty("ldap.host");
		}
		assertEquals("true", impreso.toString());
	}

	@Test
	public void erroresDelUsuario() {
		String[] ninguno = {};
		assertEquals("Clave invalida para el siguiente DN: " + DN_USUARIO,
				error(autenticador(), "usuario1", "OTRA", ninguno));
		assertEquals("Cliente No existe con el siguiente CN: (cn=nadie)",
				error(autenticador(), "nadie", "CLAVE_ACTUAL", ninguno));
		// El asterisco se escapa en el filtro y no coincide con usuario1
		assertEquals("Cliente No existe con el siguiente CN: (cn=usuario\\2a)",
				assertThrows(Exception.class, () -> autenticador().busquedad("usuario*",
						"CLAVE_ACTUAL", null, ninguno)).getMessage());
		assertEquals("Su cuenta no posee el(los) siguiente(s) atributo(s) para ser autenticado: "
				+ "telephoneNumber", error(autenticador(), "usuario1", "CLAVE_ACTUAL",
						new String[] { "sn", "telephoneNumber" }));
	}

	@Test
	public void erroresDeLaCuentaDeNavegacionYLaConexion() {
		String[] ninguno = {};
		assertTrue(error(new Autenticador(host, NAVEGACION, "OTRA"), "usuario1", "CLAVE_ACTUAL",
				ninguno).startsWith("La cuenta de Navegacion no pudo ser validada"));
		assertTrue(error(new Autenticador("localhost:1", NAVEGACION, "CLAVE_NAVEGACION"),
				"usuario1", "CLAVE_ACTUAL", ninguno).startsWith("Error de conexion"));
	}
}
