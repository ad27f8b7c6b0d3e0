/*
 * Turns an integer error code, with optional extra text and a result code, into a message string,
 * then throws it as a plain java.lang.Exception when generarError is called. The object itself is
 * not a Throwable, so callers construct one and call generarError on it straight away. Each of the
 * three constructors formats its own subset of codes. Any code a constructor does not handle falls
 * through to the DEFAULT text with the number appended.
 */
package ve.org.bcv.seguridad.ldap.exception;

/**
 * Construye los mensajes de error de la autenticacion y los lanza como Exception.
 */
public class AutenticadorException {

    /**
     * DEFAULT already ends in ": " and the default branches add one more space, so code 8 passed
     * to the one-argument constructor yields "...Codigo de error:  8", with two spaces after the
     * colon.
     */
    public static final String DEFAULT = "Codigo de Error inesperado en la Autenticacion. Codigo de error: ";

    /**
     * Only the three-argument constructor formats this code; passed to either of the other
     * constructors, it falls to their default branch.
     */
    public static final int ERROR_LDAP_INESPERADO = -1;
    public static final String ERROR_LDAP_INESPERADO_S = "Codigo de Error inesperado en LDAP. Codigo de error: ";

    public static final int ERROR_LDAP_BROWSER_CONEXION = 0;
    public static final String ERROR_LDAP_BROWSER_CONEXION_S = "Error de conexion al conectar con el Servidor de Autenticacion. Pongase en contacto con su Administrador";

    public static final int ERROR_LDAP_BROWSER_PASSWORD = 1;
    public static final String ERROR_LDAP_BROWSER_PASSWORD_S = "La cuenta de Navegacion no pudo ser validada por el Servidor de Autenticacion. Pongase en contacto con su Administrador";

    public static final int ERROR_LDAP_BROWSER_ENCODING = 2;
    public static final String ERROR_LDAP_BROWSER_ENCODING_S = "Error al codificar clave para cuenta de Navegacion en el Servidor de Autenticacion. Pongase en contacto con su Administrador";

    public static final int ERROR_LDAP_BROWSER_CUENTA = 3;
    public static final String ERROR_LDAP_BROWSER_CUENTA_S = "Error en la cuenta de Navegacion en el Servidor de Autenticacion. La siguiente cuenta NO EXISTE: ";

    public static final int ERROR_LDAP_BROWSER_CUENTA_PRIVILEGIOS = 4;
    public static final String ERROR_LDAP_BROWSER_CUENTA_PRIVILEGIOS_S = "La cuenta de Navegacion en el Servidor de Autenticacion NO tiene suficientes privilegios para validar la clave del usuario a autenticar. Cuenta de navegacion: ";

    public static final int ERROR_LDAP_ATTR_FALTAN = 5;
    public static final String ERROR_LDAP_ATTR_FALTAN_S = "Su cuenta no posee el(los) siguiente(s) atributo(s) para ser autenticado: ";

    public static final int ERROR_LDAP_ATTR_ARREGLO = 6;
    public static final String ERROR_LDAP_ATTR_ARREGLO_S = "Error en la cantidad de atributos contabilizados al momento de autenticar su cuenta. Pongase en contacto con su Administrador";

    public static final int ERROR_LDAP_CLIENTE_PASSWORD = 7;
    public static final String ERROR_LDAP_CLIENTE_PASSWORD_S = "Clave invalida para el siguiente DN: ";

    public static final int ERROR_LDAP_CLIENTE_NO_EXISTE = 8;
    public static final String ERROR_LDAP_CLIENTE_NO_EXISTE_S = "Cliente No existe con el siguiente CN: ";

    /**
     * generarError reads this public field when it throws, so any assignment made after
     * construction changes the thrown message.
     */
    public String mensaje;

    /**
     * Formats only codes 0, 1, 2 and 6, which take no extra detail; any other code, for example 5,
     * gives DEFAULT followed by " 5".
     */
    public AutenticadorException(int error) throws Exception {
        switch (error) {
        case ERROR_LDAP_BROWSER_CONEXION:
            this.mensaje = ERROR_LDAP_BROWSER_CONEXION_S;
            break;
        case ERROR_LDAP_BROWSER_PASSWORD:
            this.mensaje = ERROR_LDAP_BROWSER_PASSWORD_S;
            break;
        case ERROR_LDAP_BROWSER_ENCODING:
            this.mensaje = ERROR_LDAP_BROWSER_ENCODING_S;
            break;
        case ERROR_LDAP_ATTR_ARREGLO:
            this.mensaje = ERROR_LDAP_ATTR_ARREGLO_S;
            break;
        default:
            this.mensaje = DEFAULT + " " + error;
            break;
        }
    }

    /**
     * Formats codes 3, 4, 5, 7 and 8 by appending mensajeAdicional to a fixed prefix. For example,
     * code 8 with "(cn=usuario1)" gives "Cliente No existe con el siguiente CN: (cn=usuario1)". A
     * null detail is concatenated as the text "null".
     */
    public AutenticadorException(int error, String mensajeAdicional)
            throws Exception {
        switch (error) {
        case ERROR_LDAP_BROWSER_CUENTA:
            this.mensaje = ERROR_LDAP_BROWSER_CUENTA_S + mensajeAdicional;
            break;
        case ERROR_LDAP_BROWSER_CUENTA_PRIVILEGIOS:
            this.mensaje = ERROR_LDAP_BROWSER_CUENTA_PRIVILEGIOS_S
                    + mensajeAdicional;
            break;
        case ERROR_LDAP_ATTR_FALTAN:
            this.mensaje = ERROR_LDAP_ATTR_FALTAN_S + mensajeAdicional;
            break;
        case ERROR_LDAP_CLIENTE_PASSWORD:
            this.mensaje = ERROR_LDAP_CLIENTE_PASSWORD_S + mensajeAdicional;
            break;
        case ERROR_LDAP_CLIENTE_NO_EXISTE:
            this.mensaje = ERROR_LDAP_CLIENTE_NO_EXISTE_S + mensajeAdicional;
            break;
        default:
            // Keeps the detail for codes this constructor does not handle; for example, code 0
            // with "x" gives DEFAULT + " 0 x".
            this.mensaje = DEFAULT + " " + error + " " + mensajeAdicional;
            break;
        }
    }

    /**
     * Formats only code -1, putting the numeric result code before the description: codigo 32 with
     * "msg" gives "...Codigo de error: 32. Descripion: msg".
     */
    public AutenticadorException(int error, String mensajeAdicional, int codigo)
            throws Exception {
        switch (error) {
        case ERROR_LDAP_INESPERADO:
            this.mensaje = ERROR_LDAP_INESPERADO_S + codigo + ". Descripion: "
                    + mensajeAdicional;
            break;
        default:
            // The codigo argument is dropped in this branch, so only the error number and the
            // extra text appear.
            this.mensaje = DEFAULT + " " + error + " " + mensajeAdicional;
            break;
        }
    }

    /**
     * Always ends by throwing, so nothing after the call runs, and callers can use it in place of
     * a throw statement.
     */
    public void generarError() throws Exception {

        // The checked Exception carries no cause, so a caller can tell errors apart only by their
        // message text.
        throw new Exception(mensaje);
    }

}
