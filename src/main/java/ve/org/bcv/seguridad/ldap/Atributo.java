/*
 * Holds one entry's distinguished name together with the Valor objects added to it, kept in
 * insertion order in a Vector that starts empty.
 */
package ve.org.bcv.seguridad.ldap;

import java.util.Collection;
import java.util.Vector;

/**
 * Contenedor de los atributos devueltos para un DN.
 */
public class Atributo {

        private Collection atributo;
        private String dn;

        public Atributo(String dn){
                this.dn=dn;
                this.atributo=new Vector();
        }

        public void addAtributo(Valor atributo){
                this.atributo.add(atributo);
        }

        public String getDn(){
                return this.dn;
        }

        /**
         * Returns the field's own collection rather than a copy, so anything a caller adds or
         * removes changes this entry.
         */
        public Collection getAtributo(){
                return this.atributo;
        }

}
