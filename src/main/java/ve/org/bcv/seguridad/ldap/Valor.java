/*
 * Holds one attribute name with the string values added to it, kept in insertion order in a Vector
 * that also keeps duplicates; getValor returns that same collection rather than a copy.
 */
package ve.org.bcv.seguridad.ldap;

import java.util.Collection;
import java.util.Vector;

/**
 * Contenedor de los valores de un atributo.
 */
public class Valor {

        private Collection valor;
        private String atributo;

        public Valor(String atributo){
                this.atributo = atributo;
                this.valor = new Vector();
        }

        public void addAValor(String valor){
                this.valor.add(valor);
        }

        public String getAtributo(){
               return atributo;
        }

        public Collection getValor(){
                return valor;
        }
}
