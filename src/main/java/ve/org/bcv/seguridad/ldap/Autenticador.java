package ve.org.bcv.seguridad.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSEStartTLSFactory;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import ve.org.bcv.seguridad.ldap.exception.AutenticadorException;

/**
 * Autenticacion y cambio de clave de usuarios contra un servidor LDAP.
 */
public class Autenticador {

	static final long serialVersionUID = 1L;

	private Collection resultado;
	private String host, login, password;

	/**
	 * Instantiates a new autenticador.
	 * 
	 * @param host
	 *            the host
	 * @param login
	 *            the login
	 * @param password
	 *            the password
	 */
	public Autenticador(String host, String login, String password) {

		this.host = host;

		this.login = login;

		this.password = password;

	}

	/**
	 * 
	 * Cambia la clave del usuario indicado.
	 * 
	 * @param usuario
	 *            the usuario
	 * @param clave
	 *            the clave
	 * @param nuevaClave
	 *            the nueva clave
	 * @param base
	 *            the base
	 * @return true, if successful
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public boolean cambiarPassword(String usuario, String clave,
			String nuevaClave, String base) throws Exception {

		String[] nada = {};
		if (base == null) {
			base = "";
		}
		this.resultado = this.busquedad(usuario, clave, base, nada);

		// Nueva conexion autenticada como el usuario para cambiar la clave
		LDAPConnection lc = new LDAPConnection(new LDAPJSSEStartTLSFactory());
		try {

			// Se obtiene el valor del DN, para compara y cambiar la clave
			String dn = ((Atributo) this.resultado.toArray()[0]).getDn();

			// Se prepara el valor de las claves para comparar luego crear el
			// objeto a agregar
			LDAPModification[] modificaciones = new LDAPModification[2];
			LDAPAttribute borrarClave = new LDAPAttribute("userPassword", clave);
			LDAPAttribute agregarClave = new LDAPAttribute("userPassword",
					nuevaClave);
			modificaciones[0] = new LDAPModification(LDAPModification.DELETE,
					borrarClave);
			modificaciones[1] = new LDAPModification(LDAPModification.ADD,
					agregarClave);

			lc.connect(host, LDAPConnection.DEFAULT_PORT);
			lc.startTLS();
			lc.bind(LDAPConnection.LDAP_V3, dn, clave.getBytes("UTF8"));

			lc.modify(dn, modificaciones);

			return true;
		} catch (LDAPException e) {
			new AutenticadorException(AutenticadorException.ERROR_LDAP_INESPERADO,
					e.getLDAPErrorMessage(), e.getResultCode()).generarError();
			return false;
		} finally {
			lc.disconnect();
		}

	}

	/**
	 * Buscar usuario.
	 * 
	 * @param parametros
	 *            the parametros
	 * @param atributoBuscar
	 *            the atributo buscar
	 * @param clave
	 *            the clave
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private void buscarUsuario(String[] parametros, String[] atributoBuscar,
			String clave) throws Exception {
		// Parametros necesarios para establecer la conexion y realizar la busqueda
		int ldapPort = LDAPConnection.DEFAULT_PORT;
		int searchScope = LDAPConnection.SCOPE_SUB;
		int ldapVersion = LDAPConnection.LDAP_V3;
		String searchBase, searchFilter;
		if (parametros[0] == null) {
			searchBase = "";
		} else {
			searchBase = parametros[0];
		}
		searchFilter = parametros[1];

		// Variables necesarias para el manejo del LDAP
		LDAPConnection lc = new LDAPConnection(new LDAPJSSEStartTLSFactory());
		String dn = "";
		
		// contenedor de datos encontrados en la busqueda, se comienza ahora por
		// que la variables se usara a lo largo del metodo.
		this.resultado = new Vector();

		try {
			// Conexion a LDAP
			lc.connect(host, ldapPort);
			lc.startTLS();
		} catch (Exception e) {
			lc.disconnect();
			new AutenticadorException(AutenticadorException.ERROR_LDAP_BROWSER_CONEXION)
					.generarError();
		}

		try {
			// Autentica cuenta para explorar el directorio
			lc.bind(ldapVersion, this.login, this.password.getBytes("UTF8"));

		} catch (UnsupportedEncodingException e) {
			lc.disconnect();
			new AutenticadorException(AutenticadorException.ERROR_LDAP_BROWSER_ENCODING)
					.generarError();

		} catch (Exception e) {
			lc.disconnect();
			LDAPException f = (LDAPException) e;

			if (f.getResultCode() == LDAPException.NO_SUCH_OBJECT) {
				new AutenticadorException(AutenticadorException.ERROR_LDAP_BROWSER_CUENTA,
						this.login).generarError();
			}
			if (f.getResultCode() == LDAPException.INVALID_CREDENTIALS) {
				new AutenticadorException(AutenticadorException.ERROR_LDAP_BROWSER_PASSWORD)
						.generarError();
			}

			new AutenticadorException(AutenticadorException.ERROR_LDAP_INESPERADO,
					f.getLDAPErrorMessage(), f.getResultCode()).generarError();
		}

		// Se crea una tabla de valores booleanos para determinar que atributos
		// fueron devueltos
		boolean[] atributoEsta = new boolean[atributoBuscar.length];

		// Recupera atributos para el DN del Cliente buscado.
		try {
			// La busqueda de usuario.
			LDAPSearchResults searchResults = lc.search(searchBase, searchScope,
					searchFilter, atributoBuscar, false);

			if (searchResults.hasMore()) {
				// Obtiene la entrada que a logrado validar el filtro y la base
				// de busqueda
				LDAPEntry nextEntry = searchResults.next();

				// Obtiene el DN
				dn = nextEntry.getDN();

				// Crea el objeto atributo para almacenar los atributos devueltos
				Atributo atributo = new Atributo(dn);

				// Obtiene el conjunto de atributos
				LDAPAttributeSet attributeSet = nextEntry.getAttributeSet();

				// Se recorre todos los atributos devueltos
				Iterator allAttributes = attributeSet.iterator();
				while (allAttributes.hasNext() && atributoBuscar.length != 0) {
					LDAPAttribute attribute = (LDAPAttribute) allAttributes.next();

					// Se crea un contenedor por nombre de atributo
					Valor valor = new Valor(attribute.getName());

					// Se verifica si el Atributo esta entre los solicitados
					try {
						atributoEsta[buscarPosicionAttr(atributoBuscar,
								attribute.getName())] = true;
					} catch (ArrayIndexOutOfBoundsException e) {
						lc.disconnect();
						new AutenticadorException(AutenticadorException.ERROR_LDAP_ATTR_ARREGLO)
								.generarError();
					}

					// Recorre todos los valores por nombre del atributos
					Enumeration allValues = attribute.getStringValues();

					if (allValues != null) {
						while (allValues.hasMoreElements()) {
							String value = (String) allValues.nextElement();
							valor.addAValor(value);
						}

						// Se verifica si el Atributo, nombre, esta entre los
						// solicitados
						if (this.atributoBuscar(atributoBuscar, valor.getAtributo())) {
							atributo.addAtributo(valor);
						}
					}
				}
				this.resultado.add(atributo);
			} else {
				lc.disconnect();
				new AutenticadorException(AutenticadorException.ERROR_LDAP_CLIENTE_NO_EXISTE,
						searchFilter).generarError();
			}

			// Se genera el objeto atributo con el password para comprobar que el
			// password suministrado sea valido.
			LDAPAttribute attr = new LDAPAttribute("userPassword", clave);

			// Se comprueba el dn del cliente contra el atributo password
			// suministrado en la
			// variable clave
			if (!lc.compare(dn, attr)) {
				lc.disconnect();
				new AutenticadorException(
						AutenticadorException.ERROR_LDAP_CLIENTE_PASSWORD, dn)
						.generarError();
			}

			// Se cierra la conexion LDAP
			lc.disconnect();
		} catch (LDAPException e) {
			lc.disconnect();
			new AutenticadorException(AutenticadorException.ERROR_LDAP_INESPERADO,
					e.getLDAPErrorMessage(), e.getResultCode()).generarError();
		}

		// Se verifica si faltaron atributos de los solicitados
		String attrFaltan = this
				.verificarTotalidadAttr(atributoBuscar, atributoEsta);
		if (attrFaltan.length() != 0) {
			new AutenticadorException(AutenticadorException.ERROR_LDAP_ATTR_FALTAN,
					attrFaltan).generarError();
		}
	}

	/**
	 * Verificar totalidad attr.
	 * 
	 * @param atributoBuscar
	 *            the atributo buscar
	 * @param atributoEsta
	 *            the atributo esta
	 * 
	 * @return the string
	 */
	private String verificarTotalidadAttr(String[] atributoBuscar,
			boolean[] atributoEsta) {
		String attrFaltan = "";
		for (int i = 0; i < atributoEsta.length; i++) {
			if (!atributoEsta[i]) {
				attrFaltan += atributoBuscar[i] + ", ";
			}
		}
		if (attrFaltan.length() == 0) {
			return attrFaltan;
		} else {
			return attrFaltan.substring(0, attrFaltan.length() - 2);
		}
	}

	/**
	 * Buscar posicion attr.
	 * 
	 * @param atributoBuscar
	 *            the atributo buscar
	 * @param atributo
	 *            the atributo
	 * 
	 * @return the int
	 */
	private int buscarPosicionAttr(String[] atributoBuscar, String atributo) {
		for (int i = 0; i < atributoBuscar.length; i++) {
			if (atributoBuscar[i].equalsIgnoreCase(atributo)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Busquedad.
	 * 
	 * @param usuario
	 *            the usuario
	 * @param clave
	 *            the clave
	 * @param base
	 *            the base
	 * @param atributos
	 *            the atributos
	 * 
	 * @return the collection
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public Collection busquedad(String usuario, String clave, String base,
			String[] atributos) throws Exception {
		String[] parametros = { base, "(cn=" + escaparFiltro(usuario) + ")" };
		this.buscarUsuario(parametros, atributos, clave);
		return this.resultado;
	}

	// Escapa los caracteres especiales de un valor usado dentro de un filtro LDAP
	private static String escaparFiltro(String valor) {
		if (valor == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : valor.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Atributo buscar.
	 * 
	 * @param lista
	 *            the lista
	 * @param atributo
	 *            the atributo
	 * 
	 * @return true, if successful
	 */
	private boolean atributoBuscar(String[] lista, String atributo) {
		for (String aLista : lista) {
			if (aLista.equalsIgnoreCase(atributo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The main method.
	 * 
	 * @param args
	 *            the arguments
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public static void main(String[] args) throws Exception {
		Autenticador autenticador = new Autenticador(System.getProperty("ldap.host", "ldap.example"),
				"cn=cuentaNavegacion,ou=cuentas,o=ejemplo", "CLAVE_NAVEGACION");
                
                System.out.print(autenticador.cambiarPassword("usuario1", "CLAVE_ACTUAL", "CLAVE_NUEVA", null));

	}

}
